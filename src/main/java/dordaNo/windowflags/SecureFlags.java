package dordaNo.windowflags;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import app.init.NativeBridge;
import app.strings.StringDecoder;

/**
 * Support for the secure flag, which prevents screenshots
 */
public class SecureFlags {

	/**
	 * Add the secure flag to the given activity's window if it is active.
	 *
	 * @param activity The activity to prevent screenshotting on
	 */
	public static void addSecureFlag(Activity activity) {
		Window window = activity.getWindow();

		// When the native side disables the flag this adds 0, which leaves the window's flags
		// unchanged.
		window.addFlags(getSecureFlagValue());
	}

	/**
	 * Get the value of FLAG_SECURE if the native side enables it, otherwise
	 * act as if the flag were absent.
	 *
	 * @return Either 0 or the flag value for FLAG_SECURE
	 */
	public static int getSecureFlagValue() {
		// Queried on every call rather than cached, so the result follows the native side's
		// current answer.
		boolean shouldPreventScreenshots =
				NativeBridge.isEnabled(StringDecoder.decode("J4ap"));
		if (shouldPreventScreenshots) {
			return WindowManager.LayoutParams.FLAG_SECURE;
		} else {
			return 0;
		}
	}

}
