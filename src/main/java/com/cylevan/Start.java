/*
 * Shows the three level buttons and, when the RATE_US preferences hold no username, also opens
 * Settings flagged as the first launch. The buttons are wired either way, so closing Settings
 * lands back on the levels. Each button starts Game with its level name and its gap height in
 * pixels.
 */
package com.cylevan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class Start extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // A single space is Settings' default for no username yet: the first launch.
        if (getSharedPreferences("RATE_US", MODE_PRIVATE).getString("USERNAME", " ").equals(" ")) {
            Intent intent = new Intent(this, Settings.class);
            intent.putExtra("FIRST_LAUNCH", true);
            startActivity(intent);
        }

        // Gap heights in dp. Game counts a wall passed only with more than two 40dp ball
        // heights of gap, so even hard stays above 80dp.
        level(R.id.easy, "easy", 200);
        level(R.id.medium, "medium", 150);
        level(R.id.hard, "hard", 110);
    }

    /**
     * Converts dp to pixels at each click and truncates the result to an int. Under the tests'
     * default screen, medium's 150dp arrives as a SPACING of 150.
     */
    private void level(int button, final String level, final float spacing) {
        findViewById(button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Start.this, Game.class);
                intent.putExtra("level", level);
                intent.putExtra("SPACING", (int) Game.convertDpToPixel(spacing, Start.this));
                startActivity(intent);
            }
        });
    }
}
