package com.obveren.singkaraoke.util;

import android.content.Context;
import android.os.Environment;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;

/**
 * The Class Util.
 */
public class Util {

    /** Shows the message to the user.
     * @param message The message
     * @param context The context */
    public static void showMessage(final String message, final Context context) {
        final Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    /**
     * Joins the objects to the single string.
     *
     * @param objects The collection of object to join
     * @return The resulting string
     */
    public static String join(final Object... objects) {
        final StringBuilder sb = new StringBuilder();
        for (final Object s : objects) {
            // StringBuilder.append writes "null" for a null element, so join("a", null, 1) gives
            // "anull1".
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Gets the sd card path.
     *
     * @return The path to the sd card
     */
    public static String getSdCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Gets the app folder.
     *
     * @return The app folder
     */
    public static File getAppFolder() {
        // The folder sits directly under the external storage root and is created on first use.
        final File appFolder = new File(Util.getSdCardPath() + File.separator + "LetItGoKaraoke");
        if (!appFolder.exists()) {
            // mkdir creates only this last level, and the File is returned whether or not creation
            // succeeded.
            appFolder.mkdir();
        }
        return appFolder;
    }
}
