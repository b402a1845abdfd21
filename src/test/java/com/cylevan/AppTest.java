/*
 * Base of the Robolectric tests. MediaRecorder runs through ShadowMic, and the @Before step puts
 * back the static state that outlives a test: paused frames, the spring handler, the microphone's
 * peak and busy flag, and the database's users. JUnit runs this @Before ahead of the subclasses'
 * own. The helpers drive the app as the phone would: launch resolves the launcher activity,
 * leaveAndComeBack walks the lifecycle, run passes time frame by frame, and read waits one frame
 * for the database.
 */
package com.cylevan;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/** The phone for the tests: the microphone of ShadowMic, and frames that follow the clock. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMic.class)
public abstract class AppTest {

    @Before
    public void phone() throws Exception {
        // Frames come as the tests advance the clock, as on a phone, not all at once.
        ShadowChoreographer.setPaused(true);
        // The spring library keeps its frame loop in a static of its own, which Robolectric does not
        // reset: a spring cut off by the end of a test would hold back every later one.
        Field handler = Class.forName("androidx.dynamicanimation.animation.AnimationHandler").getDeclaredField("sAnimatorHandler");
        handler.setAccessible(true);
        ((ThreadLocal<?>) handler.get(null)).remove();
        ShadowMic.peak = 0;
        ShadowMic.busy = false;
        // Scores and usernames written by an earlier test would otherwise answer read and the
        // taken-name check.
        FirebaseDatabase.getInstance().getReference("users").setValue(null);
    }

    /** Starts the app as the phone's launcher does: the activity that the manifest declares for it. */
    @SuppressWarnings("unchecked")
    static Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.cylevan");
        // Asks the package manager rather than naming Start, so the tests follow whatever the
        // manifest declares.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        try {
            return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launcher.activityInfo.name), main).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The player leaves the app and comes back to this screen. */
    static void leaveAndComeBack(Activity activity) {
        // The order is the one Android uses. onCreate isn't run again, so only what the activity
        // does on restart, start and resume comes back.
        Instrumentation phone = InstrumentationRegistry.getInstrumentation();
        phone.callActivityOnPause(activity);
        phone.callActivityOnStop(activity);
        phone.callActivityOnRestart(activity);
        phone.callActivityOnStart(activity);
        phone.callActivityOnResume(activity);
    }

    /** Reads the database stand-in as the app would. */
    static Object read(String path) {
        // An array, because the anonymous listener can only capture effectively final locals. If
        // the listener hasn't run after one frame, or onCancelled came instead, the result is
        // null, the same as no data.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        run(16);
        return value[0];
    }

    /** Lets the given time pass frame by frame, as it does on a phone. */
    static void run(long millis) {
        // Steps of 16 ms, the last one shorter: run(100) idles six steps of 16 ms and one of 4 ms,
        // and run(0) idles nothing.
        for (long passed = 0; passed < millis; passed += 16) {
            ShadowLooper.idleMainLooper(Math.min(16, millis - passed), TimeUnit.MILLISECONDS);
        }
    }
}
