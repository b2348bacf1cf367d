/*
 * A playback dialog shows the current track's name, artist, elapsed and total time and a seek bar,
 * with play/pause, previous/next and an A-B loop section. Once onCreateDialog has inflated and
 * wired the views, the host passes the MediaPlayer through setMediaPlayer and calls setNewInfo,
 * whose worker thread polls the player every 200 ms and posts each reading to a Handler that
 * updates the bar and the time text. Setting a loop start and end starts a second worker that
 * seeks back to the loop start. The volatile flags and thread fields are how the UI stops these
 * workers, and every playback command goes back to the host through DialogEvents.
 */
package com.calberel.kaplayer;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class PositionDialogFragment extends DialogFragment implements Handler.Callback,
        SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    /**
     * Argument keys read in onCreateDialog; DURATION and POSITION are read with getInt, so they
     * must be stored as ints.
     */
    public static final String TRACK_ARTIST = "track_artist";
    public static final String TRACK_NAME = "track_name";
    public static final String POSITION = "position";
    public static final String DURATION = "duration";
    /**
     * Values for playPressed that name the requested action, not the current state.
     */
    public static final int PAUSE = 0;
    public static final int PLAY = 1;
    private TextView nameTv;
    private TextView artistTv;
    private TextView durationTv;
    private SeekBar progressSB;
    private ImageButton playBtn;
    private MediaPlayer mediaPlayer;
    private Handler handler;
    /**
     * A worker keeps running only while it is the thread held here, so storing a newer thread
     * makes the older one exit.
     */
    private volatile Thread trackingThread;
    private volatile boolean runEnabled;
    private DialogEvents dialogEvents;
    private String trackDuration;
    private TextView cycleStartTv;
    private TextView cycleEndTv;
    private int cycleStart;
    private int cycleEnd;
    private volatile boolean cycleMode;
    private volatile Thread cycleThread;
    private LinearLayout cycleBtnsLayout;
    private LinearLayout cycleTvsLayout;
    private LinearLayout navigationBtnsLayout;

    /**
     * Implemented by the host activity, which onCreateDialog casts to MainActivity.
     */
    interface DialogEvents{
        void dismiss();
        void playPressed(int playState);
        void playNextPressed();
        void playPrevPressed();
        void refreshNotif();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        View form = getActivity().getLayoutInflater().inflate(R.layout.playing_dialog_fragment, null);

        nameTv = (TextView) form.findViewById(R.id.track_name);
        artistTv = (TextView) form.findViewById(R.id.track_artist);
        durationTv = (TextView) form.findViewById(R.id.track_duration);
        progressSB = (SeekBar) form.findViewById(R.id.bar);
        playBtn = (ImageButton) form.findViewById(R.id.play);
        // If setMediaPlayer has not run yet, mediaPlayer is null and the play icon is shown.
        setPlayBtnIcon();
        ImageButton playPrevBtn = (ImageButton) form.findViewById(R.id.play_prev);
        ImageButton playNextBtn = (ImageButton) form.findViewById(R.id.play_next);
        ImageButton cycleShowBtn = (ImageButton) form.findViewById(R.id.cycle_show);
        navigationBtnsLayout = (LinearLayout) form.findViewById(R.id.navigationBtns);

        playPrevBtn.setOnClickListener(this);
        playBtn.setOnClickListener(this);
        playNextBtn.setOnClickListener(this);
        cycleShowBtn.setOnClickListener(this);
        progressSB.setOnSeekBarChangeListener(this);

        cycleBtnsLayout = (LinearLayout)form.findViewById(R.id.cycleBtns);
        ImageButton cycleStartBtn = (ImageButton) form.findViewById(R.id.cycle_start);
        ImageButton cycleResetBtn = (ImageButton) form.findViewById(R.id.cycle_reset);
        ImageButton cycleEndBtn = (ImageButton) form.findViewById(R.id.cycle_end);
        cycleStartBtn.setOnClickListener(this);
        cycleResetBtn.setOnClickListener(this);
        cycleEndBtn.setOnClickListener(this);

        cycleTvsLayout = (LinearLayout) form.findViewById(R.id.cycle_Tvs);
        // The loop times stay hidden until setCycleStart or setCycleEndAndRun shows them.
        cycleTvsLayout.setVisibility(View.GONE);
        cycleStartTv = (TextView)form.findViewById(R.id.cycleStartTv);
        cycleEndTv = (TextView)form.findViewById(R.id.cycleEndTv);

        // Throws ClassCastException if the dialog is shown from any activity other than
        // MainActivity.
        dialogEvents = (MainActivity)getActivity();
        cycleMode = false;

        Bundle arguments = getArguments();
        if (arguments != null) {
            // When a key is missing, the defaults of 100 and 1 are formatted as if they were real
            // values; the ints are widened to long for fillForms.
            long duration = arguments.getInt(DURATION, 100);
            long progress = arguments.getInt(POSITION, 1);
            String name = arguments.getString(TRACK_NAME, " ");
            String artist = arguments.getString(TRACK_ARTIST, " ");

            fillForms(duration, progress, name, artist);
        }

        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.AlertDialogStyle );
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);

        // The Close button has no listener; it only closes the dialog, which still runs onDismiss.
        return builder.setView(form)
                .setNegativeButton(getString(R.string.close), null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clearing both flags makes the tracking and loop workers leave their loops on their next
        // pass before the host is told.
        runEnabled = false;
        cycleMode = false;
        dialogEvents.dismiss();
    }

    public void setPlayBtnIcon(){
        if (mediaPlayer != null && mediaPlayer.isPlaying()){
            playBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_white_24dp));
        } else {
            playBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white_24dp));
        }
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    /**
     * Needs the views from onCreateDialog, so calling it earlier throws NullPointerException.
     */
    public void fillForms(long dur, long pos, String name, String artist) {
        // The formatted total is cached here, so handleMessage uses this text and not the duration
        // carried in arg2.
        trackDuration = SDFragment.getDuration(String.valueOf(dur));
        durationTv.setText(SDFragment.getDuration(String.valueOf(pos)) + " / " + trackDuration);
        nameTv.setText(name);
        artistTv.setText(artist);
    }

    public void setNewInfo(long dur, long pos, String name, String artist) {
        fillForms(dur, pos, name, artist);

        // Restarting replaces trackingThread, so any worker from the previous track stops on its
        // next check.
        startTracking();
    }
    /**
     * The Handler binds to the calling thread's Looper, and handleMessage writes to views, so call
     * this on the UI thread. The worker rereads runEnabled and mediaPlayer on every pass and stops
     * once either turns off or a later call has started another worker; any exception also ends it.
     */
    public void startTracking(){
        runEnabled = true;
        handler = new Handler(this);
        trackingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                    while (mediaPlayer != null && runEnabled && trackingThread == Thread.currentThread()) {
                        Message msg = new Message();
                        msg.arg1 = mediaPlayer.getCurrentPosition();
                        msg.arg2 = mediaPlayer.getDuration();
                        handler.sendMessage(msg);
                        Thread.sleep(200);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        });
        trackingThread.start();

    }

    @Override
    public boolean handleMessage(Message message) {
        int position = message.arg1;
        int duration = message.arg2;
        // Progress uses the same units as getCurrentPosition, since the bar's max is the player's
        // duration.
        progressSB.setProgress(position);
        progressSB.setMax(duration);
        durationTv.setText(SDFragment.getDuration(String.valueOf(position)) + " / " + trackDuration);

        // Returning false lets Handler fall through to its own handleMessage, which does nothing
        // for a plain Handler.
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser separates drags from the setProgress calls in handleMessage, so polling updates
        // never cause seeks.
        if (fromUser && mediaPlayer != null) {
            mediaPlayer.seekTo(progress);
            // Dragging while paused also resumes playback, so the notification and the icon are
            // refreshed to match.
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                dialogEvents.refreshNotif();
                setPlayBtnIcon();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.play:
                playBtnClick();
                break;
            case R.id.cycle_start:
                setCycleStart();
                break;
            case R.id.cycle_reset:
                cycleReset();
                break;
            case R.id.cycle_end:
                setCycleEndAndRun();
                break;
            case R.id.play_prev:
                prevBtnClick();
                break;
            case R.id.play_next:
                nextBtnClick();
                break;
            case R.id.cycle_show:
                showCycleBtns();
                break;
        }
    }
    /**
     * Ends any running loop and hides the loop buttons.
     */
    public void cancelCycleMode(){
        if (cycleMode) cycleReset();
        if (cycleBtnsLayout.getVisibility() == View.VISIBLE) cycleBtnsLayout.setVisibility(View.GONE);
    }

    /**
     * Clearing cycleMode stops the loop worker, and navigation buttons hidden while looping come
     * back.
     */
    private void cycleReset() {
        cycleMode = false;
        cycleStart = 0;
        cycleEnd = 0;
        cycleStartTv.setText("");
        cycleEndTv.setText("");
        if (cycleTvsLayout.getVisibility() == View.VISIBLE) cycleTvsLayout.setVisibility(View.GONE);
        if (navigationBtnsLayout.getVisibility() == View.GONE) navigationBtnsLayout.setVisibility(View.VISIBLE);
    }

    private void setCycleEndAndRun() {
        // Example: with start 10000 and the player at 25000, end 25000 > 10000, so the loop runs;
        // at 5000 the end is stored but nothing starts.
        cycleEnd = mediaPlayer.getCurrentPosition();
        if(cycleEnd > cycleStart) {
            if (cycleTvsLayout.getVisibility() == View.GONE) {// if first initialisation, cycle start is 0
                cycleStart = 0;
                cycleStartTv.setText("0:00");
                cycleTvsLayout.setVisibility(View.VISIBLE);
            }
            cycleEndTv.setText(SDFragment.getDuration(String.valueOf(cycleEnd)));
            cycleMode = true;
            // Replacing cycleThread makes any earlier loop worker exit, so a second end press
            // leaves one loop running.
            cycleThread = new Thread(getCycleRunnable());
            cycleThread.start();

            // Previous/next stay hidden while looping; cycleReset shows them again.
            navigationBtnsLayout.setVisibility(View.GONE);
        }
    }

    private void setCycleStart() {
        // Not checked against cycleEnd; a running loop worker reads the new start on its next
        // pass.
        cycleStart = mediaPlayer.getCurrentPosition();
        cycleStartTv.setText(SDFragment.getDuration(String.valueOf(cycleStart)));
        cycleTvsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Toggles the loop buttons, and hiding them also cancels any loop.
     */
    private void showCycleBtns() {
        if (cycleBtnsLayout.getVisibility() == View.GONE){
            cycleBtnsLayout.setVisibility(View.VISIBLE);
        } else {
            cycleBtnsLayout.setVisibility(View.GONE);
            cycleReset();
        }

    }

    /**
     * Polls every 200 ms while cycleMode stays true and the player is set, so the loop end can
     * overshoot by up to one interval. Clearing cycleMode (reset, dismiss, next or prev) ends the
     * thread, as does a later loop end, which starts another one.
     */
    private Runnable getCycleRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                while (mediaPlayer != null && cycleMode && cycleThread == Thread.currentThread()) {
                    try {
                        // Example: end 25000 and position 25150, so playback jumps back to
                        // cycleStart.
                        if(mediaPlayer.getCurrentPosition() >= cycleEnd){
                            mediaPlayer.seekTo(cycleStart);
                        }
                        // playback moved well before the loop start, bring it back
                        if(mediaPlayer.getCurrentPosition()+2000 < cycleStart){
                            mediaPlayer.seekTo(cycleStart);
                        }
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    private void nextBtnClick() {
        // Stops the tracking worker before the host changes track; it restarts only when
        // startTracking runs again, for example through setNewInfo.
        runEnabled = false;
        cycleReset();
        dialogEvents.playNextPressed();
    }

    private void prevBtnClick() {
        runEnabled = false;
        cycleReset();
        dialogEvents.playPrevPressed();
    }

    private void playBtnClick() {
        // With no player, no command is sent and only the icon is refreshed, from isPlaying after
        // the host call returns.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            dialogEvents.playPressed(PAUSE);
        } else if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            dialogEvents.playPressed(PLAY);
        }
        setPlayBtnIcon();
    }
}
