/*
 * One row of the list: a folder, with isTrack false and only a name and path, or an audio file
 * with title, artist, formatted duration, modification time and upper-case extension. Sorting puts
 * folders first and orders each group by name, ignoring case.
 */
package com.calberel.kaplayer;

import android.support.annotation.NonNull;

import java.io.File;

class Track implements Comparable<Track> {

    final File filePath;
    final String name;
    final boolean isTrack;
    String trackName;
    String artist;
    String duration;
    long date;
    String extension;

    public Track(String name, File filePath, boolean isTrack, String trackName, String artist, String duration, long date, String extension) {
        this.name = name;
        this.filePath = filePath;
        this.isTrack = isTrack;
        this.trackName = trackName;
        this.artist = artist;
        this.date = date;
        this.duration = duration;
        this.extension = extension;
    }
    Track(String name, File filePath, boolean isTrack) {
        this.name = name;
        this.filePath = filePath;
        this.isTrack = isTrack;
    }

    @Override
    public int compareTo(@NonNull Track track) {
        // Example: folder "b" against file "A.mp3" gives -1; files "a.mp3" and "B.mp3" compare by
        // name and give a negative result. The directory check is made on disk at each comparison;
        // isTrack is not used.
        return filePath.isDirectory() && !track.filePath.isDirectory() ?
                -1 : !filePath.isDirectory() && track.filePath.isDirectory() ? 1 :
                name.compareToIgnoreCase(track.name);
    }
}
