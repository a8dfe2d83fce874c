/*
 * Serves the autocomplete table through Android's content provider interface, using the
 * DatabaseHelper fetched in onCreate. Each call first maps the incoming URI with the static
 * UriMatcher to one of three routes: the whole table, a single row by numeric id, or the del/all
 * reset. Unknown URIs throw IllegalArgumentException. Most writes call notifyChange, so cursors
 * that query registered on the same URI are told to reload. onCreate must run before the data
 * methods, since they all use mOpenHelper.
 */
package cn.jalvovio.FTDIInput.adaptor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import cn.jalvovio.FTDIInput.adaptor.AutoMessage.Info;
import cn.jalvovio.orm.DatabaseHelper;

import java.sql.SQLException;
import java.util.HashMap;

public class AutoProvider extends ContentProvider
{
    /**
     * Maps paths under the com.ftdi.auto authority to the route codes below; '#' matches only a
     * numeric segment, so autocomplete/7 gives MESSAGE_ID.
     */
    private static final UriMatcher sUriMatcher;

    /**
     * Maps each column a caller may request to the real column of the same name; query hands it to
     * SQLiteQueryBuilder, which checks projections against it.
     */
    private static HashMap<String, String> sInfoProjectionMap;

    /**
     * Route codes returned by sUriMatcher.match; any URI that matches no pattern yields
     * UriMatcher.NO_MATCH and reaches the default branches.
     */
    private static final int MESSAGE = 1;

    private static final int MESSAGE_ID = 2;
    
    private static final int DELETE_ALL = 3;

    /**
     * The autocomplete table, as DatabaseHelper first makes it and del/all makes it again. It has
     * to stay in step with the columns named in Info.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "
            + Info.TABLE_NAME + " ("
            + Info._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + Info.MESSAGE_CONTENT + " TEXT,"
            + Info.MESSAGE_TIME + " BIGINT" + ");";

    /**
     * Runs once at class load, so the routes and projection map are ready before any provider
     * call. The authority is written out here instead of using AutoMessage.AUTHORITY, so both
     * strings must change together.
     */
    static
    {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.ftdi.auto", "autocomplete", MESSAGE);
        sUriMatcher.addURI("com.ftdi.auto", "autocomplete/#", MESSAGE_ID);
        sUriMatcher.addURI("com.ftdi.auto", "autocomplete/del/all", DELETE_ALL);

        sInfoProjectionMap = new HashMap<String, String>();
        sInfoProjectionMap.put(Info._ID, Info._ID);
        sInfoProjectionMap.put(Info.MESSAGE_CONTENT, Info.MESSAGE_CONTENT);
        sInfoProjectionMap.put(Info.MESSAGE_TIME, Info.MESSAGE_TIME);
    }

    /**
     * Assigned in onCreate and null until then.
     */
    private DatabaseHelper mOpenHelper;

    /**
     * Returns the number of rows removed. For a single id, the id from the path and the caller's
     * where clause are joined with AND, so both must hold; e.g. autocomplete/7 with where "time <
     * ?" removes row 7 only if its time is below the argument.
     */
    public int delete(Uri uri, String where, String[] whereArgs)
    {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri))
        {
            case MESSAGE:
                count = db.delete(Info.TABLE_NAME, where, whereArgs);
                break;
                
            case DELETE_ALL:
                // Dropping and recreating also restarts the AUTOINCREMENT ids.
                db.execSQL("DROP TABLE IF EXISTS " + Info.TABLE_NAME);
                db.execSQL(CREATE_TABLE);
                // Returns -1 instead of a count, and returns before notifyChange, so observers are
                // not told about the reset.
                return -1;

            case MESSAGE_ID:
                // Segments are [autocomplete, id]; the '#' pattern already ensured the id is
                // numeric before it is pasted into the SQL.
                String infoId = uri.getPathSegments().get(1);
                count = db.delete(Info.TABLE_NAME, Info._ID + " = " + infoId
                        + (!TextUtils.isEmpty(where) ? " AND ( " + where + ")" : ""),
                        whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Provider delete() Unknown URI " + uri);
        }

        // Tells observers of this URI, such as cursors returned by query for it, that the data
        // changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Returns the directory type for the table URI and the item type for a single row; del/all and
     * unknown URIs throw, so the initial value of ret is never returned.
     */
    @Override
    public String getType(Uri uri)
    {
        String ret = "vnd.android.cursor.dir/vnd.xyz.auto";
        switch (sUriMatcher.match(uri))
        {
            case MESSAGE:
                ret = "vnd.android.cursor.dir/vnd.xyz.auto";
                break;

            case MESSAGE_ID:
                ret = "vnd.android.cursor.item/vnd.xyz.auto";
                break;

            default:
                throw new IllegalArgumentException("Provider getType() Unknown URI " + uri);
        }
        return ret;
    }

    /**
     * Accepts only the table URI, fills a missing message with "default" and a missing time with
     * the current milliseconds, and returns the new row's URI, e.g. row 12 gives autocomplete/12.
     * On failure it prints a stack trace and returns null instead of throwing.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // Validate the requested uri
        if (sUriMatcher.match(uri) != MESSAGE)
        {
            throw new IllegalArgumentException("Provider insert() Unknown URI " + uri);
        }

        // Make sure that the fields are all set
        if (values.containsKey(Info.MESSAGE_CONTENT) == false)
        {
            values.put(Info.MESSAGE_CONTENT, "default");
        }
        if (values.containsKey(Info.MESSAGE_TIME) == false)
        {
            values.put(Info.MESSAGE_TIME, System.currentTimeMillis());
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(Info.TABLE_NAME, Info.TABLE_NAME, values);

        // SQLiteDatabase.insert returns -1 on failure, and AUTOINCREMENT ids start at 1, so any
        // value at or below 0 means no row was written.
        if (rowId <= 0)
        {
            try
            {
                throw new SQLException("Failed to insert row into " + uri);
            }
            catch (SQLException e)
            {   
                e.printStackTrace();
                return null;
            }
        }

        // The notification goes to the new row's URI rather than to the table URI passed in.
        Uri infoUri = ContentUris.withAppendedId(Info.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(infoUri, null);
        return infoUri;
    }

    @Override
    public boolean onCreate()
    {
        mOpenHelper = DatabaseHelper.getHelper(getContext());
        return true;
    }

    /**
     * For a single id, the id test is appended to the WHERE clause, and SQLiteQueryBuilder joins
     * it with any caller selection by AND. The returned cursor watches the request URI, so a
     * notifyChange on it from the write methods marks the cursor for reload.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(Info.TABLE_NAME);

        switch (sUriMatcher.match(uri))
        {
            case MESSAGE:
                qb.setProjectionMap(sInfoProjectionMap);
                break;

            case MESSAGE_ID:
                /*
                 * if the incoming uri matches the message id uri pattern then the caller is
                 * interested in a specific message. Appends the ID to a where clause to
                 * pick out a single record
                 */
                qb.setProjectionMap(sInfoProjectionMap);
                qb.appendWhere(Info._ID + " = " + uri.getPathSegments().get(1));
                break;

            default:
                throw new IllegalArgumentException("Provider query() Unknown URI " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Always stamps MESSAGE_TIME with the current time, replacing any time the caller supplied,
     * before the URI is checked, so values changes even when the URI is rejected. Returns the
     * number of rows changed; the single-id route joins the id and the caller's where clause with
     * AND, as delete does.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
    {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;

        values.put(Info.MESSAGE_TIME, System.currentTimeMillis());
        switch (sUriMatcher.match(uri))
        {
            case MESSAGE:
                count = db.update(Info.TABLE_NAME, values, where, whereArgs);
                break;

            case MESSAGE_ID:
                String infoId = uri.getPathSegments().get(1);
                count = db.update(Info.TABLE_NAME, values, Info._ID + " = "
                        + infoId
                        + (!TextUtils.isEmpty(where) ? " AND ( " + where + ")" : ""), whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Provider update() Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }
}
