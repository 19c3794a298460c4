/*
 * Declares a final class with no members and holds no constants.
 */
package app.input3;

public final class InputConstants {
}
