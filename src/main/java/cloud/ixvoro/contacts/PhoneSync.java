/*
 * Runs a two-way sync between the Android contacts provider for one account and a JMAP ContactCard
 * server reached through Jmap. run checks that the account still matches the server subject,
 * uploads locally dirty or deleted raw contacts, then downloads remote changes since the saved
 * state. Provider writes are queued in ops and applied in batches by flush, which both upload and
 * download call at their end. Each raw contact keeps the card id in sourceid, a short card hash in
 * sync1, the canonical card JSON without media in sync2 as the base for patches, and the photo URL
 * in sync3. The sync state blob stores subject and state so the next run can ask only for changes.
 */
package cloud.ixvoro.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhoneSync {
    /**
     * A batch is applied once it reaches 300 operations or about 400 KiB (409600 bytes) of
     * estimated payload.
     */
    private static final int FLUSH_OPS = 300, FLUSH_BYTES = 400 * 1024;
    private final Context context;
    private final Account account;
    private final ContentProviderClient provider;
    private final Jmap jmap;
    private final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
    /**
     * Rough size of the queued payload: photos add their JPEG length, each written contact 2048
     * and each deletion 256; flush resets it.
     */
    private int bytes;

    PhoneSync(Context context, Account account, ContentProviderClient provider) {
        this.context = context;
        this.account = account;
        this.provider = provider;
        jmap = new Jmap(context);
    }

    void run(SyncResult result) throws Exception {
        // The session is needed first because the subject check below compares against
        // jmap.subject; a SecurityException leaves bound null and skips the check.
        jmap.acquireSession();
        String bound = null;
        try { bound = AccountManager.get(context).getUserData(account, "subject"); }
        catch (SecurityException ignored) { }
        if (bound != null && !bound.equals(jmap.subject))
            throw new Jmap.AccountRequired("Le compte Android a changé.");
        jmap.connect();
        // The saved state is reused only if it was recorded for the same subject; otherwise since
        // stays null and download falls back to a full listing.
        JSONObject old = state();
        String since = old != null && jmap.subject.equals(old.optString("subject"))
                ? old.optString("state", null) : null;
        // Upload goes first so local edits reach the server; the ids it returns are refetched by
        // download so the local copy, hash and dirty flag follow the server's result.
        Set<String> uploaded = upload(locals(), result);
        download(since, uploaded, result);
        // Only reached when both phases succeed, so a stored error message is cleared only on a
        // complete sync.
        PhoneBook.prefs(context).edit().putLong("synced", System.currentTimeMillis())
                .remove("error").apply();
    }

    /**
     * Keys are the sourceid, or "new:" plus the row id for contacts never uploaded, so unsent
     * contacts don't collide; with a duplicate sourceid the later row wins.
     */
    private Map<String, Local> locals() throws Exception {
        Map<String, Local> out = new HashMap<>();
        try (Cursor c = provider.query(PhoneBook.asSyncAdapter(ContactsContract.RawContacts.CONTENT_URI,
                account), new String[]{"_id", "sourceid", "sync1", "sync2", "sync3", "dirty",
                "deleted"}, "account_name=? AND account_type=?",
                new String[]{account.name, account.type}, null)) {
            while (c != null && c.moveToNext()) {
                Local local = new Local(c.getLong(0), c.getString(1), c.getString(2),
                        c.getString(3), c.getString(4), c.getInt(5) != 0, c.getInt(6) != 0);
                out.put(local.source == null ? "new:" + local.raw : local.source, local);
            }
        }
        return out;
    }

    /**
     * Deleted contacts are destroyed remotely and removed locally, new ones are created in the
     * default book, and edited ones send a patch computed against the stored snapshot; an empty
     * patch makes no server call but the id is still returned.
     */
    private Set<String> upload(Map<String, Local> locals, SyncResult result) throws Exception {
        Set<String> touched = new LinkedHashSet<>();
        String book = null;
        for (Local local : locals.values()) {
            if (!local.dirty && !local.deleted) continue;
            if (local.deleted) {
                if (local.source != null) {
                    JSONObject response = jmap.attempt("ContactCard/set", new JSONObject()
                            .put("destroy", new JSONArray().put(local.source)));
                    JSONObject failed = response.optJSONObject("notDestroyed");
                    // A notFound failure counts as already gone, so the local row is still
                    // removed.
                    if (failed != null && failed.optJSONObject(local.source) != null &&
                            !"notFound".equals(failed.getJSONObject(local.source).optString("type")))
                        throw new IOException("Suppression refusée : " + failed);
                }
                deleteRaw(local.raw);
                result.stats.numDeletes++;
                continue;
            }
            List<Rows.Row> rows = rows(local.raw);
            if (local.source == null) {
                // A new contact with no supported data rows is left as is and nothing is created.
                if (rows.isEmpty()) continue;
                // The default book is looked up at most once per run, and only when something is
                // created.
                if (book == null) book = jmap.defaultBook();
                String id = jmap.create(Rows.forIxvoro(Rows.toCard(rows)), book);
                // The card id is written straight away rather than queued, so later steps of this
                // run see the link.
                provider.update(PhoneBook.asSyncAdapter(ContentUris.withAppendedId(
                        ContactsContract.RawContacts.CONTENT_URI, local.raw), account),
                        values("sourceid", id), null, null);
                touched.add(id);
                result.stats.numInserts++;
                continue;
            }
            JSONObject base = new JSONObject(local.snapshot == null ? "{}" : local.snapshot);
            JSONObject patch = Rows.patch(base, rows);
            if (patch.length() > 0) {
                JSONObject response = jmap.attempt("ContactCard/set", new JSONObject()
                        .put("update", new JSONObject().put(local.source, patch)));
                JSONObject failed = response.optJSONObject("notUpdated");
                if (failed != null && failed.optJSONObject(local.source) != null) {
                    // The card no longer exists on the server, so the local contact is removed and
                    // its local edits are dropped.
                    if ("notFound".equals(failed.getJSONObject(local.source).optString("type"))) {
                        deleteRaw(local.raw);
                        result.stats.numDeletes++;
                        continue;
                    }
                    throw new IOException("Modification refusée : " + failed);
                }
                result.stats.numUpdates++;
            }
            touched.add(local.source);
        }
        // Queued deletions must be applied before download rereads the local rows.
        flush();
        return touched;
    }

    private List<Rows.Row> rows(long raw) throws Exception {
        List<Rows.Row> out = new ArrayList<>();
        // Column layout is 0 _id, 1 mimetype, 2 is_primary, then Rows.COLUMNS from index 3, so
        // COLUMNS[i] is read at 3 + i.
        String[] cols = new String[3 + Rows.COLUMNS.length];
        cols[0] = "_id";
        cols[1] = "mimetype";
        cols[2] = "is_primary";
        System.arraycopy(Rows.COLUMNS, 0, cols, 3, Rows.COLUMNS.length);
        try (Cursor c = provider.query(PhoneBook.asSyncAdapter(ContactsContract.Data.CONTENT_URI, account),
                cols, "raw_contact_id=?", new String[]{String.valueOf(raw)}, "_id")) {
            while (c != null && c.moveToNext()) {
                // Rows of kinds outside Rows.KINDS are skipped, so they never take part in the
                // patch.
                if (!Rows.KINDS.contains(c.getString(1))) continue;
                Rows.Row row = new Rows.Row(c.getString(1), null);
                row.id = c.getLong(0);
                row.raw = raw;
                row.primary = c.getInt(2) != 0;
                for (int i = 0; i < Rows.COLUMNS.length; i++)
                    row.put(Rows.COLUMNS[i], c.getString(3 + i));
                out.add(row);
            }
        }
        return out;
    }

    private void download(String since, Set<String> mine, SyncResult result) throws Exception {
        // Ids touched by upload are always fetched, in addition to whatever the change log
        // reports.
        Set<String> fetch = new LinkedHashSet<>(mine);
        Set<String> deleted = new LinkedHashSet<>();
        String state = null;
        Set<String> previous = null;
        if (since != null) {
            String token = since;
            boolean more = true;
            try {
                // Pages through ContactCard/changes 500 at a time, feeding each newState back as
                // sinceState until hasMoreChanges is false; state is set only after the last page.
                while (more) {
                    JSONObject changes = jmap.call("ContactCard/changes", new JSONObject()
                            .put("sinceState", token).put("maxChanges", 500));
                    for (String key : new String[]{"created", "updated"}) {
                        JSONArray ids = changes.optJSONArray(key);
                        if (ids == null) continue;
                        for (int i = 0; i < ids.length(); i++) fetch.add(ids.getString(i));
                    }
                    JSONArray removed = changes.optJSONArray("destroyed");
                    if (removed != null) for (int i = 0; i < removed.length(); i++)
                        deleted.add(removed.getString(i));
                    token = changes.getString("newState");
                    more = changes.optBoolean("hasMoreChanges");
                }
                state = token;
            } catch (Jmap.MethodError error) {
                // cannotCalculateChanges leaves state null and falls through to the full listing;
                // any other method error ends the sync.
                if (!"cannotCalculateChanges".equals(error.type)) throw error;
            }
        }
        List<JSONObject> remote;
        if (state == null) {
            // No usable change state: compare against the full card list.
            JSONObject all = jmap.call("ContactCard/get", new JSONObject().put("ids", new JSONArray()));
            state = all.getString("state");
            remote = jmap.cards();
            // In full mode every local contact whose card id is missing from this set is removed
            // in the final loop.
            previous = new LinkedHashSet<>();
            for (JSONObject card : remote) previous.add(card.getString("id"));
            for (String source : mine) if (!previous.contains(source)) deleted.add(source);
        } else {
            // Destroyed ids are not requested; any uploaded id the server does not return is
            // treated as deleted.
            fetch.removeAll(deleted);
            remote = jmap.get(new JSONArray(fetch));
            Set<String> found = new LinkedHashSet<>();
            for (JSONObject card : remote) found.add(card.getString("id"));
            for (String source : mine) if (!found.contains(source)) deleted.add(source);
        }
        // Reread because upload assigned sourceids and queued deletions that flush has applied.
        Map<String, Local> locals = locals();
        for (JSONObject card : remote) {
            String source = card.getString("id");
            Local local = locals.get(source);
            // Group cards are never stored as contacts; a local row already linked to one is
            // removed.
            if (Cards.isGroup(card)) {
                if (local != null) {
                    deleteRaw(local.raw);
                    result.stats.numDeletes++;
                }
                continue;
            }
            // A contact dirty again but not uploaded in this run is skipped so its local edits
            // survive until a later upload.
            if (local != null && local.dirty && !mine.contains(source)) continue;
            String hash = hash(card);
            if (local == null) {
                write(card, hash, -1, null);
                result.stats.numInserts++;
            } else if (!hash.equals(local.hash) || mine.contains(source)) {
                write(card, hash, local.raw, local.photo);
                result.stats.numUpdates++;
            }
        }
        for (Local local : locals.values()) {
            if (local.source != null && (deleted.contains(local.source) ||
                    previous != null && !previous.contains(local.source))) {
                deleteRaw(local.raw);
                result.stats.numDeletes++;
            }
        }
        flush();
        // Saved only after the final flush succeeded, so a failed run repeats from the older
        // state.
        JSONObject position = new JSONObject().put("subject", jmap.subject).put("state", state);
        ContactsContract.SyncState.set(provider, account,
                position.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * raw < 0 inserts a new raw contact; otherwise the existing one is updated, its data rows of
     * Rows.KINDS are replaced, and previous is its stored photo URL used to skip unchanged photos.
     */
    private void write(JSONObject card, String hash, long raw, String previous) throws Exception {
        JSONObject snapshot = new JSONObject(card.toString());
        snapshot.remove("media");
        String photo = Cards.photo(card);
        // Index of the raw contact insert within ops; data() uses it as a back reference, which
        // stays valid because flush is only checked at the end of this method.
        int insert = ops.size();
        if (raw < 0) {
            ops.add(ContentProviderOperation.newInsert(PhoneBook.asSyncAdapter(
                    ContactsContract.RawContacts.CONTENT_URI, account))
                    .withValue("account_name", account.name)
                    .withValue("account_type", account.type)
                    .withValue("sourceid", card.getString("id"))
                    .withValue("sync1", hash)
                    .withValue("sync2", Rows.canonical(snapshot))
                    .withValue("sync3", photo)
                    .withYieldAllowed(true).build());
        } else {
            ops.add(ContentProviderOperation.newUpdate(PhoneBook.asSyncAdapter(ContentUris.withAppendedId(
                    ContactsContract.RawContacts.CONTENT_URI, raw), account))
                    .withValue("sync1", hash)
                    .withValue("sync2", Rows.canonical(snapshot))
                    .withValue("sync3", photo)
                    .withValue("dirty", 0)
                    .withYieldAllowed(true).build());
            // Builds one placeholder per kind; args[0] is the raw id and args[1..] the kinds, e.g.
            // three kinds give IN (?,?,?) with four arguments.
            StringBuilder marks = new StringBuilder();
            for (String ignored : Rows.KINDS)
                marks.append(marks.length() == 0 ? "" : ",").append('?');
            String[] args = new String[Rows.KINDS.size() + 1];
            args[0] = String.valueOf(raw);
            for (int i = 0; i < Rows.KINDS.size(); i++) args[i + 1] = Rows.KINDS.get(i);
            ops.add(ContentProviderOperation.newDelete(PhoneBook.asSyncAdapter(
                    ContactsContract.Data.CONTENT_URI, account))
                    .withSelection("raw_contact_id=? AND mimetype IN (" + marks + ")", args).build());
        }
        for (Rows.Row row : Rows.fromCard(card)) ops.add(data(raw, insert)
                .withValue("mimetype", row.mime).withValues(PhoneBook.values(row, false)).build());
        // A null previous URL counts as empty, so a card without a photo rewrites nothing; a
        // changed URL deletes the old photo row first.
        if (raw < 0 || !photo.equals(previous == null ? "" : previous)) {
            if (raw >= 0) ops.add(ContentProviderOperation.newDelete(PhoneBook.asSyncAdapter(
                    ContactsContract.Data.CONTENT_URI, account)).withSelection(
                    "raw_contact_id=? AND mimetype=?", new String[]{String.valueOf(raw),
                            ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE}).build());
            // If the photo cannot be loaded, no photo row is added.
            byte[] bitmap = photo(photo);
            if (bitmap != null) {
                ops.add(data(raw, insert).withValue("mimetype",
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, bitmap).build());
                bytes += bitmap.length;
            }
        }
        bytes += 2048;
        if (ops.size() >= FLUSH_OPS || bytes >= FLUSH_BYTES) flush();
    }

    /**
     * A new contact's data rows point back to the insert result at index insert; an existing one
     * uses its id directly.
     */
    private ContentProviderOperation.Builder data(long raw, int insert) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                PhoneBook.asSyncAdapter(ContactsContract.Data.CONTENT_URI, account));
        return raw < 0 ? builder.withValueBackReference(
                ContactsContract.Data.RAW_CONTACT_ID, insert)
                : builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, raw);
    }

    private void deleteRaw(long raw) throws Exception {
        ops.add(ContentProviderOperation.newDelete(PhoneBook.asSyncAdapter(ContentUris.withAppendedId(
                ContactsContract.RawContacts.CONTENT_URI, raw), account)).withYieldAllowed(true).build());
        bytes += 256;
        // Only the operation count triggers a flush here.
        if (ops.size() >= FLUSH_OPS) flush();
    }

    private void flush() throws Exception {
        if (ops.isEmpty()) return;
        // A copy is passed so clearing ops afterwards cannot affect the batch.
        provider.applyBatch(new ArrayList<>(ops));
        ops.clear();
        bytes = 0;
    }

    /**
     * Accepts data:image/ URIs, decoding the base64 after the first comma, or URLs under Jmap.HOST
     * fetched with a 4 MiB limit; anything else, or any failure including running out of memory,
     * gives null.
     */
    private byte[] photo(String url) {
        if (url.isEmpty()) return null;
        try {
            byte[] raw;
            if (url.startsWith("data:image/"))
                raw = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
            else if (url.startsWith(Jmap.HOST + "/"))
                raw = jmap.fetch(url, null, 4 * 1024 * 1024);
            else return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(raw, 0, raw.length, options);
            if (options.outWidth <= 0) return null;
            options.inSampleSize = 1;
            // Doubles the sample size while half the longer side is still at least 720, e.g.
            // 3000x2000 stops at 4 and decodes to 750x500.
            while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= 720)
                options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length, options);
            if (bitmap == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 88, out);
            return out.toByteArray();
        } catch (Exception | OutOfMemoryError failed) {
            return null;
        }
    }

    /**
     * Any failure to read or parse the saved state yields null, which makes the next download a
     * full listing.
     */
    private JSONObject state() {
        try {
            byte[] raw = ContactsContract.SyncState.get(provider, account);
            return raw == null ? null : new JSONObject(new String(raw, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * SHA-256 of the canonical card, keeping the first 12 bytes as 24 hex characters; media stays
     * included, so a photo change also changes the hash.
     */
    static String hash(JSONObject card) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(Rows.canonical(card).getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 12; i++) out.append(String.format("%02x", digest[i]));
        return out.toString();
    }

    private static ContentValues values(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        return values;
    }

    /**
     * One local raw contact: its row id, sourceid, sync1 hash, sync2 snapshot, sync3 photo URL,
     * and the provider's dirty and deleted flags.
     */
    private static final class Local {
        final long raw;
        final String source, hash, snapshot, photo;
        final boolean dirty, deleted;

        Local(long raw, String source, String hash, String snapshot, String photo,
                boolean dirty, boolean deleted) {
            this.raw = raw;
            this.source = source;
            this.hash = hash;
            this.snapshot = snapshot;
            this.photo = photo;
            this.dirty = dirty;
            this.deleted = deleted;
        }
    }
}
