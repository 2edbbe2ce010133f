/*
 * Drives the app's contact screens and Android's contact intents (pick, insert, insert-or-edit,
 * edit, view) against the Robolectric contacts provider, then checks both the screen and the rows
 * left in the provider. Each test starts from the base setup plus two contacts that the before
 * method writes through PhoneBook.insert; some tests grant the contacts permission up front with
 * allowContacts, others expect the system request and answer it through Phone. The private helpers
 * read results back: result checks the finished activity's result code and returns its data URI,
 * while phoneRow and rawOf query the provider by aggregate contact id.
 */
package cloud.ixvoro.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import cloud.ixvoro.contacts.stubs.Phone;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;

/** Jobs 1 (phone contacts), 10 to 12 and 15 to 19, on the phone's contacts database stand-in. */
public class PhoneJobsTest extends Jobs {
    /**
     * Aggregate contact ids returned by PhoneBook.insert, not raw contact ids: phoneRow, rawOf and
     * the delete test query by CONTACT_ID with them.
     */
    long alice, bruno;

    @Before
    public void contacts() throws Exception {
        alice = PhoneBook.insert(app, person("Alice", "Martin", "06 11 22 33 44"));
        bruno = PhoneBook.insert(app, person("Bruno", "Petit", "06 55 66 77 88", "01 23 45 67 89"));
    }

    /**
     * Builds a card in the JSON shape that Cards and Rows read: a full name plus given and surname
     * components, and phones keyed p1, p2 and so on. Only the first number is flagged mobile and
     * each later one voice, so three numbers give p1 mobile, p2 voice, p3 voice.
     */
    static JSONObject person(String given, String surname, String... numbers) throws Exception {
        JSONObject phones = new JSONObject();
        for (int i = 0; i < numbers.length; i++)
            phones.put("p" + (i + 1), new JSONObject().put("number", numbers[i])
                    .put("features", new JSONObject().put(i == 0 ? "mobile" : "voice", true)));
        return new JSONObject().put("name", new JSONObject().put("full", given + " " + surname)
                .put("components", new JSONArray().put(new JSONObject().put("kind", "given").put("value", given))
                        .put(new JSONObject().put("kind", "surname").put("value", surname))))
                .put("phones", phones);
    }

    /**
     * The refusal must not leave the button dead: a second tap has to raise the READ_CONTACTS
     * request again, and only after it is granted do both inserted contacts appear, together with
     * the signed-out banner and a count of 2.
     */
    @Test
    public void signedOutListsThePhoneContactsOnceAllowedEvenAfterARefusal() {
        account.signOut();
        Phone phone = launch(null).tap("Utiliser les contacts du téléphone");
        assertShows(phone.answer(false), "Accès aux contacts refusé.");
        phone.tap("Utiliser les contacts du téléphone");
        assertShows(phone, "permission request: android.permission.READ_CONTACTS");
        assertShows(phone.answer(true), "Alice Martin", "Bruno Petit", "Nimbora n’est pas connecté", "2 contacts");
    }

    /**
     * Saving to the phone must not reach the server: no ContactCard/set call is recorded, and the
     * new name is read back from the provider itself.
     */
    @Test
    public void newContactSavedOnThePhone() throws Exception {
        Phone phone = launch(null).tap("Nouveau contact").tap("enregistrer dans");
        assertShows(phone, "sheet: Enregistrer dans", "sheet: Nimbora", "sheet: Téléphone");
        phone.tap("Téléphone").answer(true).type("Prénom", "Chloé").type("Nom", "Durand").tap("Enregistrer");
        assertShows(phone, "notice: Contact ajouté", "Chloé Durand", "enregistré sur", "Téléphone");
        assertTrue(server.calls().stream().noneMatch(call -> call.optString(0).equals("ContactCard/set")));
        assertTrue(names(PhoneBook.contacts(app, false)).contains("Chloé Durand"));
    }

    /**
     * Comparing ids shows that the edited number was rewritten on its existing data row instead of
     * being deleted and inserted again; the removed number's lookup gives phoneRow's not-found
     * value 0, and the card ends with one phone plus the added email.
     */
    @Test
    public void editUpdatesAddsAndRemovesDataRows() throws Exception {
        allowContacts();
        // Id of the data row holding the first number before the edit; after saving, the new
        // number must sit on this same row.
        long kept = phoneRow(bruno, "06 55 66 77 88");
        Phone phone = launch(null).tap("Bruno Petit").tap("Modifier").tap("Supprimer 01 23 45 67 89")
                .clear("Téléphone").type("Téléphone", "06 99 88 77 66")
                .tap("ajouter un e-mail").type("E-mail", "bruno@petit.example").tap("Enregistrer");
        assertShows(phone, "notice: Modifications enregistrées", "06 99 88 77 66", "bruno@petit.example");
        assertEquals(kept, phoneRow(bruno, "06 99 88 77 66"));
        assertEquals(0, phoneRow(bruno, "01 23 45 67 89"));
        JSONObject card = PhoneBook.contact(app, bruno);
        assertEquals(1, card.getJSONObject("phones").length());
        assertEquals("bruno@petit.example", Cards.first(card, "emails", "address"));
    }

    /**
     * Deleting from the phone keeps the raw contact and sets its DELETED flag to 1, which the
     * query below checks after the contact has left the list.
     */
    @Test
    public void deleteMarksTheRawContactDeleted() {
        allowContacts();
        Phone phone = launch(null).tap("Alice Martin").tap("Supprimer le contact");
        assertShows(phone, "sheet: Il sera supprimé du téléphone et des comptes où il est enregistré.");
        phone.tap("Supprimer le contact");
        assertShows(phone, "notice: Contact supprimé");
        assertHides(phone, "Alice Martin");
        // The query goes straight to RawContacts by contact id, so the row is found even though
        // the list hides it; moveToFirst must succeed, proving the row was not removed.
        try (Cursor raw = app.getContentResolver().query(RawContacts.CONTENT_URI, new String[] {RawContacts.DELETED},
                RawContacts.CONTACT_ID + "=?", new String[] {String.valueOf(alice)}, null)) {
            assertTrue(raw.moveToFirst());
            assertEquals(1, raw.getInt(0));
        }
    }

    /**
     * Three launches: a contact pick returns the contact's lookup URI; a phone pick takes a second
     * tap on one number and returns a data URI whose id is that number's data row; Annuler
     * finishes with RESULT_CANCELED and no data. The picker lists phone contacts only, so a name
     * known only on the server must be absent.
     */
    @Test
    public void pickReturnsTheContactOrTheChosenNumberAndAnnulerCancels() {
        Phone phone = launch(new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI));
        // answer(true) grants the permission request that the picker raises on launch.
        assertShows(phone.answer(true), "Choisir un contact", "Alice Martin", "Bruno Petit");
        assertHides(phone, "Antoine Lefèvre");
        phone.tap("Alice Martin");
        assertEquals(PhoneBook.lookupUri(app, alice), result(phone, Activity.RESULT_OK));

        phone = launch(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI));
        phone.tap("Bruno Petit").tap("01 23 45 67 89  ·  téléphone");
        Uri row = result(phone, Activity.RESULT_OK);
        assertEquals(phoneRow(bruno, "01 23 45 67 89"), ContentUris.parseId(row));

        phone = launch(new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI)).tap("Annuler");
        assertEquals(null, result(phone, Activity.RESULT_CANCELED));
    }

    /**
     * Signed out, the insert goes to the phone: the NAME extra is split into the given and family
     * fields, and PHONE and COMPANY fill their fields. The returned lookup URI is resolved with
     * Contacts.lookupContact to read the stored name back.
     */
    @Test
    public void insertPrefillsTheEditorAndReturnsTheNewLookupUri() throws Exception {
        account.signOut();
        Phone phone = launch(new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI)
                .putExtra(ContactsContract.Intents.Insert.NAME, "Zoé Zola")
                .putExtra(ContactsContract.Intents.Insert.PHONE, "07 12 34 56 78")
                .putExtra(ContactsContract.Intents.Insert.COMPANY, "Zola SA"));
        assertShows(phone, "[Prénom] Zoé", "[Nom] Zola", "[Téléphone] 07 12 34 56 78", "[Entreprise] Zola SA");
        phone.tap("Enregistrer").answer(true);
        Uri contact = Contacts.lookupContact(app.getContentResolver(), result(phone, Activity.RESULT_OK));
        assertEquals("Zoé Zola", Cards.name(PhoneBook.contact(app, ContentUris.parseId(contact))));
    }

    /**
     * INSERT_OR_EDIT first offers a chooser of existing contacts; picking one opens that contact's
     * editor with the EMAIL extra already in a field, and saving returns the same lookup URI as
     * before and stores the address.
     */
    @Test
    public void insertOrEditAddsTheExtrasToTheChosenContact() throws Exception {
        allowContacts();
        Phone phone = launch(new Intent(Intent.ACTION_INSERT_OR_EDIT).setType(Contacts.CONTENT_ITEM_TYPE)
                .putExtra(ContactsContract.Intents.Insert.EMAIL, "alice@martin.example"));
        assertShows(phone, "Ajouter à un contact", "Créer un contact", "Alice Martin");
        phone.tap("Alice Martin");
        assertShows(phone, "Modifier la fiche", "[E-mail] alice@martin.example");
        phone.tap("Enregistrer");
        assertEquals(PhoneBook.lookupUri(app, alice), result(phone, Activity.RESULT_OK));
        assertEquals("alice@martin.example", Cards.first(PhoneBook.contact(app, alice), "emails", "address"));
    }

    /**
     * Edit takes a contacts/# URI; view takes a lookup URI, a raw_contacts/# URI and a data/# URI.
     * The data/# form opens the whole contact, so the same person's other number shows too. An id
     * with no contact gives a notice and finishes the activity.
     */
    @Test
    public void editAndViewOpenTheContactOfEachUriFormOrSayItIsGone() {
        allowContacts();
        assertShows(launch(new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(Contacts.CONTENT_URI, bruno))),
                "Modifier la fiche", "[Prénom] Bruno");
        assertShows(launch(new Intent(Intent.ACTION_VIEW, PhoneBook.lookupUri(app, alice))), "Alice Martin", "Retour");
        long raw = rawOf(alice);
        assertShows(launch(new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(RawContacts.CONTENT_URI, raw))),
                "Alice Martin", "06 11 22 33 44");
        assertShows(launch(new Intent(Intent.ACTION_VIEW, PhoneBook.dataUri(phoneRow(bruno, "06 55 66 77 88")))),
                "Bruno Petit", "01 23 45 67 89");
        Phone gone = launch(new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Contacts.CONTENT_URI, 9999)));
        assertShows(gone, "notice: Ce contact n’existe plus.");
        assertTrue(gone.activity.isFinishing());
    }

    /**
     * Valid only once the activity has called finish; returns null when no result intent was set,
     * as after a cancel.
     */
    private static Uri result(Phone phone, int code) {
        assertTrue(phone.activity.isFinishing());
        assertEquals(code, Shadows.shadowOf(phone.activity).getResultCode());
        Intent data = Shadows.shadowOf(phone.activity).getResultIntent();
        return data == null ? null : data.getData();
    }

    /**
     * Returns 0 when no data row of the contact has data1 equal to number; the match is on exact
     * text, so the number must be passed with the spacing it was stored with. With several matches
     * the first one the cursor yields is returned.
     */
    private long phoneRow(long contact, String number) {
        try (Cursor row = app.getContentResolver().query(Data.CONTENT_URI, new String[] {Data._ID},
                Data.CONTACT_ID + "=? AND data1=?", new String[] {String.valueOf(contact), number}, null)) {
            return row.moveToFirst() ? row.getLong(0) : 0;
        }
    }

    /**
     * Asserts that the contact has at least one raw contact and returns the first one the cursor
     * yields.
     */
    private long rawOf(long contact) {
        try (Cursor raw = app.getContentResolver().query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID},
                RawContacts.CONTACT_ID + "=?", new String[] {String.valueOf(contact)}, null)) {
            assertTrue(raw.moveToFirst());
            return raw.getLong(0);
        }
    }

    /**
     * Uses Cards.name, so a card without a name gives that method's fallback text instead of null.
     */
    static List<String> names(List<JSONObject> cards) {
        List<String> names = new ArrayList<>();
        for (JSONObject card : cards) names.add(Cards.name(card));
        return names;
    }
}
