/*
 * Drives RecordingsActivity, which lists the takes in the app folder, against files the test
 * creates with chosen modified dates. @Before mounts storage, clears the activity's static
 * recordingsFolder and empties the folder. open() then adds two .3gp takes and one .txt, starts
 * the screen and keeps its ListView. Helpers tap items, drive the long-press context menu by item
 * id and fill in the rename dialog. Each test then checks the folder and the list order.
 */
package com.obveren.singkaraoke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obveren.singkaraoke.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordingsActivityTest {

    private File folder;
    private RecordingsActivity screen;
    /**
     * Set by open; tests that skip open leave it null.
     */
    private ListView list;

    @Before
    public void sdCard() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Cleared so the activity finds the folder anew in this test.
        ReflectionHelpers.setStaticField(RecordingsActivity.class, "recordingsFolder", null);
        folder = Util.getAppFolder();
        // Each test sees only the files it makes; noRecordingsSaysSo needs an empty folder.
        for (File file : folder.listFiles()) {
            file.delete();
        }
    }

    private File take(String name, String date) throws Exception {
        File file = new File(folder, name);
        assertTrue(file.createNewFile());
        // Sets the modified time to midnight of that date in the default time zone, which drives
        // the list order and the shown date.
        file.setLastModified(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date).getTime());
        return file;
    }

    private void open() throws Exception {
        take("old.3gp", "2026-01-05");
        take("new.3gp", "2026-03-10");
        // The newest file, but not a .3gp, so the list must leave it out.
        take("notes.txt", "2026-06-01");
        // The screen is created after the files exist, so its list includes them.
        screen = Robolectric.setupActivity(RecordingsActivity.class);
        idle();
        list = screen.getListView();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String[] names() {
        ListAdapter adapter = list.getAdapter();
        String[] names = new String[adapter.getCount()];
        for (int i = 0; i < names.length; i++) {
            // The adapter's items are File objects.
            names[i] = ((File) adapter.getItem(i)).getName();
        }
        return names;
    }

    private void tap(int position) {
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    private AlertDialog longPress(int position, int action) {
        // The long click comes first, then the context item chosen by id, in the order a user
        // would use them.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        screen.onContextItemSelected(new RoboMenuItem(action));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void rename(String name) {
        AlertDialog dialog = longPress(0, RecordingsActivity.MENU_ID_RENAME_RECORDING);
        ((EditText) shadowOf(dialog).getView()).setText(name);
        // Confirms with the text set in the dialog's EditText.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listShowsOnlyTakesNewestFirstWithTheirDates() throws Exception {
        open();
        assertEquals("Recordings - Let It Go Karaoke", screen.getTitle().toString());
        // Newest first by modified date, with notes.txt left out.
        assertArrayEquals(new String[] {"new.3gp", "old.3gp"}, names());
        TextView date = list.getChildAt(0).findViewById(R.id.recording_date);
        // Shows the modified date in US medium style.
        assertEquals("Mar 10, 2026", date.getText().toString());
    }

    @Test
    public void noRecordingsSaysSo() {
        Robolectric.setupActivity(RecordingsActivity.class);
        assertEquals("No recordings found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapPlaysTheTakeUntilItEndsOrIsClosed() throws Exception {
        open();
        // Registers a 3000 ms take under its absolute path, the data source the player is given.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(folder.getAbsolutePath() + "/new.3gp"),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        tap(0);
        AlertDialog playing = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Now Playing...", shadowOf(playing).getTitle().toString());
        assertEquals("▶ new.3gp", shadowOf(playing).getMessage().toString());
        MediaPlayer player = ReflectionHelpers.getField(screen, "mediaPlayer");
        assertTrue(player.isPlaying());

        // Reaching the end closes the dialog and releases the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertFalse(playing.isShowing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        tap(0);
        playing = ShadowAlertDialog.getLatestAlertDialog();
        player = ReflectionHelpers.getField(screen, "mediaPlayer");
        // The negative button ends playback early, closing and releasing the same way.
        playing.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(playing.isShowing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void tapOnATakeThatIsGoneSaysNotFound() throws Exception {
        open();
        // The list still holds the file, but it is gone when it is tapped.
        new File(folder, "new.3gp").delete();
        tap(0);
        assertEquals("Cannot play. Recording file not found...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renameGivesTheTakeTheNewName() throws Exception {
        open();
        AlertDialog dialog = longPress(0, RecordingsActivity.MENU_ID_RENAME_RECORDING);
        // The field starts with the name without its .3gp.
        assertEquals("new", ((EditText) shadowOf(dialog).getView()).getText().toString());
        rename("duet");
        assertEquals("Recording renamed succesfully.", ShadowToast.getTextOfLatestToast());
        // The .3gp extension is added back to the typed name.
        assertTrue(new File(folder, "duet.3gp").exists());
        assertFalse(new File(folder, "new.3gp").exists());
        assertArrayEquals(new String[] {"duet.3gp", "old.3gp"}, names());
    }

    @Test
    public void renameKeepsAnUnchangedNameAndRefusesTakenOrEmptyNames() throws Exception {
        open();
        // Every rename targets position 0, which stays new.3gp because no call below succeeds in
        // changing it; keeping the same name counts as success.
        rename("new");
        assertEquals("Recording renamed succesfully.", ShadowToast.getTextOfLatestToast());
        rename("old");
        assertEquals("Recording with that name exists.", ShadowToast.getTextOfLatestToast());
        rename("");
        assertEquals("Rename failed.", ShadowToast.getTextOfLatestToast());
        // Neither refused name changed anything on disk.
        assertArrayEquals(new String[] {"new.3gp", "old.3gp"}, names());
    }

    @Test
    public void deleteRemovesTheTakeOnceConfirmed() throws Exception {
        open();
        // The context action only asks; the file is removed once the positive button is clicked.
        longPress(0, RecordingsActivity.MENU_ID_DELETE_RECORDING)
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(folder, "new.3gp").exists());
        assertArrayEquals(new String[] {"old.3gp"}, names());
    }
}
