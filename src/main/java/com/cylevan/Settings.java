/*
 * Runs a settings screen where the user registers a username under the "users" node of Firebase
 * Realtime Database and sets microphone sensitivity with a seek bar. An inner SoundMeter records
 * from the microphone, and a handler-posted runnable reads its peak amplitude every 100 ms. A loud
 * sound springs a ball image upward by a height that grows with the calibration value, and on
 * first launch it also closes a tutorial dialog that cannot be cancelled. The username and
 * calibration live in the "RATE_US" shared preferences, and back or home navigation is refused
 * until a username is stored. Listening needs RECORD_AUDIO; it starts once that is granted and
 * stops in onStop and onDestroy.
 */
package com.cylevan;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.util.HashMap;

public class Settings extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback{

    /**
     * Stays null until listen runs, so onRestart uses a non-null meter as the sign that permission
     * was granted and listening had begun; each listen call replaces it with a new instance.
     */
    SoundMeter meter;
    /**
     * Created with the activity on the main thread, so the posted runnable runs there and may
     * touch views directly.
     */
    Handler handler = new Handler();

    private ImageView ball;
    private ProgressBar progressBar;
    private SeekBar calibration;
    /**
     * Polling loop: getMaxAmplitude reports the peak since the previous read, so each pass covers
     * roughly the last 100 ms, and a peak above 1000 counts as a pop.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            double amp = meter.getAmplitude();
            if (amp > 1000) {
                // The dialog is non-null only on first launch and only until the first pop; that
                // pop closes it, then resets calibration to 50 and saves it under MIC.
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                    Log.v("AMP", String.valueOf(amp));
                    int progress = 50;
                    Log.v("CALIB", String.valueOf(progress));
                    // SeekBar notifies its listener for programmatic changes too, so this also
                    // sets calibrated to 50 through onProgressChanged.
                    calibration.setProgress(progress);
                    getSharedPreferences("RATE_US", Context.MODE_PRIVATE).edit().putInt("MIC", progress).apply();
                }
                // Make it pop
                if (calibrated == 0)
                    calibrated = 1;
                // Integer arithmetic, offset from the ball's current position: calibrated 25 gives
                // -300*75/100 = -225 px, 50 gives -300, and the zero case forced to 1 gives
                // -300*51/100 = -153. A pop while the ball is already raised pushes it higher
                // still.
                final SpringAnimation animation = new SpringAnimation(ball, DynamicAnimation.TRANSLATION_Y, -300 * (calibrated + 50) / 100 + ball.getTranslationY());
                // Positive velocity points down on screen, so the ball dips briefly before
                // springing up; damping 0.75 lets it overshoot a little before settling.
                animation.setStartVelocity(10f);
                animation.getSpring().setDampingRatio(0.75f);

                animation.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                        // The end listener also fires when the spring is cancelled, so the ball
                        // goes back to its rest offset either way.
                        ball.setTranslationY(0);
                        ball.animate().translationY(0).withLayer().setDuration(1500).setInterpolator(new AccelerateInterpolator()).setStartDelay(200).start();
                    }
                });
                animation.start();

            }
            // Reposts itself whatever the amplitude, so the loop only ends when onStop or
            // onDestroy removes the callback.
            handler.postDelayed(runnable,100);
        }
    };

    FirebaseDatabase database;

    EditText username;

    /**
     * Mirrors the seek bar's progress and is loaded from MIC, defaulting to 25; the runnable reads
     * it to size each jump.
     */
    private int calibrated;

    /**
     * Tutorial dialog, set only on first launch; the runnable nulls it after dismissing so the
     * reset to 50 happens once.
     */
    Dialog dialog;

    /**
     * Request code 150 matches the request made at the end of onCreate. A denial closes the
     * activity, a grant starts listening, and an empty result array does neither.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (grantResults.length > 0) {
            Log.v("GRANT RES", String.valueOf(grantResults[0]));
        }
        if(requestCode == 150 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_DENIED){
            Toast.makeText(Settings.this,
                    "Unfortunately, You have to enable this permission to use the app", Toast.LENGTH_SHORT)
                    .show();
            finish();
        }

        if(requestCode == 150 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            listen();
        }
    }

    /**
     * Builds a fresh SoundMeter each call. If start throws, the runnable is never posted, but
     * meter stays non-null, so onRestart tries again.
     */
    private void listen(){
        meter = new SoundMeter();
        try {
            meter.start();
            handler.post(runnable);
        } catch (IOException e) {
            Log.e("ERROR", e.getMessage());
        }
    }

    /**
     * Listening starts from onCreate or the permission result, and again in onRestart once it
     * has started.
     */
    @Override
    protected void onStop() {
        // stop nulls the recorder, so the second stop that onDestroy makes after this one does
        // nothing.
        super.onStop();
        if(meter != null) {
            meter.stop();
        }
        handler.removeCallbacks(runnable);
    }

    @Override
    protected void onRestart() {
        // Resumes listening after onStop without asking for permission again, because meter only
        // exists once listen has run.
        super.onRestart();
        if(meter != null) {
            listen();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Same teardown as onStop, in case the activity is destroyed without passing through
        // onStop first.
        if(meter != null){
            meter.stop();
        }
        handler.removeCallbacks(runnable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views and listeners are bound before the permission step at the end, so calibration and
        // ball are set before the runnable can read them.
        setContentView(R.layout.activity_settings);

        progressBar = findViewById(R.id.progressBar2);
        // 25 is the fallback until a calibration value has been saved under MIC.
        calibrated = getSharedPreferences("RATE_US", MODE_PRIVATE).getInt("MIC", 25);

        ball = findViewById(R.id.ball);
        ball.setTranslationY(0);

        database = FirebaseDatabase.getInstance();

        Button btncontinue = findViewById(R.id.continuebtn);

        username = findViewById(R.id.username);

        // FIRST_LAUNCH shows a continue button, which checks only that the field has text, not
        // that a username was stored.
        if(getIntent().getBooleanExtra("FIRST_LAUNCH", false)){
            // First launch
            btncontinue.setVisibility(View.VISIBLE);
            btncontinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (username.getText().length() > 0) {
                        finish();
                    } else {
                        Toast.makeText(Settings.this,
                                "Please submit your username", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            });
            // Show tutorial
            dialog = new Dialog(this);
            // Not cancelable, so back or outside taps leave it open; only a loud sound picked up
            // by the runnable dismisses it.
            dialog.setCancelable(false);
            dialog.setTitle("Pop with your mouth to close!");
            dialog.setContentView(R.layout.tutorial);
            ImageButton play_pop = dialog.findViewById(R.id.play_pop);
            // Final so the click listener can capture it; each tap on the tutorial button plays
            // the bundled pop sound.
            final MediaPlayer mp = MediaPlayer.create(this,R.raw.pop);

            play_pop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mp.start();
                }
            });
            dialog.show();
        }else {
            // Outside first launch the action bar shows an up arrow, which goes through
            // onOptionsItemSelected and its username gate.
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // check if username is not default
        if(!getSharedPreferences("RATE_US", MODE_PRIVATE).getString("USERNAME", " ").equals(" ")){
            // A single space is the default that every username check in this class treats as no
            // username stored, so only a real saved name is filled in.
            username.setText(getSharedPreferences("RATE_US", MODE_PRIVATE).getString("USERNAME", " "));
        }

        Button submit = findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A name equal to the stored one falls to the same fill-in message as an empty
                // field, so no lookup is made.
                if(username.getText().length() > 0 && !username.getText().toString().equals(
                        getSharedPreferences("RATE_US", MODE_PRIVATE).getString("USERNAME", " "))) {
                    if(check(username.getText().toString())) {
                        // Runs ping synchronously, blocking this thread until it exits, at most
                        // 2 s. Exit code 0 means a reply arrived; any other code or an exception
                        // counts as offline.
                        if (isConnected()) {
                            progressBar.setVisibility(View.VISIBLE);
                            // Reads the whole users node once and checks for a child keyed by the
                            // name, so an existing key means the name is taken.
                            database.getReference("users").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.hasChild(username.getText().toString())) {
                                        Toast.makeText(Settings.this,
                                                "Username taken, please change and try again", Toast.LENGTH_SHORT)
                                                .show();
                                        progressBar.setVisibility(View.INVISIBLE);
                                    } else {
                                        // A new user entry starts with three zeroed scores: easy,
                                        // medium and hard.
                                        HashMap<String, Integer> points = new HashMap<>();
                                        points.put("easy", 0);
                                        points.put("medium", 0);
                                        points.put("hard", 0);
                                        // setValue writes the score map as the child named by the
                                        // field's current text; the result arrives through the
                                        // completion listener.
                                        database.getReference("users").child(username.getText().toString()).setValue(points).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                // On failure nothing is saved locally, so back and
                                                // home stay blocked.
                                                if (!task.isSuccessful()) {
                                                    Toast.makeText(Settings.this,
                                                            "An error occured, please try again", Toast.LENGTH_SHORT)
                                                            .show();
                                                    progressBar.setVisibility(View.INVISIBLE);
                                                    return;
                                                }
                                                Toast.makeText(Settings.this,
                                                        "Username submitted", Toast.LENGTH_SHORT)
                                                        .show();
                                                progressBar.setVisibility(View.INVISIBLE);
                                                // Stored locally only once the write succeeds, which
                                                // unlocks back and home.
                                                getSharedPreferences("RATE_US", MODE_PRIVATE).edit()
                                                        .putString("USERNAME", username.getText().toString()).apply();
                                                removeKeyboard();
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    Toast.makeText(Settings.this,
                                            "An error occured, please try again", Toast.LENGTH_SHORT)
                                            .show();
                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                            });
                        } else {
                            Toast.makeText(Settings.this,
                                    "Please check your Internet connection", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }else{
                        Toast.makeText(Settings.this,
                                "Username can't contain special characters like /, ', ., #, $, [, ]", Toast.LENGTH_SHORT)
                                .show();
                    }
                }else{
                    Toast.makeText(Settings.this,
                            "Please fill in the username field", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        // Single-line text input whose keyboard action is Done, labelled Submit, handled by the
        // editor listener below.
        username.setInputType(InputType.TYPE_CLASS_TEXT);
        username.setMaxLines(1);
        username.setImeOptions(EditorInfo.IME_ACTION_DONE);
        username.setImeActionLabel("Submit", EditorInfo.IME_ACTION_DONE);
        username.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Repeats the button's flow but does not compare the name with the stored one, so
                // re-entering the saved name reaches the lookup and gets the taken message.
                if(i == EditorInfo.IME_ACTION_DONE){
                    // Submit the username from the keyboard
                    if(username.getText().length() > 0) {
                        if(check(username.getText().toString())) {
                            if (isConnected()) {
                                progressBar.setVisibility(View.VISIBLE);
                                database.getReference("users").addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        if (dataSnapshot.hasChild(username.getText().toString())) {
                                            Toast.makeText(Settings.this,
                                                    "Username taken, please change and try again", Toast.LENGTH_SHORT)
                                                    .show();
                                            progressBar.setVisibility(View.INVISIBLE);
                                        } else {
                                            HashMap<String, Integer> points = new HashMap<>();
                                            points.put("easy", 0);
                                            points.put("medium", 0);
                                            points.put("hard", 0);
                                            database.getReference("users").child(username.getText().toString()).setValue(points).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    // Hides the progress bar before looking at the
                                                    // result, so success and failure both clear it.
                                                    progressBar.setVisibility(View.INVISIBLE);
                                                    if (!task.isSuccessful()) {
                                                        Toast.makeText(Settings.this,
                                                                "An error occured, please try again", Toast.LENGTH_SHORT)
                                                                .show();
                                                        return;
                                                    }
                                                    Toast.makeText(Settings.this,
                                                            "Username submitted", Toast.LENGTH_SHORT)
                                                            .show();
                                                    getSharedPreferences("RATE_US", MODE_PRIVATE).edit()
                                                            .putString("USERNAME", username.getText().toString()).apply();
                                                    removeKeyboard();
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        Toast.makeText(Settings.this,
                                                "An error occured, please try again", Toast.LENGTH_SHORT)
                                                .show();
                                        progressBar.setVisibility(View.INVISIBLE);
                                    }
                                });
                            } else {
                                Toast.makeText(Settings.this,
                                        "Please check your Internet connection", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }else{
                            Toast.makeText(Settings.this,
                                    "Username can't contain special characters like /, ', ., #, $, [, ]", Toast.LENGTH_SHORT)
                                    .show();
                        }

                    }else{
                        Toast.makeText(Settings.this,
                                "Please fill in the username field", Toast.LENGTH_SHORT)
                                .show();
                    }
                    // Both branches return false, so the widget also applies its default Done
                    // handling after this listener.
                    return false;
                }else{
                    return false;
                }
            }
        });

        calibration = findViewById(R.id.calibrate);
        // Starts from the saved calibration so the jump height carries over between visits.
        calibration.setProgress(getSharedPreferences("RATE_US", MODE_PRIVATE).getInt("MIC", 25));
        calibration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Tracks every change, including programmatic ones, so calibrated always matches
                // the bar.
                calibrated = seekBar.getProgress();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.v("PROGRESS", String.valueOf(seekBar.getProgress()));
                calibrated = seekBar.getProgress();
                // Saved only when the user lets go of the bar; the runnable saves its own reset to
                // 50 separately.
                getSharedPreferences("RATE_US", MODE_PRIVATE).edit().putInt("MIC", seekBar.getProgress()).apply();
            }
        });

        // Asks on SDK 23 or newer while RECORD_AUDIO isn't granted. Below 23 the permission comes
        // with install, so listening starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Listening then waits for onRequestPermissionsResult with this same code, 150.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 150);
        }else{
            listen();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home uses the same gate as back: no stored username means a toast and the screen stays
        // open.
        if(item.getItemId() == android.R.id.home){
            if(getSharedPreferences("RATE_US", MODE_PRIVATE).getString("USERNAME",
                    " ").equals(" ")) {
                Toast.makeText(Settings.this,
                        "Please submit your username", Toast.LENGTH_SHORT)
                        .show();
            }else {
                try{
                    // Wrapped in a try block for the same reasons as in onBackPressed.
                    meter.stop();
                }catch(RuntimeException e){
                    Log.e("ERROR", e.getMessage());
                }
                finish();
            }
        }
        // Passes the item to the superclass even after handling home here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if(getSharedPreferences("RATE_US", MODE_PRIVATE).getString("USERNAME",
                " ").equals(" ")) {
            Toast.makeText(Settings.this,
                    "Please submit your username", Toast.LENGTH_SHORT)
                    .show();
        }else {
            // MediaRecorder.stop throws a RuntimeException when stopped before any audio was
            // captured, and meter is null while the permission is pending.
            try{
                meter.stop();
            }catch(RuntimeException e){
                Log.e("ERROR", e.getMessage());
            }
            finish();
        }
    }

    /**
     * Hides the soft keyboard using the focused view's window token; with nothing focused it does
     * nothing.
     */
    private void removeKeyboard(){
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public boolean isConnected(){
        Runtime runtime = Runtime.getRuntime();
        try {
            // -w 2 bounds the wait, which runs on the UI thread, to 2 seconds.
            Process ipProcess = runtime.exec("ping -c 1 -w 2 google.com");
            int     exitValue = ipProcess.waitFor();
            return (exitValue == 0);
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    /**
     * Rejects any name containing one of seven characters, so "a.b" or "x$" fail; an empty name
     * passes, which is why callers check the length first.
     */
    private boolean check(String name){
        return !(name.contains("/")||name.contains("'")||name.contains(".")||
                name.contains("#")||name.contains("$")||
                name.contains("[")||name.contains("]"));
    }


    /**
     * Inner class that records the microphone to /dev/null, so no audio file is kept and only the
     * peak level is read. The setter order (source, format, encoder, output file, prepare, start)
     * follows the sequence MediaRecorder requires.
     */
    public class SoundMeter {
        private MediaRecorder mRecorder = null;

        /**
         * Does nothing while a recorder already exists, so repeated calls keep the recorder that
         * is running.
         */
        public void start() throws IOException {
            if (mRecorder == null) {
                mRecorder = new MediaRecorder();
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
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
         * Stops and releases the recorder and then clears it, so a later start builds a new one
         * and a second stop does nothing.
         */
        public void stop() {
            if (mRecorder != null) {
                mRecorder.stop();
                mRecorder.release();
                mRecorder = null;
            }
        }

        /**
         * Returns 0 when no recorder is running; MediaRecorder also reports 0 on its first read,
         * so the first poll never counts as a pop.
         */
        public double getAmplitude() {
            if (mRecorder != null) {
                return (mRecorder.getMaxAmplitude());
            } else {
                return 0;
            }

        }
    }
}
