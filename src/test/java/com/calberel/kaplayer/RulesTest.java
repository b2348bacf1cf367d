/*
 * Checks the rules the jobs rest on, using the same root, sub and three tracks: duration text,
 * which saved folder opens at start, a denied permission, which files are listed, and how each
 * sort orders rows and moves the playing index. It also covers how the playlist database stores
 * tracks and favourite folders, and the branches of selection, loops, audio focus and a track's
 * end. Most tests drive MainActivity and idle the main looper after each step. The database test
 * opens DBPlayList directly and closes it at the end.
 */
package com.calberel.kaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends PlayerTestBase {

    @Test
    public void durationsShowMinutesSecondsAndHours() {
        // Milliseconds become m:ss, or h:mm:ss from one hour up. 65000 is 1 min 5 s, and 3723000
        // is 1 h 2 min 3 s. null, or text that is not a number, gives -----.
        assertEquals("1:05", SDFragment.getDuration("65000"));
        assertEquals("1:02:03", SDFragment.getDuration("3723000"));
        assertEquals("-----", SDFragment.getDuration(null));
        assertEquals("-----", SDFragment.getDuration("n/a"));
    }

    @Test
    public void startOpensTheSavedTracksFolderWhileItExists() throws Exception {
        File d = track(sub, "d.mp3", "Delta", "Dee", 4000);
        // commit writes the preference before the activity starts. A saved track in sub makes the
        // start open sub, and once that file is deleted the start falls back to the root.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("current_track", d.getPath()).commit();
        start();
        assertEquals(Arrays.asList("d.mp3"), rows());
        controller.pause().stop().destroy();
        d.delete();
        start();
        assertEquals(BY_NAME, rows());
    }

    @Test
    public void deniedStorageShowsAToastAndAnEmptyList() {
        // Refusing the permission shows the cant_access_SD toast and lists nothing.
        start(false);
        assertEquals(activity.getString(R.string.cant_access_SD), ShadowToast.getTextOfLatestToast());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void onlyVisibleFoldersAndAudioFilesAreListed() throws Exception {
        // A dot folder and a non-audio file are left out, while an upper-case .FLAC is kept.
        // LOUD.FLAC lands between c.mp3 and Zulu, an order that only fits names compared without
        // regard to case.
        new File(root, ".hidden").mkdir();
        new File(root, "notes.txt").createNewFile();
        track(root, "LOUD.FLAC", null, null, 500);
        start();
        assertEquals(Arrays.asList("sub", "a.ogg", "c.mp3", "LOUD.FLAC", "b.mp3"), rows());
    }

    @Test
    public void eachSortKeepsFoldersFirstAndFollowsThePlayingTrack() {
        start();
        tap("b.mp3");
        click(R.id.sort);
        // With b.mp3 playing, each sort moves currentTrack to b.mp3's new row. By type (item 2),
        // mp3 comes before ogg, giving row 1. By date (item 3), newest first (3000, 2000, 1000),
        // gives row 2. By name gives row 3.
        choose(2);
        assertEquals(Arrays.asList("sub", "b.mp3", "c.mp3", "a.ogg"), rows());
        assertEquals(1, SDFragment.currentTrack);
        click(R.id.sort);
        choose(3);
        assertEquals(Arrays.asList("sub", "c.mp3", "b.mp3", "a.ogg"), rows());
        assertEquals(2, SDFragment.currentTrack);
        click(R.id.sort);
        choose(0);
        assertEquals(BY_NAME, rows());
        assertEquals(3, SDFragment.currentTrack);
    }

    @Test
    public void thePlaylistKeepsTheSavedSortOrder() {
        start();
        addAllToPlaylist();
        // The sort is chosen after the tracks were added, yet the playlist shows them by type, as
        // the sort_order preference, now by_type, says.
        click(R.id.sort);
        choose(2);
        click(R.id.playlist_btn);
        assertEquals(Arrays.asList("b.mp3", "c.mp3", "a.ogg"), rows());
        assertEquals("by_type", PreferenceManager.getDefaultSharedPreferences(activity).getString("sort_order", ""));
    }

    @Test
    public void anArtistWithoutATitleShowsTheFileName() {
        // c.mp3 gets an artist but still no title. Both its row and the small notification show
        // the file name.
        ShadowMediaMetadataRetriever.addMetadata(new File(root, "c.mp3").getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Cher");
        start();
        assertEquals("c.mp3", text(row(rows().indexOf("c.mp3")), R.id.track_name));
        tap("c.mp3");
        View small = notifications().get(0).contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(activity));
        assertEquals("c.mp3", text(small, R.id.name));
    }

    @Test
    public void aFolderLoadChangesTheListOnlyWhenItIsRedrawn() {
        start();
        // the load's background part runs at once here; the rows change only with the redraw
        row(rows().indexOf("sub")).performClick();
        assertEquals(BY_NAME, rows());
        idle();
        // sub holds no files in this test, so after the redraw the list is empty.
        assertEquals(new ArrayList<String>(), rows());
    }

    @Test
    public void trackEndOutsideTheShownListStops() {
        start();
        tap("b.mp3");
        tap("sub");
        // The track ends while sub is shown, and b.mp3 is not in that list, so playback stops and
        // the player is gone. The notification stays, and its play button starts b.mp3 again.
        advance(11000);
        assertNull(fragment().mediaPlayer);
        View big = notifications().get(0).bigContentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(activity));
        big.findViewById(R.id.play).performClick();
        idle();
        assertEquals(new File(root, "b.mp3"), SDFragment.getCurrentTrack(activity));
        assertEquals(State.STARTED, player().getState());
    }

    @Test
    public void nextOutsideTheShownListPlaysItsFirstTrack() {
        start();
        tap("c.mp3");
        menu(R.id.selection);
        tap("b.mp3");
        action(R.id.add_playlist);
        click(R.id.playlist_btn);
        // c.mp3 is playing, but the playlist shown holds only b.mp3. The notification broadcast
        // with action 2 then plays the shown list's first track.
        activity.sendBroadcast(new android.content.Intent("notification").putExtra("action", 2));
        idle();
        assertEquals(new File(root, "b.mp3"), SDFragment.getCurrentTrack(activity));
    }

    @Test
    public void playlistStoresEachPathOnceAndFoldersInTheirOrder() {
        DBPlayList db = new DBPlayList(RuntimeEnvironment.getApplication());
        db.open();
        Track t = new Track("b.mp3", new File(root, "b.mp3"), true, "Zulu", "Xeno", "0:10", 2000, "MP3");
        db.addTrack(t);
        // Adding the same track twice keeps one row. Adding /y again keeps a single /y at its
        // first place, so folders come back in the order they were first added.
        db.addTrack(t);
        assertEquals(1, db.getAllData().getCount());
        db.removeTrack(t);
        assertEquals(0, db.getAllData().getCount());
        db.addFolder("/y");
        db.addFolder("/x");
        db.addFolder("/y");
        assertEquals(Arrays.asList("/y", "/x"), folders(db));
        db.removeFolder("/y");
        assertEquals(Arrays.asList("/x"), folders(db));
        db.close();
    }

    @Test
    public void tracksAndFoldersGoneFromDiskAreLeftOut() {
        start();
        addAllToPlaylist();
        tap("sub");
        menu(R.id.add_folder);
        button(Dialog.BUTTON_POSITIVE);
        // Files and folders gone from disk are left out. The playlist shows the two tracks left,
        // and the favourites dialog shows the no_favorite_folders message. sub is also removed
        // from the stored folders.
        new File(root, "c.mp3").delete();
        sub.delete();
        click(R.id.playlist_btn);
        assertEquals(Arrays.asList("a.ogg", "b.mp3"), rows());
        click(R.id.dirs_btn);
        assertEquals(activity.getString(R.string.no_favorite_folders),
                text(ShadowDialog.getLatestDialog(), android.R.id.message));
        DBPlayList db = new DBPlayList(activity);
        db.open();
        assertFalse(db.folderExist(sub.getPath()));
        db.close();
    }

    @Test
    public void deselectingTheLastTrackEndsSelection() {
        start();
        menu(R.id.selection);
        tap("b.mp3");
        // Tapping the only selected track again ends the action mode and enables the sort button
        // again.
        tap("b.mp3");
        assertEquals(View.GONE, actionBar().getVisibility());
        assertTrue(activity.findViewById(R.id.sort).isEnabled());
    }

    @Test
    public void aLoopEndBeforeItsStartIsIgnored() throws Exception {
        Dialog dialog = playAndShowProgress(3000);
        SeekBar bar = (SeekBar) dialog.findViewById(R.id.bar);
        await(() -> bar.getMax() == 10000);
        dialog.findViewById(R.id.cycle_show).performClick();
        dialog.findViewById(R.id.cycle_start).performClick();
        // The loop starts near 3000 ms, then the left key moves the player back 500 ms, so the end
        // would come before the start. That end is ignored: its label stays empty and navigation
        // stays shown.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        idle();
        dialog.findViewById(R.id.cycle_end).performClick();
        assertEquals("", text(dialog, R.id.cycleEndTv));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.navigationBtns).getVisibility());
    }

    @Test
    public void focusResumesOnlyWhatItPaused() {
        start();
        tap("b.mp3");
        AudioManager.OnAudioFocusChangeListener focus = activity;
        // A transient loss that allows ducking keeps playback going. After a manual pause, a focus
        // gain does not resume, since the focus loss did not cause that pause.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(State.STARTED, player().getState());
        click(R.id.pause_btn);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(State.PAUSED, player().getState());
    }

    static List<String> folders(DBPlayList db) {
        List<String> folders = new ArrayList<>();
        Cursor c = db.getFolders();
        while (c.moveToNext()) folders.add(c.getString(1));
        c.close();
        return folders;
    }
}
