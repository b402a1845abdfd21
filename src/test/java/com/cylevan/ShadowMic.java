package com.cylevan;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/** The microphone: getMaxAmplitude is native, so the tests feed the peak that the next poll reads. */
@Implements(MediaRecorder.class)
public class ShadowMic extends ShadowMediaRecorder {
    static int peak;

    @Implementation
    protected int getMaxAmplitude() {
        int read = peak;
        peak = 0;
        return read;
    }
}
