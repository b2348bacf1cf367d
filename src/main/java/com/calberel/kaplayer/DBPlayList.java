/*
 * Keeps the playlist tracks and a list of favourite folder paths in a local SQLite database,
 * through an inner SQLiteOpenHelper that creates both tables the first time the database is
 * opened. A caller builds an instance, calls open() before any query or write, and calls close()
 * when done. The helper and the writable database handle are kept in fields that every method
 * shares. Tracks are matched by their file path and folders by their path string, and both add
 * methods look for an existing row first, so adding the same item twice through this class leaves
 * one row.
 */
package com.calberel.kaplayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DBPlayList {

    private final Context mContext;
    /**
     * Both are null until open() runs, so any query or write made before open() fails on mDB.
     */
    private DBManager dbManager;
    private SQLiteDatabase mDB;

    private static final String DB_NAME = "PlayList";
    private static final int DB_VERSION = 1;
    private static final String PLAYLIST = "List";

    private static final String FAV_FOLDERS = "fav_folders";
    private static final String KEY_FOLDER = "folder";

    /**
     * Both tables use this autoincrement id, so ordering by it gives insertion order: newest first
     * in getAllData, oldest first in getFolders.
     */
    private static final String KEY_ID = "_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_PATH = "path";
    private static final String KEY_TRACK_NAME = "track_name";
    private static final String KEY_ARTIST = "artist";
    private static final String KEY_DURATION = "duration";
    private static final String KEY_DATE = "date";
    private static final String KEY_EXTENSION = "extension";

    public DBPlayList(Context ctx) {
        mContext =ctx;
    }

    public void open() {
        dbManager = new DBManager(mContext);
        mDB = dbManager.getWritableDatabase();
    }

    /**
     * The caller owns the returned cursor and must close it. Its columns follow the order in
     * onCreate (0 _id, 1 name, 2 path … 7 extension), which callers read by index.
     */
    public Cursor getAllData() {
        return mDB.query(PLAYLIST,null,null,null,null,null,KEY_ID+" DESC");
    }

    public void addTrack(Track track) {
        // The schema has no unique constraint on path, so this lookup is the only thing that keeps
        // a track from being stored twice.
        Cursor cursor = mDB.query(PLAYLIST,null,KEY_PATH+"=?",new String[]{track.filePath.toString()},null,null,null);
        if (!cursor.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put( KEY_NAME, track.name);
            cv.put(KEY_PATH,track.filePath.toString());
            cv.put(KEY_TRACK_NAME, track.trackName);
            cv.put(KEY_ARTIST,track.artist);
            cv.put(KEY_DURATION,track.duration);
            cv.put(KEY_DATE,track.date);
            cv.put(KEY_EXTENSION,track.extension);
            mDB.insert(PLAYLIST,null,cv);
        }
        // The cursor is closed whether or not a row was inserted.
        cursor.close();
    }

    public void removeTrack(Track track) {
        // Deletes every row whose path equals the track's path.
        mDB.delete(PLAYLIST, KEY_PATH + "=?", new String[]{track.filePath.toString()});
    }

    public void addFolder(String folderName) {
        if (!folderExist(folderName)) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_FOLDER,folderName);
            mDB.insert(FAV_FOLDERS,null,cv);
        }
    }

    /**
     * Returns true when at least one folder row matches the exact string.
     */
    public boolean folderExist(String folderName) {
        Cursor cursor = mDB.query(FAV_FOLDERS,null,KEY_FOLDER+"=?",new String[]{folderName},null,null,null);
        boolean exist = cursor.moveToFirst();
        cursor.close();
        return exist;
    }

    public void removeFolder(String folderName) {
        mDB.delete(FAV_FOLDERS,KEY_FOLDER+"=?",new String[]{folderName});
    }

    public Cursor getFolders() {
        return mDB.query(FAV_FOLDERS,null,null,null,null,null,KEY_ID+" ASC");
    }

    public void close() {
        // This is skipped when open() was never called; closing the helper also closes the
        // database it opened.
        if (dbManager != null) dbManager.close();
    }

    private class DBManager extends SQLiteOpenHelper {

        public DBManager(Context context) {
            super(context,DB_NAME,null,DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The date column is declared long so that loadPlayList can read it with getLong; the
            // other track fields are stored as text.
            db.execSQL("create table "
                    + PLAYLIST
                    + " (" + KEY_ID + " integer primary key autoincrement,"
                    + KEY_NAME + " text,"
                    + KEY_PATH + " text,"
                    + KEY_TRACK_NAME + " text,"
                    + KEY_ARTIST + " text,"
                    + KEY_DURATION +" text,"
                    + KEY_DATE + " long,"
                    + KEY_EXTENSION + " text"
                    +");"
            );
            db.execSQL("create table "
                    + FAV_FOLDERS +" ("
                    + KEY_ID + " integer primary key autoincrement,"
                    + KEY_FOLDER + " text"
                    +");"
            );
        }

        /**
         * Runs only when DB_VERSION rises above the stored version; the body leaves the schema as
         * it is.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
