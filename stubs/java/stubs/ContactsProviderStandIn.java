package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * STAND-IN for the device's contacts provider (authority com.android.contacts), which the
 * Robolectric host lacks. It holds Phone rows (_id, contact_id, data1 = number, display_name) in an
 * in-memory SQLite table; the Contacts URI lists one row per contact_id. Every change notifies
 * ContactsContract.Contacts.CONTENT_URI, as the device does. Tests and the README's start command
 * register it with Robolectric.setupContentProvider.
 */
public class ContactsProviderStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, data1 TEXT, display_name TEXT)");
        return true;
    }

    private static boolean isContacts(Uri uri) {
        return uri.getPath().startsWith(ContactsContract.Contacts.CONTENT_URI.getPath());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (isContacts(uri)) {
            return db.rawQuery("SELECT contact_id AS _id, MIN(display_name) AS display_name FROM phones GROUP BY contact_id", null);
        }
        return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert("phones", null, values);
        if (!values.containsKey("contact_id")) {
            db.execSQL("UPDATE phones SET contact_id = ? WHERE _id = ?", new Object[] { id, id });
        }
        changed();
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update("phones", values, selection, selectionArgs);
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete("phones", selection, selectionArgs);
        changed();
        return count;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
