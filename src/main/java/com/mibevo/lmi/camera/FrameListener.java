/*
 * Forwards each ImageProxy passed to b, together with the stored listener and recorder, to
 * VideoRecorder.offerImage; a() delegates to r0_2.a with this instance.
 */
package com.mibevo.lmi.camera;

import android.util.Size;

import androidx.camera.core.ImageProxy;
import androidx.camera.core.r0_2;
import androidx.camera.core.s0_2;

import rd.d_2;

/**
 * Passes each camera image, together with its listener, on to the recorder.
 */
public final class FrameListener implements s0_2.a_2 {
    public final VideoRecorder recorder;
    public final d_2 listener;

    public FrameListener(d_2 listener, VideoRecorder recorder) {
        this.listener = listener;
        this.recorder = recorder;
    }

    @Override
    public Size a() {
        return r0_2.a(this);
    }

    @Override
    public final void b(ImageProxy imageProxy) {
        // The image, listener and recorder are handed over as they are, with no checks here.
        VideoRecorder.offerImage(listener, recorder, imageProxy);
    }
}
