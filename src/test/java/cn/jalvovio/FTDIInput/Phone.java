/*
 * Fake content provider that tests fill with data: install() empties the static inbox and contacts
 * tables and registers this class under the sms and com.android.contacts authorities. A query on
 * the sms authority returns every inbox row, ignoring selection, arguments and order. Any other
 * authority matches only the uri's last path segment against contacts. Writes are accepted and
 * change nothing.
 */
package cn.jalvovio.FTDIInput;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/** The phone's SMS inbox and contacts, which a test fills. */
public class Phone extends ContentProvider {
    /**
     * Each row must hold one value per column of the projection the app queries with, in that
     * order, because rows go unchanged into a cursor built from that projection.
     */
    public static final List<String[]> inbox = new ArrayList<>();
    public static final Map<String, String> contacts = new HashMap<>();

    public static void install() {
        inbox.clear();
        contacts.clear();
        Robolectric.setupContentProvider(Phone.class, "sms");
        Robolectric.setupContentProvider(Phone.class, "com.android.contacts");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        if ("sms".equals(uri.getAuthority())) {
            for (String[] sms : inbox) {
                cursor.addRow(sms);
            }
        } else if (contacts.containsKey(uri.getLastPathSegment())) {
            // The returned row has a single value, so the app's contacts projection must name
            // exactly one column.
            cursor.addRow(new Object[] {contacts.get(uri.getLastPathSegment())});
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
