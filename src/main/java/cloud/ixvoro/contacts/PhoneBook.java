package cloud.ixvoro.contacts;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.SyncState;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The phone's Android address book, bridged to Ixvoro. A person is a contact made of several
 * raw contacts (one per source account), each carrying its own data rows; a supercard merges them.
 * Data rows map onto {@link Rows} values.
 */
final class PhoneBook {
    static final String ACCOUNT_TYPE = "com.ixvoro.account";
    static final String AUTHORITY = ContactsContract.AUTHORITY;
    static final String[] PERMISSIONS = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    /**
     * In seconds: one periodic sync per hour.
     */
    private static final long PERIOD = 3600;

    private PhoneBook() {
    }

    static boolean permitted(Context context) {
        for (String permission : PERMISSIONS) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("phone", Context.MODE_PRIVATE);
    }

    static Account account(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        // The first account of the type is used, or null when there is none.
        return accounts.length == 0 ? null : accounts[0];
    }

    /**
     * Sync counts as on only with an account, every permission, syncable above 0 and automatic
     * sync set.
     */
    static boolean syncOn(Context context) {
        Account account = account(context);
        return account != null && permitted(context)
                && ContentResolver.getIsSyncable(account, AUTHORITY) > 0
                && ContentResolver.getSyncAutomatically(account, AUTHORITY);
    }

    /** The user chose to sync: enable (idempotently) and kick a pass. */
    static void enableSync(Context context, Account account) {
        // Set on both enable and disable: it records that the user has chosen, not which way.
        prefs(context).edit().putBoolean("chosen", true).apply();
        ContentResolver.setIsSyncable(account, AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
        // Periodic syncs are matched by account, authority and extras, so Bundle.EMPTY here must
        // match the one passed to removePeriodicSync. PERIOD is in seconds.
        ContentResolver.addPeriodicSync(account, AUTHORITY, Bundle.EMPTY, PERIOD);
        requestSync(context);
    }

    /** The user chose to stop: drop ixvoro contacts and reset sync state. */
    static void disableSync(Context context, Account account) throws Exception {
        // Removing "synced" makes lastSync report 0 until the next pass.
        prefs(context).edit().putBoolean("chosen", true).remove("synced").apply();
        ContentResolver.setSyncAutomatically(account, AUTHORITY, false);
        ContentResolver.removePeriodicSync(account, AUTHORITY, Bundle.EMPTY);
        // Any pass in progress is cancelled before its contacts are deleted.
        ContentResolver.cancelSync(account, AUTHORITY);
        // The sync-adapter URI makes this delete remove the rows outright instead of only flagging
        // them deleted.
        context.getContentResolver().delete(asSyncAdapter(RawContacts.CONTENT_URI, account),
                RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?",
                new String[]{account.name, account.type});
        try (ContentProviderClient client = context.getContentResolver()
                .acquireContentProviderClient(AUTHORITY)) {
            if (client != null) {
                // Stores no sync-state data for the account.
                SyncState.set(client, account, null);
            }
        }
    }

    /** Request an expedited manual pass when sync is on. */
    static void requestSync(Context context) {
        Account account = account(context);
        if (account != null && syncOn(context)) {
            Bundle extras = new Bundle();
            // A manual, expedited request runs now rather than waiting for the scheduler.
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(account, AUTHORITY, extras);
        }
    }

    static long lastSync(Context context) {
        // 0 when never synced, or after sync was disabled.
        return prefs(context).getLong("synced", 0);
    }

    /** The stored outcome of the last sync, or null. */
    static String lastError(Context context) {
        return prefs(context).getString("error", null);
    }

    static Uri asSyncAdapter(Uri uri, Account account) {
        // The provider requires the account name and type alongside the sync-adapter flag.
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).build();
    }

    /** Whether each contacts sync adapter's account type supports uploading. */
    private static Map<String, Boolean> uploading() {
        Map<String, Boolean> types = new HashMap<>();
        for (SyncAdapterType type : ContentResolver.getSyncAdapterTypes()) {
            if (AUTHORITY.equals(type.authority)) {
                // An adapter that cannot upload cannot push local edits, so raw contacts of its
                // account type are treated as read-only.
                types.put(type.accountType, type.supportsUploading());
            }
        }
        return types;
    }

    static List<JSONObject> contacts(Context context, boolean ixvoro) throws Exception {
        // 0 means no restriction to a single contact.
        return read(context, ixvoro, 0);
    }

    /** The supercard of one contact, or null when it does not exist on the phone. */
    static JSONObject contact(Context context, long contact) throws Exception {
        // Paired contacts are included so any device contact can be found.
        List<JSONObject> cards = read(context, true, contact);
        return cards.isEmpty() ? null : cards.get(0);
    }

    /** One raw contact: the source account it lives in, read-only when the system cannot upload. */
    private static final class Raw {
        final long id;
        final long contact;
        final String type;
        final String name;
        final boolean editable;

        Raw(long id, long contact, String type, String name, boolean editable) {
            this.id = id;
            this.contact = contact;
            this.type = type;
            this.name = name;
            this.editable = editable;
        }

        boolean ixvoro() {
            return ACCOUNT_TYPE.equals(type);
        }
    }

    /**
     * Every contact as a supercard: the data rows of its non-deleted editable raw contacts, merged
     * into a card with device metadata under {@code ixvoro:device}. Contacts having a Ixvoro
     * raw contact are skipped unless {@code ixvoro} is set; contacts without any editable raw
     * contact are skipped. {@code one} restricts to a single contact.
     */
    private static List<JSONObject> read(Context context, boolean ixvoro, long one) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        Map<String, Boolean> upload = uploading();
        Map<Long, List<Raw>> byContact = new LinkedHashMap<>();
        // one > 0 restricts the query to that contact, and 0 means all. The id is a long, so
        // concatenating it adds no quoting problem.
        String where = RawContacts.DELETED + "=0" + (one > 0 ? " AND " + RawContacts.CONTACT_ID + "=" + one : "");
        try (Cursor cursor = resolver.query(RawContacts.CONTENT_URI, new String[]{
                RawContacts._ID, RawContacts.CONTACT_ID, RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME},
                where, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // A missing or unknown account type counts as editable.
                String type = cursor.getString(2);
                // Account types without a contacts sync adapter, such as phone-only contacts, are
                // editable. The containsKey check comes first so get never unboxes null.
                boolean editable = type == null || !upload.containsKey(type) || upload.get(type);
                Raw raw = new Raw(cursor.getLong(0), cursor.getLong(1), type, cursor.getString(3), editable);
                byContact.computeIfAbsent(raw.contact, key -> new ArrayList<>()).add(raw);
            }
        }
        Map<Long, Raw> sources = new HashMap<>();
        Map<Long, String> sourceById = new HashMap<>();
        for (Map.Entry<Long, List<Raw>> person : byContact.entrySet()) {
            boolean synced = false;
            for (Raw raw : person.getValue()) {
                // A contact counts as paired as soon as any of its raw contacts is a Ixvoro one.
                synced = synced || raw.ixvoro();
            }
            if (synced && !ixvoro) {
                continue;
            }
            for (Raw raw : person.getValue()) {
                if (raw.editable) {
                    sources.put(raw.id, raw);
                }
            }
        }
        if (sources.isEmpty()) {
            return new ArrayList<>();
        }
        // sourceById stays empty unless paired contacts are included, so "ixvoro" only appears
        // in the metadata then.
        if (ixvoro) {
            // The Ixvoro source ids (sourceid) of each contact.
            try (Cursor ids = resolver.query(RawContacts.CONTENT_URI,
                    new String[]{RawContacts.CONTACT_ID, RawContacts.SOURCE_ID},
                    where + " AND " + RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.SOURCE_ID
                            + " IS NOT NULL", new String[]{ACCOUNT_TYPE}, null)) {
                while (ids != null && ids.moveToNext()) {
                    // If a contact has several Ixvoro raw contacts with a sourceid, the last one
                    // read wins.
                    sourceById.put(ids.getLong(0), ids.getString(1));
                }
            }
        }
        Map<Long, List<Rows.Row>> rows = new HashMap<>();
        // The layout is four fixed columns, then Rows.COLUMNS from index 4. The copy below and the
        // read at i + 4 must stay aligned with it.
        String[] projection = new String[4 + Rows.COLUMNS.length];
        projection[0] = Data._ID;
        projection[1] = Data.RAW_CONTACT_ID;
        projection[2] = Data.MIMETYPE;
        projection[3] = Data.IS_PRIMARY;
        System.arraycopy(Rows.COLUMNS, 0, projection, 4, Rows.COLUMNS.length);
        StringBuilder kinds = new StringBuilder();
        for (String kind : Rows.KINDS) {
            // One placeholder per kind; three kinds give "?,?,?".
            kinds.append(kinds.length() == 0 ? "" : ",").append('?');
        }
        String dataWhere = Data.MIMETYPE + " IN (" + kinds + ")" + (one > 0 ? " AND "
                + Data.CONTACT_ID + "=" + one : "");
        try (Cursor cursor = resolver.query(Data.CONTENT_URI, projection, dataWhere,
                Rows.KINDS.toArray(new String[0]), Data.RAW_CONTACT_ID + "," + Data.IS_PRIMARY + " DESC,"
                        + Data._ID)) {
            while (cursor != null && cursor.moveToNext()) {
                Raw source = sources.get(cursor.getLong(1));
                // Rows of read-only raw contacts, or of contacts skipped above, are dropped.
                if (source == null) {
                    continue;
                }
                Rows.Row row = new Rows.Row(cursor.getString(2), null);
                row.id = cursor.getLong(0);
                row.raw = source.id;
                row.primary = cursor.getInt(3) != 0;
                for (int i = 0; i < Rows.COLUMNS.length; i++) {
                    row.put(Rows.COLUMNS[i], cursor.getString(i + 4));
                }
                // Rows are grouped by contact, not by raw contact, so all editable raws merge into
                // one card.
                rows.computeIfAbsent(source.contact, key -> new ArrayList<>()).add(row);
            }
        }
        List<JSONObject> cards = new ArrayList<>();
        try (Cursor cursor = resolver.query(Contacts.CONTENT_URI, new String[]{
                Contacts._ID, Contacts.LOOKUP_KEY, Contacts.PHOTO_THUMBNAIL_URI, Contacts.STARRED},
                one > 0 ? Contacts._ID + "=" + one : null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                long contact = cursor.getLong(0);
                List<Raw> sourced = byContact.get(contact);
                // Contacts whose raw contacts are all deleted have no entry and are skipped.
                if (sourced == null) {
                    continue;
                }
                List<Raw> editable = new ArrayList<>();
                for (Raw raw : sourced) {
                    if (sources.containsKey(raw.id)) {
                        editable.add(raw);
                    }
                }
                if (editable.isEmpty()) {
                    continue;
                }
                // A contact with editable raws but no matching rows still yields a card.
                List<Rows.Row> own = dedupe(rows.getOrDefault(contact, new ArrayList<>()));
                JSONObject card = Rows.toCard(own);
                card.put("id", "device:" + contact);
                // The write target: the name row's raw, else the first non-Ixvoro editable raw,
                // else the first editable raw.
                long nameRow = 0;
                // 0 means none found yet; provider ids are positive.
                long primary = 0;
                for (Rows.Row row : own) {
                    if (StructuredName.CONTENT_ITEM_TYPE.equals(row.mime)) {
                        nameRow = row.id;
                        primary = row.raw;
                        break;
                    }
                }
                if (primary == 0) {
                    for (Raw raw : editable) {
                        if (!raw.ixvoro()) {
                            primary = raw.id;
                            break;
                        }
                    }
                }
                if (primary == 0) {
                    // editable cannot be empty here, because of the check above.
                    primary = editable.get(0).id;
                }
                // The editable raw contacts and their account labels: Ixvoro, the account name,
                // else the phone itself.
                JSONArray raws = new JSONArray();
                JSONArray accounts = new JSONArray();
                Set<String> named = new HashSet<>();
                for (Raw raw : editable) {
                    raws.put(raw.id);
                    String name = raw.ixvoro() ? "Ixvoro"
                            : (raw.name != null && !raw.name.isEmpty() ? raw.name : "Téléphone");
                    // The set collapses repeated labels, so two phone-only raws give a single
                    // "Téléphone".
                    if (named.add(name)) {
                        accounts.put(name);
                    }
                }
                JSONObject meta = new JSONObject().put("contact", contact)
                        .put("lookup", cursor.getString(1)).put("raws", raws).put("primary", primary)
                        .put("accounts", accounts);
                if (nameRow > 0) {
                    meta.put("name", nameRow);
                }
                if (sourceById.containsKey(contact)) {
                    meta.put("ixvoro", sourceById.get(contact));
                }
                card.put(Rows.DEVICE, meta);
                String photo = cursor.getString(2);
                if (photo != null) {
                    card.put("media", new JSONObject().put("photo", new JSONObject()
                            .put("@type", "Media").put("kind", "photo").put("uri", photo)));
                }
                cards.add(card);
            }
        }
        return cards;
    }

    /**
     * Strip duplicate rows: rows with the same signature (whitespace, dots, parentheses and
     * hyphens ignored) and every name row but the first one. Order is preserved.
     */
    private static List<Rows.Row> dedupe(List<Rows.Row> rows) {
        List<Rows.Row> kept = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        boolean name = false;
        for (Rows.Row row : rows) {
            // Only the first name row survives, even when a later one differs.
            if (StructuredName.CONTENT_ITEM_TYPE.equals(row.mime)) {
                if (name) {
                    continue;
                }
                name = true;
            }
            // The signature is normalised before comparison, so "06.12-34 (56)" and "06 1234 56"
            // both become "06123456" and only the first is kept.
            if (seen.add(row.signature().replaceAll("[\\s.()-]", ""))) {
                kept.add(row);
            }
        }
        return kept;
    }

    /** The device contact an intent's URI points to, or 0. */
    static long contactId(Context context, Uri uri) {
        if (uri == null) {
            return 0;
        }
        ContentResolver resolver = context.getContentResolver();
        try {
            List<String> segments = uri.getPathSegments();
            if (segments.isEmpty()) {
                return 0;
            }
            // On the "contacts" authority, the last path segment is read as a raw contact id.
            if ("contacts".equals(uri.getAuthority())) {
                return column(resolver, RawContacts.CONTENT_URI, RawContacts.CONTACT_ID,
                        RawContacts._ID + "=?", segments.get(segments.size() - 1));
            }
            switch (segments.get(0)) {
                case "contacts":
                    if (segments.size() >= 2 && "lookup".equals(segments.get(1))) {
                        Uri target = Contacts.lookupContact(resolver, uri);
                        return target == null ? 0 : ContentUris.parseId(target);
                    }
                    // A non-numeric segment throws NumberFormatException, which is caught below
                    // and gives 0.
                    return segments.size() >= 2 ? Long.parseLong(segments.get(1)) : 0;
                case "data":
                    return segments.size() >= 2 ? column(resolver, Data.CONTENT_URI, Data.CONTACT_ID,
                            Data._ID + "=?", segments.get(1)) : 0;
                case "raw_contacts":
                    return segments.size() >= 2 ? column(resolver, RawContacts.CONTENT_URI,
                            RawContacts.CONTACT_ID, RawContacts._ID + "=?", segments.get(1)) : 0;
                default:
                    return 0;
            }
        } catch (RuntimeException failure) {
            return 0;
        }
    }

    private static long column(ContentResolver resolver, Uri uri, String name, String where, String arg) {
        try (Cursor cursor = resolver.query(uri, new String[]{name}, where, new String[]{arg}, null)) {
            // No matching row yields 0.
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    /** The Ixvoro id a device contact is paired with (sourceid of its ixvoro raw), or null. */
    static String ixvoroId(Context context, long contact) {
        try (Cursor cursor = context.getContentResolver().query(RawContacts.CONTENT_URI,
                new String[]{RawContacts.SOURCE_ID},
                RawContacts.CONTACT_ID + "=? AND " + RawContacts.ACCOUNT_TYPE + "=? AND "
                + RawContacts.DELETED + "=0 AND " + RawContacts.SOURCE_ID + " IS NOT NULL",
                new String[]{String.valueOf(contact), ACCOUNT_TYPE}, null)) {
            return cursor == null || !cursor.moveToFirst() ? null : cursor.getString(0);
        }
    }

    /** The device contact of a Ixvoro id (ixvoro raw sourceid), or 0 when absent. */
    static long contactOf(Context context, String id) {
        // The account type is a constant, and the caller's id is bound as an argument.
        return column(context.getContentResolver(), RawContacts.CONTENT_URI, RawContacts.CONTACT_ID,
                RawContacts.ACCOUNT_TYPE + "='" + ACCOUNT_TYPE + "' AND " + RawContacts.DELETED
                        + "=0 AND " + RawContacts.SOURCE_ID + "=?", id);
    }

    /** The lookup URI of a contact, or its plain URI when none is found. */
    static Uri lookupUri(Context context, long contact) {
        Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contact);
        Uri lookup = Contacts.getLookupUri(context.getContentResolver(), uri);
        // getLookupUri gives null when the contact is not found.
        return lookup == null ? uri : lookup;
    }

    static Uri dataUri(long id) {
        return ContentUris.withAppendedId(Data.CONTENT_URI, id);
    }

    /**
     * Apply the edited supercard to the device contact: removed rows are deleted, edited ones
     * updated, added ones inserted under the primary raw contact.
     */
    static void update(Context context, JSONObject base, JSONObject edited) throws Exception {
        // New rows go to the write target that read chose.
        long primary = base.getJSONObject(Rows.DEVICE).getLong("primary");
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        for (Rows.Change change : Rows.changes(base, Rows.applied(base, edited))) {
            if (change.delete()) {
                batch.add(ContentProviderOperation.newDelete(dataUri(change.id)).build());
            } else if (change.id > 0) {
                // A positive id is an existing data row, updated with blanking on.
                batch.add(ContentProviderOperation.newUpdate(dataUri(change.id))
                        .withValues(values(change.row, true)).build());
            } else {
                batch.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValue(Data.RAW_CONTACT_ID, primary)
                        .withValue(Data.MIMETYPE, change.row.mime)
                        .withValues(values(change.row, false)).build());
            }
        }
        // An empty change list touches nothing.
        if (!batch.isEmpty()) {
            context.getContentResolver().applyBatch(AUTHORITY, batch);
        }
    }

    /** Insert a new local contact and return its device contact id. */
    static long insert(Context context, JSONObject card) throws Exception {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // A null account type and name make this a local, phone-only raw contact.
        batch.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build());
        for (Rows.Row row : Rows.fromCard(card)) {
            batch.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, row.mime)
                    .withValues(values(row, false))
                    .build());
        }
        ContentProviderResult[] results = context.getContentResolver()
                .applyBatch(AUTHORITY, batch);
        // results[0] is that same raw contact insert; its URI ends in the new raw contact id.
        long raw = ContentUris.parseId(results[0].uri);
        // The contact id comes from the provider's aggregation of the new raw contact, and is 0 if
        // no row is found.
        return column(context.getContentResolver(), RawContacts.CONTENT_URI, RawContacts.CONTACT_ID,
                RawContacts._ID + "=?", String.valueOf(raw));
    }

    /** Delete every raw contact listed on the card. */
    static void delete(Context context, JSONObject card) throws Exception {
        JSONArray raws = card.getJSONObject(Rows.DEVICE).getJSONArray("raws");
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // A delete without the sync-adapter flag only marks each raw contact deleted, so its own
        // account can still sync the removal. read then skips it through DELETED=0.
        for (int i = 0; i < raws.length(); i++) {
            batch.add(ContentProviderOperation.newDelete(
                    ContentUris.withAppendedId(RawContacts.CONTENT_URI, raws.getLong(i))).build());
        }
        context.getContentResolver().applyBatch(AUTHORITY, batch);
    }

    /** A data row as the provider stores it; {@code blank} first clears every known column. */
    static ContentValues values(Rows.Row row, boolean blank) {
        ContentValues values = new ContentValues();
        // Clearing every known column first means an update drops values the edited row no longer
        // carries, instead of leaving them stale.
        if (blank) {
            for (String column : Rows.COLUMNS) {
                values.putNull(column);
            }
        }
        for (Map.Entry<String, String> field : row.values.entrySet()) {
            values.put(field.getKey(), field.getValue());
        }
        if (row.primary) {
            // The shared Data column applies to every kind. A false flag writes nothing.
            values.put(Data.IS_PRIMARY, 1);
        }
        return values;
    }

    /** A device card to push to the server, with a content:// photo inlined as a JPEG data: URI. */
    static JSONObject forIxvoro(Context context, JSONObject card) throws Exception {
        JSONObject out = Rows.forIxvoro(card);
        String uri = Cards.photo(card);
        if (uri.startsWith("content://")) {
            try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri))) {
                Bitmap photo = in == null ? null : BitmapFactory.decodeStream(in);
                if (photo != null) {
                    // Downscaled to at most 256 px and recompressed.
                    float scale = Math.min(1f, 256f / Math.max(photo.getWidth(), photo.getHeight()));
                    if (scale < 1f) {
                        photo = Bitmap.createScaledBitmap(photo, Math.round(photo.getWidth() * scale),
                                Math.round(photo.getHeight() * scale), true);
                    }
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    photo.compress(Bitmap.CompressFormat.JPEG, 85, bytes);
                    out.put("media", new JSONObject().put("photo", new JSONObject()
                            .put("@type", "Media").put("kind", "photo")
                            .put("mediaType", "image/jpeg")
                            .put("uri", "data:image/jpeg;base64,"
                                    + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP))));
                }
            } catch (Exception | OutOfMemoryError detail) {
                // Best effort: push without photo rather than not at all.
            }
        }
        return out;
    }
}
