/*
 * Declares an empty final class with no members or constants.
 */
package com.mibevo.lmi.camera;

public final class CameraConstants {
}
