/*
 * Holds a single method that takes no arguments and does nothing.
 */
package dordaNo.windowflags;

public class NoOpHelper {
	public static void noOp() {
	}
}
