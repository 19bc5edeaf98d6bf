/*
 * Drives LyricsActivity under Robolectric: opening songs by intent, switching its three action-bar
 * modes (0 read, 1 sing-along, 2 record), seeking, recording, menus and back. The activity keeps
 * selectedMode, mediaPlayer and recorder in static fields that outlive one screen. So @Before
 * resets the mode to sing-along and the recorder to null, and @After presses back. Helpers read
 * those statics by reflection, and every action is followed by idling the main looper so posted
 * work lands before asserting.
 */
package com.obveren.singkaraoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.obveren.singkaraoke.util.DatabaseHelper;
import com.obveren.singkaraoke.util.UiUtil;
import com.obveren.singkaraoke.util.Util;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LyricsActivityTest {

    /**
     * Set by open so leave can close it; it stays null in a test that builds its activity some
     * other way.
     */
    private LyricsActivity screen;

    @Before
    public void device() throws Exception {
        Launch.device();
        // Each test starts in sing-along whatever mode an earlier screen left in the static.
        ReflectionHelpers.setStaticField(LyricsActivity.class, "selectedMode", 1);
        // recorder() then reads null unless this test starts recording.
        ReflectionHelpers.setStaticField(LyricsActivity.class, "recorder", null);
    }

    /** Leaves the screen, so that the player stops and the seek bar thread ends. */
    @After
    public void leave() {
        // unknownSongIdShowsMusicNotPlayingAndClosesTheScreen never calls open, so screen is null
        // there.
        if (screen != null) {
            screen.onBackPressed();
        }
    }

    private LyricsActivity open(Intent intent) {
        screen = Robolectric.buildActivity(LyricsActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    private void select(int mode) {
        // Selecting the tab triggers the activity's mode switch; idling lets it finish.
        screen.getSupportActionBar().setSelectedNavigationItem(mode);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CharSequence text(int id) {
        return Launch.text(screen, id);
    }

    private static MediaPlayer player() {
        return ReflectionHelpers.getStaticField(LyricsActivity.class, "mediaPlayer");
    }

    private static MediaRecorder recorder() {
        return ReflectionHelpers.getStaticField(LyricsActivity.class, "recorder");
    }

    private void click(String label) {
        ArrayList<View> found = new ArrayList<View>();
        // findViewsWithText matches case-insensitively on contained text, searching only under the
        // container; get(0) throws if no view matches.
        screen.findViewById(R.id.container).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    private File startRecording() throws Exception {
        select(2);
        // The shadow recorder keeps the output path the activity set but writes no file. The test
        // creates the file itself so later steps can see whether it is kept or deleted;
        // createNewFile returns false if it already exists.
        File take = new File(shadowOf(recorder()).getOutputPath());
        assertTrue(take.createNewFile());
        return take;
    }

    @Test
    public void launcherOpensSongZeroInSingAlongAndPlaysIt() {
        // Resolving through the manifest also proves LyricsActivity is the launcher.
        Intent main = Launch.launcher();
        assertEquals(LyricsActivity.class.getName(), main.getComponent().getClassName());
        open(main);
        // Mode 1 here comes from the reset in @Before.
        assertEquals(1, screen.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals("Twinkle, Twinkle, Little Star", text(R.id.song_label).toString());
        assertEquals("Traditional", text(R.id.song_artist).toString());
        assertTrue(player().isPlaying());
    }

    @Test
    public void midiIdOpensThatSongInTheModeLastUsed() {
        open(new Intent().putExtra("MIDI_ID", 1));
        // MIDI_ID 1 selects the second song, and the player's data source must be the resource URI
        // of its raw file.
        assertEquals("Row, Row, Row Your Boat", text(R.id.song_label).toString());
        assertEquals(Launch.rawSound(R.raw.row_your_boat),
                shadowOf(player()).getDataSource());
        // The choice survives the back press in the static selectedMode, so the next screen opens
        // in read mode.
        select(0);
        screen.onBackPressed();

        open(new Intent().putExtra("MIDI_ID", 1));
        assertEquals(0, screen.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals("Row, Row, Row Your Boat", text(R.id.song_label).toString());
    }

    @Test
    public void readModeShowsTheLyricsLineByLineAndTheAdWithNoPlayer() {
        open(new Intent());
        select(0);
        String lyrics = text(R.id.section_lyrics).toString();
        assertTrue(lyrics.startsWith("Twinkle, twinkle, little star,\nHow I wonder what you are!\n"));
        // No literal backslash-r-backslash-n sequence may remain in the shown text.
        assertFalse(lyrics.contains("\\r\\n"));
        // split drops trailing empty strings, so this counts lines up to the last non-empty one.
        assertEquals(6, lyrics.split("\n").length);
        // The AdView shows "Ad" once loadAd runs, so this proves read mode loaded the ad.
        assertEquals("Ad", text(R.id.adView).toString());
        assertNull(player());
    }

    @Test
    public void singAlongPlaysTheSongAndOnlyTheUsersDragSeeks() {
        open(new Intent());
        SeekBar seek = (SeekBar) screen.findViewById(R.id.seek);
        // The bar's maximum comes from the song's stored duration, not the player's registered
        // 60000 ms.
        assertEquals(24000, seek.getMax());
        assertEquals(Launch.rawSound(R.raw.twinkle_twinkle),
                shadowOf(player()).getDataSource());

        // fromUser true: the player seeks to 5000 and keeps playing.
        screen.onProgressChanged(seek, 5000, true);
        idle();
        assertEquals(5000, player().getCurrentPosition());
        assertTrue(player().isPlaying());
        // fromUser false, as when progress is set by code, must leave the player where it is.
        screen.onProgressChanged(seek, 9000, false);
        idle();
        assertEquals(5000, player().getCurrentPosition());
    }

    @Test
    public void songWithoutMidiShowsMusicNotPlayingAndItsMinutesCount() {
        // The raw file name does not match any R.raw entry, so no sound is found; "3:25" becomes
        // (3 * 60 + 25) * 1000 = 205000 ms for the bar.
        new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(
                "INSERT INTO midis (_id, title, artist, lyrics, fileName, duration) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[] {2, "Lost", "Nobody", "la", "Lost_Song.mid", "3:25"});
        open(new Intent().putExtra("MIDI_ID", 2));
        assertEquals("Music not playing.\nSorry about that...", ShadowToast.getTextOfLatestToast());
        assertEquals(205000, ((SeekBar) screen.findViewById(R.id.seek)).getMax());
        assertNull(player());
    }

    @Test
    public void unknownSongIdShowsMusicNotPlayingAndClosesTheScreen() {
        // Like a device, the host starts no screen that finished in onCreate.
        ActivityController<LyricsActivity> closed = Robolectric.buildActivity(LyricsActivity.class,
                new Intent().putExtra("MIDI_ID", 99)).create();
        // Only create() is run, because id 99 makes the activity finish there.
        assertEquals("Music not playing.\nSorry about that...", ShadowToast.getTextOfLatestToast());
        assertTrue(closed.get().isFinishing());
        // leave does nothing here, so the controller is destroyed directly.
        closed.destroy();
    }

    @Test
    public void changingModeReleasesAFinishedSongAndEndsItsSeekBarThread() throws Exception {
        open(new Intent());
        MediaPlayer song = player();
        // Moves the looper clock 61 s, past the 60000 ms registered duration, so the song
        // completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(song.isPlaying());
        // Switching mode releases the finished player, and END is the state after release.
        select(0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(song).getState());

        // Within a second of switching, only the newest player's thread still moves the bar.
        select(1);
        select(2);
        // The seek bar threads run in real time, not on the looper, so a real sleep is needed for
        // them to write progress.
        Thread.sleep(1500);
        assertTrue(((SeekBar) screen.findViewById(R.id.seek)).getProgress() <= 2000);
    }

    @Test
    public void recordThenSaveKeepsTheTakeAndReturnsToRead() throws Exception {
        open(new Intent());
        File take = startRecording();
        assertEquals("Recording started.", ShadowToast.getTextOfLatestToast());
        // STATE_RECORDING shows the activity started the recorder, not only prepared it.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder()).getState());
        assertEquals(Util.getAppFolder(), take.getParentFile());
        // The take name is the song title, a number and .3gp.
        assertTrue(take.getName().matches("Twinkle, Twinkle, Little Star - \\d+\\.3gp"));
        // The song keeps playing while recording.
        assertTrue(player().isPlaying());

        click("Save");
        assertEquals("Saving audio on SD card...", ShadowToast.getTextOfLatestToast());
        // Saving clears the static recorder, keeps the file and returns to read mode, which has no
        // player.
        assertNull(recorder());
        assertTrue(take.exists());
        assertEquals(0, screen.getSupportActionBar().getSelectedNavigationIndex());
        assertNull(player());
    }

    @Test
    public void cancelDeletesTheTakeAndReturnsToRead() throws Exception {
        open(new Intent());
        File take = startRecording();
        click("Cancel");
        // Cancel deletes the file created in startRecording.
        assertFalse(take.exists());
        assertEquals(0, screen.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void recordWithoutSdCardIsAborted() {
        // Overrides the mount from @Before before the screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        open(new Intent());
        select(2);
        assertEquals("Recording aborted. No SD card detected.", ShadowToast.getTextOfLatestToast());
        assertNull(recorder());
    }

    @Test
    public void backPressStopsTheSongAndDiscardsTheRecording() throws Exception {
        open(new Intent());
        File take = startRecording();
        // Kept before the back press, since player() reads null afterwards.
        MediaPlayer song = player();
        // Back stops and releases the song, deletes an unsaved take and finishes the screen.
        screen.onBackPressed();
        assertFalse(song.isPlaying());
        assertNull(player());
        assertFalse(take.exists());
        assertTrue(screen.isFinishing());
    }

    private Menu optionsMenu() {
        // A RoboMenu lets onCreateOptionsMenu fill a menu, giving real item ids to select.
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void aboutDialogRatesTheAppLinksMoreAppsAndCloses() {
        open(new Intent());
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.action_about));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());

        // The positive button opens the app's store page with ACTION_VIEW.
        about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent rate = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.obveren.singkaraoke",
                rate.getDataString());

        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.action_about));
        about = ShadowAlertDialog.getLatestAlertDialog();
        ((ViewGroup) shadowOf(about).getView()).getChildAt(1).performClick();
        // Child 1 of the dialog's custom view, clicked above, opens the developer page; this
        // depends on the layout's child order.
        assertEquals("https://play.google.com/store/apps/developer?id=ExampleDeveloper",
                shadowOf(screen).getNextStartedActivity().getDataString());
        // The negative button closes the dialog without starting anything.
        about.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(about.isShowing());
    }

    @Test
    public void recordingsMenuOpensTheListAndGoesBackToRead() {
        open(new Intent());
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.action_recordings));
        idle();
        assertEquals(RecordingsActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Opening the list also switches back to read mode, so the song is released.
        assertEquals(0, screen.getSupportActionBar().getSelectedNavigationIndex());
        assertNull(player());
    }

    @Test
    public void searchOnYoutubeLooksForTitleAndArtist() {
        open(new Intent());
        UiUtil.searchOnYoutube(screen.getSongTitle(), screen.getArtist(), screen);
        Intent search = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        // Commas are encoded as %2C and spaces as %20.
        assertEquals("http://youtube.com/results?search_query="
                + "Twinkle%2C%20Twinkle%2C%20Little%20Star%20Traditional", search.getDataString());
        UiUtil.searchOnYoutube("Rock & Roll #1", "Band", screen);
        // getQueryParameter decodes the query, so getting the whole string back shows that & and #
        // were escaped, not taken as a separator or fragment.
        assertEquals("Rock & Roll #1 Band", shadowOf(screen).getNextStartedActivity().getData()
                .getQueryParameter("search_query"));
    }

    @Test
    public void trimFilenameDropsEachExtensionAndLowercases() {
        // "Let_It_Go.mid" gives "let_it_go", and "Take.3gp - 1.amr" gives "take - 1": each
        // dot-extension is removed, not only the last, and the result is lowercased.
        assertEquals("let_it_go", LyricsActivity.trimFilename("Let_It_Go.mid"));
        assertEquals("take - 1", LyricsActivity.trimFilename("Take.3gp - 1.amr"));
    }
}
