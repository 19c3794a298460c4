/*
 * Declares an empty final class that cannot be subclassed.
 */
package com.mibevo.lmi.audio;

public final class AudioPlaceholderFour {}
