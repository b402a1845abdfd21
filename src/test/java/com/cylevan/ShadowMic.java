/*
 * Takes MediaRecorder's place in the tests through AppTest's @Config. Its statics are shared by
 * every recorder and reset by AppTest before each test. peak is handed to one poll, and busy makes
 * prepare fail with the checked IOException that MediaRecorder.prepare declares.
 */
package com.cylevan;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.IOException;

/** The microphone: getMaxAmplitude is native, so the tests feed the peak that the next poll reads. */
@Implements(MediaRecorder.class)
public class ShadowMic extends ShadowMediaRecorder {
    static int peak;
    /** Another app holds the microphone, so prepare fails. */
    static boolean busy;

    @Implementation
    protected int getMaxAmplitude() {
        // One read per pop: 5000 is read once, and later polls get 0 until a test sets peak again.
        int read = peak;
        peak = 0;
        return read;
    }

    /** As MediaRecorder.prepare does, throws IOException, which the parent shadow doesn't declare. */
    @Implementation
    protected void prepare() {
        if (busy) {
            // E is inferred as RuntimeException, so no throws clause is needed, yet the
            // IOException itself is thrown.
            ShadowMic.<RuntimeException>raise(new IOException("The microphone is busy"));
        }
        super.prepare();
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void raise(Throwable e) throws E {
        throw (E) e;
    }

    /** As on a phone, a recorder that isn't recording can't stop. */
    @Implementation
    protected void stop() {
        if (getState() != STATE_RECORDING) {
            throw new IllegalStateException("stop() called in state " + getState());
        }
        super.stop();
    }
}
