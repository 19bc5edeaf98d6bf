/*
 * Starts the app as a device would and prints what its first screen shows. `device()` mounts
 * storage and registers media for every raw resource before any activity exists. `launcher()`
 * resolves the launcher intent through the package manager. `start()` then builds that activity,
 * drains the main looper and reads the mode, the song fields and the latest toast. `rawSound` and
 * `text` are shared with LyricsActivityTest.
 */
package com.obveren.singkaraoke;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: Robolectric, the host, plays the device. Like a phone with an SD card and a MIDI
 * decoder, it mounts external storage and registers the app's raw sounds, then starts the
 * manifest's MAIN/LAUNCHER activity with no extras and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        // Must run before the activity is built, since setup already creates the song's player and
        // the shadow player needs media info registered for that data source.
        device();
        Intent main = launcher();
        // The cast assumes the launcher is LyricsActivity; any other launcher class throws
        // ClassCastException here, and setup() drives the activity through create, start and
        // resume.
        LyricsActivity screen = (LyricsActivity) Robolectric.buildActivity(Class.forName(
                main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
        // Runs work the activity posted during setup, so the views read below hold their final
        // text.
        shadowOf(Looper.getMainLooper()).idle();

        int mode = screen.getSupportActionBar().getSelectedNavigationIndex();
        // Navigation index 0, 1 and 2 pick the read, sing-along and record titles; any other index
        // throws ArrayIndexOutOfBoundsException.
        System.out.println("Mode:   " + screen.getString(new int[] {R.string.title_read_lyrics,
                R.string.title_singalong, R.string.title_record}[mode]));
        System.out.println("Title:  " + text(screen, R.id.song_label));
        System.out.println("Artist: " + text(screen, R.id.song_artist));
        System.out.println("Lyrics:\n" + text(screen, R.id.section_lyrics));
        System.out.println("Toast:  " + ShadowToast.getTextOfLatestToast());
        // Leaving the screen makes the activity stop its player, as LyricsActivityTest checks.
        screen.onBackPressed();
    }

    /** The manifest's MAIN/LAUNCHER intent, resolved to its activity. */
    static Intent launcher() {
        // setPackage limits resolution to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity gives null when nothing matches, which would end here in a
        // NullPointerException.
        ActivityInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(main, 0).activityInfo;
        // An explicit class name lets buildActivity create exactly the resolved activity.
        return main.setClassName(launcher.packageName, launcher.name);
    }

    /** An SD card, and a decoder for each raw sound. */
    static void device() throws IllegalAccessException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Reflects over every public int in R.raw, so a new raw file is covered without editing
        // this method.
        for (Field raw : R.raw.class.getFields()) {
            // MediaInfo takes a duration of 60000 ms and a preparation delay of 0.
            ShadowMediaPlayer.addMediaInfo(rawSound(raw.getInt(null)),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    /** What MediaPlayer.create(context, id) plays. */
    static DataSource rawSound(int id) {
        // The URI must equal the one the app's player uses, or the media info registered above is
        // not found.
        return DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + id);
    }

    static CharSequence text(LyricsActivity screen, int id) {
        // Throws NullPointerException if the id is not in the current layout; the AdView in this
        // build is a TextView, so it can be read too.
        return ((TextView) screen.findViewById(id)).getText();
    }
}
