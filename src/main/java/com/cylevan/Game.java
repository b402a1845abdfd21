/*
 * Runs a microphone-driven obstacle game: a loud enough sound makes the ball jump, and wall
 * columns with a gap at a random height slide in from the right. The SoundMeter records only to
 * read peak amplitude, `runnable` polls it every 100 ms to start jumps, and `dodajZid` adds one
 * wall column every `time_adding` ms. An empty twin view, animated alongside each column, signals
 * when that column reaches the ball, and the gap test then either scores a point or ends the game.
 * The shared `hit` flag stops scoring, wall scheduling and column removal once set. At game over
 * the activity shows a result dialog, stores high scores, and chooses between a rewarded video, an
 * interstitial or no ad using counters kept in the "RATE_US" preferences.
 */
package com.cylevan;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.mediation.facebook.FacebookAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.IOException;
import java.util.Random;

/**
 * Also acts as the rewarded-video listener, so closing a rewarded video finishes this activity.
 */
public class Game extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, RewardedVideoAdListener {

    /**
     * Interstitial that loadAd creates; it is shown at game over only if it has loaded by then and
     * its counter has reached `interstitial`.
     */
    InterstitialAd ad;

    RelativeLayout layout,last_layout;
    /**
     * Height in pixels of the gap piece of each column, taken from the "SPACING" intent extra (0
     * when the extra is missing).
     */
    int wall_height;
    float px;
    float bottomOfScreen;
    /**
     * Delay in milliseconds between one wall column and the next.
     */
    int time_adding = 2000;
    /**
     * Milliseconds per pixel of wall travel. It drops by 0.01 per column while above 1, so walls
     * speed up: from 2.5 it reaches about 1 after roughly 150 columns and then stops decreasing.
     */
    float speed = 2.5f;
    int points = 0;
    float starty;
    /**
     * Becomes true once the ball misses a gap and never resets within this activity; a new game
     * starts a new activity.
     */
    boolean hit = false;
    ImageView ball;
    float y;
    /**
     * Microphone setting read from the "MIC" preference (default 25); it scales the jump height in
     * `runnable`.
     */
    private int calibrated;
    /**
     * Game-over thresholds from remote config: how many game overs pass between interstitials and
     * between rewarded videos.
     */
    int interstitial;int videos;
    private RewardedVideoAd mAd;
    FirebaseRemoteConfig mFirebaseRemoteConfig;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Does nothing when the video has not finished loading, so a game over can pass without a
     * video.
     */
    private void showVideo() {
        if (mAd.isLoaded()) {
            mAd.show();

        }
    }

    /**
     * Builds a request that carries Facebook mediation extras and starts loading a fresh
     * interstitial. The listener only logs, and closing the ad does nothing, so the player returns
     * to the game-over dialog.
     */
    private void loadAd() {

        Bundle extras = new FacebookAdapter.FacebookExtrasBundleBuilder().
                setNativeAdChoicesIconExpandable(false).
                build();
        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(FacebookAdapter.class, extras).build();

        ad = new InterstitialAd(this);
        ad.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit));

        ad.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                Log.v("AD","FAILED");
            }

            @Override
            public void onAdLoaded() {
                Log.v("AD","LOAD");
            }

            @Override
            public void onAdClosed() {
            }
        });

        // Loading is asynchronous; the result is checked only through `ad.isLoaded()` at game
        // over.
        ad.loadAd(adRequest);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        // The hint toast appears only on the first game ever; the flag is then stored as false in
        // the same preferences.
        if (getSharedPreferences("RATE_US",MODE_PRIVATE).getBoolean("FIRST_GAME",true)) {
            Toast.makeText(this,"Make a pop sound with your mouth",Toast.LENGTH_LONG).show();
            getSharedPreferences("RATE_US",MODE_PRIVATE).edit().putBoolean("FIRST_GAME",false).apply();
        }

        loadAd();
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
        // Fetched values are cached for 3600 seconds, or not at all in developer mode, so each
        // launch then hits the server.
        long cacheExpiration = 3600;
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        mAd = MobileAds.getRewardedVideoAdInstance(this);
        mAd.setRewardedVideoAdListener(this);

        // Fetching is asynchronous. On success the values are activated and the thresholds read
        // again, and a rewarded video is preloaded only if the next game over would reach the
        // video threshold (e.g. counter 2, videos 3: 2 + 1 >= 3, so it loads).
        mFirebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    mFirebaseRemoteConfig.activateFetched();
                    videos = (int) mFirebaseRemoteConfig.getLong("videos");
                    interstitial = (int) mFirebaseRemoteConfig.getLong("interstitial");
                    Log.v("VIDEOS",String.valueOf(getSharedPreferences("RATE_US",MODE_PRIVATE).getInt("AD_COUNTER_VIDEOS",0)));
                    Log.v("INTERSTITIAL",String.valueOf(getSharedPreferences("RATE_US",MODE_PRIVATE).getInt("AD_COUNTER_INTERSTITIAL",0)));
                    if(getSharedPreferences("RATE_US",MODE_PRIVATE).getInt("AD_COUNTER_VIDEOS",0) + 1 >= videos)
                    {
                        loadRewardedVideoAd();
                    }
                }
            }
        });
        // Read straight away from the defaults or earlier activated values, so the thresholds are
        // set before the fetch completes.
        videos = (int) mFirebaseRemoteConfig.getLong("videos");
        interstitial = (int) mFirebaseRemoteConfig.getLong("interstitial");


        calibrated= getSharedPreferences("RATE_US",MODE_PRIVATE).getInt("MIC",25);

        points_text = findViewById(R.id.points);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("generate_lead", bundle);

        layout = findViewById(R.id.layout);
        // Gap height in pixels chosen by the launching screen; play-again passes the same value
        // on.
        wall_height = getIntent().getIntExtra("SPACING",0);
        Log.v("WH", String.valueOf(wall_height));

        ball = findViewById(R.id.ball);

        ball.setTranslationY(0);
        // Listening has to start before the first wall so jumps already work when it arrives; the
        // first column follows 2000 ms later.
        listen();
        handler.postDelayed(dodajZid,2000);
    }

    /**
     * Recorder wrapper of the current session; listen replaces it on each call.
     */
    SoundMeter meter;


    /**
     * Removing both callbacks keeps the handler from running wall or amplitude code after the
     * activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(meter != null) {
            meter.stop();
        }
        handler.removeCallbacks(dodajZid);
        handler.removeCallbacks(runnable);
    }

    /**
     * Scales dp by densityDpi / 160; for example, 40 dp on a 480 dpi screen gives 40 × 3 = 120 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }
    /**
     * Wraps a MediaRecorder that records from the microphone only to expose its peak amplitude;
     * the audio itself is discarded.
     */
    public class SoundMeter {
        private MediaRecorder mRecorder = null;

        /**
         * Does nothing while a recorder already exists. Setup follows the order MediaRecorder
         * requires: source, then output format, then encoder and output file, then prepare and
         * start.
         */
        public void start() throws IOException {
            if (mRecorder == null) {
                mRecorder = new MediaRecorder();
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                // Writing to /dev/null throws away the recording; only getMaxAmplitude is used.
                mRecorder.setOutputFile("/dev/null");
                try {
                    mRecorder.prepare();
                } catch (IOException e) {
                    // A recorder that failed to prepare is released, so stop has none to stop.
                    mRecorder.release();
                    mRecorder = null;
                    throw e;
                }
                mRecorder.start();
            }
        }

        /**
         * Safe to call repeatedly: after the first call the recorder is null and later calls do
         * nothing.
         */
        public void stop() {
            if (mRecorder != null) {
                mRecorder.stop();
                mRecorder.release();
                mRecorder = null;
            }
        }

        /**
         * MediaRecorder reports the peak amplitude since its previous call, so each 100 ms poll
         * sees the loudest sample of that window; without a recorder it returns 0.
         */
        public double getAmplitude() {
            if (mRecorder != null)
                return (mRecorder.getMaxAmplitude());
            else
                return 0;

        }
    }
    /**
     * Counts game-over dialogs shown, so only the first miss shows one.
     */
    int showed_dialogs = 0;
    /**
     * Builds one wall column: a top wall, a gap piece of height `wall_height` and a bottom wall
     * stacked on the right edge. It also adds an empty timing view of the same width, slides both
     * left, and then schedules itself again.
     */
    Runnable dodajZid = new Runnable() {

        @Override
        public void run() {
            if(!hit) {
                // This local `layout` shadows the field; `Game.this.layout` is the screen's root
                // layout that holds every column.
                final RelativeLayout layout = new RelativeLayout(Game.this);
                final RelativeLayout timing_layout = new RelativeLayout(Game.this);

                // The timing view is 33 dp wide and `wall_height` tall at the right edge, matching
                // the column, so it starts at the same x.
                RelativeLayout.LayoutParams params_layout = new RelativeLayout.LayoutParams((int) (33 * getResources().getDisplayMetrics().density), wall_height);

                // ALIGN_PARENT_END exists only from API 17; ALIGN_PARENT_RIGHT, added below,
                // covers older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params_layout.addRule(RelativeLayout.ALIGN_PARENT_END);
                }
                params_layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);


                timing_layout.setLayoutParams(params_layout);

                Random random = new Random();
                // Rejection sampling keeps the gap value between 40 dp and screen height minus 40
                // dp; on a 1920 px screen at density 3 that is 120 to 1800.
                int hole = random.nextInt(getResources().getDisplayMetrics().heightPixels);
                while (hole < convertDpToPixel(40, Game.this) || hole > getResources().getDisplayMetrics().heightPixels - convertDpToPixel(40, Game.this))
                    hole = random.nextInt(getResources().getDisplayMetrics().heightPixels);


                Log.v("HOLE", String.valueOf(hole));
                final ImageView hole_wall = new ImageView(Game.this);

                // The width of 100 is replaced below by 33 dp.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, wall_height);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_END);
                }
                params.height = wall_height;
                params.width = (int) (33 * getResources().getDisplayMetrics().density);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // The margins plus the height add up to the screen height, so the gap piece spans
                // from H − hole − wall_height/2 to H − hole + wall_height/2. With H = 1920, hole =
                // 600 and wall_height = 400, topMargin is 1120 and bottomMargin is 400, so the
                // piece covers y 1120 to 1520.
                params.bottomMargin = hole - wall_height / 2;
                params.topMargin = getResources().getDisplayMetrics().heightPixels - hole - wall_height / 2;

                hole_wall.setLayoutParams(params);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    hole_wall.setElevation(2);
                }
                hole_wall.setImageDrawable(getResources().getDrawable(R.drawable.wall_hole));

                layout.addView(hole_wall);


                ImageView wall = new ImageView(Game.this);
                // The top wall is as tall as the gap piece's top margin and is aligned to the top,
                // so it fills everything above the gap (0 to 1120 in the example).
                RelativeLayout.LayoutParams params_top = new RelativeLayout.LayoutParams((int) (33 * getResources().getDisplayMetrics().density), params.topMargin);
                params_top.width = (int) (33 * getResources().getDisplayMetrics().density);
                params_top.addRule(RelativeLayout.ALIGN_PARENT_TOP);


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params_top.addRule(RelativeLayout.ALIGN_PARENT_END);
                }
                params_top.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                wall.setLayoutParams(params_top);
                wall.setImageDrawable(getResources().getDrawable(R.drawable.wall));

                layout.addView(wall);


                final ImageView wall_bottom = new ImageView(Game.this);
                // The bottom wall is as tall as the gap piece's bottom margin and is aligned to
                // the bottom, so it fills everything below the gap (1520 to 1920 in the example).
                RelativeLayout.LayoutParams params_bottom = new RelativeLayout.LayoutParams((int) (33 * getResources().getDisplayMetrics().density), params.bottomMargin);
                params_bottom.width = (int) (33 * getResources().getDisplayMetrics().density);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params_bottom.addRule(RelativeLayout.ALIGN_PARENT_END);
                }
                params_bottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params_bottom.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                wall_bottom.setLayoutParams(params_bottom);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    wall_bottom.setElevation(2);
                }
                wall_bottom.setImageDrawable(getResources().getDrawable(R.drawable.wall));

                layout.addView(wall_bottom);
                // Remembers the newest column; it is the one hidden at game over.
                last_layout = layout;


                Game.this.layout.addView(timing_layout);
                Game.this.layout.addView(layout);

                // Bringing the gap piece and then the ball to the front draws the ball above every
                // wall.
                hole_wall.bringToFront();

                ball.bringToFront();

                // The ball sits 50 dp from the left, so the timing view travels the screen width
                // minus that; with 1080 px width and density 3, that is 930 px over 930 × 2.5 =
                // 2325 ms.
                float ball_x = convertDpToPixel(50, Game.this);

                float movement = getResources().getDisplayMetrics().widthPixels - ball_x;


                // the empty timing_layout times the moment the wall reaches the ball
                timing_layout.animate().translationXBy(-movement).setDuration((long) (movement * speed)).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The hit test treats the ball as spanning from its y to y + 80 dp and
                        // passes only if that span lies strictly inside the gap. In the example
                        // (gap 1120 to 1520, 80 dp = 240 px), y must be above 1120 and below 1280.
                        float yb = ball.getY();
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) hole_wall.getLayoutParams();
                        Log.v("MANJE OD", String.valueOf(getResources().getDisplayMetrics().heightPixels - params.bottomMargin));
                        Log.v("Y", String.valueOf(yb));
                        Log.v("HEIGHT OF THE BALL", String.valueOf(convertDpToPixel(40, Game.this)));
                        if (2 * convertDpToPixel(40, Game.this) + yb < getResources().getDisplayMetrics().heightPixels - params.bottomMargin && yb > params.topMargin) {
                            // A column in flight after a miss never scores.
                            if (!hit) {
                                points++;
                                points_text.setText(String.valueOf(points));

                                // The score text grows by 20% over 200 ms, showing the primary
                                // colour while it runs and the dark primary colour afterwards.
                                final ScaleAnimation animation_up = new ScaleAnimation(1f, 1.2f, 1, 1.2f, 0.5f, 0.5f);
                                animation_up.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        points_text.setTextColor(getResources().getColor(R.color.colorPrimary));
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        points_text.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });


                                animation_up.setRepeatMode(ScaleAnimation.REVERSE);
                                animation_up.setDuration(200);
                                points_text.startAnimation(animation_up);
                            }


                        } else if (!hit) {
                            // A wall still in flight after the hit doesn't end the game again.
                            // COUNTER records the number of game overs.
                            int open_counter = getSharedPreferences("RATE_US", MODE_PRIVATE).getInt("COUNTER", 0);
                            // Counts game overs in total, in the same preferences as the ad
                            // counters.
                            getSharedPreferences("RATE_US", MODE_PRIVATE).edit().putInt("COUNTER", open_counter + 1).apply();


                            // Set before the cancels, so any listener that runs after this sees
                            // the game as over: the column's end listener then leaves it on
                            // screen, and no further walls are scheduled.
                            hit = true;


                            timing_layout.animate().cancel();
                            layout.animate().cancel();

                            ball.animate().cancel();

                            // Removing both callbacks stops new columns and amplitude polling,
                            // which freezes the scene behind the dialog.
                            handler.removeCallbacks(dodajZid);


                            handler.removeCallbacks(runnable);

                            last_layout.setVisibility(View.INVISIBLE);
                            final Dialog dialog = new Dialog(Game.this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);


                            // Dims what is behind the dialog to half strength.
                            if (dialog.getWindow().getAttributes() != null) {

                                dialog.getWindow().getAttributes().dimAmount = 0.5f;
                            }
                            dialog.setContentView(R.layout.finished);
                            Button recalibrate = dialog.findViewById(R.id.recalibrate_mic);
                            // Opens the Settings screen, presumably to redo the "MIC" value that
                            // sets the jump height.
                            recalibrate.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(Game.this, Settings.class);
                                    startActivity(intent);

                                }
                            });
                            TextView tv = dialog.findViewById(R.id.textView);
                            // High scores are stored per level, keyed by the "level" extra. A new
                            // best is saved locally, and if a username other than the " " default
                            // is stored, it is also written to users/<username>/<level> in the
                            // Firebase database.
                            if (points > getSharedPreferences("RATE_US", MODE_PRIVATE).getInt(getIntent().getStringExtra("level"), 0)) {
                                tv.setText("Game over!\nYou got " + points + " points, new highscore - submitted to the hall of fame!");
                                getSharedPreferences("RATE_US", MODE_PRIVATE).edit().putInt(getIntent().getStringExtra("level"), points).apply();

                                if (!getSharedPreferences("RATE_US", MODE_PRIVATE).getString("USERNAME", " ").equals(" ")) {
                                    FirebaseDatabase.getInstance().getReference("users").child(getSharedPreferences("RATE_US", MODE_PRIVATE).getString("USERNAME", " ")).child(getIntent().getStringExtra("level")).setValue(points).addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            Log.v("SUBMITTED", String.valueOf(points));
                                        }
                                    });
                                }
                            } else
                                tv.setText("Game over!\nYou got " + points + " points!");

                            ImageButton dismiss = dialog.findViewById(R.id.dismiss);
                            // Finishes the game activity and then closes its dialog.
                            dismiss.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Game.this.finish();
                                    dialog.dismiss();
                                }
                            });
                            Button play_again = dialog.findViewById(R.id.play_again);

                            // Releases the microphone while the dialog is up.
                            meter.stop();
                            // Play-again starts a fresh Game with the same spacing and level; this
                            // activity is not finished here.
                            play_again.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    Intent intent = new Intent(Game.this, Game.class);
                                    intent.putExtra("SPACING", wall_height);
                                    intent.putExtra("level", getIntent().getStringExtra("level"));
                                    startActivity(intent);

                                }
                            });

                            Log.v("SHOWED DIALOGS", String.valueOf(showed_dialogs));
                            // Shown at most once, and only while the activity is not finishing.
                            if (!isFinishing() && showed_dialogs == 0) {
                                dialog.show();
                                showed_dialogs++;

                                // Each game over adds one to both ad counters, except that a
                                // counter whose ad is shown wraps by subtracting its threshold
                                // instead. Example: videos = 3 with the video counter at 2 gives 3
                                // >= 3, so if a video is loaded the counter becomes 0 and the
                                // video plays. The interstitial is tried only when no video is
                                // shown.
                                if ((getSharedPreferences("RATE_US", MODE_PRIVATE).getInt("AD_COUNTER_VIDEOS", 0) + 1) >= videos && mAd.isLoaded()) {
                                    getSharedPreferences("RATE_US", MODE_PRIVATE).edit().putInt("AD_COUNTER_VIDEOS", getSharedPreferences("RATE_US", MODE_PRIVATE).getInt("AD_COUNTER_VIDEOS", 0) + 1-videos).apply();
                                    getSharedPreferences("RATE_US", MODE_PRIVATE).edit().putInt("AD_COUNTER_INTERSTITIAL", getSharedPreferences("RATE_US", MODE_PRIVATE).getInt("AD_COUNTER_INTERSTITIAL", 0) + 1).apply();
                                    Log.v("SHOW", "VID");
                                    // Closing the rewarded video calls onRewardedVideoAdClosed,
                                    // which finishes this activity.
                                    showVideo();
                                } else if ((getSharedPreferences("RATE_US", MODE_PRIVATE).getInt("AD_COUNTER_INTERSTITIAL", 0) + 1) >= interstitial && ad.isLoaded()) {
                                    getSharedPreferences("RATE_US", MODE_PRIVATE).edit().putInt("AD_COUNTER_INTERSTITIAL", getSharedPreferences("RATE_US", MODE_PRIVATE).getInt("AD_COUNTER_INTERSTITIAL", 0) + 1-interstitial).apply();
                                    getSharedPreferences("RATE_US", MODE_PRIVATE).edit().putInt("AD_COUNTER_VIDEOS", getSharedPreferences("RATE_US", MODE_PRIVATE).getInt("AD_COUNTER_VIDEOS", 0) + 1).apply();
                                    ad.show();
                                    Log.v("SHOW", "INT");
                                } else {
                                    getSharedPreferences("RATE_US", MODE_PRIVATE).edit().putInt("AD_COUNTER_INTERSTITIAL", getSharedPreferences("RATE_US", MODE_PRIVATE).getInt("AD_COUNTER_INTERSTITIAL", 0) + 1).apply();
                                    getSharedPreferences("RATE_US", MODE_PRIVATE).edit().putInt("AD_COUNTER_VIDEOS", getSharedPreferences("RATE_US", MODE_PRIVATE).getInt("AD_COUNTER_VIDEOS", 0) + 1).apply();
                                }

                            }
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).start();


                // Both layouts move at `speed` ms per pixel (2000 px in 2000·speed ms), so
                // timing_layout finishes exactly when the visible wall has moved `movement` px and
                // reached the ball's x.
                layout.animate().translationXBy(-2000).setDuration((long) (2000 * speed)).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // After its 2000 px the column is removed, but not after a miss, so the
                        // last scene stays visible.
                        if (!hit) {
                            Game.this.layout.removeView(layout);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).setStartDelay(0).start();
                // Each new column makes the next ones faster until `speed` is no longer above 1.
                if (speed > 1)
                    speed -= 0.01f;
                // Rescheduling only while the game runs; after a miss the chain ends here.
                if (!hit)
                    handler.postDelayed(dodajZid, time_adding);
            }

        }
    };

    /**
     * Created during construction on the main thread, so both runnables run on the UI thread and
     * may touch views.
     */
    Handler handler = new Handler();

    /**
     * Stops the microphone and amplitude polling while the activity is hidden; onRestart resumes
     * them.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(meter != null)
        meter.stop();
        handler.removeCallbacks(runnable);

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Listening stopped in onStop starts again on return, unless the game is over.
        if (!hit)
            listen();
    }

    private TextView points_text;
    /**
     * Creates a new meter each time and starts polling only if the recorder started; if start
     * fails, the error is logged and no jumps happen.
     */
    private void listen() {
        meter = new SoundMeter();
        try {
            meter.start();
            handler.post(runnable);

        } catch (IOException e) {
            Log.e("ERROR", e.getMessage());
        }
    }

    /**
     * Polls the microphone every 100 ms; a peak above 1000 starts a jump, and the poll repeats
     * whether or not a jump started.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {

            double amp = meter.getAmplitude();
            if (amp > 1000) {

                // A stored value of 0 is raised to 1.
                if(calibrated==0)
                    calibrated=1;
                Log.v("JUMP", String.valueOf(((calibrated+50)*100/100)*getResources().getDisplayMetrics().density));

                // The target is measured from the current height using integer maths: with
                // calibrated 25, −300 × 75 / 100 = −225, i.e. 225 px higher; with 1 it is −153.
                SpringAnimation animation = new SpringAnimation(ball, DynamicAnimation.TRANSLATION_Y, -300 * (calibrated+50) / 100 + ball.getTranslationY());

                animation.setStartVelocity(10);

                // A damping ratio of 0.75 lets the spring overshoot slightly before settling.
                animation.getSpring().setDampingRatio(0.75f);

                animation.addEndListener(new DynamicAnimation.OnAnimationEndListener() {


                    @Override
                    public void onAnimationEnd(DynamicAnimation dynamicAnimation, boolean b, float v, float v1) {

                        // Averages the current translation with the value the spring ended on
                        // (`v`).
                        ball.setTranslationY((ball.getTranslationY() + v) / 2);


                        px = convertDpToPixel(40, Game.this);
                        // Stores the 40 dp size and a bottom limit of screen height minus 160 dp
                        // in fields; with 40 dp = 120 px and H = 1920, bottomOfScreen is 1440.
                        bottomOfScreen = getResources().getDisplayMetrics().heightPixels - 4 * px;
                        // let the ball fall back down after the jump
                        ball.animate().translationY(1000).withLayer().setDuration(1500).setInterpolator(new AccelerateInterpolator()).setStartDelay(0).start();
                    }

                });

                // Start the spring animation.
                animation.start();
            }
            // Reschedules itself; only removeCallbacks in onStop, onDestroy or at game over breaks
            // this loop.
            handler.postDelayed(runnable, 100);

        }
    };

    @Override
    public void onRewardedVideoAdLoaded() {
        Log.v("LOADED","VIDEO");
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    /**
     * Ends the game screen once the rewarded video closes.
     */
    @Override
    public void onRewardedVideoAdClosed() {


        finish();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    /**
     * Skips a new request while a video is already loaded.
     */
    private void loadRewardedVideoAd() {
        if(!mAd.isLoaded())
        mAd.loadAd(getResources().getString(R.string.rewarded_video_ad_unit),
                new AdRequest.Builder().build());
    }
}
