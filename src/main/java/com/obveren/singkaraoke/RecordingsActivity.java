/*
 * Lists the .3gp recordings in the app folder, newest first, plays one in a dialog when it is
 * tapped, and offers rename and delete from a long-press context menu. A long press stores the
 * row's file name in longPressedFileName before the menu opens. The rename and delete dialogs act
 * on that name and then call listRecordings to rebuild the adapter. One MediaPlayer field is
 * shared by playback and is released before each new clip and before any rename or delete.
 */
package com.obveren.singkaraoke;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obveren.singkaraoke.util.FilesListAdapter;
import com.obveren.singkaraoke.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecordingsActivity extends ListActivity {

	/**
	 * Context menu ids are offset from Menu.FIRST so they are distinct from each other.
	 */
	public static final int MENU_ID_RENAME_RECORDING = Menu.FIRST + 20;
	public static final int MENU_ID_DELETE_RECORDING = Menu.FIRST + 21;
	
	private static File sdCard;
	private static File recordingsFolder;
	/**
	 * Written by the long-click listener and read later by the rename and delete dialogs, since
	 * the menu callbacks get no row position.
	 */
	public static String longPressedFileName;

	private MediaPlayer mediaPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recordings);

		this.setTitle("Recordings - Let It Go Karaoke");

		listRecordings();

		registerForContextMenu(getListView());
	}

	private void listRecordings() {

		List<File> files = new ArrayList<File>();

		File folder = getRecordingsFolder();

		try {
			// listFiles returns null when the folder can't be read as a directory, and the
			// resulting NullPointerException is handled below by closing the screen.
			for (File file : folder.listFiles()) {
				if (file.getName().endsWith(".3gp")) {
					files.add(file);
				}
			}

		} catch (NullPointerException e) {
			Util.showMessage("SD card or recordings folder not found...", this);
			this.finish();
			return;
		}

		// An empty list still gets an adapter below, but the long-click listener is registered
		// only when there are files.
		if (files.size() == 0) {
			Util.showMessage("No recordings found.", this);
		} else {
			this.getListView().setOnItemLongClickListener(
					new AdapterView.OnItemLongClickListener() {

						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {
							TextView textView = view.findViewById(R.id.recording_file_name);
							longPressedFileName = textView.getText().toString();

							// Returning false lets the long press go on to open the context menu
							// registered in onCreate.
							return false;
						}
					});
		}

		Collections.sort(files, new FileDateComparator());

		FilesListAdapter filesListAdapter = new FilesListAdapter(this, files);

		setListAdapter(filesListAdapter);
	}

	private class FileDateComparator implements Comparator<File> {

		@Override
		public int compare(File file1, File file2) {
			// Arguments are compared in reverse to sort newest first; a file modified at 200 comes
			// before one modified at 100.
			return Long.valueOf(file2.lastModified()).compareTo(
					file1.lastModified());
		}

	}

	@Override
	protected void onListItemClick(ListView l, View view, int position, long id) {

		TextView selectedRecording = view.findViewById(R.id.recording_file_name);

		String recordingFileName = String.valueOf(selectedRecording.getText());

		// The row's text is used as the file name inside the recordings folder.
		final String recordingFilePath = getRecordingsPath() + "/"
				+ recordingFileName;

		File recordingFile = new File(recordingFilePath);

		if (!recordingFile.exists()) {
			Util.showMessage("Cannot play. Recording file not found...", this);

		} else {

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle("Now Playing...");
			dialogBuilder.setMessage(Util.join("▶ ", recordingFileName));
			dialogBuilder.setCancelable(true);
			dialogBuilder.setNegativeButton("Close",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							cleanMediaplayer();
						}
					});

			dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cleanMediaplayer();
				}
			});

			final AlertDialog recordingDialog = dialogBuilder.create();
			
			// Releases any clip still playing before creating the next player.
			cleanMediaplayer();

			// create returns null when the file can't be opened or prepared, which the branch
			// below reports.
			mediaPlayer = MediaPlayer.create(this, Uri.parse(recordingFilePath));

			if (mediaPlayer == null) {
				Util.showMessage(
						"Error encountered while playing your recording. Sorry about that...",
						this);
			} else {

				// Cancelling the dialog when playback ends also runs the cancel listener, which
				// releases the player.
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener () {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// close the dialog when the clip has finished playing
						recordingDialog.cancel();
					}
				});

				mediaPlayer.start();

				recordingDialog.show();

				super.onListItemClick(l, view, position, id);
			}
		}

	}

	private void cleanMediaplayer() {
		try {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
					mediaPlayer.release();
				} else {
					mediaPlayer.release();
				}
			}	
		} catch (Exception e) {
		} 
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		menu.setHeaderTitle("Choose Action");

		menu.add(Menu.NONE, MENU_ID_RENAME_RECORDING, Menu.NONE, "Rename");
		menu.add(Menu.NONE, MENU_ID_DELETE_RECORDING, Menu.NONE, "Delete");
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		if (menuItem.getItemId() == MENU_ID_DELETE_RECORDING) {
			showDeleteDialog();
		} else if (menuItem.getItemId() == MENU_ID_RENAME_RECORDING) {
			showRenameDialog();
		}

		// Hands the item to onOptionsItemSelected after the dialog has been opened.
		return super.onOptionsItemSelected(menuItem);
	}

	private void showRenameDialog() {

		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle("Rename Recording");

		View alertView = LayoutInflater.from(this).inflate(
				R.layout.edit_recording, null);
		alertbox.setView(alertView);

		final TextView nameView = alertView.findViewById(R.id.recording_name);

		// The extension is stripped for editing and added back when the new file name is built.
		final String currentName = longPressedFileName.replace(".3gp", "");

		nameView.setText(currentName);

		alertbox.setPositiveButton("Rename", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				cleanMediaplayer();

				if (longPressedFileName != null) {

					CharSequence chars = nameView.getText();

					if (chars != null && chars.length() > 0) {
						String recordingsPath = getRecordingsPath() + "/";

						File newRecordingName = new File(recordingsPath + chars
								+ ".3gp");

						// An unchanged name is reported as a success without touching the file.
						if (chars.toString().equals(currentName)) {
							Util.showMessage("Recording renamed succesfully.",
									getApplicationContext());
						} else if (newRecordingName.exists()) {
							Util.showMessage(
									"Recording with that name exists.",
									getApplicationContext());
						} else {
							File currentRecordingFile = new File(recordingsPath
									+ longPressedFileName);

							boolean isRenameSuccess = currentRecordingFile
									.renameTo(newRecordingName);
							if (isRenameSuccess) {
								Util.showMessage(
										"Recording renamed succesfully.",
										getApplicationContext());
							} else {
								Util.showMessage("Rename failed.",
										getApplicationContext());
							}
						}

					} else {
						Util.showMessage("Rename failed.",
								getApplicationContext());

					}

					// The list is rebuilt whatever the outcome, so it shows the folder's current
					// contents.
					listRecordings();
				}
			}
		});

		alertbox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancel button clicked. Do nothing
			}
		});

		alertbox.show();
	}

	private void showDeleteDialog() {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle("Confirm Delete");

		alertbox.setMessage("Delete selected item?");

		alertbox.setPositiveButton("Delete", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				cleanMediaplayer();

				if (longPressedFileName != null) {
					String recordingFilePath = getRecordingsPath() + "/"
							+ longPressedFileName;
					File recordingFile = new File(recordingFilePath);
					// delete returns false when the file is missing or can't be removed.
					if (recordingFile.delete()) {
						Util.showMessage("Recording deleted succesfully.",
								getApplicationContext());
					} else {
						Util.showMessage("Delete failed.",
								getApplicationContext());
					}

					listRecordings();
				}
			}
		});

		alertbox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancel button clicked. Do nothing
			}
		});

		alertbox.show();
	}

	public static File getSdCard() {
		if (sdCard == null) {
			sdCard = Environment.getExternalStorageDirectory();
		}

		return sdCard;
	}

	private String getRecordingsPath() {
		return getRecordingsFolder().getAbsolutePath();
	}

	/**
	 * The folder is cached after the first lookup, and it is created again on any call that finds
	 * it missing.
	 */
	public static File getRecordingsFolder() {
		if (recordingsFolder == null) {
			recordingsFolder = Util.getAppFolder();
		}

		if (!recordingsFolder.exists()) {
			recordingsFolder.mkdirs();
		}

		return recordingsFolder;
	}
}
