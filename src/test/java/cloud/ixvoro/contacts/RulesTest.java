/*
 * Unit checks of the card rules shared by the editor, the phone and the sync, with no server or
 * phone setup: Cards builds the editor's patches and the list and birthday text, and Rows converts
 * between JMAP cards and Android data rows and works out sync patches. One JSON fixture feeds most
 * tests, and each test parses its own copy, so nothing one test changes reaches another. The patch
 * results keep one convention throughout: null means nothing changed, JSONObject.NULL means remove
 * the property, and any object is the new value.
 */
package cloud.ixvoro.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The card rules that the editor, the phone and the sync rest on: Cards and Rows. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * org.json accepts single-quoted strings, which lets the fixtures below avoid escaped double
     * quotes.
     */
    private static JSONObject card(String json) throws Exception {
        return new JSONObject(json);
    }

    /**
     * Fixture card: two phones (p1 mobile with pref 1, p2 voice in the work context), one email, a
     * birthday anniversary with a year, and one note.
     */
    private static final String ADA = "{'name':{'components':[{'kind':'given','value':'Ada'},"
            + "{'kind':'surname','value':'Lovelace'}],'full':'Ada Lovelace'},"
            + "'phones':{'p1':{'number':'06 11 22 33 44','features':{'mobile':true},'pref':1},"
            + "'p2':{'number':'01 42 00 00 00','features':{'voice':true},'contexts':{'work':true}}},"
            + "'emails':{'e1':{'address':'ada@example.org'}},"
            + "'anniversaries':{'birthday':{'kind':'birth','date':{'year':1815,'month':12,'day':10}}},"
            + "'notes':{'n1':{'note':'Analyste'}}}";

    /**
     * Fields are trimmed before comparing, so a padded copy of the stored given name gives no
     * patch; two empty fields give NULL to clear the name; a changed given name rebuilds the full
     * text from the components.
     */
    @Test
    public void editorPatchesTouchOnlyWhatChanged() throws Exception {
        JSONObject ada = card(ADA);
        assertNull(Cards.namePatch(ada, " Ada ", "Lovelace"));
        assertEquals(JSONObject.NULL, Cards.namePatch(ada, "", ""));
        assertEquals("Augusta Lovelace", ((JSONObject) Cards.namePatch(ada, "Augusta", "Lovelace")).getString("full"));
        // Editor rows carry the entry key, the text and a French context label; "travail" matches
        // p2's work context, so the unchanged list gives null.
        List<Cards.Row> same = List.of(new Cards.Row("p1", "06 11 22 33 44", "mobile"),
                new Cards.Row("p2", "01 42 00 00 00", "travail"));
        assertNull(Cards.multiPatch(ada, "phones", "number", "p", same));
        // A row with a null key is new: it takes the next unused key, p3 after p1 and p2, and
        // "domicile" becomes the private context. The unchanged p1 is copied as it was, and p2,
        // missing from the rows, is left out of the replacement object.
        JSONObject added = (JSONObject) Cards.multiPatch(ada, "phones", "number", "p", List.of(
                new Cards.Row("p1", "06 11 22 33 44", "mobile"), new Cards.Row(null, "07 00 00 00 00", "domicile")));
        assertEquals(ada.getJSONObject("phones").getJSONObject("p1").toString(), added.getJSONObject("p1").toString());
        assertFalse(added.has("p2"));
        assertTrue(added.getJSONObject("p3").getJSONObject("contexts").getBoolean("private"));
        // Text that is blank after trimming counts as empty, which leaves no entries, so the whole
        // property is cleared.
        assertEquals(JSONObject.NULL, Cards.multiPatch(ada, "emails", "address", "e", List.of(new Cards.Row("e1", " ", "domicile"))));
        assertNull(Cards.singlePatch(ada, "notes", "note", "Analyste "));
        assertEquals(JSONObject.NULL, Cards.singlePatch(ada, "notes", "note", ""));
    }

    /**
     * Input is read day first: day/month/year becomes an ISO date, and day.month with no year
     * becomes the yearless --MM-DD form. birthdayText writes the French month name and "1er" for
     * the first day; birthdayInput turns the ISO form back into the day-first input.
     */
    @Test
    public void birthdaysAreTypedDayFirstAndChecked() throws Exception {
        assertEquals("1815-12-10", Cards.normalizeBirthday("10/12/1815"));
        assertEquals("--05-07", Cards.normalizeBirthday("7.5"));
        assertEquals("10 décembre 1815", Cards.birthdayText(Cards.birthday(card(ADA))));
        assertEquals("1er mai", Cards.birthdayText("--05-01"));
        assertEquals("10/12/1815", Cards.birthdayInput("1815-12-10"));
        assertNull(Cards.birthdayPatch(card(ADA), "1815-12-10"));
        // A yearless February 29 is accepted, while a day past the end of February with a year is
        // rejected with the French message, as is text that is no date at all.
        JSONObject leap = (JSONObject) Cards.birthdayPatch(new JSONObject(), "--02-29");
        assertEquals(29, leap.getJSONObject("birthday").getJSONObject("date").getInt("day"));
        IllegalArgumentException invalid = assertThrows(IllegalArgumentException.class,
                () -> Cards.birthdayPatch(new JSONObject(), Cards.normalizeBirthday("31/02/1990")));
        assertEquals("Date d’anniversaire invalide.", invalid.getMessage());
        assertThrows(IllegalArgumentException.class, () -> Cards.birthdayPatch(new JSONObject(), "demain"));
        assertEquals(JSONObject.NULL, Cards.birthdayPatch(card(ADA), ""));
    }

    /**
     * section folds an accented first letter to its base letter and puts a name starting with a
     * digit under #; initials here come from the two parts of the hyphenated given name. A card
     * with no name falls back to "Sans nom", or to its organization's name, and then has no
     * subtitle repeating it.
     */
    @Test
    public void namesSectionsInitialsAndSearch() throws Exception {
        assertEquals("E", Cards.section("Émile"));
        assertEquals("#", Cards.section("2CV Club"));
        assertEquals("JP", Cards.initials("Jean-Pierre Martin"));
        assertEquals("Sans nom", Cards.name(new JSONObject()));
        assertEquals("Atelier", Cards.name(card("{'organizations':{'o1':{'name':'Atelier'}}}")));
        assertEquals("", Cards.subtitle(card("{'organizations':{'o1':{'name':'Atelier'}}}")));
        JSONObject ada = card(ADA);
        assertTrue(Cards.matches(ada, "lovel"));
        assertTrue(Cards.matches(ada, "06 11"));
        assertFalse(Cards.matches(ada, "06-11"));
        assertFalse(Cards.matches(ada, "06"));
        // An entry carrying pref is listed before one without, whatever the key order in the card.
        assertEquals(List.of("p2", "p1"), keys(Cards.entries(card("{'phones':{'p1':{'number':'1'},"
                + "'p2':{'number':'2','pref':1}}}"), "phones", "number")));
        // The components arrive out of order; the text puts the number before the street and the
        // postcode before the locality, with a comma between the two parts.
        assertEquals("12 rue de la Paix, 75002 Paris", Cards.addressText(card("{'components':[{'kind':'name',"
                + "'value':'rue de la Paix'},{'kind':'number','value':'12'},{'kind':'locality','value':'Paris'},"
                + "{'kind':'postcode','value':'75002'}]}")));
    }

    /**
     * fromCard maps phone features and contexts onto Android's phone types in data2: mobile gives
     * 2, voice with work gives 3, fax with private gives 5, and pref becomes the row's primary
     * flag. toCard keys each entry "d" plus its row id, so the work phone, given id 3 here, comes
     * back as d3.
     */
    @Test
    public void cardsBecomeDataRowsAndBack() throws Exception {
        List<Rows.Row> rows = Rows.fromCard(card(ADA));
        Rows.Row mobile = rows.stream().filter(row -> row.mime.equals(Rows.PHONE)).findFirst().get();
        assertEquals("2", mobile.get("data2"));
        assertTrue(mobile.primary);
        Rows.Row work = rows.stream().filter(row -> row.get("data1").startsWith("01")).findFirst().get();
        assertEquals("3", work.get("data2"));
        // Only the first row is checked: the fax entry f, which comes before the labelled entry l.
        Rows.Row fax = Rows.fromCard(card("{'phones':{'f':{'number':'1','features':{'fax':true},"
                + "'contexts':{'private':true}},'l':{'number':'2','label':'bateau'}}}")).get(0);
        assertEquals("5", fax.get("data2"));
        // Ids stand for rows already stored; toCard names its entries from them.
        long id = 1;
        for (Rows.Row row : rows) row.id = id++;
        JSONObject back = Rows.toCard(rows);
        assertEquals("Ada Lovelace", Cards.name(back));
        assertEquals("10 décembre 1815", Cards.birthdayText(Cards.birthday(back)));
        assertTrue(back.getJSONObject("phones").getJSONObject("d3").getJSONObject("contexts").getBoolean("work"));
        // Out-of-range parts are refused: month 13 gives empty text, day 32 gives null, and dataId
        // gives 0 for d0 and for any key not of the d form.
        assertEquals("", Rows.date(new JSONObject("{'month':13,'day':1}")));
        assertNull(Rows.partialDate("1990-02-32"));
        assertEquals(0, Rows.dataId("d0"));
        assertEquals(0, Rows.dataId("p1"));
    }

    /**
     * Rows built straight from the server card patch to nothing. After the work phone is removed
     * and two emails added, the patch touches only emails and phones; phones keeps p1 alone, and
     * the new emails take e2 and e3 in the order they were added, next to the kept e1.
     */
    @Test
    public void syncPatchKeepsUnchangedEntriesAndChangesListDataRows() throws Exception {
        JSONObject server = card(ADA);
        List<Rows.Row> rows = Rows.fromCard(server);
        long id = 1;
        for (Rows.Row row : rows) row.id = id++;
        assertEquals(0, Rows.patch(server, rows).length());
        // The card as the rows stood before the local edits; changes compares it with the edited
        // state and must report a delete and an insert with id 0 for a new email.
        JSONObject base = Rows.toCard(rows);
        rows.removeIf(row -> row.get("data1").startsWith("01"));
        rows.add(new Rows.Row(Rows.EMAIL, null).put("data1", "ada@analytical.example").put("data2", 2));
        rows.add(new Rows.Row(Rows.EMAIL, null).put("data1", "ada@engine.example").put("data2", 2));
        JSONObject patch = Rows.patch(server, rows);
        assertEquals(List.of("emails", "phones"), sorted(patch.names()));
        assertEquals(List.of("p1"), sorted(patch.getJSONObject("phones").names()));
        assertEquals(List.of("e1", "e2", "e3"), sorted(patch.getJSONObject("emails").names()));
        assertEquals("ada@engine.example", patch.getJSONObject("emails").getJSONObject("e3").getString("address"));

        List<Rows.Change> changes = Rows.changes(base, Rows.toCard(rows));
        assertTrue(changes.stream().anyMatch(change -> change.delete()));
        assertTrue(changes.stream().anyMatch(change -> change.id == 0 && change.row.mime.equals(Rows.EMAIL)));
        JSONObject reordered = new JSONObject();
        JSONArray names = server.names();
        // Rebuilds the same card with its keys put in reverse, so the equal hashes show that
        // PhoneSync.hash does not depend on key order; canonical sorts keys at every depth.
        for (int i = names.length() - 1; i >= 0; i--) reordered.put(names.getString(i), server.get(names.getString(i)));
        assertEquals(PhoneSync.hash(server), PhoneSync.hash(reordered));
        assertEquals(Rows.canonical(card("{'b':1,'a':{'d':2,'c':[3]}}")), "{\"a\":{\"c\":[3],\"d\":2},\"b\":1}");
        // The pushed card keeps only @type, kind, media and version: id, uid and the device key
        // are dropped, and so is media whose uri is a remote https address, while the inline data:
        // uri stays.
        JSONObject pushed = Rows.forIxvoro(card("{'id':'x','uid':'u','ixvoro:device':{},'media':{"
                + "'a':{'uri':'https://elsewhere/p.jpg'},'b':{'uri':'data:image/png;base64,AA=='}}}"));
        assertEquals(List.of("@type", "kind", "media", "version"), sorted(pushed.names()));
        assertEquals(List.of("b"), sorted(pushed.getJSONObject("media").names()));
    }

    private static List<String> keys(List<Cards.Entry> entries) {
        return entries.stream().map(entry -> entry.key).toList();
    }

    /**
     * JSONObject.names gives no defined order, so tests compare sorted lists; ServerJobsTest uses
     * this too.
     */
    static List<String> sorted(JSONArray names) throws Exception {
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < names.length(); i++) out.add(names.getString(i));
        java.util.Collections.sort(out);
        return out;
    }
}
