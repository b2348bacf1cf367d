/*
 * Shows a list of folder and track entries in a RecyclerView, and handles taps, multi-selection,
 * previous/next playback, sorting, drag reordering and playlist database edits. All of this shares
 * one list of Track objects, the selection state (selectedItems, selectedCount, select) and the
 * "current_track" path kept in the default SharedPreferences. A normal tap on a folder goes to
 * touchHelper.folderTouched. A normal tap on a file goes through playTrack, which saves and
 * highlights the current row before calling touchHelper.trackTouched. Callers must set the
 * context, tracks, touchHelper and selectionMode first, because binding, clicks and sorting use
 * these fields without null checks.
 */
package com.calberel.kaplayer;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SDAdapter extends RecyclerView.Adapter<SDAdapter.TrackHolder> {

    /**
     * Created lazily by getInstance, so every caller shares the same list, selection and
     * listeners.
     */
    private static SDAdapter sdAdapter;

    private List<Track> tracks;
    /**
     * True between startSelection and endSelectionMode; it switches a tap from playing or opening
     * the entry to toggling its selection.
     */
    private boolean select;
    /**
     * Keys are adapter positions, not Track objects; a missing key reads as false.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();
    /**
     * Kept equal to the number of true entries by toggleTrackSelection and selectAll, and reset to
     * zero when selection starts or ends.
     */
    private int selectedCount;
    private SelectionMode selectionMode;
    private TouchHelper touchHelper;
    private Context context;

    public void setTouchHelper(TouchHelper touchHelper) {
        this.touchHelper = touchHelper;
    }

    public static SDAdapter getInstance(){
        if (sdAdapter==null){
            sdAdapter = new SDAdapter();
        }
        return sdAdapter;
    }

    public void setSelectionMode(SelectionMode selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setTracks(List<Track> tracks) {
        this.tracks = tracks;
    }

    public List<Track> getTracks() {
        return tracks;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.track_item, parent, false);

        return new TrackHolder(v);
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Every row gets the plain name first; for tracks, setTrackName may then replace it with
        // the title tag, while folder rows keep it.
        holder.name.setText(tracks.get(position).name);
        // Runs before setTrackName, so for an untagged track the artist row this makes visible is
        // hidden again.
        showDirectoryPic(holder, position);
        Track track = tracks.get(position);
        if (track.isTrack){
            setTrackName(holder, track);
            setTrackDuration(holder, track);
            holder.extension.setText(track.extension);
        }

        // A selected row shows the gray selection background instead of the current-track
        // highlight.
        if (selectedItems.get(position, false)){
            setSelectedColors(holder);
        } else {
            setDefaultColors(holder, position);
        }
    }

    private void setTrackDuration(TrackHolder holder, Track track) {
        holder.duration.setText(track.duration);
        // The "-----" duration string is drawn in red, and any other duration in white.
        if (track.duration.equals("-----")){
            holder.duration.setTextColor(Color.RED);
        } else {
            holder.duration.setTextColor(Color.WHITE);
        }
    }

    private void setDefaultColors(TrackHolder holder, int position) {
        setCurrentTrackBG(holder, position);
    }

    private void setSelectedColors(TrackHolder holder) {
        // The same fixed background marks every selected row, whatever its other state.
        holder.itemView.setBackgroundColor(0xFF444444);
    }

    private void setTrackName(TrackHolder holder, Track track) {
        // With no title or artist tag, the file name gets two lines and the artist row is hidden.
        // Otherwise the title (the file name when only the artist is tagged) gets one line and
        // the artist is shown below it.
        if (track.trackName==null && track.artist==null) {
            holder.name.setText(track.name);
            holder.name.setMaxLines(2);
            holder.artist.setVisibility(View.GONE);
        } else {
            holder.name.setText(track.trackName != null ? track.trackName : track.name);
            holder.name.setMaxLines(1);
            holder.artist.setText(track.artist);
            holder.artist.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTrackBG(TrackHolder holder, int position) {
        // Reads the preference on every bind, so the highlight follows the latest path saved by
        // setCurrent.
        String curTrack = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("current_track", "");

        // File.toString returns the same string as getPath, which setCurrent stores, so the
        // current file's row matches.
        if (tracks.get(position).filePath.toString().equals(curTrack)){
            holder.itemView.setBackgroundColor(context.getResources()
                    .getColor(R.color.colorPrimaryDark));
        } else {
            holder.itemView.setBackgroundColor(context.getResources()
                    .getColor(android.R.color.transparent));
        }
    }

    private void showDirectoryPic(TrackHolder holder, int position) {
        // Checks the file system on each bind; a folder row hides the artist, duration and
        // extension views and shows the folder icon.
        if (tracks.get(position).filePath.isDirectory()){
            holder.folder.setVisibility(View.VISIBLE);
            holder.artist.setVisibility(View.GONE);
            holder.duration.setVisibility(View.GONE);
            holder.extension.setVisibility(View.GONE);
        } else {
            holder.folder.setVisibility(View.GONE);
            holder.artist.setVisibility(View.VISIBLE);
            holder.duration.setVisibility(View.VISIBLE);
            holder.extension.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inner class, so each holder reads and updates the adapter's tracks, selection fields and
     * listeners directly.
     */
    public class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{

        private final TextView name;
        private final TextView artist;
        private final TextView duration;
        private final TextView extension;
        private final ImageView folder;

        public TrackHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.track_name);
            artist = (TextView) itemView.findViewById(R.id.artist);
            duration = (TextView) itemView.findViewById(R.id.duration);
            extension = (TextView) itemView.findViewById(R.id.extension);
            folder = (ImageView) itemView.findViewById(R.id.folder);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // In selection mode a tap toggles the entry; otherwise it opens the folder or plays
            // the track.
            if (select){
                selectionModeClick(view);
                // When the last selected entry is cleared, control passes to
                // selectionMode.startSelection().
                checkForEndSelect();
            } else {
                notSelectionMode();
            }
        }

        private void selectionModeClick(View itemView) {
            // Folders can never be selected; taps on them are ignored while selecting.
            if (tracks.get(getAdapterPosition()).isTrack){
                toggleTrackSelection(itemView);
            }
        }

        private void toggleTrackSelection(View itemView) {
            // For example, selecting two tracks and then tapping one again leaves selectedCount at
            // 1. notifyItemChanged rebinds the row so its background follows the new state.
            if (!selectedItems.get(getAdapterPosition(), false)){
                selectedItems.put(getAdapterPosition(), true);
                itemView.setSelected(true);
                selectedCount++;
            } else {
                selectedItems.put(getAdapterPosition(), false);
                itemView.setSelected(false);
                selectedCount--;
            }
            selectionMode.selectedItemsCount(selectedCount);
            notifyItemChanged(getAdapterPosition());
        }

        private void checkForEndSelect() {
            if (selectedCount == 0){
                selectionMode.startSelection();
            }
        }

        private void notSelectionMode() {
            // A folder is handed to the host, while a file is played at its current adapter
            // position.
            if (tracks.get(getAdapterPosition()).filePath.isDirectory()){
                touchHelper.folderTouched(tracks.get(getAdapterPosition()).filePath);
            } else {
                playTrack(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long press, so no click follows it; nothing else happens
            // on a long press.
            return true;
        }
    }

    private void refreshAll() {
        // Each row is notified one at a time, which rebinds every visible row with the new
        // selection state.
        for (int i = 0; i < tracks.size(); i++) {
            notifyItemChanged(i);
        }
    }

    private void setCurrent(int position) {
        // The stored path is what setCurrentTrackBG compares against when it decides which row to
        // highlight.
        String cTrack = tracks.get(position).filePath.getPath();
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("current_track", cTrack)
                .apply();
        // The row at SDFragment.currentTrack is redrawn to drop its old highlight, and then the
        // new row is drawn highlighted.
        refreshLastPlayedView();
        notifyItemChanged(position);
    }

    private void refreshLastPlayedView() {
        int lastPosition = SDFragment.currentTrack;
        // -1 means no previous row; the size check skips a stale index from a longer list.
        if (lastPosition != -1 && tracks.size() > lastPosition){
            notifyItemChanged(lastPosition);
        }
    }

    /**
     * If the playing file is in this list, the entry after cur plays. Otherwise it wraps to the
     * first track. For example, with 5 entries and cur 4, next is 5, which is not below 5, so
     * checkNext plays the first track.
     */
    public void playNext(int cur) {
        File currentTrack = SDFragment.getCurrentTrack(context);
        if (currentTrack!=null && inFolder(currentTrack)){
            int next = cur+1;
            if (next < tracks.size()){
                playTrack(next);
            } else {
                checkNext();
            }
        } else {
            checkNext();
        }
    }

    /**
     * Scans from the top and plays the first entry flagged as a track; if there is none, nothing
     * plays.
     */
    private void checkNext() {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isTrack) {
                playTrack(i);
                break;
            }
        }
    }

    /**
     * The previous entry plays only if it is in range and is a track. Otherwise checkPrev plays
     * the last track in the list. For example, with folders at 0 and 1 and cur 2, prev 1 is a
     * folder, so playback wraps to the end.
     */
    public void playPrev(int cur) {
        File currentTrack = SDFragment.getCurrentTrack(context);
        if (currentTrack!=null && inFolder(currentTrack)){
            int prev = cur-1;
            if (prev >= 0 && prev < tracks.size()){
                if (tracks.get(prev).isTrack){
                    playTrack(prev);
                } else {
                    checkPrev();
                }
            } else {
                checkPrev();
            }
        } else {
            checkPrev();
        }
    }

    private void playTrack(int position) {
        // The preference and highlight are updated before the host is told, so the host sees the
        // new current track already stored.
        setCurrent(position);
        touchHelper.trackTouched(tracks.get(position).filePath, position);
    }

    private void checkPrev() {
        // Scans from the bottom so the last track in the list is chosen.
        for (int i = tracks.size()-1; i >=0 ; i--) {
            if (tracks.get(i).isTrack){
                playTrack(i);
                break;
            }
        }
    }

    /**
     * Compares with File.equals on each entry and returns -1 when the file is absent.
     */
    public int getTrackPosition(File current) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).filePath.equals(current))
                return i;
        }
        return -1;
    }

    /**
     * Folders come first, sorted by name. Files are compared by their title tag, or by file name
     * where the tag is missing, and the two are mixed in one order. The list changes without any
     * notify call, so the caller must refresh the view. The chosen order is saved as "sort_order".
     */
    public void sortByName(){
        Collections.sort(tracks, new Comparator<Track>() {
            @Override
            public int compare(Track track1, Track track2) {
                if (track1.filePath.isDirectory() && !track2.filePath.isDirectory()){
                    return -1;
                } else if (!track1.filePath.isDirectory() && track2.filePath.isDirectory()){
                    return 1;
                } else if (track1.filePath.isDirectory() && track2.filePath.isDirectory()){
                    return track1.name.compareToIgnoreCase(track2.name);
                } else if ((track1.trackName != null && track2.trackName != null)){
                    return track1.trackName.compareToIgnoreCase(track2.trackName);
                } else if ((track1.trackName==null && track2.trackName != null)){
                    return track1.name.compareToIgnoreCase(track2.trackName);
                } else if ((track1.trackName!=null && track2.trackName==null)){
                    return track1.trackName.compareToIgnoreCase(track2.name);
                } else {
                    return track1.name.compareToIgnoreCase(track2.name);
                }
            }
        });
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("sort_order", "by_name")
                .apply();
    }

    public void sortByArtist(){
        Collections.sort(tracks, new Comparator<Track>() {
            @Override
            public int compare(Track track1, Track track2) {
                if (track1.filePath.isDirectory() && !track2.filePath.isDirectory()){
                    return -1;
                } else if (!track1.filePath.isDirectory() && track2.filePath.isDirectory()){
                    return 1;
                } else if (track1.filePath.isDirectory() && track2.filePath.isDirectory()){
                    return track1.name.compareToIgnoreCase(track2.name);
                } else if ((track1.artist != null && track2.artist != null)){
                    return track1.artist.compareToIgnoreCase(track2.artist);
                } else if ((track1.artist==null && track2.artist != null)){
                    return -1;
                } else if ((track1.artist!=null && track2.artist==null)){
                    return 1;
                } else {
                    return track1.name.compareToIgnoreCase(track2.name);
                }
            }
        });
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("sort_order", "by_artist")
                .apply();
    }

    public void sortByType(){
        Collections.sort(tracks, new Comparator<Track>() {
            @Override
            public int compare(Track track1, Track track2) {

                if (track1.filePath.isDirectory() && !track2.filePath.isDirectory()){
                    return -1;
                } else if (!track1.filePath.isDirectory() && track2.filePath.isDirectory()){
                    return 1;
                } else if (track1.filePath.isDirectory() && track2.filePath.isDirectory()){
                    return track1.name.compareToIgnoreCase(track2.name);
                } else if (!track1.extension.equals(track2.extension)){
                    return track1.extension.compareToIgnoreCase(track2.extension);
                } else if (track1.extension.equals(track2.extension)){
                    return track1.name.compareToIgnoreCase(track2.name);
                } else {
                    return 0;
                }
            }
        });
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("sort_order", "by_type")
                .apply();
    }

    public void sortByDate(){
        Collections.sort(tracks, new Comparator<Track>() {
            @Override
            public int compare(Track track1, Track track2) {
                if (track1.filePath.isDirectory() && !track2.filePath.isDirectory()){
                    return -1;
                } else if (!track1.filePath.isDirectory() && track2.filePath.isDirectory()){
                    return 1;
                } else if (track1.filePath.isDirectory() && track2.filePath.isDirectory()){
                    return track1.name.compareToIgnoreCase(track2.name);
                } else {
                    // A larger date sorts first, so the newest file is on top; Collections.sort is
                    // stable, so equal dates keep their previous order.
                    if (track1.date > track2.date){
                        return -1;
                    } else if (track1.date < track2.date){
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        });
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("sort_order", "by_date")
                .apply();
    }

    /**
     * Returns true when any entry's filePath equals file, and false for an empty list.
     */
    public boolean inFolder(File file) {
        boolean bool = false;
        for (int i = 0; i < tracks.size(); i++) {
            if (file.equals(tracks.get(i).filePath)){
                bool = true;
                break;
            } else {
                bool = false;
            }
        }
        return bool;
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }


    /**
     * Adjacent swaps carry the item to its target and shift the rows in between by one. For
     * example, moving 1 to 3 swaps (1,2) and then (2,3): the item ends at 3, and the old items at
     * 2 and 3 move to 1 and 2.
     */
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(tracks, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(tracks, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);

        // The host's stored index for the playing track is updated after the list order changes.
        setPositionForCurrent(fromPosition, toPosition);

        return true;
    }

    private void setPositionForCurrent(int fromPosition, int toPosition) {
        File currentTrack = SDFragment.getCurrentTrack(context);
        // nothing is playing yet
        if (currentTrack == null) {
            return;
        }

        // Only the two end positions of the move are checked; the current track is reported at
        // whichever of them now holds it, checking toPosition first.
        if (tracks.get(toPosition).filePath.toString().equals(currentTrack.getPath())){
            touchHelper.setCurrentPosition(toPosition);
        } else if (tracks.get(fromPosition).filePath.toString().equals(currentTrack.getPath())){
            touchHelper.setCurrentPosition(fromPosition);
        }
    }

    /**
     * Leaves selectedItems as it is, while the count restarts at zero; refreshAll redraws the rows
     * in selection mode.
     */
    public void startSelection() {
        ///refresh current items
        select = true;
        selectedCount = 0;
        refreshAll();
    }

    public void endSelectionMode() {
        select = false;
        // A new empty array clears every selection, so the rebind restores the default and
        // current-track colors.
        selectedItems = new SparseBooleanArray();
        selectedCount = 0;
        refreshAll();
    }

    /**
     * Marks every track as selected and every folder as unselected, then redraws the rows.
     */
    public void selectAll() {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isTrack) {
                selectedItems.put(i, true);
            } else {
                selectedItems.put(i, false);
            }
        }
        refreshAll();
        ///count selected items
        selectedCount = 0;
        // Counts the true entries among keys 0 to size-1; for example, 2 folders and 3 tracks give
        // selectedCount 3, which is passed to selectionMode.
        for (int i = 0; i < selectedItems.size(); i++) {
            if (selectedItems.get(i))
                selectedCount++;
        };
        selectionMode.selectedItemsCount(selectedCount);
    }

    public void addToPlaylist() {
        // Opens one database connection for the whole loop and closes it after all selected tracks
        // are added.
        DBPlayList db = new DBPlayList(context);
        db.open();
        for (int i = 0; i < tracks.size(); i++) {
            // A position missing from selectedItems reads as false, so only selected entries are
            // written.
            if (selectedItems.get(i))
                db.addTrack(tracks.get(i));
        }
        db.close();
        // Called once all tracks have been written to the database.
        selectionMode.startSelection();
    }

    public void removeFromPlaylist(){
        // Uses the same open, loop and close pattern as addToPlaylist, removing each selected
        // track.
        DBPlayList db = new DBPlayList(context);
        db.open();
        for (int i = 0; i < tracks.size(); i++) {
            if (selectedItems.get(i))
                db.removeTrack(tracks.get(i));
        }
        db.close();
        selectionMode.startSelection();
    }

    /**
     * Callbacks the host implements: folderTouched for folder taps, trackTouched after playTrack
     * has saved the current track, and setCurrentPosition after a drag move.
     */
    public interface TouchHelper{
        public void folderTouched(File file);
        public void trackTouched(File path, int position);

        void setCurrentPosition(int toPosition);
    }
}
