package jaldaren;

import android.graphics.ImageFormat;

import androidx.camera.core.ImageProxy;

import androidx.camera.core.impl.CaptureConfig;
import androidx.camera.core.internal.compat.quirk.DeviceQuirks;
import androidx.camera.core.internal.compat.quirk.ImageCaptureRotationOptionQuirk;

/**
 * Checks frames against a device quirk, if one is present, and against their image format.
 */
public class CaptureChecker {

    /**
     * Returns true when no quirk is present or the quirk supports the option.
     */
    public boolean isCaptureSupported() {
        ImageCaptureRotationOptionQuirk cameraQuirk = DeviceQuirks.get(ImageCaptureRotationOptionQuirk.class);
        // With no quirk present the check passes. Otherwise the quirk's answer for the rotation option decides.
        return cameraQuirk == null || cameraQuirk.isSupported(CaptureConfig.OPTION_ROTATION);
    }

    /** Determines whether the check above passes and the ImageProxy has JPEG format */
    public boolean isJpegFrame(ImageProxy frame) {
        // The frame's format is read only when the quirk check passes.
        return isCaptureSupported() && frame.getFormat() == ImageFormat.JPEG;
    }
}
