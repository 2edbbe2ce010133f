/*
 * End-to-end runs of ContactsActivity launched with no intent, against the JMAP server that the
 * base setup starts with its fixed card data. Each test drives the screen through Phone (tap,
 * type, hold, pull, back) and checks the text shown, the intents started, or the JMAP calls the
 * server recorded. lastCall picks out the latest ContactCard/set call, so a test can read exactly
 * what was created, updated or destroyed. Tests that stop the server or sign out replace the base
 * fields server and account, and the base teardown then stops whichever server is current.
 */
package cloud.ixvoro.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.view.View;

import cloud.ixvoro.contacts.stubs.AccountApp;
import cloud.ixvoro.contacts.stubs.JmapServer;
import cloud.ixvoro.contacts.stubs.Phone;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Jobs 1 to 9 against the JMAP server replacement, through ContactsActivity as launched. */
public class ServerJobsTest extends Jobs {
    /**
     * The line after each letter header is the first contact under it, and the name with an
     * accented capital É is filed under E.
     */
    @Test
    public void listsTheServerCardsInLetterSectionsWithMyCard() {
        Phone phone = launch(null);
        assertShows(phone, "Contacts", "Camille Moreau", "Ma fiche", "Sébastien Vincent", "16 contacts",
                "(Index alphabétique)");
        List<String> screen = phone.screen();
        assertEquals("Antoine Lefèvre", screen.get(screen.indexOf("A") + 1));
        assertEquals("Élodie Mercier", screen.get(screen.indexOf("E") + 1));
    }

    /**
     * A company word, then digit groups from one phone number, then text matching nothing; the
     * empty state quotes the query back.
     */
    @Test
    public void searchFindsByNameCompanyAndPhoneDigitsOrSaysNoResult() {
        Phone phone = launch(null).type("Rechercher", "photo");
        assertShows(phone, "Damien Rousseau", "1 résultat");
        assertHides(phone, "Antoine Lefèvre");
        phone.clear("Rechercher").type("Rechercher", "42 60 31");
        assertShows(phone, "Antoine Lefèvre", "1 résultat");
        phone.clear("Rechercher").type("Rechercher", "zzz");
        assertShows(phone, "Aucun résultat", "Aucun contact ne correspond à « zzz ».");
    }

    /**
     * "Travail" filters on an address book and hides the user's own card; "Équipe Lumière" filters
     * on a group. Tous clears either filter and restores the full count.
     */
    @Test
    public void bookAndGroupChipsFilterAndTousClears() {
        Phone phone = launch(null).tap("Travail");
        assertShows(phone, "Béatrice Durand", "François Garnier", "Mathieu Faure", "3 contacts");
        assertHides(phone, "Antoine Lefèvre", "Ma fiche");
        phone.tap("Tous").tap("Équipe Lumière");
        assertShows(phone, "Béatrice Durand", "3 contacts");
        phone.tap("Tous");
        assertShows(phone, "Antoine Lefèvre", "16 contacts");
    }

    /**
     * The card added on the server stays off the screen until the pull, so the list is not
     * reloaded on its own; the pull brings the count to 17.
     */
    @Test
    public void pullToRefreshShowsACardAddedOnTheServerMeanwhile() throws Exception {
        Phone phone = launch(null);
        server.add(new JSONObject().put("@type", "Card").put("version", "1.0").put("kind", "individual")
                .put("name", new JSONObject().put("full", "Zoé Zola")));
        assertHides(phone, "Zoé Zola");
        assertShows(phone.pull(), "Zoé Zola", "17 contacts");
    }

    /**
     * The call sheet lists each number with its label; choosing one starts an intent whose tel:
     * URI keeps the number as written, spaces included. Holding the email copies it to the
     * clipboard.
     */
    @Test
    public void cardShowsDetailsHostedPhotoAndActions() throws Exception {
        Phone phone = launch(null).tap("Antoine Lefèvre");
        assertShows(phone, "Antoine Lefèvre", "+33 6 21 43 65 87", "antoine.lefevre@courriel.example",
                "12 rue de la Paix\n75002 Paris", "anniversaire", "liste", "Personnel", "Modifier");
        phone.tap("Appeler");
        assertShows(phone, "sheet: Appeler", "sheet: +33 6 21 43 65 87  ·  mobile");
        phone.tap("+33 6 21 43 65 87  ·  mobile");
        assertEquals("tel", phone.started.get(0).getData().getScheme());
        assertEquals("+33 6 21 43 65 87", phone.started.get(0).getData().getSchemeSpecificPart());
        phone.hold("antoine.lefevre@courriel.example");
        assertShows(phone, "notice: Copié");
        assertEquals("antoine.lefevre@courriel.example", app.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
        phone.back().tap("Élodie Mercier");
        // The photo cache is a private map keyed by URL, read by reflection; a hosted photo must
        // have been fetched from the JMAP blob path on Jmap.HOST.
        Field photos = ContactsActivity.class.getDeclaredField("photos");
        photos.setAccessible(true);
        Set<String> loaded = ((Map<String, ?>) photos.get(phone.activity)).keySet();
        assertTrue(loaded.toString(), loaded.stream().anyMatch(url -> url.startsWith(Jmap.HOST + "/jmap/blob/")));
    }

    /**
     * Checks run in order: with no name, email or company the save is refused; a day past the end
     * of February is then rejected as a birthday; the valid date is saved and displayed in words.
     */
    @Test
    public void newContactNeedsANameAndAValidBirthdayThenGoesToTheDefaultBook() throws Exception {
        Phone phone = launch(null).tap("Nouveau contact").tap("Enregistrer");
        assertShows(phone, "notice: Indiquez au moins un nom, un e-mail ou une entreprise.");
        phone.type("Prénom", "Ada").type("Nom", "Lovelace").type("anniversaire", "31/02").tap("Enregistrer");
        assertShows(phone, "notice: Date d’anniversaire invalide.");
        phone.clear("anniversaire").type("anniversaire", "10/12/1815").tap("Enregistrer");
        assertShows(phone, "Ada Lovelace", "10 décembre 1815", "notice: Contact ajouté");
        // The create map is keyed by the app's creation id "native"; with no book filter, the card
        // goes to book b1 alone.
        JSONObject created = lastCall().getJSONObject(1).getJSONObject("create").getJSONObject("native");
        assertEquals(new JSONObject().put("b1", true).toString(), created.getJSONObject("addressBookIds").toString());
    }

    /**
     * The user's own card is deleted first so that "Créer ma fiche" is offered; the card it
     * creates gets the signed-in address from the server as its first email, e1.
     */
    @Test
    public void myCardIsCreatedWithTheSignedInEmail() throws Exception {
        Phone phone = launch(null).tap("Camille Moreau").tap("Supprimer le contact").tap("Supprimer le contact");
        phone.tap("Créer ma fiche").type("Prénom", "Camille").tap("Enregistrer");
        JSONObject created = lastCall().getJSONObject(1).getJSONObject("create").getJSONObject("native");
        assertEquals(server.email(), created.getJSONObject("emails").getJSONObject("e1").getString("address"));
        assertShows(phone.back(), "Ma fiche");
    }

    /**
     * Under the Travail filter, book b2 must be among the new card's address books.
     */
    @Test
    public void newContactUnderABookFilterGoesToThatBook() throws Exception {
        launch(null).tap("Travail").tap("Nouveau contact").type("Entreprise", "Atelier Nord").tap("Enregistrer");
        JSONObject created = lastCall().getJSONObject(1).getJSONObject("create").getJSONObject("native");
        assertTrue(created.getJSONObject("addressBookIds").has("b2"));
    }

    /**
     * The update map has one key, the card's id, and its patch holds organizations only, the one
     * property edited.
     */
    @Test
    public void editSendsAPatchOfWhatChangedOnly() throws Exception {
        Phone phone = launch(null).tap("Claire Fontaine").tap("Modifier").type("Entreprise", "Librairie Vauban")
                .tap("Enregistrer");
        assertShows(phone, "notice: Modifications enregistrées", "Librairie Vauban");
        JSONObject update = lastCall().getJSONObject(1).getJSONObject("update");
        JSONObject patch = update.getJSONObject(update.keys().next());
        assertEquals(List.of("organizations"), RulesTest.sorted(patch.names()));
    }

    /**
     * click skips the wait that Phone.tap adds, so the second removal lands while the first row is
     * still fading; both must still be gone after settling and saving, and with no phone left the
     * patch sets phones to NULL, removing the property.
     */
    @Test
    public void editorRowsTappedAwayWithinTheirFadeLeaveTheOthers() throws Exception {
        Phone phone = launch(null).tap("Antoine Lefèvre").tap("Modifier");
        click(phone, "Supprimer +33 6 21 43 65 87");
        click(phone, "Supprimer +33 1 42 60 31 15");
        assertHides(phone.settle().tap("Enregistrer"), "+33 6 21 43 65 87", "+33 1 42 60 31 15");
        JSONObject update = lastCall().getJSONObject(1).getJSONObject("update");
        assertEquals(JSONObject.NULL, update.getJSONObject(update.keys().next()).get("phones"));
    }

    /** A tap with no wait after it, so that the next one comes within the fade. */
    private static void click(Phone phone, String description) {
        ArrayList<View> found = new ArrayList<>();
        phone.activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Takes the first view whose content description matches; get(0) throws if none does.
        found.get(0).performClick();
    }

    /**
     * The sheet asks for confirmation before anything is sent; afterwards the count drops to 15
     * and the destroyed id is no longer on the server.
     */
    @Test
    public void deleteDestroysTheCard() throws Exception {
        Phone phone = launch(null).tap("Claire Fontaine").tap("Supprimer le contact");
        assertShows(phone, "sheet: Supprimer ce contact ?");
        phone.tap("Supprimer le contact");
        assertShows(phone, "notice: Contact supprimé", "15 contacts");
        assertHides(phone, "Claire Fontaine");
        String id = lastCall().getJSONObject(1).getJSONArray("destroy").getString(0);
        assertNull(server.card(id));
    }

    /**
     * The signed-out screen offers the account app and the phone's contacts; its button starts an
     * intent for the account app's package, and coming back reconnects and lists the server's
     * contacts.
     */
    @Test
    public void signedOutShowsSignInAndOpeningAccountReconnects() throws Exception {
        account.signOut();
        Phone phone = launch(null);
        assertShows(phone, "Connectez votre compte dans Account.", "Ouvrir Account", "Retrouver mes contacts",
                "Utiliser les contacts du téléphone");
        phone.tap("Ouvrir Account");
        assertEquals(AccountApp.PACKAGE, phone.started.get(0).getPackage());
        assertShows(phone.back(), "Antoine Lefèvre");
    }

    /**
     * Stopped before launch, the server leaves the error state; a new server and a new signed-in
     * account install replace the base fields, and Réessayer then loads the list.
     */
    @Test
    public void serverDownShowsTheErrorStateAndRetryLoads() throws Exception {
        server.stop();
        Phone phone = launch(null);
        assertShows(phone, "Impossible de charger vos contacts", "Réessayer");
        server = JmapServer.start(Path.of(JmapServer.DATA));
        account = AccountApp.install(app, server, true);
        assertShows(phone.tap("Réessayer"), "Antoine Lefèvre");
    }

    /**
     * Scans from the end so that the newest ContactCard/set call is returned; fails the test when
     * there is none.
     */
    private JSONArray lastCall() {
        List<JSONArray> calls = server.calls();
        for (int i = calls.size() - 1; i >= 0; i--)
            if (calls.get(i).optString(0).equals("ContactCard/set")) return calls.get(i);
        throw new AssertionError("No ContactCard/set call");
    }
}
