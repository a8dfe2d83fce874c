/*
 * Holds the constants that describe the autocomplete content provider: its authority, MIME types,
 * the table and row-level URIs, and the table and column names. AutoProvider reads these to build
 * its schema, URI routes and projection map.
 */
package cn.jalvovio.FTDIInput.adaptor;

import android.net.Uri;
import android.provider.BaseColumns;

public class AutoMessage
{
    public static final String AUTHORITY = "com.ftdi.auto";

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.xyz.auto";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.xyz.auto";

    public static final class Info implements BaseColumns
    {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/autocomplete");
        /**
         * Points at the del/all route, which AutoProvider handles by dropping and recreating the
         * table rather than deleting rows.
         */
        public static final Uri DELETE_ALL_URI = Uri.parse("content://" + AUTHORITY
                + "/autocomplete/del/all");

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = " message ASC ";

        public static final String TABLE_NAME = "autocomplete";

        public static final String MESSAGE_CONTENT = "message";

        public static final String MESSAGE_TIME = "time";
    }
}
