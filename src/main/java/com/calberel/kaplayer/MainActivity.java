/*
 * Runs the player screen and routes every user and system event to one SDFragment, which owns the
 * MediaPlayer and the current folder, while SDAdapter's singleton holds the visible track list.
 * Taps on the toolbar buttons, notification broadcasts, headset plugging and audio-focus changes
 * all end in the fragment's play, pause, next and previous methods. The class keeps the
 * playlist-or-folder state in step through sdFrag.listPlaying and the playlist button icon.
 * Playlist tracks and favourite folders are read and written through short-lived DBPlayList
 * instances that are opened and closed for each operation. Shared preferences hold the repeat
 * mode, the current track path and the start-up flags written when a file is opened from outside.
 */
package com.calberel.kaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.ContextThemeWrapper;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The implemented interfaces let one object receive button taps, sort-dialog choices, selection
 * callbacks, audio-focus changes and events from the progress dialog.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,DialogInterface.OnClickListener, SelectionMode, AudioManager.OnAudioFocusChangeListener, PositionDialogFragment.DialogEvents {

    public static final String PLAY_ON_START = "play_on_start";
    public static final String PLAYLIST_ON_START = "pl_on_start";
    /**
     * It is reset to false on each creation and read when audio focus comes back, to decide
     * whether playback resumes.
     */
    public static boolean playOnInterrupt;

    private ImageButton playBtn;
    private ImageButton sortBtn;
    private ImageButton showProgressBtn;
    private ImageButton dirsBtn;
    ImageButton playlistBtn;
    private ImageButton repeat;

    private LinearLayout emptyList;
    /**
     * It is null while no progress dialog exists; showProgressDialog uses that to choose between
     * creating a dialog and refreshing the one already there.
     */
    public PositionDialogFragment progressDialog;

    private SDFragment sdFrag;
    private SharedPreferences sp;

    private AudioManager audioManager;

    /**
     * It is non-null only while selection mode is active; startSelection uses this to toggle the
     * mode on or off.
     */
    private ActionMode actionMode;

    private HeadsetReceiver headsetReceiver;
    private ActionsReceiver actionsReceiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        playOnInterrupt = false;
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        headsetReceiver = new HeadsetReceiver();
        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Each receiver registered here is unregistered in onDestroy, so the two must stay paired.
        registerReceiver(headsetReceiver,headsetFilter);

        actionsReceiver = new ActionsReceiver();
        IntentFilter actionsFilter = new IntentFilter("notification");
        // Listens for the custom "notification" broadcast, whose int extra "action" picks
        // previous, play/pause or next.
        registerReceiver(actionsReceiver,actionsFilter);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Focus is requested once per creation so that later changes reach onAudioFocusChange; it
        // is given up in onDestroy.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        startService(new Intent(this, DestroyService.class));

        playBtn = (ImageButton) findViewById(R.id.play_btn);
        ImageButton pauseBtn = (ImageButton) findViewById(R.id.pause_btn);
        ImageButton stopBtn = (ImageButton) findViewById(R.id.stop_btn);
        sortBtn = (ImageButton) findViewById(R.id.sort);
        showProgressBtn = (ImageButton) findViewById(R.id.current_btn);
        dirsBtn = (ImageButton) findViewById(R.id.dirs_btn);
        playlistBtn = (ImageButton) findViewById(R.id.playlist_btn);
        repeat = (ImageButton) findViewById(R.id.repeat_one);

        // Restores the repeat icon from the stored preference, which defaults to off.
        toggleRepeatBtn(sp.getBoolean("repeat_one",false));

        playBtn.setOnClickListener(this);
        pauseBtn.setOnClickListener(this);
        stopBtn.setOnClickListener(this);
        repeat.setOnClickListener(this);
        sortBtn.setOnClickListener(this);
        showProgressBtn.setOnClickListener(this);
        dirsBtn.setOnClickListener(this);
        playlistBtn.setOnClickListener(this);

        emptyList = (LinearLayout) findViewById(R.id.empty_playlist);
        emptyList.setVisibility(View.GONE); // скрываем хелп пустого плейлиста

        // On a re-creation the system restores the fragment; replacing it would leave the restored
        // one's folder load finishing detached.
        if (savedInstanceState == null) createAndShowFrag();
        else sdFrag = (SDFragment) getSupportFragmentManager().findFragmentById(R.id.container);

        // The menu key in onKeyDown opens this same context menu through emptyList.
        registerForContextMenu(emptyList);

    }

    private void createAndShowFrag() {
        // создаем фрагмент и помещаем его в контейнер
        sdFrag = new SDFragment();
        // replace() keeps a single SDFragment in the container; commit() runs later, so the new
        // fragment has no view right after this call.
        getSupportFragmentManager().beginTransaction().replace(R.id.container,sdFrag).commit();
    }

    @Override
    protected void onStart() {
        // если активити открыта для просмотра файла, запускаем воспроизведение этого файла
        if (getIntent() != null && Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            // Only the Uri's path is used, so the intent is treated as pointing to a local file.
            File f = new File(getIntent().getData().getPath());
            if (f.exists()) {
                // PLAYLIST_ON_START is set to false so the opened file plays in folder mode rather
                // than from the playlist.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .edit()
                        .putString("current_track",f.getPath())
                        .putBoolean(PLAY_ON_START,true)
                        .putBoolean(PLAYLIST_ON_START, false)
                        .apply();
                // сбрасываем интент, чтобы он не обработался повторно
                setIntent(null);
                // Releases the current player before the newly opened track is loaded.
                sdFrag.releaseMP();
                // On a cold start or a re-creation the fragment has no view yet and loads the saved
                // track itself. Replacing it would leave its folder load finishing detached.
                if (sdFrag.getView() != null) createAndShowFrag();
                // Refreshes the icon to match the fragment's listPlaying after the switch.
                setPlayListBtn();
            }
        }
        // super.onStart runs last, so the fragment's own start, which it dispatches, sees the
        // preferences written above.
        super.onStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // сохраняем новый интент, он обрабатывается в onStart
        super.onNewIntent(intent);
        // The stored intent is handled in onStart, which follows onNewIntent when the activity
        // comes back to the front.
        setIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        // сохраняем статус плейлиста
        sp.edit().putBoolean(PLAYLIST_ON_START,sdFrag.listPlaying).apply();
        super.onPause();
    }

    @Override
    public void refreshNotif() {
        // Delegates to the fragment, which builds and posts the playback notification.
        sdFrag.showNotification();
    }

    @Override
    public void playNextPressed() {
        sdFrag.playNext();
    }

    @Override
    public void playPressed(int playState) {
        // Only PLAY plays; any other value pauses.
        if (playState==PositionDialogFragment.PLAY) sdFrag.playClicked();
        else sdFrag.pauseClicked();
    }

    @Override
    public void playPrevPressed() {
        sdFrag.playPrev();
    }

    @Override
    public void dismiss() {
        // Dropping the reference makes the next showProgressDialog create a new dialog instead of
        // refreshing a closed one.
        if (progressDialog!=null){
            progressDialog = null;
        }
    }

    private void setDialogPlayBtn() {
        // Updates the dialog's play icon only while the dialog is actually showing.
        if (progressDialog!=null) {
            if (progressDialog.getDialog()!=null) {
                if (progressDialog.getDialog().isShowing()) progressDialog.setPlayBtnIcon();
            }
        }
    }

    private void togglePlayPause(){
        // Reads the fragment's player directly to decide which way to toggle; with no player it plays.
        if (sdFrag.mediaPlayer != null && sdFrag.mediaPlayer.isPlaying()) sdFrag.pauseClicked(); // нажимаем паузу
        else sdFrag.playClicked();
    }

    @Override
    public void onBackPressed() {
        // The container only ever receives an SDFragment here, so Back moves up one folder level.
        // The activity finishes only when the container holds no SDFragment.
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.container);
        if (frag instanceof SDFragment) {
            // если фрагмент sdFrag, возвращается на один уровень вверх
            sdFrag.backPressed();
            // убираем хелп
            hidePlaylistHelp();
        }
        else {
            // иначе вызываем метод суперкласса и завершаем активити
            super.onBackPressed();
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key opens the context menu instead of an options menu and consumes the event;
        // other keys go to the default handling.
        switch (keyCode){
            case KeyEvent.KEYCODE_MENU:
                // открываем контекстное меню, привязанное к хелпу
                openContextMenu(emptyList);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The result always comes from super, whichever item was picked; items not listed are
        // ignored here.
        switch (item.getItemId()){
            case R.id.add_folder:
                showAddFolderDialog();
                break;
            case R.id.selection:
                // запуск эшн-мода
                startSelection();
                break;
            case R.id.exit:
                // finishAffinity closes this activity and any below it in the same task.
                finishAffinity();
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getMenuInflater().inflate(R.menu.menu_context,menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    private void hidePlaylistHelp() {
        // It is hidden again on Back, play, favourite-folder opening and leaving the playlist,
        // once a folder list is showing.
        if (emptyList.getVisibility()==View.VISIBLE) emptyList.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.play_btn) {
            // воспроизведение
            sdFrag.playClicked();
            // Playing can change the fragment's listPlaying, so the icon is read again afterwards.
            setPlayListBtn();
            hidePlaylistHelp();
        }
        else if (v.getId()==R.id.pause_btn) {
            // пауза
            sdFrag.pauseClicked();
        }
        else if (v.getId()==R.id.stop_btn) {
            // стоп
            sdFrag.stopClicked();
        }
        else if (v.getId()==R.id.repeat_one) {
            // переключаем повтор одного трека
            boolean ifRepeat = sp.getBoolean("repeat_one",false);
            // The preference is read and then inverted: stored false becomes true, and the
            // repeat-one icon is shown.
            sp.edit().putBoolean("repeat_one",!ifRepeat).apply();
            toggleRepeatBtn(!ifRepeat);
        }
        else if (v.getId()==R.id.sort) {
            // сортировки
            showSortDialog();
        }
        else if (v.getId()==R.id.current_btn) {
            // полоса прогресса
            showProgressDialog();
        }
        else if (v.getId()==R.id.dirs_btn) {
            // любимые папки
            showFavoritesDialog();
        }
        else if (v.getId()==R.id.playlist_btn) {
            // переключение между папками файлов и плейлистом
            if (sdFrag.listPlaying) {
                // в плейлисте, на нажатие закрываем плейлист
                sdFrag.navigateParentPlaying();
                hidePlaylistHelp();
                setPlayListBtn();
            } else {
                loadPlayList();
                setPlayListBtn();
            }
        }
    }

    private void showFavoritesDialog() {
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AlertDialogStyle);
        CharSequence[] items = getDialogItems();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle(R.string.fav_folders_title);
        builder.setIcon(R.drawable.ic_folder_special_white_24dp);
        // With no stored folders the dialog shows a message instead of a list.
        if (items.length == 0) builder.setMessage(R.string.no_favorite_folders);
        builder.setItems(items,getListener())
                .setNegativeButton(R.string.close, null)
                .create()
                .show();
    }

    private DialogInterface.OnClickListener getListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                hidePlaylistHelp();
                // Maps the tapped row to a path by reading the folder list again, in the same
                // order the dialog items were built from.
                String path = getFoldersFromDB().get(i);
                sdFrag.folderTouched(new File(path));
            }
        };
    }

    /**
     * Returns stored folder paths oldest first and deletes the rows whose folder no longer exists
     * on disk while iterating; column 1 is the folder column, column 0 being _id.
     */
    private List<String> getFoldersFromDB() {
        DBPlayList dbHelper = new DBPlayList(getApplicationContext());
        dbHelper.open();
        Cursor cursor = dbHelper.getFolders();
        List<String> folders = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                File f = new File(cursor.getString(1));
                if (f.exists()) {
                    folders.add(cursor.getString(1));
                }
                else dbHelper.removeFolder(f.toString());
            } while (cursor.moveToNext());
        }
        cursor.close();
        dbHelper.close();
        return folders;
    }

    private String[] getDialogItems() {
        // The array is sized to the list so that toArray fills it in place.
        String[] items = new String[getFoldersFromDB().size()];
        items = getFoldersFromDB().toArray(items);
        return items;
    }

    public void setPlayListBtn() {
        // While the playlist is showing, the button shows the folder icon; otherwise it shows the
        // playlist icon.
        if (sdFrag.listPlaying) playlistBtn.setImageResource(R.drawable.ic_folder_open_white_24dp);
        else playlistBtn.setImageResource(R.drawable.ic_featured_play_list_white_24dp);
    }

    public void loadPlayList() {
        // выгружаем плейлист из бд, создаем список треков, передаем его в адаптер
        DBPlayList dbPlayList = new DBPlayList(getApplicationContext());
        dbPlayList.open();
        Cursor cursor = dbPlayList.getAllData();
        List<Track> allAudioListFromDb = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                // Column indices follow DBPlayList's schema: 1 name, 2 path, 3 track name, 4
                // artist, 5 duration, 6 date, 7 extension.
                File f = new File(cursor.getString(2));
                // Rows whose file is missing are skipped in the list but stay in the table.
                if (f.exists()) {
                    Track t = new Track(cursor.getString(1),f,true,cursor.getString(3),
                            cursor.getString(4),cursor.getString(5),cursor.getLong(6),cursor.getString(7));
                    allAudioListFromDb.add(t);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        dbPlayList.close();
        // The help view is shown only for an empty result; a non-empty load does not hide it here.
        if (allAudioListFromDb.size()==0) emptyList.setVisibility(View.VISIBLE);
        SDAdapter.getInstance().setTracks(allAudioListFromDb);
        // Rows arrive newest first from getAllData, and the fragment's sort order is applied
        // before the adapter redraws.
        sdFrag.setSortOrder();
        SDAdapter.getInstance().notifyDataSetChanged();
        // listPlaying is set last, so the playlist button and the action-mode menu see playlist
        // mode only after the list is in place.
        sdFrag.listPlaying = true;
    }

    public void showProgressDialog() {
        MediaPlayer mp = sdFrag.getMediaPlayer();
        // Does nothing when the fragment has no player; otherwise the first call creates the
        // dialog and later calls refresh it.
        if (mp!=null) {
            if (progressDialog==null) createAndShowProgressDialog(mp);
            else refreshDialogInfo(mp);
        }
    }

    private void refreshDialogInfo(MediaPlayer mp) {
        // MediaPlayer reports positions and durations in milliseconds.
        long posit = mp.getCurrentPosition();
        long dur = mp.getDuration();

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        File f = SDFragment.getCurrentTrack(getApplicationContext());
        String name;
        String artist;
        // With no current track the dialog keeps its previous information.
        if (f!=null) {
            mmr.setDataSource(f.toString());
            name = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            // The catch exists because release() declares IOException on newer SDKs; a failed
            // release is ignored.
            try { mmr.release(); } catch (IOException ignored) { }
            // If either tag is missing, the file name and a single space are used instead; for
            // example, an untagged "song.mp3" shows the name "song.mp3" and the artist " ".
            if (name==null||artist==null) {
                name = f.getName();
                artist = " ";
            }
            progressDialog.setMediaPlayer(mp);
            progressDialog.setNewInfo(dur,posit,name,artist);
        }
    }

    private void createAndShowProgressDialog(MediaPlayer mp) {
        progressDialog = new PositionDialogFragment();
        progressDialog.setMediaPlayer(mp);
        Bundle pos = getPositionArgs(mp);
        // Arguments are set before show() because the dialog reads them when it is created;
        // tracking starts only after show().
        progressDialog.setArguments(pos);
        // It uses the framework fragment manager, not the support one used for SDFragment.
        progressDialog.show(getFragmentManager(),"Playing");
        progressDialog.startTracking();
    }

    @NonNull
    private Bundle getPositionArgs(MediaPlayer mp) {
        // The keys are "position" and "duration" in milliseconds, plus "track_name" and
        // "track_artist"; with no current track only the first two are set.
        Bundle pos = new Bundle();
        pos.putInt("position",mp.getCurrentPosition());
        pos.putInt("duration",mp.getDuration());
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        File f = SDFragment.getCurrentTrack(getApplicationContext());
        String name;
        String artist;
        if (f!=null) {
            mmr.setDataSource(f.toString());
            name = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            try { mmr.release(); } catch (IOException ignored) { }
            if (name!=null&&artist!=null) {
                pos.putString("track_name",name);
                pos.putString("track_artist",artist);
            }
            else {
                pos.putString("track_name",f.getName());
                pos.putString("track_artist"," ");
            }
        }
        return pos;
    }

    private void showSortDialog() {
        ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.AlertDialogStyle );
        // The item order must match the cases in onClick(DialogInterface, int): 0 name, 1 artist,
        // 2 type, 3 date.
        final CharSequence[] dialogItems = new CharSequence[]{
                getString(R.string.sort_name),
                getString(R.string.sort_artist),
                getString(R.string.type),
                getString(R.string.sort_date)};
        new AlertDialog.Builder(ctw)
                .setTitle(R.string.sort_by)
                .setItems(dialogItems, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    private void toggleRepeatBtn(boolean ifRepeat) {
        if (ifRepeat) repeat.setImageResource(R.drawable.ic_repeat_one_white_24dp);
        else repeat.setImageResource(R.drawable.ic_repeat_white_24dp);
    }


    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The sort dialog's cancel button has no listener, so only item taps with an index from 0
        // to 3 arrive here.
        switch (i) {
            case 0:
                SDAdapter.getInstance().sortByName();
                SDAdapter.getInstance().notifyDataSetChanged();
                break;
            case 1:
                SDAdapter.getInstance().sortByArtist();
                SDAdapter.getInstance().notifyDataSetChanged();
                break;
            case 2:
                SDAdapter.getInstance().sortByType();
                SDAdapter.getInstance().notifyDataSetChanged();
                break;
            case 3:
                SDAdapter.getInstance().sortByDate();
                SDAdapter.getInstance().notifyDataSetChanged();
                break;
        }
        // After any sort the fragment recomputes where the playing track now sits in the list.
        sdFrag.setPlayPosition();
    }

    public void refreshDialog(MediaPlayer mp) {
        if (mp!= null) {
            if (progressDialog.getDialog()!=null) {
                // Only refreshes while the progress dialog is showing, and only when a player
                // exists.
                if (progressDialog.getDialog().isShowing()) showProgressDialog();
            }
        }
    }

    /**
     * Pause, stop and repeat are left out, so they stay usable during selection.
     */
    private void enableButtons(boolean isEnable) {
        sortBtn.setEnabled(isEnable);
        playlistBtn.setEnabled(isEnable);
        playBtn.setEnabled(isEnable);
        showProgressBtn.setEnabled(isEnable);
        dirsBtn.setEnabled(isEnable);
    }

    private final ActionMode.Callback callback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_action,menu);
            return true;
        }
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Shows "add to playlist" in folder mode and "remove track" in playlist mode, never
            // both.
            setActionMenuItems(menu);
            return false;
        }

        private void setActionMenuItems(Menu menu) {
            if (sdFrag.listPlaying) {
                menu.findItem(R.id.add_playlist).setVisible(false);
                menu.findItem(R.id.remove_track).setVisible(true);
            }
            else {
                menu.findItem(R.id.remove_track).setVisible(false);
                menu.findItem(R.id.add_playlist).setVisible(true);
            }
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId()==R.id.select_all) {
                // выбираем все треки
                SDAdapter.getInstance().selectAll();
            }
            else if (item.getItemId()==R.id.add_playlist) {
                // добавляем выбранные треки в плейлист
                SDAdapter.getInstance().addToPlaylist();
            }
            else if (item.getItemId()==R.id.remove_track) {
                // удаляем выбранные треки из плейлиста
                SDAdapter.getInstance().removeFromPlaylist();
                // Reloads from the database so removed tracks leave the list and playlist mode
                // stays on.
                loadPlayList();
            }
            // None of the items ends the action mode.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // The adapter leaves selection mode whichever way the action mode ends.
            SDAdapter.getInstance().endSelectionMode();

            // Clearing the field lets the next startSelection open a new mode.
            actionMode = null;
            enableButtons(true);
        }
    };

    @Override
    public void startSelection() {
        // The first call starts the mode with the title "0", which selectedItemsCount then
        // updates. A second call finishes the mode, which runs onDestroyActionMode.
        if (actionMode==null) {
            actionMode =  startSupportActionMode(callback);
            enableButtons(false);
            actionMode.setTitle("0");
            SDAdapter.getInstance().startSelection();
        }
        else actionMode.finish();
    }

    @Override
    public void selectedItemsCount(int i) {
        if (actionMode!=null) actionMode.setTitle(String.valueOf(i));
    }

    private void showAddFolderDialog() {
        ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.AlertDialogStyle );
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle(R.string.add_folder);
        // Shows the fragment's current folder path.
        builder.setMessage(sdFrag.currentFolder.toString());
        builder.setPositiveButton(R.string.add_btn,getFolderAddCallback());
        DBPlayList dbPlayList = new DBPlayList(getApplicationContext());
        dbPlayList.open();
        // The Remove button is added only when the current folder is already a favourite.
        if (dbPlayList.folderExist(sdFrag.currentFolder.toString())) builder.setNegativeButton(R.string.remove_btn,getFolderAddCallback());
        dbPlayList.close();
        // All three buttons share one listener that acts on the button id; Cancel only ends the
        // selection mode.
        builder.setNeutralButton(android.R.string.cancel,getFolderAddCallback());
        builder.create().show();


    }

    private DialogInterface.OnClickListener getFolderAddCallback() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        addFolderToDB();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        removeFolderFromDB();
                        break;
                }
                // Whichever button is pressed, an active selection mode is ended and its reference
                // cleared.
                if (actionMode!=null) {
                    // завершаем эшн-мод, если он запущен
                    actionMode.finish();
                    actionMode=null;
                }
            }
        };
    }

    private void removeFolderFromDB() {
        DBPlayList dbHelper = new DBPlayList(getApplicationContext());
        dbHelper.open();
        dbHelper.removeFolder(sdFrag.currentFolder.toString());
        dbHelper.close();
    }

    private void addFolderToDB() {
        DBPlayList dbHelper = new DBPlayList(getApplicationContext());
        dbHelper.open();
        dbHelper.addFolder(sdFrag.currentFolder.toString());
        dbHelper.close();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (sdFrag.mediaPlayer!=null) {
            // при потере фокуса ставим на паузу, кроме случая, когда можно приглушить звук
            if (focusChange <= 0 && focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                sdFrag.mediaPlayer.pause();
            } else if (focusChange > 0 && playOnInterrupt) {
                sdFrag.mediaPlayer.start();
            }
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(headsetReceiver);
        unregisterReceiver(actionsReceiver);
        audioManager.abandonAudioFocus(this);
        NotificationManagerCompat nm = NotificationManagerCompat.from(this);
        // Removes every notification this app posted before the player is released.
        nm.cancelAll();
        sdFrag.releaseMP();
        super.onDestroy();
    }

    public class HeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)){
                // The state extra is 0 when unplugged and 1 when plugged; a missing extra gives -1
                // and matches no case.
                int state = intent.getIntExtra("state",-1);
                switch (state) {
                    case 0: // состояние "отключено"
                        // наушники отключены, ставим на паузу
                        sdFrag.pauseClicked();
                        break;
                    case 1:
                        if (sdFrag.mediaPlayer!=null){
                            // если есть плеер, то ставим на воспроизведение
                            sdFrag.playClicked();
                        }
                        break;
                }
                // The dialog's play icon is refreshed after either change.
                if (progressDialog!=null) progressDialog.setPlayBtnIcon();
            }
        }
    }

    public class ActionsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The value is compared with the fragment's action constants; -1 or any unknown value
            // does nothing.
            int action = intent.getIntExtra("action",-1);
            if (action == SDFragment.ACTION_PREV) {
                // предыдущий трек
                if (progressDialog!=null) progressDialog.cancelCycleMode();
                sdFrag.playPrev();
            }
            else if (action == SDFragment.ACTION_PLAY) {
                // воспроизведение / пауза
                togglePlayPause();
                setDialogPlayBtn();
            }
            else if (action == SDFragment.ACTION_NEXT) {
                // следующий трек
                if (progressDialog!=null) progressDialog.cancelCycleMode();
                sdFrag.playNext();
            }
        }
    }

}
