/*
 * Launches the app as the launcher does and checks both paths of Start. With no saved username,
 * Start opens Settings flagged as the first launch, and each level button starts Game with its
 * level and a narrower gap. With a username saved, nothing else is started.
 */
package com.cylevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

    @Test
    public void firstLaunchOpensSettingsAndEachLevelStartsAGame() {
        Activity start = launch();
        Intent settings = shadowOf(start).getNextStartedActivity();
        // The README's way to see the app start here: this test prints the first screen.
        System.out.println(start.getLocalClassName() + ":" + screen(start.getWindow().getDecorView()) + ", then " + settings);
        assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("FIRST_LAUNCH", false));

        int[] buttons = {R.id.easy, R.id.medium, R.id.hard};
        String[] levels = {"easy", "medium", "hard"};
        // Starts at the largest int, so the first level passes the narrower check.
        int wider = Integer.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            // Each click queues one Game intent, which is read back before the next click.
            start.findViewById(buttons[i]).performClick();
            Intent game = shadowOf(start).getNextStartedActivity();
            assertEquals(Game.class.getName(), game.getComponent().getClassName());
            assertEquals(levels[i], game.getStringExtra("level"));
            int spacing = game.getIntExtra("SPACING", 0);
            // Narrower at each level, and still more than two 40dp balls.
            assertTrue(spacing < wider && spacing > Game.convertDpToPixel(80, start));
            wider = spacing;
        }
    }

    /** The texts that a screen shows, in order. */
    private static String screen(View view) {
        // Depth first, in child order. A TextView, and so also a Button, gives its text in
        // brackets; a group gives its children's texts; any other view gives an empty string.
        if (view instanceof TextView) {
            return " [" + ((TextView) view).getText() + "]";
        }
        StringBuilder shown = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown.append(screen(((ViewGroup) view).getChildAt(i)));
        }
        return shown.toString();
    }

    @Test
    public void laterLaunchesStayOnTheLevels() {
        RuntimeEnvironment.getApplication().getSharedPreferences("RATE_US", Context.MODE_PRIVATE)
                .edit().putString("USERNAME", "ann").apply();
        Activity start = launch();
        // A username is saved, so Start starts nothing and there is no next intent.
        assertNull(shadowOf(start).getNextStartedActivity());
    }
}
