/*
 * Shows one song, picked by the "MIDI_ID" extra and loaded from the midis table, in one of three
 * modes chosen from the action bar dropdown: reading the lyrics, singing along to a bundled MIDI
 * resource, or singing along while the microphone is recorded to a 3GP file. Each dropdown pick
 * replaces the container with a PlaceholderFragment. The fragment reads the song fields back
 * through the activity's getters, restarts the shared player and, in record mode, starts the
 * recorder. While the player plays, a background thread moves the seek bar on once a second, and
 * user drags on the bar seek the player. The player, recorder, seek bar, action bar and last mode
 * are static, so they are shared across activity and fragment instances.
 */
package com.obveren.singkaraoke;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obveren.singkaraoke.util.DatabaseHelper;
import com.obveren.singkaraoke.util.UiUtil;
import com.obveren.singkaraoke.util.Util;

import java.io.File;

public class LyricsActivity extends ActionBarActivity implements
		ActionBar.OnNavigationListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Section numbers are dropdown positions plus one, so 3 is the third entry and 2 the second.
	 */
	private static final int SECTION_RECORD = 3;

	private static final int SECTION_SINGALONG = 2;
	
	private static ActionBar actionBar;

	private static MediaPlayer mediaPlayer;

	static private MediaRecorder recorder;

	private static String outputPath;
	
	private static SeekBar seekBar;

	/**
	 * Zero-based dropdown position that onCreate selects at the end. It starts at sing-along and
	 * is overwritten with sectionNumber - 1 each time a fragment view is built, so a reopened
	 * screen returns to the last mode used.
	 */
	private static int selectedMode = 1;
	
	protected String album;
	protected String artist;
	protected String title;
	protected String lyrics;
	protected String description;
	protected String source;
	protected String duration;
	protected String genre;
	protected String midiFile;
	protected String composer;
	protected String creator;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lyrics);

		// Set up the action bar to show a dropdown list.
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		// Set up the dropdown list navigation in the action bar.
		String[] titles = new String[] {
				getString(R.string.title_read_lyrics),
				getString(R.string.title_singalong),
				getString(R.string.title_record) };
		actionBar.setListNavigationCallbacks(new ArrayAdapter<String>(
				actionBar.getThemedContext(),
				android.R.layout.simple_list_item_1, android.R.id.text1,
				titles), this);

		Intent intent = getIntent();
		// Without the extra the id defaults to 0, which is looked up like any other id.
		int midiId = intent.getIntExtra("MIDI_ID", 0);
		String midiIdStr = String.valueOf(midiId);

		DatabaseHelper helper = new DatabaseHelper(this);

		SQLiteDatabase sqLiteDatabase = helper.getReadableDatabase();
		Cursor cursor = sqLiteDatabase
				.rawQuery(
						"SELECT _id, artist, title, lyrics, fileName, genre, album, description, composer, createdBy, sourceUrl, duration from midis WHERE _id = ?",
						new String[] { midiIdStr });

		// No row for the id: tell the user and close. The early return keeps the column reads
		// below from running on an empty cursor.
		if (!cursor.moveToFirst()) {
			showMidiNotPlayingMessage(null);
			cursor.close();
			finish();
			return;
		}

		// Only five of the selected columns are read; the other song fields stay null.
		title = cursor.getString(cursor.getColumnIndex("title"));
		artist = cursor.getString(cursor.getColumnIndex("artist"));
		duration = cursor.getString(cursor.getColumnIndex("duration"));
		lyrics = cursor.getString(cursor.getColumnIndex("lyrics"));
		midiFile = cursor.getString(cursor.getColumnIndex("fileName"));
		cursor.close();

		// Selecting the item commits a fragment transaction, so a screen closed above for a
		// missing song holds no fragment that would show it.
		actionBar.setSelectedNavigationItem(selectedMode);
	}

	private void showMidiNotPlayingMessage(Exception e) {
		UiUtil.showMessage("Music not playing.\nSorry about that...", this);
		if (e != null) {
			e.printStackTrace();
		} 
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.player, menu);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// The about dialog counts as handled here; every other item, including recordings, is
		// passed on to the superclass.
		boolean handled = true;
		
		if (id == R.id.action_about) {
			View aboutView = getLayoutInflater().inflate(R.layout.fragment_about, null);
			
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this).setCancelable(true)
					.setTitle("About")
					.setView(aboutView)
					.setNegativeButton("Close", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							// Just close the dialog. Do nothing
							
						}
					}).setPositiveButton("Rate App", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							String appUrl = "https://play.google.com/store/apps/details?id=com.obveren.singkaraoke";
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
							startActivity(browserIntent);							
						}
					});
			
			alertDialog.show();
			
		} else {
			if (id == R.id.action_recordings) {
				Intent intent = new Intent(this, RecordingsActivity.class);
				startActivity(intent);
				// Switching the dropdown back to read mode rebuilds the fragment, and its
				// cleanMediaPlayer call stops the song while the recordings screen is open.
				showMainScreen();
			}
			handled = super.onOptionsItemSelected(item);
		}
	
		return handled;
	}
	

	@Override
	public boolean onNavigationItemSelected(int position, long id) {
		// When the given dropdown item is selected, show its contents in the
		// container view.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.container,
						PlaceholderFragment.newInstance(position + 1, this))
				.commit();
		return true;
	}

	/**
	 * Shows the song in the section chosen from the dropdown: read, sing-along or record.
	 */
	public static class PlaceholderFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		AdView adView;

		/**
		 * Set only by newInstance; the no-argument constructor leaves it null.
		 */
		LyricsActivity lyricsActivity;

		View rootView;

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber,
				LyricsActivity lyricsActivity) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			fragment.lyricsActivity = lyricsActivity;
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Keeps this fragment instance, and so its fields, across configuration changes.
			setRetainInstance(true);
			
			// Stops and releases any player left from the previous section before the new layout
			// is built, so choosing read mode silences the music.
			cleanMediaPlayer();
			
			int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);

			LyricsActivity activity = (LyricsActivity) getActivity();

			switch (sectionNumber) {
			// Section numbers are the zero-based dropdown positions plus one
			case SECTION_SINGALONG:
				rootView = inflater.inflate(R.layout.fragment_singalong,
						container, false);

				updateSongDetails(rootView);

				play(rootView, container, activity);
				
				break;
			case SECTION_RECORD:
				rootView = inflater.inflate(R.layout.fragment_record, container,
						false);

				updateSongDetails(rootView);
				
				play(rootView, container, activity);

				initializeRecorder(activity);

				break;
			default:
				rootView = inflater.inflate(R.layout.fragment_read, container,
						false);
				
				updateSongDetails(rootView);

				break;
			}

			// Remembers the mode for the next onCreate.
			LyricsActivity.selectedMode = sectionNumber - 1;

			// Only layouts that contain an adView load an ad; otherwise this does nothing.
			setupFooterAd();

			return rootView;
		}

		private void updateSongDetails(View rootView) {
			TextView titleTextView = rootView.findViewById(R.id.song_label);
			titleTextView.setText(lyricsActivity.getSongTitle());
			
			TextView artistTextView = rootView.findViewById(R.id.song_artist);
			artistTextView.setText(lyricsActivity.getArtist());
			
			TextView lyricsTextView = rootView.findViewById(R.id.section_lyrics);
			// Stored lyrics contain the literal characters backslash-r-backslash-n, which are
			// turned into real line breaks here.
			lyricsTextView.setText(lyricsActivity.getLyrics().replace("\\r\\n", "\n"));			
		}

		private void setupFooterAd() {
			adView = rootView.findViewById(R.id.adView);
			if (adView != null) {
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			}
		}

		private static void play(View rootView, ViewGroup container, LyricsActivity activity) {
			seekBar = rootView.findViewById(R.id.seek);

			
			seekBar.setOnSeekBarChangeListener(activity);
			// The maximum is in milliseconds to match the player's seek positions and the
			// 1000-per-second step in SeekbarThread.
			seekBar.setMax(getSongDurationInMillis(activity.getDuration()));
			
			playMidi(activity);
		}
	}

	/**
	 * Expects "minutes:seconds". For example, "3:45" gives 3 * 60 + 45 = 225 seconds, returned as
	 * 225000. A value without a colon or with non-numeric parts throws.
	 */
	private static int getSongDurationInMillis(String duration) {
		String[] durationArray = duration.split(":");
		int minutes = (int) Long.parseLong(durationArray[0]);
		int seconds = (int) Long.parseLong(durationArray[1]);
		
		int totalSeconds = (minutes * 60) + seconds;

		return totalSeconds * 1000;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only drags by the user seek the player. The thread's own setProgress calls arrive with
		// fromUser false, so they do not feed back into seeking.
		if (fromUser) {
			seekPlayerTo(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	private void seekPlayerTo(int progress) {
		if (!mediaPlayer.isPlaying()) {
			mediaPlayer.start();
		}
		 
		seekTo(progress);
	}

	/**
	 * Progress is used directly as a millisecond position. The player is paused around the seek
	 * and started again afterwards.
	 */
	private void seekTo(int progress) {
		mediaPlayer.pause();
		mediaPlayer.seekTo(progress);
		mediaPlayer.start();
	}

	private static void cleanMediaPlayer() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			} 
			mediaPlayer.release();
		} 
		// Nulling the field also ends any SeekbarThread loop tied to the old player and makes
		// playMidi create a fresh one.
		mediaPlayer = null;
	}

	/**
	 * Removes the extensions wherever they occur and lowercases the rest to get a raw resource
	 * name. For example, "Let_It_Go.mid" becomes "let_it_go".
	 */
	public static String trimFilename(String fileName) {
		return fileName.replace(".3gp", "").replace(".mid", "")
				.replace(".amr", "").toLowerCase();
	}

	private static void playMidi(LyricsActivity context) {
		try {
		
			// Sanitize file name
			String fileName = trimFilename(context.getMidiFile());
						
			Log.e("fileName",fileName);
			
			// Finds the resource id by reflecting on R.raw. A name with no matching field throws,
			// which the outer catch turns into the "not playing" message.
			int midiResourceId = R.raw.class.getField(fileName).getInt(null);

			if (mediaPlayer == null) {
				mediaPlayer = MediaPlayer.create(context, midiResourceId);
			} else { 
				if (mediaPlayer.isPlaying()) { 
					mediaPlayer.stop();
				}
				
				mediaPlayer.release();
				// Each start builds a new player from the resource instead of reusing the released
				// one.
				mediaPlayer = MediaPlayer.create(context, midiResourceId);
			}
			try {
				mediaPlayer.start();
			
				// Each playback starts a new thread, which runs until mediaPlayer is another player
				// or null.
				startSeekbarAnimation();
						
			} catch (Exception e) {
				showMidiNotPlayingMessage(e, context);
			}
		} catch (Exception e) {
			showMidiNotPlayingMessage(e, context);
		}
	}

	private static void startSeekbarAnimation() {
		new Thread(new SeekbarThread()).start();
	}

	private static class SeekbarThread implements Runnable {
		
		/**
		 * Captures whichever player is current when the runnable is built; the loop runs only
		 * while the static field still holds that same player.
		 */
		private final MediaPlayer player = mediaPlayer;

		@Override
		public void run() {
			while (mediaPlayer == player) {
				try {
					if (player.isPlaying()) {
						// Adds 1000 ms per second of playback, matching the maximum set in play;
						// SeekBar clamps the value at its maximum.
						seekBar.setProgress(seekBar.getProgress() + 1000);
						
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} catch (IllegalStateException e) {
					// Calls on a player released by another thread throw IllegalStateException. It
					// is swallowed so the loop reaches its check again and exits.
					e.printStackTrace();					
				}
			}
		}
	}

	private static void showMidiNotPlayingMessage(Exception e, Context context) {
		Util.showMessage("Music not playing.\nSorry about that...",
				context);
		
		if (e != null) {
			e.printStackTrace();				
		}		
	}

	@Override
	public void onBackPressed() {
		// Releasing the recorder here also deletes an unsaved take, because cleanRecorder removes
		// the output file.
		cleanMediaPlayer();
		cleanRecorder();

		super.onBackPressed();
	}

	private static void initializeRecorder(LyricsActivity activity) {
		try {
			// Records only when external storage is mounted.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				Util.showMessage(
						"Recording aborted. No SD card detected." , activity);
			} else {
				
				// MediaRecorder needs this order: source, output format, encoder, output file,
				// prepare, then start.
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

				Util.getAppFolder();

				// The file name is the song title plus the current time in milliseconds, for
				// example "Song - 123456.3gp", so repeated takes of one song do not collide.
				outputPath = Util.getSdCardPath()
						+ File.separator
						+ "LetItGoKaraoke"
						+ File.separator
						+ activity.getSongTitle() + " - "
						+ System.currentTimeMillis() + ".3gp";				
				
				recorder.setOutputFile(outputPath);

				try {
					recorder.prepare();
				} catch (Exception e) {
					Util.showMessage(e.getMessage(),
							activity);
					// Returns before start because a recorder that failed to prepare cannot
					// record.
					return;
				}

				recorder.start();

				Util.showMessage("Recording started.", activity);
			}
		} catch (Exception e) {
			Util.showMessage(e.getMessage() + ":" + e,
					activity);
		}
	}

	/**
	 * Stopping finalizes the file at outputPath, which is kept. Clearing the field prevents a
	 * later cleanRecorder from deleting it. If stop throws, recorder is still set, so
	 * onBackPressed goes through cleanRecorder, which deletes the file.
	 */
	public void saveRecording(View view) {
		if (recorder != null) {
			try {
				
				recorder.stop();
				recorder.release();			
				recorder = null;
				
				Util.showMessage("Saving audio on SD card...",
						this);
				
				cleanMediaPlayer();
				
				showMainScreen();
				
			} catch (IllegalStateException e) {
				Util.showMessage("No audio to save...",
						this);
				onBackPressed();				
			} catch (Exception e) {
				Util.showMessage(e.getMessage() + ":" + e,
						this);
				onBackPressed();				
			}
		} 
	}

	/**
	 * Discards the take: cleanRecorder deletes the file, then the screen returns to read mode.
	 */
	public void cancelRecording(View view) {
			cleanRecorder();
			showMainScreen();
	}

	private void cleanRecorder() {
		if (recorder != null) {
			try {
				recorder.release();			
				recorder = null;
				
				// Deletes the partial take so that only recordings saved through saveRecording
				// remain.
				if (outputPath != null) {
					File outputFile = new File(outputPath);
					if (outputFile.exists()) {
						outputFile.delete();
					}
				}
				
			} catch (Exception e) {
				Util.showMessage(e.getMessage() + ":" + e,
						this);			
			}		
		}
	}

	private void showMainScreen() {
		// Position 0 is read mode. Selecting it triggers onNavigationItemSelected and a new
		// fragment.
		actionBar.setSelectedNavigationItem(0);
	}
	
	public void openPuasoftLink(View view) {
		String appUrl = "https://play.google.com/store/apps/developer?id=ExampleDeveloper";
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
		startActivity(browserIntent);
	}

	/**
	 * These getters are read by the fragments after onCreate has filled the fields.
	 */
	public String getSongTitle() {
		return title;
	}
	
	public String getArtist() {
		return artist;
	}

	public String getDuration() {
		return duration;
	}

	public String getLyrics() {
		return lyrics;
	}
	
	public String getMidiFile() {
		return midiFile;
	}

}
