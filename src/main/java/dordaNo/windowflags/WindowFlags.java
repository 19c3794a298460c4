package dordaNo.windowflags;

import android.view.Window;

/**
 * Almost like Android's own Window.setFlags and Window.clearFlags, but with
 * support for preventing and enabling of screenshots.
 */
public class WindowFlags {

	/**
	 * Set the window flags, adding in the secure flag when it is active.
	 *
	 * @param window The window to operate on
	 * @param flags The flags to set
	 * @param mask The mask for the flags
	 */
	public static void setFlags(Window window, int flags, int mask) {
		// The secure bit is only ORed into flags; if mask lacks FLAG_SECURE, Window.setFlags
		// leaves that window bit unchanged.
		window.setFlags(flags | SecureFlags.getSecureFlagValue(), mask);
	}

	/**
	 * Clear the window flags. The active secure flag is not cleared even if
	 * specified in the flags to clear.
	 *
	 * @param window The window to operate on
	 * @param flags The flags to clear
	 */
	public static void clearSecureFlags(Window window, int flags) {
		// Masking keeps an active FLAG_SECURE from being cleared; when inactive the value is 0 and
		// all flags pass through.
		window.clearFlags(flags & ~SecureFlags.getSecureFlagValue());
	}

}
