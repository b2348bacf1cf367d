/*
 * Browses folders on external storage, lists folders and audio files with their tag data in a
 * RecyclerView through the shared SDAdapter, and plays tracks with a MediaPlayer while keeping an
 * ongoing notification in step. Creating the view builds the list first and then checks the
 * storage permission. Only after that is a folder chosen, either the saved track's parent or the
 * storage root, and loaded by TrackLoad: it reads files on a worker thread, then sorts them and
 * hands them to the adapter on the UI thread. The static currentTrack index and the saved track
 * path in default preferences are shared by the adapter, the activity, the notification and the
 * completion handler. When a track ends it is either replayed or the adapter is asked to play the
 * next position, depending on the repeat preference.
 */
package com.calberel.kaplayer;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the adapter's touch callbacks, so row taps come back here as folderTouched,
 * trackTouched and setCurrentPosition, and listens for the end of playback on each player it
 * creates.
 */
public class SDFragment extends Fragment
        implements SDAdapter.TouchHelper, MediaPlayer.OnCompletionListener {

    /**
     * Extra key of the broadcasts sent by the notification buttons; its value is one of the
     * ACTION_ constants.
     */
    public static final String ACTION = "action";

    /**
     * Each action value is also the request code in getActionsPI, which gives each of the three
     * buttons its own PendingIntent; with equal codes and FLAG_UPDATE_CURRENT they would share one
     * and keep only the last extra.
     */
    public static final int ACTION_PREV = 0;
    public static final int ACTION_PLAY = 1;
    public static final int ACTION_NEXT = 2;
    /**
     * Action string of the broadcast intents sent by the notification buttons.
     */
    public static final String INTENT_FILTER = "notification";
    /**
     * Preference key holding the absolute path of the last played track, read back by
     * getCurrentTrack.
     */
    public static final String CURRENT_TRACK = "current_track";

    // special mark, used when failed to get track info
    public static final String FILE_CORRUPTED = "-----";

    // identifiers of sorting methods
    public static final String SORT_ORDER = "sort_order";
    /**
     * Possible values of the SORT_ORDER preference; BY_NAME is used when the preference is unset.
     */
    public static final String BY_DATE = "by_date";
    public static final String BY_NAME = "by_name";
    public static final String BY_TYPE = "by_type";
    public static final String BY_ARTIST = "by_artist";

    // identifier of repeat one track state
    public static final String REPEAT_ONE = "repeat_one";

    /**
     * Posts and cancels the single notification, always with id 0, so each post replaces the
     * previous one.
     */
    private NotificationManagerCompat nm;

    private SDAdapter adapter;
    /**
     * Replaced as a whole by setTrackList on the worker thread and handed to the adapter only in
     * onPostExecute.
     */
    private List<Track> tracks;
    /**
     * Index into the adapter's sorted list, or -1 when no position is known; being static, it is
     * shared by every instance of this fragment.
     */
    public static int currentTrack = -1;
    /**
     * Null when no track is loaded; each new track gets a new player, and releaseMP frees the old
     * one first.
     */
    MediaPlayer mediaPlayer;
    /**
     * Folder that is shown, or the one to return to when leaving the playlist.
     */
    File currentFolder;
    /**
     * True while a playlist rather than a folder is shown; it decides what backPressed and
     * folderTouched do.
     */
    public boolean listPlaying;
    private LinearLayoutManager layoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.recycler, container, false);

        nm = NotificationManagerCompat.from(getContext());

        // The adapter is a singleton, so its context and touch callback are set again on each view
        // creation, which makes taps reach this instance.
        adapter = SDAdapter.getInstance();
        adapter.setContext(getContext());
        adapter.setTouchHelper(this);

        ItemTouchHelper.Callback callback = new TouchHolderCallback(adapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // The hosting activity must implement SelectionMode, or this cast throws.
        SelectionMode selectionMode = (SelectionMode) getActivity();
        adapter.setSelectionMode(selectionMode);

        // Empty list first, so the RecyclerView has data before the first load finishes.
        tracks = new ArrayList<>();
        adapter.setTracks(tracks);
        recyclerView.setAdapter(adapter);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // Loading waits for the permission; when it has to be requested, navigateHomeDir runs
        // later from onRequestPermissionsResult.
        checkReadSDPermissions();
        return recyclerView;
    }

    private void checkReadSDPermissions() {
        //	check for WRITE_EXTERNAL_STORAGE permission only for Marshmallow and newer versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 1 must match the case in onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                //	request permissions
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

            } else {
                navigateHomeDir();
            }
        } else {
            navigateHomeDir();
        }
    }

    /**
     * Any exception while choosing the folder or starting the load, for example a folder that
     * cannot be listed, shows a toast instead of a list.
     */
    private void navigateHomeDir() {
        try {
            setCurrentFolder();
            loadTracks();
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.cant_access_SD, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With the pl_on_start preference set, the activity restores the playlist and no folder is
     * loaded; otherwise currentFolder is loaded and scrolled to the current track.
     */
    private void loadTracks() {
        //	restoring playlist, if exists
        listPlaying = PreferenceManager.getDefaultSharedPreferences(getContext()).
                getBoolean("pl_on_start", false);
        if (listPlaying) {
            //	restoring playlist logic from MainActivity
            MainActivity activity = (MainActivity) getActivity();
            activity.loadPlayList();
            activity.setPlayListBtn(); // playlist button icon

        } else {
            new TrackLoad(currentFolder, true).execute();
        }
    }

    /**
     * Example: a saved path of /sdcard/Music/a.mp3 that still exists gives /sdcard/Music; an unset
     * path or a deleted file gives the external storage root.
     */
    private void setCurrentFolder() {
        File current = getCurrentTrack(getContext());
        if (current != null) {
            currentFolder = current.getParentFile();
        } else {
            currentFolder = Environment.getExternalStorageDirectory();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An interrupted request returns empty arrays and is treated the same as a denial.
                if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(getContext(), getString(R.string.cant_access_SD), Toast.LENGTH_SHORT).show();
                } else {
                    navigateHomeDir();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    /**
     * Runs on the TrackLoad background thread and fills tracks, which onPostExecute hands to the
     * adapter. If listFiles returns null (not a directory or an I/O error), the outer catch leaves
     * the previous list in place.
     */
    private void setTrackList(File currentDir) {
        try {
            ArrayList<Track> list = new ArrayList<>();
            // The filter keeps directories that are not hidden and names matching the audio
            // pattern.
            File[] files = currentDir.listFiles(getFileFilter());

            // One retriever is reused for every file in the folder and released after the loop.
            final MediaMetadataRetriever mmr = new MediaMetadataRetriever();

            for (File x : files) {

                // Folders become entries with only a name and a path, and isTrack false.
                if (x.isDirectory()) {
                    list.add(new Track(x.getName(), x, false));
                } else {
                    // A file whose metadata cannot be read is left out of the list; only its stack
                    // trace is printed.
                    try {
                        mmr.setDataSource(x.getPath());
                        String trackName = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        String trackArtist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                        String trackDuration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        long date = x.lastModified();
                        String dur = getDuration(trackDuration);
                        // Example: "song.mp3" gives "MP3"; a name with no dot gives the whole name
                        // in upper case, because lastIndexOf returns -1 and substring starts at 0.
                        String extension = x.getName().substring(x.getName().lastIndexOf(".") + 1).toUpperCase();

                        list.add(new Track(x.getName(), x, true, trackName, trackArtist, dur, date, extension));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
            mmr.release();
            // Assigned only after the whole loop, so a failure partway through leaves the previous
            // list.
            tracks = list;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a duration in milliseconds into "m:ss", or into "h:mm:ss" from one hour up; a null or
     * non-numeric input gives FILE_CORRUPTED.
     */
    @NonNull
    public static String getDuration(String trackDuration) {
        String result = FILE_CORRUPTED;
        try {
            if (trackDuration != null) {

                // Integer division drops the milliseconds: "59999" becomes 59 s, which gives
                // "0:59".
                long time = Long.parseLong(trackDuration) / 1000;

                long hours = time / 3600;
                long minutes = (time - hours * 3600) / 60;
                long seconds = time - (hours * 3600 + minutes * 60);
                String sec = String.valueOf(seconds);
                if (seconds < 10) {
                    sec = "0" + sec;
                }
                // Example: 215 s gives 0 h, 3 min and 35 s, so "3:35"; 3725 s gives 1 h,
                // (3725-3600)/60 = 2 min and 5 s, so "1:02:05". Minutes are padded only when there
                // are hours.
                result = hours == 0
                        ? minutes + ":" + sec
                        : hours + ":" + (minutes < 10 ? "0" + minutes : minutes) + ":" + sec;
            } else {
                result = FILE_CORRUPTED;
            }
        } catch (NumberFormatException ignored) {
        }
        return result;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * A hidden directory falls through to the name pattern, so it is kept only if its name
     * matches; the pattern is compiled again for each file.
     */
    private FileFilter getFileFilter() {
        return new FileFilter() {
            @Override
            public boolean accept(File file) {
                boolean f;
                if (file.isDirectory() && !file.isHidden()) {
                    f = true;
                } else {
                    Pattern pattern = Pattern.compile(getString(R.string.fileTypesPattern));
                    Matcher matcher = pattern.matcher(file.getName());
                    f = matcher.matches();
                }
                return f;
            }
        };
    }

    @Override
    public void folderTouched(File folder) {
        // A folder that cannot be listed is not opened: the list and the way back stay as they
        // were. Back itself relies on such a load failing to close the activity at the top.
        if (folder.list() == null) return;
        currentFolder = folder;
        // False, so the new folder is not scrolled to an index that belonged to the previous list.
        new TrackLoad(folder, false).execute();
        listPlaying = false;
        setPlayListBtn();
    }

    /**
     * The old player is released before a new one is created, and the position is stored before
     * playing. The notification reads the saved preference path, not this file.
     */
    @Override
    public void trackTouched(File track, int position) {
        releaseMP();
        currentTrack = position;
        playTrack(track);
        showNotification();
    }


    @Override
    public void setCurrentPosition(int position) {
        // Called by the adapter when the playing row's position changes.
        currentTrack = position;
    }

    /**
     * shows notification with current track
     */
    public void showNotification() {
        // Nothing is posted when no saved track exists on disk.
        if (getCurrentTrack(getContext()) != null) {

            NotificationCompat.Builder nb = new NotificationCompat.Builder(getContext());

            nb.setCustomContentView(getRemoteView());
            nb.setCustomBigContentView(getBigRemoteView());

            nb.setOngoing(true);
            nb.setSmallIcon(R.drawable.ic_pause_black_40dp);
            Notification notification = nb.build();
            nm.notify(0, notification);
        }
    }

    /**
     * Collapsed view: track texts only; a tap opens MainActivity.
     */
    private RemoteViews getRemoteView() {
        RemoteViews remoteViews = new RemoteViews(
                getActivity().getPackageName(), R.layout.notification);

        setNotificationForms(remoteViews);
        remoteViews.setOnClickPendingIntent(R.id.notification, getMainPI());
        return remoteViews;
    }


    /**
     * Expanded view: the same texts plus prev, play and next buttons that send broadcasts.
     */
    private RemoteViews getBigRemoteView() {
        RemoteViews remoteViews = new RemoteViews(
                getActivity().getPackageName(), R.layout.notification_big);

        setNotificationForms(remoteViews);

        // pause icon while playing, play icon otherwise (also when there is no player yet)
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            remoteViews.setImageViewResource(R.id.play, R.drawable.ic_pause_white_24dp);
        } else {
            remoteViews.setImageViewResource(R.id.play, R.drawable.ic_play_arrow_white_24dp);
        }

        remoteViews.setOnClickPendingIntent(R.id.notification_big, getMainPI());

        remoteViews.setOnClickPendingIntent(R.id.prev, getActionsPI(ACTION_PREV));
        remoteViews.setOnClickPendingIntent(R.id.play, getActionsPI(ACTION_PLAY));
        remoteViews.setOnClickPendingIntent(R.id.next, getActionsPI(ACTION_NEXT));

        return remoteViews;
    }

    private PendingIntent getActionsPI(int action) {
        return PendingIntent.getBroadcast(getContext(), action, getActionIntent(action), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Intent getActionIntent(int action) {
        Intent intent = new Intent(INTENT_FILTER);
        intent.putExtra(ACTION, action);
        return intent;
    }

    /**
     * The fixed request code with FLAG_UPDATE_CURRENT makes both views reuse one PendingIntent for
     * opening MainActivity.
     */
    private PendingIntent getMainPI() {
        final Intent mainIntent = new Intent(getContext(), MainActivity.class);
        final int id = 5;
        return PendingIntent.getActivity(getContext(), id, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    /**
     * Fills name, artist, duration and icon from the saved track's tags; if reading them throws,
     * the views keep their layout defaults.
     */
    private void setNotificationForms(RemoteViews remoteViews) {

        File currentTrack = getCurrentTrack(getContext());

        try {
            if (currentTrack != null) {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(currentTrack.toString());

                String trackName = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                String trackArtist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String trackDuration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                mmr.release();

                String dur = getDuration(trackDuration);

                // Example: title null and artist "X" gives the file name on one line with "X"
                // below; both null gives the file name on up to two lines and hides the artist
                // row.
                if (trackName != null || trackArtist != null) {
                    remoteViews.setTextViewText(R.id.name, trackName != null ? trackName : currentTrack.getName());
                    remoteViews.setInt(R.id.name, "setMaxLines", 1);

                    remoteViews.setTextViewText(R.id.artist, trackArtist);
                    remoteViews.setViewVisibility(R.id.artist, View.VISIBLE);

                } else {
                    remoteViews.setTextViewText(R.id.name, currentTrack.getName());
                    remoteViews.setInt(R.id.name, "setMaxLines", 2);
                    remoteViews.setViewVisibility(R.id.artist, View.GONE);
                }

                remoteViews.setTextViewText(R.id.duration, dur);

                remoteViews.setImageViewResource(R.id.icon, R.drawable.ic_pause_black_40dp);
                remoteViews.setInt(R.id.icon, "setColorFilter", Color.WHITE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * prepare is synchronous, so start follows directly. The stream type is set before prepare so
     * that it takes effect. Only an IOException is caught and reported.
     */
    private void playTrack(File file) {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(file.toString());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(this);
            // Tells the activity that playback should resume after an interruption.
            MainActivity.playOnInterrupt = true;

        } catch (IOException e) {
            Toast.makeText(getContext(), R.string.source_corrupted, Toast.LENGTH_SHORT).show();
        }
    }

    public void playNext() {
        // The adapter owns the list order, so it picks the next row; a dialog the activity already
        // holds is then shown again.
        adapter.playNext(currentTrack);
        showDialog();
    }

    private void showDialog() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity.progressDialog != null)
            mainActivity.showProgressDialog();
    }

    public void playPrev() {
        adapter.playPrev(currentTrack);
        showDialog();
    }

    /**
     * Nulls the field, so later checks see no player; with no player it does nothing.
     */
    public void releaseMP() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Outside a playlist, navigateToCurrent loads the parent of currentFolder when the adapter
     * does not report that folder as inside the shown one. Any exception, such as a top folder
     * with no listable parent, finishes the activity.
     */
    public void backPressed() {

        try {
            if (!listPlaying) {
                navigateToCurrent(currentFolder);
            } else {
                navigateParentPlaying();
                setPlayListBtn();
            }
        } catch (Exception e) {
            getActivity().finish();
        }
    }


    private void setPlayListBtn() {
        MainActivity activity = (MainActivity) getActivity();
        activity.playlistBtn.setImageResource(R.drawable.ic_featured_play_list_white_24dp);
    }

    /**
     * Leaves the playlist and shows currentFolder again, scrolled to the current track.
     */
    public void navigateParentPlaying() {
        new TrackLoad(currentFolder, true).execute();
        listPlaying = false;
    }

    /**
     * Returns null when the path is unset or empty, or when the file no longer exists.
     */
    public static File getCurrentTrack(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String path = sp.getString(CURRENT_TRACK, "");
        File track;
        if (!path.equals("")) {
            track = new File(path);
            if (!track.exists()) {
                track = null;
            }
        } else {
            track = null;
        }
        return track;
    }

    /**
     * Three cases: a paused player resumes; with no player the saved track starts, its position is
     * looked up and its folder is loaded; a playing player only has its folder brought into view.
     * Each case ends with a scroll, a notification and the resume flag set.
     */
    public void playClicked() {

        File current = getCurrentTrack(getContext());

        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            navigateToCurrent(current);
        } else if (mediaPlayer == null) {
            if (current != null) {
                setCurrentPosition(current);
                navigateToCurrent(current);
                playTrack(current);
            }
        } else if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            if (current != null)
                navigateToCurrent(current);
        }

        if (currentTrack != -1)
            layoutManager.scrollToPosition(currentTrack);

        showNotification();
        MainActivity.playOnInterrupt = true;
    }

    /**
     * Keeps the previous index when the file is not in the adapter's list.
     */
    private void setCurrentPosition(File current) {
        // -1 means the track is not in the list
        int trackPosition = SDAdapter.getInstance().getTrackPosition(current);
        if (trackPosition != -1)
            currentTrack = trackPosition;
    }

    /**
     * Runs after each load, so currentTrack follows the newly sorted list.
     */
    public void setPlayPosition() {
        File playTrack = getCurrentTrack(getContext());
        if (playTrack != null)
            setCurrentPosition(playTrack);
    }

    public void navigateToCurrent(File currentTrack) {
        // check, if track is in current folder, if false - navigating

        if (!SDAdapter.getInstance().inFolder(currentTrack)) {
            // The folder is switched and loaded with scrolling, which also leaves any playlist.
            currentFolder = currentTrack.getParentFile();
            new TrackLoad(currentTrack.getParentFile(), true).execute();
            listPlaying = false;
        }
    }

    /**
     * Only a playing player is paused; the notification is posted again so its button shows the
     * play icon.
     */
    public void pauseClicked() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            showNotification();
            MainActivity.playOnInterrupt = false;
        }
    }

    public void stopClicked() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            releaseMP();
            MainActivity.playOnInterrupt = false;

            // Removes the notification posted by showNotification.
            nm.cancel(0);
        }
    }

    /**
     * The parameter hides the field, so releaseMP and the last call below act on the field
     * this.mediaPlayer. The saved track is read before the player is released.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean ifRepeat = sp.getBoolean(REPEAT_ONE, false);

        File current = getCurrentTrack(getContext());
        releaseMP();
        if (ifRepeat) {
            // Repeat replays the saved file path rather than the list position.
            if (current != null) playTrack(getCurrentTrack(getContext()));

        } else {
            // The next track is played only while the finished track belongs to the shown folder;
            // otherwise playback stops and an open progress dialog is closed.
            if (current != null && SDAdapter.getInstance().inFolder(current)) {

                SDAdapter.getInstance().playNext(currentTrack);
                showNotification();

            } else {
                MainActivity activity = (MainActivity) getActivity();
                PositionDialogFragment dialog = activity.progressDialog;
                if (dialog != null && dialog.getDialog() != null &&
                        dialog.getDialog().isShowing()) {
                    dialog.dismiss();
                }
            }
        }
        MainActivity activity = (MainActivity) getActivity();
        //	failures while refreshing the player dialog are only logged
        try {
            // Passes the field, which is null after a stop or holds the new player after a repeat
            // or next.
            activity.refreshDialog(this.mediaPlayer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSortOrder() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Values with no case here sort by date.
        String sortBy = sp.getString(SORT_ORDER, BY_NAME);

        switch (sortBy) {
            case BY_NAME:
                SDAdapter.getInstance().sortByName();
                break;

            case BY_DATE:
                SDAdapter.getInstance().sortByDate();
                break;

            case BY_TYPE:
                SDAdapter.getInstance().sortByType();
                break;

            case BY_ARTIST:
                SDAdapter.getInstance().sortByArtist();
                break;

            default:
                SDAdapter.getInstance().sortByDate();
                break;
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground fills tracks on a
     * worker thread.
     */
    public class TrackLoad extends AsyncTask<Void, Void, Void> {
        final File folder;
        /**
         * Whether to scroll to currentTrack after loading.
         */
        final boolean ifScroll;
        ProgressDialog progressDialog;

        TrackLoad(File folder, boolean ifScroll) {
            this.folder = folder;
            this.ifScroll = ifScroll;
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setTitle(getString(R.string.loading));
        }

        @Override
        protected void onPreExecute() {
            // Example: a folder with 20 matching names shows the dialog, one with 10 does not.
            // Only names matching the audio pattern are counted.
            if (getAudioCount() > 16) {
                progressDialog.show();
            }
            super.onPreExecute();
        }

        private int getAudioCount() {
            File[] files = folder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    Pattern pattern = Pattern.compile(getString(R.string.fileTypesPattern));
                    Matcher matcher = pattern.matcher(file.getName());
                    return matcher.matches();
                }
            });
            // A folder that cannot be listed gives null here, and the exception reaches the caller
            // of execute, since onPreExecute runs inside it.
            return files.length;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            setTrackList(folder);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The adapter's list changes only here, on the UI thread, before notifyDataSetChanged.
            // It is sorted before the position is looked up, so currentTrack indexes the sorted
            // order.
            adapter.setTracks(tracks);
            setSortOrder();
            setPlayPosition();
            adapter.notifyDataSetChanged();
            if (currentTrack != -1 && this.ifScroll)
                layoutManager.scrollToPosition(currentTrack);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            // Dropped so the finished task holds no dialog.
            progressDialog = null;

            // Runs after sorting and setPlayPosition, so playClicked finds the saved track's
            // position in the new list.
            startPlayingIfNeed();
        }

        /**
         * starts playing, if the play on start flag is set
         */
        private void startPlayingIfNeed() {
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(getContext());
            // The play_on_start flag is read here and cleared after one start.
            boolean startPlay = sp.getBoolean("play_on_start", false);
            if (startPlay) {
                playClicked();
                // reset the flag, so playback starts only once
                sp.edit().putBoolean("play_on_start", false).apply();
            }
        }

        /**
         * Same choice as the outer setSortOrder, applied to the adapter field; unknown values sort
         * by date.
         */
        private void setSortOrder() {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
            String sortBy = sp.getString(SORT_ORDER, BY_NAME);

            switch (sortBy) {
                case BY_NAME:
                    adapter.sortByName();
                    break;

                case BY_DATE:
                    adapter.sortByDate();
                    break;

                case BY_TYPE:
                    adapter.sortByType();
                    break;

                case BY_ARTIST:
                    adapter.sortByArtist();
                    break;

                default:
                    adapter.sortByDate();
                    break;
            }
        }
    }
}
