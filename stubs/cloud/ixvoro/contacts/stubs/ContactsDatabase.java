/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: raw contacts, their data rows, one contact per raw contact, sync state per account and
 * contact photos, on SQLite. It answers the URIs the app reads and writes (contacts, contacts/#,
 * lookup URIs, contacts/#/photo, raw_contacts, data, syncstate) and the types of the pick targets
 * data/phones, data/emails and data/postals. A caller without caller_is_syncadapter=true marks the
 * raw contact it touches dirty, and its raw contact deletes only mark them deleted; a sync adapter
 * sets dirty itself and its deletes remove the rows. install() registers it in the running test.
 */
package cloud.ixvoro.contacts.stubs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.Robolectric;

public class ContactsDatabase extends ContentProvider {
    private static final String AUTHORITY = ContactsContract.AUTHORITY;
    private static final int CONTACTS = 1, CONTACT = 2, LOOKUP = 3, PHOTO = 4, RAWS = 5, RAW = 6,
            DATA = 7, DATUM = 8, PHONES = 9, EMAILS = 10, POSTALS = 11, SYNCSTATE = 12;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URIS.addURI(AUTHORITY, "contacts", CONTACTS);
        URIS.addURI(AUTHORITY, "contacts/#", CONTACT);
        URIS.addURI(AUTHORITY, "contacts/lookup/*", LOOKUP);
        URIS.addURI(AUTHORITY, "contacts/lookup/*/#", LOOKUP);
        URIS.addURI(AUTHORITY, "contacts/#/photo", PHOTO);
        URIS.addURI(AUTHORITY, "raw_contacts", RAWS);
        URIS.addURI(AUTHORITY, "raw_contacts/#", RAW);
        URIS.addURI(AUTHORITY, "data", DATA);
        URIS.addURI(AUTHORITY, "data/#", DATUM);
        URIS.addURI(AUTHORITY, "data/phones", PHONES);
        URIS.addURI(AUTHORITY, "data/emails", EMAILS);
        URIS.addURI(AUTHORITY, "data/postals", POSTALS);
        URIS.addURI(AUTHORITY, "syncstate", SYNCSTATE);
    }

    private static final String SCHEMA = """
            CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT NOT NULL,
                starred INTEGER NOT NULL DEFAULT 0);
            CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,
                contact_id INTEGER NOT NULL, account_name TEXT, account_type TEXT, sourceid TEXT,
                sync1 TEXT, sync2 TEXT, sync3 TEXT, dirty INTEGER NOT NULL DEFAULT 0,
                deleted INTEGER NOT NULL DEFAULT 0);
            CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,
                raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,
                is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0,
                data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT,
                data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT,
                data14 TEXT, data15 BLOB);
            CREATE TABLE syncstate (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,
                account_type TEXT, data BLOB, UNIQUE (account_name, account_type))""";

    /** Data rows with their raw contact's contact and account. */
    private static final String DATA_VIEW = "SELECT d.*, r.contact_id AS contact_id,"
            + " r.account_name AS account_name, r.account_type AS account_type"
            + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id";
    /** Contacts having a live raw contact; parameters: the photo kind, the photo URI prefix and suffix. */
    private static final String CONTACTS_VIEW = "SELECT c._id AS _id, c.lookup AS lookup,"
            + " c.starred AS starred, CASE WHEN EXISTS (SELECT 1 FROM data d JOIN raw_contacts r"
            + " ON r._id = d.raw_contact_id WHERE r.contact_id = c._id AND r.deleted = 0"
            + " AND d.mimetype = ? AND d.data15 IS NOT NULL) THEN ? || c._id || ? END"
            + " AS photo_thumb_uri FROM contacts c WHERE EXISTS (SELECT 1 FROM raw_contacts r"
            + " WHERE r.contact_id = c._id AND r.deleted = 0)";
    /** The photo bytes of a contact's live raw contacts; parameters: contact, photo kind. */
    private static final String PHOTO_OF = "SELECT d.data15 FROM data d JOIN raw_contacts r"
            + " ON r._id = d.raw_contact_id WHERE r.contact_id = ? AND r.deleted = 0"
            + " AND d.mimetype = ? AND d.data15 IS NOT NULL ORDER BY d.is_super_primary DESC,"
            + " d._id LIMIT 1";

    private static ContactsDatabase installed;
    private SQLiteOpenHelper helper;

    /**
     * Registers a provider for com.android.contacts in the running test, on the test's own (fresh)
     * app data directory, and closes the previous test's database.
     */
    public static ContactsDatabase install() {
        if (installed != null) installed.shutdown();
        return installed = Robolectric.setupContentProvider(ContactsDatabase.class, AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "contacts2.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : SCHEMA.split(";")) db.execSQL(table);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int from, int to) {
            }
        };
        return true;
    }

    @Override
    public void shutdown() {
        helper.close();
    }

    /** The rows a URI names: a table or view with its own parameters, then its where clause. */
    private record Target(String from, String[] fromArgs, String where, String[] args) {
        Target(String from, String... fromArgs) {
            this(from, fromArgs, null, null);
        }

        /** The URI's own condition goes ahead of the caller's selection. */
        Target and(String where, String[] args) {
            return new Target(from, fromArgs, DatabaseUtils.concatenateWhere(this.where, where),
                    plus(this.args, args));
        }

        String sql(String[] columns, String sort) {
            return SQLiteQueryBuilder.buildQueryString(false, from, columns, where, null, null, sort, null);
        }

        String[] all() {
            return plus(fromArgs, args);
        }
    }

    /** Parameters in order; either may be null. */
    private static String[] plus(String[] first, String[] then) {
        if (then == null || then.length == 0) return first;
        return first == null || first.length == 0 ? then : DatabaseUtils.appendSelectionArgs(first, then);
    }

    private static Target target(Uri uri) {
        List<String> path = uri.getPathSegments();
        String data = "(" + DATA_VIEW + ")";
        return switch (URIS.match(uri)) {
            case CONTACTS -> new Target("(" + CONTACTS_VIEW + ")", Photo.CONTENT_ITEM_TYPE,
                    Contacts.CONTENT_URI + "/", "/" + Contacts.Photo.CONTENT_DIRECTORY);
            case CONTACT -> target(Contacts.CONTENT_URI).and("_id=?", new String[]{path.get(1)});
            // Lookup keys are unique here, so the key alone finds the contact, with or without an id.
            case LOOKUP -> target(Contacts.CONTENT_URI).and("lookup=?", new String[]{path.get(2)});
            case RAWS -> new Target("raw_contacts");
            case RAW -> new Target("raw_contacts").and("_id=?", new String[]{path.get(1)});
            case DATA -> new Target(data);
            case DATUM -> new Target(data).and("_id=?", new String[]{path.get(1)});
            case SYNCSTATE -> new Target("syncstate");
            default -> throw new IllegalArgumentException("Unknown URI " + uri);
        };
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        Target target = target(uri).and(selection, args);
        return helper.getReadableDatabase().rawQuery(target.sql(projection, sort), target.all());
    }

    @Override
    public String getType(Uri uri) {
        return switch (URIS.match(uri)) {
            case CONTACTS -> Contacts.CONTENT_TYPE;
            case CONTACT, LOOKUP -> Contacts.CONTENT_ITEM_TYPE;
            case RAWS -> RawContacts.CONTENT_TYPE;
            case RAW -> RawContacts.CONTENT_ITEM_TYPE;
            case PHONES -> Phone.CONTENT_TYPE;
            case EMAILS -> Email.CONTENT_TYPE;
            case POSTALS -> StructuredPostal.CONTENT_TYPE;
            case DATUM -> {
                try (Cursor cursor = query(uri, new String[]{"mimetype"}, null, null, null)) {
                    yield cursor.moveToFirst() ? cursor.getString(0) : null;
                }
            }
            default -> null;
        };
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean sync = syncAdapter(uri);
        long id;
        switch (URIS.match(uri)) {
            case RAWS -> {
                // Each new raw contact is a contact of its own.
                ContentValues contact = new ContentValues();
                contact.put("lookup", UUID.randomUUID().toString());
                ContentValues raw = new ContentValues(values);
                raw.put("contact_id", db.insertOrThrow("contacts", null, contact));
                if (!sync) raw.put("dirty", 1);
                id = db.insertOrThrow("raw_contacts", null, raw);
            }
            case DATA -> {
                id = db.insertOrThrow("data", null, values);
                touch(db, values.getAsLong("raw_contact_id"), sync);
            }
            case SYNCSTATE -> {
                // One row per account: a new one replaces it.
                id = db.insertWithOnConflict("syncstate", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                return ContentUris.withAppendedId(ContactsContract.SyncState.CONTENT_URI, id);
            }
            default -> throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        Uri base = uri.buildUpon().clearQuery().build();
        changed(base);
        return ContentUris.withAppendedId(base, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean sync = syncAdapter(uri);
        String table = table(uri);
        List<long[]> rows = rows(db, target(uri).and(selection, args), table);
        for (long[] row : rows) {
            db.update(table, values, "_id=?", new String[]{String.valueOf(row[0])});
            touch(db, row[1], sync);
        }
        changed(uri);
        return rows.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean sync = syncAdapter(uri);
        String table = table(uri);
        List<long[]> rows = rows(db, target(uri).and(selection, args), table);
        for (long[] row : rows) {
            String[] id = {String.valueOf(row[0])};
            if (table.equals("data")) {
                db.delete("data", "_id=?", id);
            } else if (sync) {
                db.delete("data", "raw_contact_id=?", id);
                db.delete("raw_contacts", "_id=?", id);
                continue;
            } else {
                ContentValues deleted = new ContentValues();
                deleted.put("deleted", 1);
                db.update("raw_contacts", deleted, "_id=?", id);
            }
            touch(db, row[1], sync);
        }
        changed(uri);
        return rows.size();
    }

    /** The table of a raw contact or data URI, the only ones written to besides syncstate. */
    private static String table(Uri uri) {
        return switch (URIS.match(uri)) {
            case RAWS, RAW -> "raw_contacts";
            case DATA, DATUM -> "data";
            default -> throw new IllegalArgumentException("Cannot write to " + uri);
        };
    }

    /** The _id and raw contact id of each row selected. */
    private static List<long[]> rows(SQLiteDatabase db, Target target, String table) {
        String raw = table.equals("data") ? "raw_contact_id" : "_id";
        List<long[]> rows = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(target.sql(new String[]{"_id", raw}, null), target.all())) {
            while (cursor.moveToNext()) rows.add(new long[]{cursor.getLong(0), cursor.getLong(1)});
        }
        return rows;
    }

    /** A raw contact changed: dirty unless a sync adapter made the change. */
    private static void touch(SQLiteDatabase db, long raw, boolean sync) {
        if (!sync) db.execSQL("UPDATE raw_contacts SET dirty = 1 WHERE _id = ?", new Object[]{raw});
    }

    private static boolean syncAdapter(Uri uri) {
        return uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false);
    }

    /** Observers hear of a write at once, or of a batch's writes once it is committed. */
    private void changed(Uri uri) {
        if (!helper.getWritableDatabase().inTransaction()) notify(List.of(uri));
    }

    private void notify(List<Uri> uris) {
        Set<Uri> changed = new LinkedHashSet<>();
        changed.add(Contacts.CONTENT_URI);
        for (Uri uri : uris) changed.add(uri.buildUpon().clearQuery().build());
        for (Uri uri : changed) getContext().getContentResolver().notifyChange(uri, null);
    }

    /** All of a batch or none of it; back references are resolved by ContentProvider. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentProviderResult[] results;
        db.beginTransaction();
        try {
            results = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        List<Uri> uris = new ArrayList<>();
        for (ContentProviderOperation operation : operations) uris.add(operation.getUri());
        notify(uris);
        return results;
    }

    /** A contact's photo, contacts/#/photo: the bytes of its photo row. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (URIS.match(uri) != PHOTO) throw new FileNotFoundException("No file at " + uri);
        byte[] photo = null;
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(PHOTO_OF,
                new String[]{uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE})) {
            if (cursor.moveToFirst()) photo = cursor.getBlob(0);
        }
        if (photo == null) throw new FileNotFoundException("No photo at " + uri);
        try {
            File temp = File.createTempFile("photo", ".jpg", getContext().getCacheDir());
            Files.write(temp.toPath(), photo);
            RandomAccessFile file = new RandomAccessFile(temp, "r");
            temp.delete();
            // Robolectric closes a ParcelFileDescriptor.open descriptor by reflecting into
            // java.io.FileDescriptor, which Java 17 refuses; this one closes its own file.
            return new ParcelFileDescriptor((ParcelFileDescriptor) null) {
                @Override
                public FileDescriptor getFileDescriptor() {
                    try {
                        return file.getFD();
                    } catch (IOException failed) {
                        throw new UncheckedIOException(failed);
                    }
                }

                @Override
                public void close() throws IOException {
                    file.close();
                }
            };
        } catch (IOException failed) {
            throw new FileNotFoundException(failed.getMessage());
        }
    }
}
