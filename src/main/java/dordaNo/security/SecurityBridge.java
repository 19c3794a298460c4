package dordaNo.security;

import android.content.Context;

import app.init.NativeBridge;

/**
 * A minimal interface to the native bridge.
 */
public class SecurityBridge {

	/**
	 * Does nothing.
	 *
	 * @param unused A context parameter
	 */
	@SuppressWarnings("unused")
	public static void init(Context unused) {
	}

	/**
	 * Transform a given string through the native bridge.
	 *
	 * @param toTransform The string to transform
	 * @return The transformed string
	 */
	public static String transformString(String toTransform) {
		// The result is whatever the native bridge returns for this input.
		return NativeBridge.transform(toTransform);
	}

	/**
	 * Defers entirely to the native bridge for the validity decision.
	 */
	public static boolean isValid(String response) {
		return NativeBridge.isValid(response);
	}
}
