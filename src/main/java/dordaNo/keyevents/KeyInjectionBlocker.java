package dordaNo.keyevents;

import android.view.KeyEvent;

import app.util.CallSiteUtils;
import app.init.NativeBridge;
import app.input3.KeyEventDispatcher;
import app.input3.KeyEventListener;
import app.input3.ViewKeyEvent;
import app.strings.StringDecoder;

import java.util.List;

/**
 * Class to check if key injection is blocked, and to register for key
 * events via the KeyEventDispatcher.
 */
public class KeyInjectionBlocker {

	/**
	 * Internal tracking variable to see if we've already registered.
	 */
	private static boolean registered = false;

	private static List<String> whitelisted_key_injection_packages = null;
	private static boolean whitelisted_key_injection_packages_initted = false;

	/**
	 * Cached result of the key injection check, computed once.
	 */
	private static boolean shouldBlockKeyInjection = false;
	/**
	 * A separate flag lets a false result be cached too, so the native bridge is queried only
	 * once.
	 */
	private static boolean shouldBlockKeyInjectionInit = false;

	/**
	 * Check if a given key event is considered "plain": it has no flags and
	 * is a down or up event.
	 *
	 * @param event The key event to check
	 * @return Whether or not the event is plain
	 */
	public static boolean isPlainKeyEvent(KeyEvent event) {
		// Any set flag, such as one marking a soft keyboard or system origin, makes the event not
		// plain; ACTION_MULTIPLE is excluded.
		return (event.getFlags() == 0) &&
				(event.getAction() == KeyEvent.ACTION_DOWN ||
						event.getAction() == KeyEvent.ACTION_UP);
	}

	/**
	 * Check if key injection is blocked, as reported by the native bridge.
	 *
	 * @return Whether or not it is blocked
	 */
	public static boolean isKeyInjectionBlocked() {
		if (!shouldBlockKeyInjectionInit) {
			shouldBlockKeyInjection = NativeBridge.isEnabled(
					StringDecoder.decode("J40p"));
			shouldBlockKeyInjectionInit = true;
		}
		return shouldBlockKeyInjection;
	}

	/**
	 * Register a key event listener once; it reports plain key events
	 * together with the name of the view that received them.
	 */
	public static void registerKeyEventListener() {
		// Repeated calls return here, so this class registers only one listener.
		if (registered) {
			return;
		}

		KeyEventDispatcher dispatcher =
				KeyEventDispatcher.getInstance();
		dispatcher.registerForKeyEvents(new KeyEventListener() {
			@Override
			public void handleKeyEvent(ViewKeyEvent keyEvent) {
				KeyEvent event = keyEvent.getKeyEvent();
				String viewName = keyEvent.getViewName();
				// Reports only when native support is unavailable, the event is plain, not from an
				// override, and this is the first call from its site.
				if (!CallSiteUtils.isNativeAvailable()) {
					if (!CallSiteUtils.isCalledFromOverride() &&
							isPlainKeyEvent(event)) {
						if (CallSiteUtils.isFirstCallFromSite()) {
							String[] params = {
									StringDecoder.decode(
											"J40x"),
									StringDecoder.decode("J40J"),
									StringDecoder.decode(
											"J40X"),
									viewName
							};
							NativeBridge.report(
									StringDecoder.decode(
											"J404"),
									params);
						}
					}
				}
			}
		});
		// Set only after registering, so an exception from registerForKeyEvents leaves a later
		// call free to try again.
		registered = true;
	}
}
