/*
 * Plays the medium level the way the player reaches it: a username is saved, Start is launched,
 * its medium button is clicked, and Game is built from the intent Start started. Time passes with
 * run, a pop is fed through ShadowMic.peak, and the ball is placed against the newest wall's gap
 * by its translation. The tests cover the hint, wall timing and scoring, the jump, the end of a
 * game, the saved and submitted best, the dialog's buttons and the ad counters.
 */
package com.cylevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;


public class GameTest extends AppTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("RATE_US", Context.MODE_PRIVATE);
        // A saved username keeps Start from opening Settings, so the click's Game intent is the
        // next started one.
        prefs.edit().putString("USERNAME", "ann").apply();
    }

    /** Starts the medium level from the launcher, as the player does. */
    private Game play() {
        Activity start = launch();
        // Without a username, as in the last part of onlyANewBestIsSavedAndSubmitted, Start first
        // opens Settings. Clearing that leaves the click's Game intent next.
        shadowOf(start).clearNextStartedActivities();
        start.findViewById(R.id.medium).performClick();
        return Robolectric.buildActivity(Game.class, shadowOf(start).getNextStartedActivity()).setup().get();
    }

    /** The gap piece of the newest wall. */
    private static RelativeLayout.LayoutParams gap(Game game) {
        // Takes the last child of last_layout as the gap piece, and needs RelativeLayout
        // parameters there.
        return (RelativeLayout.LayoutParams) game.last_layout.getChildAt(game.last_layout.getChildCount() - 1).getLayoutParams();
    }

    /** Puts the ball just inside the newest wall's gap, or above it. */
    private static void ballAt(Game game, boolean inGap) {
        // The position on screen is top plus translation, so this subtracts getTop. With a gap top
        // margin of 400 and a ball top of 100, inGap gives 301, one pixel inside the gap, and
        // otherwise 200, 100 px above it.
        game.ball.setTranslationY(gap(game).topMargin + (inGap ? 1 : -100) - game.ball.getTop());
    }

    /** A pop, then the fall takes the ball off the screen before the first wall reaches it. */
    private static Dialog gameOver() {
        ShadowMic.peak = 5000;
        run(3000);
        return ShadowDialog.getLatestDialog();
    }

    /** The ball through the first wall's gap, then above the second's. */
    private static Dialog onePointGame(Game game) {
        // The first wall comes between 1990 and 2040 ms, so at 2100 ms it is the newest and the
        // ball goes into its gap. By 4100 ms the second wall is the newest, and the ball is put
        // above its gap for the hit.
        run(2100);
        ballAt(game, true);
        run(2000);
        ballAt(game, false);
        run(1000);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void hintOnlyOnTheFirstGame() {
        play();
        assertEquals("Make a pop sound with your mouth", ShadowToast.getTextOfLatestToast());
        // The second play is a new Game. A count that didn't grow shows the hint isn't repeated.
        int shown = ShadowToast.shownToastCount();
        play();
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    @Test
    public void wallsComeWithTheirGapAndAWallPassedScores() {
        Game game = play();
        ViewGroup field = game.findViewById(R.id.layout);
        int views = field.getChildCount();
        run(1990);
        // Each wall adds two children to the field: none before 1990 ms, two by 2040 ms.
        assertEquals(views, field.getChildCount());
        run(50);
        assertEquals(views + 2, field.getChildCount());
        // The gap height equals the SPACING extra that Start put in, 150 for medium.
        assertEquals(150, gap(game).height);

        ballAt(game, true);
        run(1000);
        assertEquals("1", ((TextView) game.findViewById(R.id.points)).getText().toString());
        run(1000);
        assertEquals(views + 4, field.getChildCount());
    }

    @Test
    public void aPopJumpsByTheCalibrationThenTheBallFalls() {
        prefs.edit().putInt("MIC", 50).apply();
        Game game = play();
        // Back in the game after leaving it, the microphone listens again.
        leaveAndComeBack(game);
        // The lowest translation is the highest the ball got, because up is negative.
        float highest = 0;
        ShadowMic.peak = 5000;
        for (int i = 0; i < 100; i++) {
            run(16);
            highest = Math.min(highest, game.ball.getTranslationY());
        }
        // 300 * (50 + 50) / 100 px up; the spring overshoots a little.
        assertTrue(String.valueOf(highest), highest <= -300 && highest > -330);
        run(1500);
        assertEquals(1000, game.ball.getTranslationY(), 0);
    }

    @Test
    public void aBusyMicrophoneCanBeLeft() {
        // Set before play, so the first prepare already throws. The test passes if no exception
        // escapes.
        ShadowMic.busy = true;
        leaveAndComeBack(play());
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp-xxhdpi")
    public void aHitEndsTheGame() {
        // On a phone's screen a wall takes longer than 2 s to reach the ball: the next one is on
        // its way at the hit.
        Game game = play();
        ShadowMic.peak = 5000;
        run(5000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Game over!\nYou got 0 points!", text(dialog));
        assertEquals(1, prefs.getInt("COUNTER", 0));

        // A further pop and 4 s after the hit must add no wall, move no ball and count no second
        // game over.
        ViewGroup field = game.findViewById(R.id.layout);
        int views = field.getChildCount();
        float ballY = game.ball.getTranslationY();
        ShadowMic.peak = 5000;
        run(4000);
        assertEquals(views, field.getChildCount());
        assertEquals(ballY, game.ball.getTranslationY(), 0);
        assertEquals(1, prefs.getInt("COUNTER", 0));
    }

    @Test
    public void onlyANewBestIsSavedAndSubmitted() {
        // No more than the best, none yet: nothing is saved or sent.
        play();
        // Zero points is not more than the missing best, so neither the medium key nor users is
        // written.
        assertEquals("Game over!\nYou got 0 points!", text(gameOver()));
        assertFalse(prefs.contains("medium"));
        assertEquals(null, read("users"));

        // A new Game with 1 point beats no best, so the score is kept under the level's name and
        // under users/ann.
        assertEquals("Game over!\nYou got 1 points, new highscore - submitted to the hall of fame!",
                text(onePointGame(play())));
        assertEquals(1, prefs.getInt("medium", 0));
        assertEquals(1, read("users/ann/medium"));

        // Without a username a new best stays on the phone.
        FirebaseDatabase.getInstance().getReference("users").setValue(null);
        prefs.edit().remove("USERNAME").remove("medium").apply();
        onePointGame(play());
        assertEquals(1, prefs.getInt("medium", 0));
        assertEquals(null, read("users"));
    }

    @Test
    public void afterTheGame() {
        Game game = play();
        Dialog dialog = gameOver();
        dialog.findViewById(R.id.play_again).performClick();
        Intent again = shadowOf(game).getNextStartedActivity();
        assertEquals(Game.class.getName(), again.getComponent().getClassName());
        // Play again carries the same level and SPACING, so the next game is medium again.
        assertEquals(150, again.getIntExtra("SPACING", 0));
        assertEquals("medium", again.getStringExtra("level"));

        dialog.findViewById(R.id.recalibrate_mic).performClick();
        assertEquals(Settings.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        assertFalse(game.isFinishing());
        dialog.findViewById(R.id.dismiss).performClick();
        assertTrue(game.isFinishing());
    }

    @Test
    public void adsFollowTheCountersAndTheDefaultThresholds() {
        // Defaults: a video after 6 game overs, an interstitial after 3.
        Game game = play();
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("generate_lead"));
        gameOver();
        assertFalse(game.isFinishing());
        // One game over adds one to each counter. Neither threshold is reached, so the game stays
        // open.
        assertEquals(1, prefs.getInt("AD_COUNTER_VIDEOS", 0));
        assertEquals(1, prefs.getInt("AD_COUNTER_INTERSTITIAL", 0));

        // The interstitial's turn: shown, its counter lowered by its threshold.
        prefs.edit().putInt("AD_COUNTER_INTERSTITIAL", 2).apply();
        game = play();
        assertTrue(game.ad.isLoaded());
        gameOver();
        assertFalse(game.ad.isLoaded());
        assertEquals(2, prefs.getInt("AD_COUNTER_VIDEOS", 0));
        // The interstitial counter goes from 2 to 3 and reaches its threshold of 3, so the ad is
        // shown and the counter lowered to 0. The video counter just rises to 2.
        assertEquals(0, prefs.getInt("AD_COUNTER_INTERSTITIAL", 0));

        // The video's turn: preloaded after the fetch, shown before the interstitial, and its close
        // closes the game.
        prefs.edit().putInt("AD_COUNTER_VIDEOS", 5).putInt("AD_COUNTER_INTERSTITIAL", 2).apply();
        game = play();
        gameOver();
        assertTrue(game.isFinishing());
        assertTrue(game.ad.isLoaded());
        // The video counter goes from 5 to 6, meets its threshold and drops to 0. The interstitial
        // counter rises to 3 but waits, still loaded, because the video went first.
        assertEquals(0, prefs.getInt("AD_COUNTER_VIDEOS", 0));
        assertEquals(3, prefs.getInt("AD_COUNTER_INTERSTITIAL", 0));
    }
}
