package jaldaren;

import android.graphics.ImageFormat;

import androidx.camera.core.ImageProxy;

import app.session.r0_2;

/**
 * Checks frames against a device quirk, if one is present, and against their image format.
 */
public class CaptureChecker {

    /**
     * Returns true when no quirk is present or the quirk supports the option.
     */
    public boolean isCaptureSupported() {
        c0.c_2 cameraQuirk = c0.a_2.a(c0.c_2.class);
        // With no quirk present the check passes. Otherwise the quirk's answer for r0_2.h decides.
        return cameraQuirk == null || cameraQuirk.c(r0_2.h);
    }

    /** Determines whether the check above passes and the ImageProxy has JPEG format */
    public boolean isJpegFrame(ImageProxy frame) {
        // The frame's format is read only when the quirk check passes.
        return isCaptureSupported() && frame.getFormat() == ImageFormat.JPEG;
    }
}
