/*
 * Drives MainActivity through user-level jobs on the setup that PlayerTestBase builds: a root
 * holding the folder sub and the tracks a.ogg (Alpha, Abba), b.mp3 (Zulu, Xeno) and c.mp3 (no
 * tags), each 10000 ms long. Each test starts the activity with storage granted and acts only
 * through taps, clicks, menu keys, dialog items, broadcasts and touch streams. After each step it
 * idles the main looper, so that posted work has landed before an assert. Time moves only through
 * advance, which also moves the player, so 11000 ms carries a track past its end. Row positions
 * count the folder row first, so SDFragment.currentTrack 1 means a.ogg in the by-name order.
 */
package com.calberel.kaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.io.File;
import java.util.Arrays;

/** One test a job of ../shared/JOBS.md, driven through MainActivity as a user would. */
public class JobsTest extends PlayerTestBase {

    @Test
    public void startAsksForStorageAndListsTheRoot() {
        start();
        // The first permission MainActivity asks for is write access to external storage. start()
        // grants it, so the list then shows the root in the default by-name order.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(BY_NAME, rows());
    }

    @Test
    public void browseOpensFoldersAndBackGoesUpThenCloses() throws Exception {
        // sub gets a track of its own, so opening it shows a list that is not empty.
        track(sub, "d.mp3", "Delta", "Dee", 4000);
        start();
        tap("sub");
        assertEquals(Arrays.asList("d.mp3"), rows());
        activity.onBackPressed();
        idle();
        assertEquals(BY_NAME, rows());
        // At the root, a back press ends the activity. The cap of 40 presses keeps the loop
        // finite, and the assert below reports the failure.
        for (int i = 0; i < 40 && !activity.isFinishing(); i++) {
            activity.onBackPressed();
            idle();
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingATrackPlaysSavesHighlightsAndNotifies() {
        start();
        tap("b.mp3");
        assertEquals(State.STARTED, player().getState());
        // Playing a track stores its full path under current_track in the default preferences.
        assertEquals(new File(root, "b.mp3").getPath(), PreferenceManager
                .getDefaultSharedPreferences(activity).getString("current_track", ""));
        // Row 3 is b.mp3 in the by-name order (sub, a.ogg, c.mp3, b.mp3). The playing row gets
        // colorPrimaryDark as its background.
        assertEquals(activity.getResources().getColor(R.color.colorPrimaryDark),
                ((ColorDrawable) row(3).getBackground()).getColor());
        assertEquals(1, notifications().size());
    }

    @Test
    public void transportButtonsPauseResumeStopAndReplay() {
        start();
        tap("b.mp3");
        click(R.id.pause_btn);
        assertEquals(State.PAUSED, player().getState());
        click(R.id.play_btn);
        assertEquals(State.STARTED, player().getState());
        // Stop leaves the fragment with no player and takes the notification away.
        click(R.id.stop_btn);
        assertNull(fragment().mediaPlayer);
        assertTrue(notifications().isEmpty());
        // After a stop, play works even while sub is shown. It starts the saved track again, and
        // the list goes back to that track's folder, the root.
        tap("sub");
        click(R.id.play_btn);
        assertEquals(State.STARTED, player().getState());
        assertEquals(BY_NAME, rows());
    }

    @Test
    public void trackEndAdvancesWrapsAndRepeatsOne() {
        start();
        // Starting from c.mp3 at row 2, its end moves on to b.mp3 at row 3. The next end wraps
        // past the last row to a.ogg at row 1 and skips the folder at row 0.
        tap("c.mp3");
        advance(11000);
        assertEquals(new File(root, "b.mp3"), SDFragment.getCurrentTrack(activity));
        advance(11000);
        assertEquals(new File(root, "a.ogg"), SDFragment.getCurrentTrack(activity));
        // Repeat-one is saved under repeat_one and changes the button's icon. From then on, a
        // track's end plays the same track again.
        click(R.id.repeat_one);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("repeat_one", false));
        assertEquals(R.drawable.ic_repeat_one_white_24dp,
                shadowOf(((ImageButton) activity.findViewById(R.id.repeat_one)).getDrawable()).getCreatedFromResId());
        advance(11000);
        assertEquals(new File(root, "a.ogg"), SDFragment.getCurrentTrack(activity));
        assertEquals(State.STARTED, player().getState());
    }

    @Test
    public void sortDialogSortsAndTheChoiceHolds() {
        start();
        click(R.id.sort);
        // Item 1 of the sort dialog sorts by artist: c.mp3 has no artist and comes first, then
        // Abba, then Xeno, with the folder kept on top. Going into sub and back keeps that order.
        choose(1);
        assertEquals(Arrays.asList("sub", "c.mp3", "a.ogg", "b.mp3"), rows());
        tap("sub");
        activity.onBackPressed();
        idle();
        assertEquals(Arrays.asList("sub", "c.mp3", "a.ogg", "b.mp3"), rows());
    }

    @Test
    public void progressDialogShowsSeeksAndDrivesPlayback() throws Exception {
        Dialog dialog = playAndShowProgress(2000);
        assertEquals("Zulu", text(dialog, R.id.track_name));
        assertEquals("Xeno", text(dialog, R.id.track_artist));
        assertEquals("0:02 / 0:10", text(dialog, R.id.track_duration));
        dialog.findViewById(R.id.play).performClick();
        assertEquals(State.PAUSED, player().getState());
        SeekBar bar = (SeekBar) dialog.findViewById(R.id.bar);
        // The app's progress poller runs on its own thread and fills the seek bar. The test waits
        // until the bar's max is the 10000 ms duration and its progress matches the player.
        await(() -> bar.getMax() == 10000 && bar.getProgress() == position());
        int before = position();
        // A right arrow key moves the bar by its key step, which is max/20 = 500 ms for a max of
        // 10000. The seek lands within 200 ms of that, and it starts the paused player again.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle();
        assertEquals(State.STARTED, player().getState());
        assertEquals(before + 500, position(), 200);
        // Next from b.mp3, the last row, wraps to a.ogg, which the dialog shows by its title
        // Alpha. Previous goes back to Zulu.
        dialog.findViewById(R.id.play_next).performClick();
        idle();
        assertEquals("Alpha", text(dialog, R.id.track_name));
        dialog.findViewById(R.id.play_prev).performClick();
        idle();
        assertEquals("Zulu", text(dialog, R.id.track_name));
        // the dialog that the system restores after the activity is gone has no player: a drag does nothing
        controller.recreate();
        idle();
        SeekBar restored = (SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.bar);
        // The key is still handled and returns true, and idling afterwards must not throw.
        assertTrue(restored.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        idle();
    }

    @Test
    public void loopReturnsToItsStartUntilReset() throws Exception {
        Dialog dialog = playAndShowProgress(0);
        // cycle_show makes the loop controls usable. Start and end each take the player's position
        // at the moment of the click, and the labels show those positions formatted as durations.
        dialog.findViewById(R.id.cycle_show).performClick();
        advance(2000);
        dialog.findViewById(R.id.cycle_start).performClick();
        int loopStart = position();
        advance(2000);
        dialog.findViewById(R.id.cycle_end).performClick();
        int loopEnd = position();
        assertEquals(SDFragment.getDuration(String.valueOf(loopStart)), text(dialog, R.id.cycleStartTv));
        assertEquals(SDFragment.getDuration(String.valueOf(loopEnd)), text(dialog, R.id.cycleEndTv));
        // While a loop is set, the next and previous buttons are hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.navigationBtns).getVisibility());
        advance(1000);
        // The loop poller's own thread has to jump back once the loop end is passed. await gives
        // that thread time before the position is checked.
        await(() -> position() < loopEnd);
        assertTrue(position() < loopEnd);
        dialog.findViewById(R.id.cycle_reset).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.navigationBtns).getVisibility());
        // The sleep lets the poller's thread see the reset before the clock moves on. After that,
        // playback can pass the old loop end.
        Thread.sleep(400);
        advance(3000);
        assertTrue(position() > loopEnd);
    }

    @Test
    public void selectionModeCountsAndAddsToThePlaylist() {
        start();
        menu(R.id.selection);
        // In selection mode, the action bar title counts the selected tracks. Tapping the folder
        // sub leaves the count unchanged, and select all counts the three tracks but not the
        // folder.
        assertEquals("0", actionBar().getTitle());
        tap("b.mp3");
        tap("sub");
        assertEquals("1", actionBar().getTitle());
        action(R.id.select_all);
        assertEquals("3", actionBar().getTitle());
        action(R.id.add_playlist);
        // Adding to the playlist ends the action mode and hides its bar.
        assertEquals(View.GONE, actionBar().getVisibility());
        click(R.id.playlist_btn);
        // The playlist shows the added tracks in the by-name order.
        assertEquals(Arrays.asList("a.ogg", "c.mp3", "b.mp3"), rows());
    }

    @Test
    public void playlistButtonTogglesAndTheViewComesBack() {
        start();
        click(R.id.playlist_btn);
        // Nothing has been added yet, so the playlist view is empty and shows empty_playlist. A
        // second click goes back to the folder's four rows.
        assertTrue(rows().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_playlist).getVisibility());
        click(R.id.playlist_btn);
        assertEquals(4, rows().size());
        menu(R.id.selection);
        tap("a.ogg");
        action(R.id.add_playlist);
        click(R.id.playlist_btn);
        // After destroy and a new start, the playlist view that was open comes back with its one
        // track. The toggle keeps the folder-open icon that it shows while the playlist is open.
        controller.pause().stop().destroy();
        start();
        assertEquals(Arrays.asList("a.ogg"), rows());
        assertEquals(R.drawable.ic_folder_open_white_24dp,
                shadowOf(((ImageButton) activity.findViewById(R.id.playlist_btn)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void removeFromPlaylistReloadsIt() {
        start();
        addAllToPlaylist();
        click(R.id.playlist_btn);
        menu(R.id.selection);
        tap("b.mp3");
        // Removing b.mp3 reloads the playlist at once, leaving the other two tracks in by-name
        // order.
        action(R.id.remove_track);
        assertEquals(Arrays.asList("a.ogg", "c.mp3"), rows());
    }

    @Test
    public void favouriteFoldersAreAddedListedOpenedAndRemoved() throws Exception {
        track(sub, "d.mp3", "Delta", "Dee", 4000);
        start();
        tap("sub");
        menu(R.id.add_folder);
        // In sub, the positive button of the add-folder dialog makes sub a favourite. Back at the
        // root, item 0 of the favourites dialog opens it.
        button(Dialog.BUTTON_POSITIVE);
        activity.onBackPressed();
        idle();
        click(R.id.dirs_btn);
        choose(0);
        assertEquals(Arrays.asList("d.mp3"), rows());
        menu(R.id.add_folder);
        // When the dialog is shown again in the same folder, its negative button removes the
        // folder, so the favourites dialog then lists nothing.
        button(Dialog.BUTTON_NEGATIVE);
        click(R.id.dirs_btn);
        assertEquals(0, ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
    }

    @Test
    public void viewIntentPlaysTheFileInItsFolder() throws Exception {
        File d = track(sub, "d.mp3", "Delta", "Dee", 4000);
        // Granting the permission before the activity exists leaves no permission request for the
        // test to answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(d));
        controller = Robolectric.buildActivity(MainActivity.class, view).setup();
        activity = controller.get();
        idle();
        // A view intent for a file lists that file's folder and starts playing the file.
        assertEquals(Arrays.asList("d.mp3"), rows());
        assertEquals(State.STARTED, player().getState());
        assertEquals(d, SDFragment.getCurrentTrack(activity));
        // the system re-creates the activity with the same intent: the restored fragment loads it
        controller.recreate();
        idle();
        assertEquals(Arrays.asList("d.mp3"), rows());
    }

    @Test
    public void notificationShowsTheTrackAndItsButtonsReachTheActivity() {
        start();
        tap("a.ogg");
        Notification notification = notifications().get(0);
        // The big layout is inflated from the notification's RemoteViews so that its buttons can
        // be clicked. Each click reaches the activity, which pauses or changes track.
        View big = notification.bigContentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(activity));
        assertEquals("Alpha", text(big, R.id.name));
        assertEquals("Abba", text(big, R.id.artist));
        big.findViewById(R.id.play).performClick();
        idle();
        assertEquals(State.PAUSED, player().getState());
        big.findViewById(R.id.next).performClick();
        idle();
        assertEquals(new File(root, "c.mp3"), SDFragment.getCurrentTrack(activity));
        View small = notifications().get(0).contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(activity));
        // The small layout shows the file name c.mp3 because that track has no title.
        assertEquals("c.mp3", text(small, R.id.name));
        big.findViewById(R.id.prev).performClick();
        idle();
        assertEquals(new File(root, "a.ogg"), SDFragment.getCurrentTrack(activity));
        // Clicking the small layout starts MainActivity.
        small.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void headsetAndAudioFocusPauseAndResume() {
        start();
        tap("b.mp3");
        // A headset-plug broadcast with state 0 pauses playback, and one with state 1 resumes it.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertEquals(State.PAUSED, player().getState());
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertEquals(State.STARTED, player().getState());
        // The listener is the one the app passed with its last audio focus request. A transient
        // loss pauses playback, and a gain resumes it.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) activity
                .getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(State.PAUSED, player().getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(State.STARTED, player().getState());
    }

    @Test
    public void draggingThePlayingRowMovesItAndItsIndex() {
        start();
        tap("a.ogg");
        assertEquals(1, SDFragment.currentTrack);
        RecyclerView list = list();
        View row = row(1);
        // The touch goes down at the centre of row 1, a.ogg. Holding it for 1000 ms makes it a
        // long press, which starts the drag.
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        advance(1000);
        // Six moves of a fifth of a row each carry the row 1.2 rows down, past c.mp3, so the two
        // rows swap. The playing index follows a.ogg from 1 to 2.
        for (int i = 1; i <= 6; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 10, y + i * row.getHeight() / 5f, 0));
            idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, y + row.getHeight(), 0));
        idle();
        assertEquals(Arrays.asList("sub", "c.mp3", "a.ogg", "b.mp3"), rows());
        assertEquals(2, SDFragment.currentTrack);
    }

    @Test
    public void exitClosesTheAppAndTheServiceClearsTheNotification() {
        start();
        // Starting the activity also starts DestroyService. Removing the task through that service
        // clears the notification that playing b.mp3 put up, and the exit menu item finishes the
        // activity.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DestroyService.class.getName(), service.getComponent().getClassName());
        tap("b.mp3");
        Robolectric.buildService(DestroyService.class, service).create().get().onTaskRemoved(service);
        assertTrue(notifications().isEmpty());
        menu(R.id.exit);
        assertTrue(activity.isFinishing());
    }
}
