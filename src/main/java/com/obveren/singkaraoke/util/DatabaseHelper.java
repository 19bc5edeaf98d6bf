/*
 * Builds the app's SQLite database from SQL statements stored in an XML raw resource.
 * SQLiteOpenHelper calls onCreate for a new database and onUpgrade when the stored version is
 * below 8. Both paths execute the text of each s element in order, and failures are shown to the
 * user before being rethrown.
 */
package com.obveren.singkaraoke.util;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obveren.singkaraoke.R;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** The DatabaseHelper class. */
public class DatabaseHelper extends SQLiteOpenHelper {
    /** The database name */
    public static final String DATABASE_NAME = "data";

    /** The context. */
    protected Context context;

    /**
     * Instantiates a new database helper.
     *
     * @param context The context
     */
    public DatabaseHelper(final Context context) {
        // Raising this version number makes existing installs run onUpgrade the next time the
        // database is opened.
        super(context, DATABASE_NAME, null, 8);
        this.context = context;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        try {
            final Resources res = context.getResources();
            final InputStream rawDataStream = res.openRawResource(R.raw.data);
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            final Document doc = factory.newDocumentBuilder().parse(rawDataStream, null);
            // Elements come back in document order at any depth, so statements run in the order
            // they appear in the resource.
            final NodeList sqlTagNodeList = doc.getElementsByTagName("s");
            for (int i = 0; i < sqlTagNodeList.getLength(); i++) {
                final Node sqlTagNode = sqlTagNodeList.item(i);
                final NodeList sqlTextNodeList = sqlTagNode.getChildNodes();
                // Only the first child node is read, so an s element whose text is split by a
                // nested element or comment runs just its first piece.
                final Node sqlTextNode = sqlTextNodeList.item(0);
                final String sql = sqlTextNode.getNodeValue().replace("ampersandchar", "&");
                db.execSQL(sql);
            }
        }
        catch (final Throwable t) {
            // Any failure is shown and thrown on, so SQLiteOpenHelper rolls back the statements
            // already run and keeps the old version.
            UiUtil.showMessage(t.toString(), context);
            throw new RuntimeException(t);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Every upgrade replays the whole script on the existing database, whatever oldVersion is.
        onCreate(db);
    }
}
