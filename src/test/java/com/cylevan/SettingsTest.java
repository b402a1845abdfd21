/*
 * Tests Settings reached two ways. firstLaunch goes through Start with no username saved, so
 * Start's intent carries FIRST_LAUNCH, with the microphone permission granted or not. later opens
 * Settings directly, with a username and the permission. A pop is fed through ShadowMic, and a
 * name is sent by Submit or the keyboard's Done. The tests cover the tutorial dialog, name checks
 * and database writes, the calibration bar, the permission request and what leaving the screen
 * needs.
 */
package com.cylevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

public class SettingsTest extends AppTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("RATE_US", Context.MODE_PRIVATE);
        // The phone can play the pop sample.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.cylevan/" + R.raw.pop),
                new ShadowMediaPlayer.MediaInfo(120, 0));
    }

    /** Opens Settings as the launcher does on a first launch, with the microphone allowed or not. */
    private Settings firstLaunch(boolean microphone) {
        // Without the grant, Settings asks for it, as theMicrophoneIsAskedFor checks.
        if (microphone) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        Activity start = launch();
        // No username is saved here, so the intent Start started is the first-launch one for
        // Settings.
        return Robolectric.buildActivity(Settings.class, shadowOf(start).getNextStartedActivity()).setup().get();
    }

    /** Opens Settings as Game's Recalibrate does, after the first launch. */
    private Settings later() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        prefs.edit().putString("USERNAME", "ann").apply();
        // A bare intent, with no FIRST_LAUNCH extra.
        return Robolectric.buildActivity(Settings.class, new Intent(RuntimeEnvironment.getApplication(), Settings.class)).setup().get();
    }

    private static void pop() {
        // ShadowMic hands 5000 to one poll only, and the 100 ms lets that poll come.
        ShadowMic.peak = 5000;
        run(100);
    }

    /** Types the name and sends it with the Submit button, or with the keyboard's Done. */
    private static String submit(Settings settings, String name, boolean done) {
        EditText username = settings.findViewById(R.id.username);
        username.setText(name);
        if (done) {
            // Goes through the field's editor-action handling, as the keyboard's Done key does.
            username.onEditorAction(EditorInfo.IME_ACTION_DONE);
        } else {
            settings.findViewById(R.id.submit).performClick();
        }
        // Lets the database's answer arrive before the toast is read.
        run(100);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void tutorialOnTheFirstLaunch() {
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // The create listener hands over the shadow of the player that Settings makes. It goes
        // through an array because the lambda needs an effectively final local.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        Settings settings = firstLaunch(true);
        View continueButton = settings.findViewById(R.id.continuebtn);
        assertEquals(View.VISIBLE, continueButton.getVisibility());
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial.isShowing());
        // Not cancelable, so only the pop closes it.
        assertFalse(shadowOf(tutorial).isCancelable());
        assertEquals("Pop with your mouth to close!", shadowOf(tutorial).getTitle());

        // 25 is where the bar starts before any calibration.
        assertEquals(25, ((SeekBar) settings.findViewById(R.id.calibrate)).getProgress());
        tutorial.findViewById(R.id.play_pop).performClick();
        assertEquals(R.raw.pop, player[0].getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());

        // Back on this screen after leaving it, a pop still closes the tutorial.
        leaveAndComeBack(settings);
        pop();
        assertFalse(tutorial.isShowing());
        // The pop also moves the bar from 25 to 50 and saves that value as MIC.
        assertEquals(50, ((SeekBar) settings.findViewById(R.id.calibrate)).getProgress());
        assertEquals(50, prefs.getInt("MIC", 0));

        continueButton.performClick();
        assertEquals("Please submit your username", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        ((EditText) settings.findViewById(R.id.username)).setText("ann");
        continueButton.performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aNewUsernameIsWrittenAndSaved() {
        // A new name is written with 0 points for each level.
        Map<String, Object> noPoints = new HashMap<>();
        noPoints.put("easy", 0);
        noPoints.put("medium", 0);
        noPoints.put("hard", 0);
        for (boolean done : new boolean[] {false, true}) {
            String name = done ? "bob" : "ann";
            Settings settings = firstLaunch(true);
            // The player's tap on the field focuses it and brings up the keyboard.
            View username = settings.findViewById(R.id.username);
            // Focus and a shown keyboard, as after a tap, so the later check proves that
            // submitting hides the keyboard.
            shadowOf(settings).setCurrentFocus(username);
            InputMethodManager keyboard = (InputMethodManager) settings.getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(username, 0);
            assertEquals("Username submitted", submit(settings, name, done));
            assertFalse(shadowOf(keyboard).isSoftInputVisible());
            assertEquals(name, prefs.getString("USERNAME", " "));
            assertEquals(noPoints, read("users/" + name));
        }
    }

    @Test
    public void usernamesThatAreRefused() {
        // An existing user, so the name taken is refused.
        FirebaseDatabase.getInstance().getReference("users").child("taken").child("easy").setValue(3);
        for (boolean done : new boolean[] {false, true}) {
            Settings settings = firstLaunch(true);
            assertEquals("Please fill in the username field", submit(settings, "", done));
            // All but ' are characters that Firebase Realtime Database keys may not hold. The name
            // is the assertion message, so a failure shows which one was accepted.
            for (String name : new String[] {"a/b", "a'b", "a.b", "a#b", "a$b", "a[b", "a]b"}) {
                assertEquals(name, "Username can't contain special characters like /, ', ., #, $, [, ]", submit(settings, name, done));
            }
            ((EditText) settings.findViewById(R.id.username)).setText("taken");
            // Clicked here rather than through submit, to see the progress bar while the lookup is
            // pending, before run lets it answer.
            settings.findViewById(R.id.submit).performClick();
            View progress = settings.findViewById(R.id.progressBar2);
            assertEquals(View.VISIBLE, progress.getVisibility());
            run(100);
            assertEquals("Username taken, please change and try again", ShadowToast.getTextOfLatestToast());
            assertEquals(View.INVISIBLE, progress.getVisibility());
            // The refused name isn't saved, and the existing user's score of 3 is left as it was.
            assertEquals(" ", prefs.getString("USERNAME", " "));
            assertEquals(3, read("users/taken/easy"));
        }
    }

    @Test
    public void calibration() {
        prefs.edit().putInt("MIC", 70).apply();
        Settings settings = later();
        SeekBar bar = settings.findViewById(R.id.calibrate);
        assertEquals(70, bar.getProgress());

        // A drag to 60 ends: saved, and the next pop lifts the ball 300 * (60 + 50) / 100 px.
        bar.setProgress(60);
        // setProgress doesn't end a drag, so the test calls the listener's end itself.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(60, prefs.getInt("MIC", 0));
        View ball = settings.findViewById(R.id.ball);
        ShadowMic.peak = 5000;
        float highest = 0;
        for (int i = 0; i < 100; i++) {
            run(16);
            highest = Math.min(highest, ball.getTranslationY());
        }
        // 300 * 110 / 100 = 330 px up, with some overshoot from the spring.
        assertTrue(String.valueOf(highest), highest <= -330 && highest > -360);
        // Unlike Game's ball, this one is back at 0 after the jump.
        assertEquals(0, ball.getTranslationY(), 0);
    }

    @Test
    public void theMicrophoneIsAskedFor() {
        Settings settings = firstLaunch(false);
        // 150 is the request code that onRequestPermissionsResult is called back with below.
        assertEquals(150, shadowOf(settings).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        // Before the grant nothing listens, so the pop leaves the tutorial open.
        pop();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        settings.onRequestPermissionsResult(150, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        pop();
        // After the grant the microphone listens, and the same pop closes the tutorial.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        settings = firstLaunch(false);
        settings.onRequestPermissionsResult(150, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Unfortunately, You have to enable this permission to use the app", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());

        // A busy microphone: the screen can still be left and come back to.
        ShadowMic.busy = true;
        settings = firstLaunch(false);
        settings.onRequestPermissionsResult(150, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Passes if no exception escapes the grant, the leave and the return.
        leaveAndComeBack(settings);

        // Still asked for, with a username saved: back closes the screen.
        settings = firstLaunch(false);
        // The permission is still pending, and a saved name alone is enough for back to close.
        submit(settings, "cat", false);
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void leavingNeedsASavedUsername() {
        Settings settings = firstLaunch(true);
        settings.onBackPressed();
        assertEquals("Please submit your username", ShadowToast.getTextOfLatestToast());
        // Cleared, so the next check proves that home shows its own toast.
        ShadowToast.reset();
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertEquals("Please submit your username", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        submit(settings, "ann", false);
        settings.onBackPressed();
        assertTrue(settings.isFinishing());

        settings = later();
        // The saved name fills the field.
        assertEquals("ann", ((TextView) settings.findViewById(R.id.username)).getText().toString());
        ActionBar bar = settings.getSupportActionBar();
        // The up arrow is shown, and home closes the screen once a name is saved.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }
}
