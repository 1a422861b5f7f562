/*
 * Stand-in for the phone's media store (not the app's code): Robolectric has none. Rows live in
 * SQLite and each item's bytes in a file of the app's storage. URIs read
 * content://media/<volume>/<video|images>/media[/<id>], with the volumes external and
 * external_primary alike. Insert gives _id and date_added (seconds); queries answer for the URI's
 * collection and hide pending rows, as the real store does. Register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).
 */
package xyz.alritia.capture.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, collection TEXT,"
                + " _display_name TEXT, mime_type TEXT, relative_path TEXT, date_added INTEGER,"
                + " is_pending INTEGER NOT NULL DEFAULT 0)");
        return true;
    }

    /** The URI's collection, "video" or "images". */
    private static String collection(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    /** Rows of the URI's collection, or the one row that the URI names. */
    private static String where(Uri uri, String selection, List<String> args) {
        args.add(0, collection(uri));
        String where = "collection = ?";
        if (uri.getPathSegments().size() > 3) {
            args.add(1, uri.getLastPathSegment());
            where += " AND _id = ?";
        }
        return selection == null ? where : where + " AND (" + selection + ")";
    }

    private static List<String> list(String[] args) {
        return args == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(args));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        v.put("collection", collection(uri));
        v.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        return ContentUris.withAppendedId(uri, db.insert("media", null, v));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        List<String> args = list(selectionArgs);
        String where = where(uri, selection, args) + " AND is_pending = 0";
        return db.query("media", projection, where, args.toArray(new String[0]), null, null,
                sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = list(selectionArgs);
        return db.update("media", values, where(uri, selection, args), args.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = list(selectionArgs);
        return db.delete("media", where(uri, selection, args), args.toArray(new String[0]));
    }

    /** The item's MIME type, which decides whether a thumbnail can be made from it. */
    @Override
    public String getType(Uri uri) {
        try (Cursor c = db.query("media", new String[]{"mime_type"}, "_id = ?",
                new String[]{uri.getLastPathSegment()}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File dir = new File(getContext().getFilesDir(), "media");
        dir.mkdirs();
        return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()),
                ParcelFileDescriptor.parseMode(mode));
    }
}
