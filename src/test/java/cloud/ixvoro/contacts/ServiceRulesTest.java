/*
 * Checks the layers under the screens directly: the Jmap client's paging, its limit on server
 * addresses and how it maps each failure, then PhoneBook's merging of raw contacts into one card
 * and its URI forms. The Jmap tests use the base class's connected client; the PhoneBook tests
 * write raw contacts and data rows straight into the Robolectric provider with the base helpers
 * raw and row, place them under one aggregate with join, and read the result through
 * PhoneBook.contact and PhoneBook.contacts.
 */
package cloud.ixvoro.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SyncAdapterType;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

/** The rules under the jobs: Jmap's paging and errors, PhoneBook's supercards and URI forms. */
public class ServiceRulesTest extends Jobs {
    /**
     * 617 is the 600 added cards plus those the server starts with; pages of 250 give query
     * positions 0, 250 and 500, that is three calls, and the distinct ids show that no card comes
     * twice across pages.
     */
    @Test
    public void jmapPagesThroughEveryCard() throws Exception {
        for (int i = 0; i < 600; i++) server.add(new JSONObject().put("name", new JSONObject().put("full", "Carte " + i)));
        List<JSONObject> cards = connected().cards();
        assertEquals(617, cards.size());
        assertEquals(617, cards.stream().map(card -> card.optString("id")).distinct().count());
        List<Integer> positions = new ArrayList<>();
        for (JSONArray call : server.calls())
            if (call.getString(0).equals("ContactCard/query")) positions.add(call.getJSONObject(1).getInt("position"));
        assertEquals(List.of(0, 250, 500), positions);
    }

    /**
     * fetch refuses another port and plain http with the same message; a method error keeps its
     * JMAP type; a refused update becomes an IOException; createAll counts what was created, 0 for
     * an unknown book and 1 for b1. A changed subject, then a stale grant, each give
     * AccountRequired with its own message.
     */
    @Test
    public void jmapTurnsEachFailureIntoItsKind() throws Exception {
        Jmap jmap = connected();
        assertEquals("Adresse serveur non autorisée.", assertThrows(IOException.class,
                () -> jmap.fetch(Jmap.HOST + ":8443/jmap/session", null, 1024)).getMessage());
        assertEquals("Adresse serveur non autorisée.", assertThrows(IOException.class,
                () -> jmap.fetch("http://mail.jmap.example/jmap/session", null, 1024)).getMessage());
        Jmap.MethodError error = assertThrows(Jmap.MethodError.class, () -> jmap.call("ContactCard/changes",
                new JSONObject().put("sinceState", "inconnu")));
        assertEquals("cannotCalculateChanges", error.type);
        assertTrue(assertThrows(IOException.class, () -> jmap.call("ContactCard/set", new JSONObject()
                .put("update", new JSONObject().put("absent", new JSONObject()))))
                .getMessage().startsWith("Modification refusée par le serveur"));
        JSONObject ok = new JSONObject().put("name", new JSONObject().put("full", "Un"));
        assertEquals(0, jmap.createAll(List.of(ok), "carnet-inconnu"));
        assertEquals(1, jmap.createAll(List.of(new JSONObject(ok.toString())), "b1"));
        jmap.subject = "quelqu’un d’autre";
        assertEquals("Le compte Android a changé. Rechargez vos contacts.",
                assertThrows(Jmap.AccountRequired.class, jmap::acquireSession).getMessage());
        server.grant("périmé");
        assertEquals("Session expirée. Reconnectez-vous dans Account.",
                assertThrows(Jmap.AccountRequired.class, jmap::books).getMessage());
    }

    /**
     * Resolves through the raw_contacts/# URI form, so it also exercises PhoneBook.contactId.
     */
    private long contactOf(long raw) {
        return PhoneBook.contactId(app, ContentUris.withAppendedId(RawContacts.CONTENT_URI, raw));
    }

    /**
     * Puts a raw contact under an existing aggregate by updating its CONTACT_ID.
     */
    private void join(long raw, long contact) {
        ContentValues values = new ContentValues();
        values.put(RawContacts.CONTACT_ID, contact);
        app.getContentResolver().update(ContentUris.withAppendedId(RawContacts.CONTENT_URI, raw), values, null, null);
    }

    /**
     * The mail account type is registered as supporting upload and the directory type as not. The
     * phone-only, mail and directory raw contacts are joined into one aggregate: the name comes
     * from the phone raw contact, which is also primary; two numbers with the same digits in
     * different punctuation become one phone; only the mail account's email is kept; the accounts
     * list the phone and the mail account. The lone directory raw contact stays out of the list.
     */
    @Test
    public void supercardsMergeEditableRawContactsWithoutDuplicates() throws Exception {
        allowContacts();
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
                new SyncAdapterType(PhoneBook.AUTHORITY, PhoneBook.ACCOUNT_TYPE, true, true),
                new SyncAdapterType(PhoneBook.AUTHORITY, "com.example.mail", true, true),
                new SyncAdapterType(PhoneBook.AUTHORITY, "com.example.directory", true, false)});
        long phoneOnly = raw(null, null, null);
        row(phoneOnly, Rows.NAME, "Claude Roy");
        row(phoneOnly, Rows.PHONE, "06.12-34 (56)");
        long contact = contactOf(phoneOnly);
        long mail = raw("claude@mail.example", "com.example.mail", null);
        row(mail, Rows.NAME, "Claude R.");
        row(mail, Rows.PHONE, "06 1234 56");
        row(mail, Rows.EMAIL, "claude@roy.example");
        join(mail, contact);
        long directory = raw("annuaire", "com.example.directory", null);
        row(directory, Rows.EMAIL, "claude@annuaire.example");
        join(directory, contact);
        long alone = raw("annuaire", "com.example.directory", null);
        row(alone, Rows.NAME, "Dominique Annuaire");

        JSONObject card = PhoneBook.contact(app, contact);
        assertEquals("Claude Roy", Cards.name(card));
        assertEquals(1, card.getJSONObject("phones").length());
        assertEquals(List.of("claude@roy.example"), values(Cards.entries(card, "emails", "address")));
        JSONObject device = card.getJSONObject("ixvoro:device");
        assertEquals("[\"Téléphone\",\"claude@mail.example\"]", device.getJSONArray("accounts").toString());
        assertEquals(phoneOnly, device.getLong("primary"));
        assertEquals(List.of("Claude Roy"), PhoneJobsTest.names(PhoneBook.contacts(app, false)));

        // A raw contact of the app's own account type with a source id is left out of the list
        // too, yet its card carries that source id, and contactOf finds its aggregate by it.
        long paired = raw("camille", PhoneBook.ACCOUNT_TYPE, "c7");
        row(paired, Rows.NAME, "Camille Synchro");
        assertEquals(List.of("Claude Roy"), PhoneJobsTest.names(PhoneBook.contacts(app, false)));
        assertEquals("c7", PhoneBook.contact(app, contactOf(paired)).getJSONObject("ixvoro:device").getString("ixvoro"));
        assertEquals(contactOf(paired), PhoneBook.contactOf(app, "c7"));
    }

    /** The lookup, contacts/#, raw_contacts/# and data/# forms are PhoneJobsTest's edit and view. */
    @Test
    public void contactIdReadsTheLegacyFormOrGivesZeroAndLookupUriFallsBack() {
        long raw = raw(null, null, null);
        long contact = contactOf(raw);
        assertTrue(contact > 0);
        assertEquals(contact, PhoneBook.contactId(app, Uri.parse("content://contacts/people/" + raw)));
        assertEquals(0, PhoneBook.contactId(app, Uri.parse("content://com.android.contacts/contacts/abc")));
        assertEquals(0, PhoneBook.contactId(app, Uri.parse("content://com.android.contacts/groups/1")));
        assertEquals(0, PhoneBook.contactId(app, null));
        assertEquals("lookup", PhoneBook.lookupUri(app, contact).getPathSegments().get(1));
        assertEquals(ContentUris.withAppendedId(Contacts.CONTENT_URI, 9999), PhoneBook.lookupUri(app, 9999));
    }

    private static List<String> values(List<Cards.Entry> entries) {
        return entries.stream().map(entry -> entry.value).toList();
    }
}
