package com.calberel.kaplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

/**
 * Starts the app with Robolectric as the device: mvn test -Dtest=Start -Dfolder=DIR
 * It does the host's part only (DIR as the storage root, the storage permission granted as the
 * user would, every file playable by Robolectric's MediaPlayer), starts MainActivity, lets the
 * folder load finish and prints each row that the list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        host(new File(System.getProperty("folder")));
        answerStorageRequest(Robolectric.buildActivity(MainActivity.class).setup().get(), true);

        for (Track t : SDAdapter.getInstance().getTracks()) {
            System.out.println(t.isTrack
                    ? t.name + " / " + t.trackName + ", " + t.artist + ", " + t.duration + ", " + t.extension
                    : "[folder] " + t.name);
        }
    }

    /** The storage root, every file playable for 10 s, folder loads run at once. */
    static void host(File storage) {
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Answers MainActivity's storage permission request, if it asks, as the user would. */
    static void answerStorageRequest(MainActivity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (request != null) activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grant ? 0 : -1});
        shadowOf(Looper.getMainLooper()).idle();
    }
}
