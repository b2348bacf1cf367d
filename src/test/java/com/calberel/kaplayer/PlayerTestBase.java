package com.calberel.kaplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part for every test: a storage root with a folder "sub" and three tracks, the player
 * and metadata stand-ins told what the device would read from them, folder loads run at once.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static final List<String> BY_NAME = Arrays.asList("sub", "a.ogg", "c.mp3", "b.mp3");

    File root;
    File sub;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUpHost() throws Exception {
        root = tmp.getRoot();
        sub = new File(root, "sub");
        sub.mkdir();
        // titles, artists, types and dates in different orders, so that each sort shows:
        // by name sub, a.ogg, c.mp3, b.mp3; by artist sub, c.mp3, a.ogg, b.mp3;
        // by type sub, b.mp3, c.mp3, a.ogg; by date sub, c.mp3, b.mp3, a.ogg
        track(root, "b.mp3", "Zulu", "Xeno", 2000);
        track(root, "a.ogg", "Alpha", "Abba", 1000);
        track(root, "c.mp3", null, null, 3000);
        Start.host(root);
        // the app's statics outlive a test in Robolectric's sandbox, not a process
        Field instance = SDAdapter.class.getDeclaredField("sdAdapter");
        instance.setAccessible(true);
        instance.set(null, null);
        SDFragment.currentTrack = -1;
    }

    static File track(File dir, String name, String title, String artist, long date) throws Exception {
        File f = new File(dir, name);
        f.createNewFile();
        f.setLastModified(date * 1000);
        if (title != null) ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        if (artist != null) ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        return f;
    }

    /** Starts MainActivity and answers its storage permission request, if it asks, as the user would. */
    MainActivity start(boolean grant) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Start.answerStorageRequest(activity, grant);
        return activity;
    }

    MainActivity start() {
        return start(true);
    }

    /** Waits for the app's own threads (the progress and loop pollers) until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /** Presses a button of the latest dialog. */
    static void button(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the device's clock run, and the player with it. */
    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    SDFragment fragment() {
        return (SDFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    RecyclerView list() {
        return (RecyclerView) fragment().getView();
    }

    List<String> rows() {
        List<String> names = new ArrayList<>();
        for (Track t : SDAdapter.getInstance().getTracks()) names.add(t.name);
        return names;
    }

    View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    void tap(String name) {
        row(rows().indexOf(name)).performClick();
        idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Presses the menu key and picks an item of the context menu that it opens. */
    void menu(int itemId) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        idle();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /** Picks item i of the list that the latest dialog shows. */
    static void choose(int i) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = ((android.support.v7.app.AlertDialog) dialog).getListView();
        items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
        idle();
    }

    ActionBarContextView actionBar() {
        return (ActionBarContextView) activity.findViewById(android.support.v7.appcompat.R.id.action_context_bar);
    }

    /** Picks an item of the running action mode's menu. */
    void action(int itemId) {
        for (int i = 0; i < actionBar().getChildCount(); i++) {
            if (actionBar().getChildAt(i) instanceof ActionMenuView) {
                ((ActionMenuView) actionBar().getChildAt(i)).getMenu().performIdentifierAction(itemId, 0);
            }
        }
        idle();
    }

    void addAllToPlaylist() {
        menu(R.id.selection);
        action(R.id.select_all);
        action(R.id.add_playlist);
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    ShadowMediaPlayer player() {
        return shadowOf(fragment().mediaPlayer);
    }

    /** Starts the app, plays b.mp3 for a while and opens the progress dialog. */
    Dialog playAndShowProgress(long millis) {
        start();
        tap("b.mp3");
        advance(millis);
        click(R.id.current_btn);
        return ShadowDialog.getLatestDialog();
    }

    int position() {
        return fragment().mediaPlayer.getCurrentPosition();
    }

    List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }
}
