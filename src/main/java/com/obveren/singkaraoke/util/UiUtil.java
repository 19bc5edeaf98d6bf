package com.obveren.singkaraoke.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

/** The UiUtil class. */
public class UiUtil {

    /**
     * Shows the message to the user.
     *
     * @param msg     The message
     * @param context The context
     */
    public static void showMessage(final String msg, final Context context) {
        // Long duration; showQuickMessage is the same toast with the short duration.
        showMessageInternal(msg, context, Toast.LENGTH_LONG);
    }

    /**
     * Shows the quick message to the user.
     *
     * @param msg     The message
     * @param context The context
     */
    public static void showQuickMessage(final String msg, final Context context) {
        showMessageInternal(msg, context, Toast.LENGTH_SHORT);
    }

    /**
     * Shows the message to the user.
     *
     * @param msg      The message
     * @param context  The context
     * @param duration The duration
     */
    private static void showMessageInternal(final String msg, final Context context, final int duration) {
        final Toast toast = Toast.makeText(context, msg, duration);
        // Centered vertically with no offset, matching Util.showMessage.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    /**
     * Search on YouTube
     *
     * @param songTitle  The song title
     * @param songArtist The song artist
     * @param activity   The activity
     */
    public static void searchOnYoutube(final CharSequence songTitle, final CharSequence songArtist, final Activity activity) {
        // The search URL prefix, then the title, one space and the artist, URL-encoded together.
        final String youTubeQueryUrl = Util.join("http://youtube.com/results?search_query=", Uri.encode(Util.join(songTitle, " ", songArtist)));
        // If no installed app handles this VIEW intent, startActivity throws
        // ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(youTubeQueryUrl)));
    }
}
