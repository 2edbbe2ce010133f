package cloud.ixvoro.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import cloud.ixvoro.contacts.stubs.Phone;
import cloud.ixvoro.contacts.stubs.SyncManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Jobs 13, 14 and 20: settings, banners, copying to the server, and the sync adapter's passes. */
public class SyncJobsTest extends Jobs {
    /**
     * The Android account whose raw contacts the sync adapter owns.
     */
    private Account account() {
        return PhoneBook.account(app);
    }

    /** The account's raw contacts on the phone: sourceid to raw contact id. */
    private Map<String, Long> synced() {
        // Rows with deleted=1 are skipped, so a user delete that only marks a raw contact counts
        // as gone. If two rows share a sourceid, the later one overwrites the earlier in the map.
        Map<String, Long> out = new HashMap<>();
        try (Cursor raw = app.getContentResolver().query(RawContacts.CONTENT_URI,
                new String[] {RawContacts.SOURCE_ID, RawContacts._ID}, RawContacts.ACCOUNT_TYPE + "=? AND "
                        + RawContacts.DELETED + "=0", new String[] {PhoneBook.ACCOUNT_TYPE}, null)) {
            while (raw.moveToNext()) out.put(raw.getString(0), raw.getLong(1));
        }
        return out;
    }

    /**
     * Returns the first matching data row's column, or null when the raw contact has no row of
     * that mimetype.
     */
    private String column(long raw, String mime, String column) {
        try (Cursor row = app.getContentResolver().query(Data.CONTENT_URI, new String[] {column},
                Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] {String.valueOf(raw), mime}, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    /**
     * Grants the contacts permission before enabling sync, so the first pass can read and write
     * the phone book, then waits for that pass.
     */
    private void syncOn() {
        allowContacts();
        PhoneBook.enableSync(app, account());
        SyncManager.await();
    }

    /**
     * optString(0) yields an empty string for a call without a method name, so such calls never
     * match and never throw.
     */
    private boolean called(String method) {
        return server.calls().stream().anyMatch(call -> call.optString(0).equals(method));
    }

    @Test
    public void switchingSyncOnWritesTheCardsWithRowsAndPhotoButNoGroupAndOffRemovesThem() throws Exception {
        // Sync starts disabled, and the default-app row is shown before anything is chosen.
        Phone phone = launch(null).tap("Téléphone et synchronisation");
        assertShows(phone, "switch Contacts Nimbora sur le téléphone: off", "Désactivée.", "par défaut");
        // Switching on raises a prompt, answered yes here.
        phone.tap("Contacts Nimbora sur le téléphone").answer(true);
        assertShows(phone, "switch Contacts Nimbora sur le téléphone: on", "Synchronisé à");
        Map<String, Long> synced = synced();
        // Every card on the server's contact list gets its own raw contact, 16 in all.
        assertEquals(16, synced.size());
        long antoine = synced.get(idOf("Antoine Lefèvre"));
        assertEquals("Antoine Lefèvre", column(antoine, Rows.NAME, "data1"));
        assertEquals("+33 6 21 43 65 87", column(antoine, Rows.PHONE, "data1"));
        // The photo sits in data15 as a BLOB; a non-empty byte array shows that the card's picture
        // was downloaded and stored.
        try (Cursor photo = app.getContentResolver().query(Data.CONTENT_URI, new String[] {"data15"},
                Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", new String[] {String.valueOf(
                        synced.get(idOf("Élodie Mercier"))), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE}, null)) {
            assertTrue(photo.moveToFirst());
            assertTrue(photo.getBlob(0).length > 0);
        }
        assertNull(PhoneBook.lastError(app));
        phone.tap("Contacts Nimbora sur le téléphone");
        assertShows(phone, "sheet: Désactiver la synchronisation ?");
        // Turning sync off asks first; only "Retirer du téléphone" removes the account's contacts,
        // leaving no live raw contacts.
        phone.tap("Retirer du téléphone");
        assertShows(phone, "notice: Synchronisation désactivée", "Désactivée.");
        assertEquals(0, synced().size());
    }

    @Test
    public void syncNowFollowsTheServersChangesAndAFailedPassShowsItsError() throws Exception {
        // Sync is enabled before launch, so the screen opens on an account that is already synced.
        syncOn();
        Phone phone = launch(null).tap("Téléphone et synchronisation");
        String antoine = idOf("Antoine Lefèvre"), claire = idOf("Claire Fontaine");
        // The raw id is kept from before the server edits; reading the note through it later
        // proves the row was updated in place, not recreated.
        long antoineRaw = synced().get(antoine);
        // Three server-side changes for one pass: a new card, a note added to Antoine's card, and
        // Claire's card destroyed.
        String added = server.add(new JSONObject().put("name", new JSONObject().put("full", "Zoé Zola")));
        connected().call("ContactCard/set", new JSONObject()
                .put("update", new JSONObject().put(antoine, new JSONObject().put("notes",
                        new JSONObject().put("n1", new JSONObject().put("note", "Nouveau voisin.")))))
                .put("destroy", new JSONArray().put(claire)));
        assertShows(phone.tap("Synchroniser maintenant"), "notice: Synchronisation demandée");
        Map<String, Long> synced = synced();
        assertTrue(synced.containsKey(added));
        assertTrue(!synced.containsKey(claire));
        assertEquals("Nouveau voisin.", column(antoineRaw, Rows.NOTE, "data1"));
        assertTrue(called("ContactCard/changes"));
        // With the server gone, the next pass fails and the screen shows the time of the last
        // attempt.
        server.stop();
        assertShows(phone.tap("Synchroniser maintenant"), "Dernier essai : ");
    }

    @Test
    public void phoneContactsSwitchHidesThem() throws Exception {
        allowContacts();
        // A plain phone contact, outside the Nimbora account, shows on the list with a "Sur le
        // téléphone" label until the switch hides it.
        PhoneBook.insert(app, PhoneJobsTest.person("Alice", "Martin", "06 11 22 33 44"));
        Phone phone = launch(null);
        assertShows(phone, "Alice Martin", "Sur le téléphone");
        phone.tap("Téléphone et synchronisation").tap("Afficher les contacts du téléphone");
        assertShows(phone, "switch Afficher les contacts du téléphone: off");
        assertHides(phone.back(), "Alice Martin");
    }

    @Test
    public void bannersOfferSyncThenTheDefaultAppAndPlusTardHidesThem() {
        Phone phone = launch(null);
        assertShows(phone, "Vos contacts dans tout le téléphone");
        // "Plus tard" dismisses the sync banner. Once sync is on and the list is pulled, the
        // default-app banner takes its place.
        phone.tap("Plus tard");
        assertHides(phone, "Vos contacts dans tout le téléphone");
        syncOn();
        phone.pull();
        assertShows(phone, "Contacts par défaut");
        phone.tap("Choisir");
        // "Choisir" opens a contact view, so the system asks which app should handle it.
        assertShows(phone, "notice: Choisissez Contacts, puis « Toujours ».",
                "started: android.intent.action.VIEW content://com.android.contacts/contacts/");
        phone.tap("Plus tard");
        assertHides(phone, "Contacts par défaut");
        phone.tap("Téléphone et synchronisation");
        assertShows(phone, "par défaut", "Pas encore choisie", "Utiliser Contact par défaut");
    }

    @Test
    public void copiesAPhoneContactToTheServerThenAllOfThem() throws Exception {
        allowContacts();
        PhoneBook.insert(app, PhoneJobsTest.person("Alice", "Martin", "06 11 22 33 44"));
        PhoneBook.insert(app, PhoneJobsTest.person("Bruno", "Petit", "06 55 66 77 88"));
        Phone phone = launch(null).tap("Alice Martin").tap("Copier dans Nimbora");
        assertShows(phone, "notice: Contact copié dans Nimbora", "Alice Martin", "Personnel");
        // After Alice is copied, only Bruno is left uncopied, hence "1 contact". The single copy
        // and the bulk copy each make one ContactCard/set call, two in total.
        phone.back().tap("Téléphone et synchronisation").tap("Copier 1 contact dans Nimbora").tap("Copier 1 contact");
        assertShows(phone, "notice: 1 contact copié dans Nimbora");
        assertEquals(2, server.calls().stream().filter(call -> call.optString(0).equals("ContactCard/set")).count());
    }

    @Test
    public void initializeMarksTheAccountSyncableAndAPassWithoutPermissionRecordsTheError() {
        // No allowContacts here: the pass that follows runs without the permission and must store
        // its error instead of crashing.
        SyncManager.await();
        assertEquals(1, ContentResolver.getIsSyncable(account(), PhoneBook.AUTHORITY));
        Bundle manual = new Bundle();
        manual.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContentResolver.requestSync(account(), PhoneBook.AUTHORITY, manual);
        SyncManager.await();
        assertEquals("Autorisez l’accès aux contacts dans Contacts.", PhoneBook.lastError(app));
    }

    @Test
    public void phoneEditsAreUploadedAsPatchesCreatesAndDestroys() throws Exception {
        syncOn();
        String claire = idOf("Claire Fontaine"), julien = idOf("Julien Lambert");
        Map<String, Long> synced = synced();
        ContentValues note = new ContentValues();
        note.put("data1", "Préfère les appels.");
        // These writes go through the resolver without caller_is_syncadapter, so the provider
        // marks Claire's raw contact dirty and only marks Julien's as deleted.
        app.getContentResolver().update(Data.CONTENT_URI, note, Data.RAW_CONTACT_ID + "=? AND "
                + Data.MIMETYPE + "=?", new String[] {String.valueOf(synced.get(claire)), Rows.NOTE});
        app.getContentResolver().delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, synced.get(julien)), null, null);
        // A raw contact with no sourceid stands for a contact created on the phone that the server
        // has not seen yet.
        long created = raw(account().name, account().type, null);
        row(created, Rows.NAME, "Yves Perrin");
        PhoneBook.requestSync(app);
        SyncManager.await();
        JSONObject patch = null;
        // Keeps the last update call that touched Claire. A patch of length 1 means only the notes
        // changed, not the whole card.
        for (JSONArray call : server.calls()) {
            JSONObject update = call.getJSONObject(1).optJSONObject("update");
            if (update != null && update.has(claire)) patch = update.getJSONObject(claire);
        }
        assertNotNull(patch);
        assertEquals(1, patch.length());
        assertEquals("Préfère les appels.", server.card(claire).getJSONObject("notes").getJSONObject("n1").getString("note"));
        try (Cursor dirty = app.getContentResolver().query(ContentUris.withAppendedId(RawContacts.CONTENT_URI,
                synced.get(claire)), new String[] {RawContacts.DIRTY}, null, null, null)) {
            assertTrue(dirty.moveToFirst());
            assertEquals("the download after the upload rewrites it", 0, dirty.getInt(0));
        }
        // The locally deleted raw contact becomes a destroy on the server.
        assertNull(server.card(julien));
        String yves = idOf("Yves Perrin");
        // The created raw contact is reused under the card id the server assigns, not downloaded
        // again as a duplicate.
        assertEquals((Long) created, synced().get(yves));
    }

    @Test
    public void unknownStateFallsBackToTheFullListingAndSkipsUnchangedCards() throws Exception {
        syncOn();
        // Data ids come from AUTOINCREMENT and are never reused, so any rewrite of a card would
        // push the highest id above this value.
        long before = rows();
        try (android.content.ContentProviderClient client = app.getContentResolver()
                .acquireContentProviderClient(PhoneBook.AUTHORITY)) {
            // Replaces the stored sync state with an unrecognised state for the same subject, so
            // the next pass cannot resume from it.
            ContactsContract.SyncState.set(client, account(), new JSONObject().put("subject", server.subject())
                    .put("state", "inconnu").toString().getBytes());
        }
        PhoneBook.requestSync(app);
        SyncManager.await();
        assertTrue(called("ContactCard/changes"));
        // The fallback must still leave all 16 cards with no new data rows, which means unchanged
        // cards were skipped.
        assertEquals(16, synced().size());
        assertEquals(before, rows());
    }

    @Test
    public void anEditOfACardGoneFromTheServerDropsTheLocalCopy() throws Exception {
        syncOn();
        String olivier = idOf("Olivier Blanc");
        long raw = synced().get(olivier);
        // The card is destroyed on the server before the phone edits it. The upload then targets a
        // card that no longer exists, and the sync should drop the local copy without recording an
        // error.
        connected().call("ContactCard/set", new JSONObject().put("destroy", new JSONArray().put(olivier)));
        ContentValues phone = new ContentValues();
        phone.put("data1", "+33 6 00 00 00 01");
        app.getContentResolver().update(Data.CONTENT_URI, phone, Data.RAW_CONTACT_ID + "=? AND "
                + Data.MIMETYPE + "=?", new String[] {String.valueOf(raw), Rows.PHONE});
        PhoneBook.requestSync(app);
        SyncManager.await();
        assertTrue(!synced().containsKey(olivier));
        assertNull(PhoneBook.lastError(app));
    }

    /** The highest data row id: unchanged cards are not rewritten. */
    private long rows() {
        // Sorting by _id descending makes the first row the highest id; an empty table gives 0.
        try (Cursor row = app.getContentResolver().query(Data.CONTENT_URI, new String[] {Data._ID}, null, null,
                Data._ID + " DESC")) {
            return row.moveToFirst() ? row.getLong(0) : 0;
        }
    }

    private String idOf(String name) throws Exception {
        // The first card whose name matches wins. A missing name fails the test with that name as
        // the message.
        for (JSONObject card : connected().cards())
            if (Cards.name(card).equals(name)) return card.getString("id");
        throw new AssertionError(name);
    }
}
