/*
 * Reads and edits contact cards held as org.json objects in the JSContact shape. The display
 * helpers build a heading name, a subtitle, initials, a section letter, a colour index and a
 * search match from a card. When a field is empty they fall back from the full name to the name
 * components, then to the organization, e-mail and phone. Multi-valued fields are maps of keyed
 * entries, read through entries(), which orders them by "pref" and then by key. label() turns each
 * entry's features and contexts into a French label. The patch builders compare edited values with
 * what these readers return and give null for no change, JSONObject.NULL to clear the field, or a
 * replacement object. Birthdays move between a stored form (AAAA-MM-JJ or --MM-JJ), display text
 * and JJ/MM/AAAA input.
 */
package cloud.ixvoro.contacts;

import java.text.Normalizer;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilitaires sur les cartes JSContact : lecture des noms, entrées multiples,
 * étiquettes, initiales, recherche, et construction des patches.
 */
final class Cards {
    // Mois en français pour l'affichage des anniversaires.
    static final String[] MONTHS = {"janvier", "février", "mars", "avril", "mai",
            "juin", "juillet", "août", "septembre", "octobre", "novembre", "décembre"};
    /**
     * labels() offers these as phone choices; applyLabel stores "mobile", "travail" and "domicile"
     * as features or contexts, while "autre" clears contexts and keeps no label text.
     */
    static final String[] PHONE_LABELS = {"mobile", "domicile", "travail", "autre"};
    /**
     * labels() returns this array for every field other than "phones".
     */
    static final String[] PLACE_LABELS = {"domicile", "travail", "autre"};

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private Cards() {
    }

    /**
     * A missing kind reads as "", so only an explicit "group" kind counts.
     */
    static boolean isGroup(JSONObject item) {
        return "group".equals(item.optString("kind"));
    }

    /** Valeur d'un composant structuré (ex. "given"), "" si absent. */
    static String component(JSONObject item, String kind) {
        // Returns the first component whose kind matches, trimmed; for example a component {kind:
        // given, value: " Ana "} gives "Ana".
        JSONObject name = item.optJSONObject("name");
        JSONArray components = name == null ? null : name.optJSONArray("components");
        if (components == null) {
            return "";
        }
        for (int i = 0; i < components.length(); i++) {
            JSONObject c = components.optJSONObject(i);
            if (c != null && kind.equals(c.optString("kind"))) {
                return c.optString("value").trim();
            }
        }
        return "";
    }

    /** Vrai si la carte porte un nom structuré (composants non vides). */
    static boolean hasComponents(JSONObject item) {
        // An array whose values are all blank still counts, so given() can return "" without
        // falling back to "full".
        JSONObject name = item.optJSONObject("name");
        return name != null && name.optJSONArray("components") != null
                && name.optJSONArray("components").length() > 0;
    }

    /** Prénom/libellé du nom : composant "given", sinon repli sur "full". */
    static String given(JSONObject item) {
        // Once components exist they win, even when none is "given": the result is then ""
        // although "full" may be set.
        if (hasComponents(item)) {
            return component(item, "given");
        }
        JSONObject name = item.optJSONObject("name");
        return name == null ? "" : name.optString("full").trim();
    }

    static String surname(JSONObject item) {
        return component(item, "surname");
    }

    /**
     * Uses the first entry of entries(), which is the most preferred entry with a non-empty value.
     */
    static String first(JSONObject item, String field, String property) {
        List<Entry> entries = entries(item, field, property);
        return entries.isEmpty() ? "" : entries.get(0).value;
    }

    static String name(JSONObject item) {
        JSONObject name = item.optJSONObject("name");
        // Fallback order: full name, then joined components, then organization, e-mail and phone,
        // and finally "Sans nom".
        if (name != null && !name.optString("full").trim().isEmpty()) {
            return name.optString("full").trim();
        }
        if (hasComponents(item)) {
            StringBuilder builder = new StringBuilder();
            // name is non-null here because hasComponents() returned true.
            JSONArray components = name.optJSONArray("components");
            for (int i = 0; i < components.length(); i++) {
                JSONObject component = components.optJSONObject(i);
                // Les séparateurs sont ignorés : seules les valeurs sont
                // juxtaposées.
                if (component != null && !"separator".equals(component.optString("kind"))) {
                    builder.append(component.optString("value")).append(' ');
                }
            }
            if (builder.toString().trim().length() > 0) {
                // Collapses the spaces left by blank values; for example given "Ana", an empty
                // middle value and surname "Diaz" give "Ana  Diaz " and then "Ana Diaz".
                return builder.toString().trim().replaceAll("\\s+", " ");
            }
        }
        // When the organization is used here, hasPersonName() is false, which is what subtitle()
        // checks to avoid showing the company twice.
        String organization = first(item, "organizations", "name");
        if (!organization.isEmpty()) {
            return organization;
        }
        String email = first(item, "emails", "address");
        if (!email.isEmpty()) {
            return email;
        }
        String phone = first(item, "phones", "number");
        return phone.isEmpty() ? "Sans nom" : phone;
    }

    /**
     * Vrai quand la carte a un NOM au sens strict (nom complet ou composants),
     * et non un simple repli sur l'entreprise, l'e-mail ou le téléphone.
     */
    static boolean hasPersonName(JSONObject item) {
        JSONObject name = item.optJSONObject("name");
        // Components count only when a value that name() joins is not blank; else name() falls
        // back to the company.
        boolean values = false;
        // Uses the same test as name() for a component (not a separator, with a non-blank value),
        // so the two methods agree on when a real name exists.
        JSONArray components = name == null ? null : name.optJSONArray("components");
        for (int i = 0; components != null && i < components.length(); i++) {
            JSONObject component = components.optJSONObject(i);
            if (component != null && !"separator".equals(component.optString("kind"))
                    && !component.optString("value").trim().isEmpty()) values = true;
        }
        // A card with no name object is never a person name, even if other fields are filled.
        return name != null && (!name.optString("full").trim().isEmpty() || values);
    }

    static String company(JSONObject item) {
        return first(item, "organizations", "name");
    }

    static String title(JSONObject item) {
        return first(item, "titles", "name");
    }

    static String note(JSONObject item) {
        return first(item, "notes", "note");
    }

    static String subtitle(JSONObject item) {
        // L'entreprise n'apparaît dans le sous-titre que si un nom se tient
        // au-dessus : sinon elle devient la ligne titre.
        String company = hasPersonName(item) ? company(item) : "";
        // With a person name, title T and company C give "T · C"; without a person name, only the
        // title is shown, or "" if there is none.
        String title = title(item);
        if (!title.isEmpty() && !company.isEmpty()) {
            return title + " \u00b7 " + company;
        }
        return title.isEmpty() ? company : title;
    }

    static String fold(String value) {
        // NFD splits accented letters into a base letter plus combining marks, and \p{M} removes
        // the marks, so "Émile" folds to "emile"; null folds to "".
        String normal = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        return normal.toLowerCase(Locale.ROOT);
    }

    static String section(String name) {
        // Folding first lets accented initials sort under their base letter: "Émile" goes to "E",
        // while digits, symbols and blank names go to "#".
        String folded = fold(name).trim();
        if (folded.isEmpty()) {
            return "#";
        }
        char first = Character.toUpperCase(folded.charAt(0));
        return first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#";
    }

    static String initials(String name) {
        if (name == null || name.isBlank()) {
            return "?";
        }
        // For an e-mail shown as the name, only its first character is used, upper-cased.
        if (name.contains("@")) {
            return name.substring(0, 1).toUpperCase(Locale.FRENCH);
        }
        StringBuilder builder = new StringBuilder();
        // Splits on runs of whitespace and hyphens, so "ab-cd ef" gives "AC": the two-letter limit
        // stops the loop before "ef".
        for (String part : name.trim().split("[\\s-]+")) {
            if (!part.isEmpty()) {
                int c = part.codePointAt(0);
                // Seul un premier caractère alphanumérique compte ; deux
                // initiales au plus.
                if (Character.isLetterOrDigit(c)) {
                    // Parts whose first code point is not a letter or digit add nothing; counting
                    // code points keeps a character outside the BMP as one initial.
                    builder.appendCodePoint(Character.toUpperCase(c));
                }
                if (builder.codePointCount(0, builder.length()) == 2) {
                    break;
                }
            }
        }
        // If no part qualified, the raw first char is returned as is; for example "(x)" gives "(".
        return builder.length() == 0 ? name.substring(0, 1) : builder.toString();
    }

    static int tone(String name, int count) {
        // Computes a 31-multiplier string hash over the folded name, so accents and case do not
        // change the result.
        int hash = 0;
        for (char c : fold(name).toCharArray()) {
            hash = hash * 31 + c;
        }
        // floorMod keeps the result in 0..count-1 even after the hash overflows to a negative
        // value; a count of zero throws ArithmeticException.
        return Math.floorMod(hash, count);
    }

    static boolean matches(JSONObject item, String query) {
        String needle = fold(query).trim();
        // An empty or blank query matches every card.
        if (needle.isEmpty()) {
            return true;
        }
        // The text search covers the display name, company, title, every e-mail and every address
        // text, all folded like the needle.
        StringBuilder searchable = new StringBuilder(name(item))
                .append(' ').append(company(item)).append(' ').append(title(item));
        for (Entry email : entries(item, "emails", "address")) {
            searchable.append(' ').append(email.value);
        }
        for (Entry address : entries(item, "addresses", "full")) {
            searchable.append(' ').append(address.value);
        }
        if (fold(searchable.toString()).contains(needle)) {
            return true;
        }
        // The phone search only runs when the query is just digits, '+' and spaces: "06 12" gives
        // "0612", which equals the needle without spaces, while "06-12" has 5 characters against 4
        // digits and is skipped.
        String digits = needle.replaceAll("[^0-9+]", "");
        if (digits.length() >= 3 && digits.length() >= needle.replace(" ", "").length()) {
            for (Entry phone : entries(item, "phones", "number")) {
                // Phone numbers are stripped the same way, so "06.12.34" matches the query "0612".
                if (phone.value.replaceAll("[^0-9+]", "").contains(digits)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Entrées d'un champ multiple, plus préférée d'abord. */
    static List<Entry> entries(JSONObject item, String field, String property) {
        JSONObject collection = item.optJSONObject(field);
        List<Entry> entries = new ArrayList<>();
        if (collection == null) {
            return entries;
        }
        // Keys are copied into a list so they can be sorted; the iteration order of the JSON
        // object itself is not relied on.
        List<String> keys = new ArrayList<>();
        Iterator<String> iterator = collection.keys();
        while (iterator.hasNext()) {
            keys.add(iterator.next());
        }
        Collections.sort(keys, (a, b) -> {
            JSONObject left = collection.optJSONObject(a);
            JSONObject right = collection.optJSONObject(b);
            // A missing "pref" counts as 100 and a non-object entry as 101; for example key "p2"
            // with pref 1 comes before key "p1" with no pref, and equal prefs fall back to key
            // order.
            int preferenceA = left == null ? 101 : left.optInt("pref", 100);
            int preferenceB = right == null ? 101 : right.optInt("pref", 100);
            return preferenceA != preferenceB ? Integer.compare(preferenceA, preferenceB) : a.compareTo(b);
        });
        for (String key : keys) {
            JSONObject entry = collection.optJSONObject(key);
            if (entry == null) {
                continue;
            }
            // Addresses always take their text from addressText(), whatever property is passed.
            String value = "addresses".equals(field) ? addressText(entry)
                    : entry.optString(property).trim();
            // Entries with empty values are dropped, so the list can be shorter than the map.
            if (!value.isEmpty()) {
                entries.add(new Entry(key, value, label(field, entry)));
            }
        }
        return entries;
    }

    /**
     * The positions in this list are the slot indexes that addressLines() groups into output
     * lines, with one extra slot for unknown kinds.
     */
    private static final List<String> ADDRESS_ORDER = List.of(
            "number", "name", "block", "building", "floor", "apartment", "room",
            "district", "postcode", "locality", "subdistrict", "region", "country");

    static String[] labels(String field) {
        return "phones".equals(field) ? PHONE_LABELS : PLACE_LABELS;
    }

    static String label(String field, JSONObject entry) {
        // Precedence: the mobile and fax features (phones only), then the work and private
        // contexts, then a free "label", then a default per field; a phone with both mobile and
        // work gives "mobile".
        JSONObject features = entry.optJSONObject("features");
        JSONObject contexts = entry.optJSONObject("contexts");
        if ("phones".equals(field) && features != null && features.optBoolean("mobile")) {
            return "mobile";
        }
        if ("phones".equals(field) && features != null && features.optBoolean("fax")) {
            return "fax";
        }
        if (contexts != null && contexts.optBoolean("work")) {
            return "travail";
        }
        if (contexts != null && contexts.optBoolean("private")) {
            return "domicile";
        }
        String label = entry.optString("label").trim();
        if (!label.isEmpty()) {
            return label;
        }
        switch (field) {
            case "phones":
                return "téléphone";
            case "emails":
                return "e-mail";
            case "addresses":
                return "adresse";
            case "links":
                return "site web";
            default:
                return "";
        }
    }

    static void applyLabel(String field, JSONObject entry, String label) throws JSONException {
        // Edits the entry in place; free label text is never kept, so a label outside the known
        // ones leaves no trace but the cleared contexts.
        entry.remove("label");
        if ("phones".equals(field)) {
            JSONObject features = entry.optJSONObject("features");
            if (features == null) {
                features = new JSONObject();
            }
            // Only "mobile" is reset; other features such as fax stay, and "voice" is added only
            // when nothing else is left.
            features.remove("mobile");
            if ("mobile".equals(label)) {
                features.put("mobile", true);
            } else if (features.length() == 0) {
                features.put("voice", true);
            }
            entry.put("features", features);
        }
        // Contexts are replaced as a whole, so any other context flags on the entry are lost.
        if ("travail".equals(label)) {
            entry.put("contexts", new JSONObject().put("work", true));
        } else if ("domicile".equals(label)) {
            entry.put("contexts", new JSONObject().put("private", true));
        } else {
            entry.remove("contexts");
        }
    }

    /**
     * Construit un patch pour un champ multiple : null si inchangé,
     * JSONObject.NULL si plus aucune entrée. Une ligne vide retire sa clé
     * existante.
     */
    static Object multiPatch(JSONObject item, String field, String property, String prefix,
                             List<Row> rows) throws JSONException {
        // current serves as the source for copying existing entries and as the set of keys that
        // new keys must avoid.
        JSONObject current = item.optJSONObject(field);
        if (current == null) {
            current = new JSONObject();
        }
        // The rows are compared against this ordered entry list, so entries whose values are empty
        // are invisible to the comparison.
        List<Entry> entries = entries(item, field, property);
        JSONObject next = new JSONObject();
        int filled = 0;
        boolean changed = false;
        for (Row row : rows) {
            String value = row.value == null ? "" : row.value.trim();
            if (value.isEmpty()) {
                // A blank row drops its entry; it counts as a change only if it had a stored key,
                // so empty new rows are ignored.
                changed = changed || row.key != null;
                continue;
            }
            Entry original = null;
            for (Entry entry : entries) {
                // A null row.key never equals a stored key, so new rows always have original ==
                // null.
                if (entry.key.equals(row.key)) {
                    original = entry;
                }
            }
            JSONObject object;
            if (original != null && original.value.equals(value)) {
                // Valeur inchangée : l'entrée d'origine est conservée intacte.
                object = new JSONObject(current.getJSONObject(row.key).toString());
            } else if ("addresses".equals(field)) {
                // Une adresse modifiée est réécrite sous « full ».
                object = new JSONObject().put("@type", "Address").put("full", value);
                changed = true;
            } else {
                object = original == null ? new JSONObject()
                        : new JSONObject(current.getJSONObject(row.key).toString());
                object.put(property, value);
                changed = true;
            }
            // The label is rewritten when the entry is new, when its label changed, or when an
            // address was rebuilt (its contexts were lost in the rebuild); links never get labels.
            if (original == null || !original.label.equals(row.label)
                    || ("addresses".equals(field) && !original.value.equals(value))) {
                if (original == null || !original.label.equals(row.label)) {
                    changed = true;
                }
                if (!"links".equals(field)) {
                    applyLabel(field, object, row.label);
                }
            }
            // The stored key is kept unless the row is new or its key was already used by an
            // earlier row in this patch.
            String key = row.key == null || next.has(row.key) ? null : row.key;
            if (key == null) {
                int index = 1;
                // A new key takes the smallest index free in both next and current; for example
                // prefix "p" with p1 and p2 stored gives p3, so a just-removed key is not reused.
                while (next.has(prefix + index) || current.has(prefix + index)) {
                    index++;
                }
                key = prefix + index;
            }
            next.put(key, object);
            filled++;
        }
        // A different entry count also counts as a change, for instance when rows were dropped
        // from the list.
        changed = changed || filled != entries.size();
        if (!changed) {
            return null;
        }
        // An empty result clears the whole field.
        return next.length() == 0 ? JSONObject.NULL : next;
    }

    /** Patch de nom structuré : null si aucun champ n'a changé. */
    static Object namePatch(JSONObject item, String givenName, String surname) throws JSONException {
        // Both arguments must be non-null.
        givenName = givenName.trim();
        surname = surname.trim();
        // Compares against given(), which may read "full" when there are no components, so an
        // unchanged full-name card can still give null.
        if (givenName.equals(given(item)) && surname.equals(surname(item))) {
            return null;
        }
        // Clearing both fields removes the whole name, including "full".
        if (givenName.isEmpty() && surname.isEmpty()) {
            return JSONObject.NULL;
        }
        JSONArray components = new JSONArray();
        if (!givenName.isEmpty()) {
            components.put(new JSONObject().put("kind", "given").put("value", givenName));
        }
        if (!surname.isEmpty()) {
            components.put(new JSONObject().put("kind", "surname").put("value", surname));
        }
        // The rebuilt full name is "given surname", trimmed, so "Ana" with an empty surname gives
        // "Ana".
        return new JSONObject()
                .put("components", components)
                .put("isOrdered", true)
                .put("full", (givenName + " " + surname).trim());
    }

    /** Patch de champ simple (plus préférée) ; null si inchangé. */
    static Object singlePatch(JSONObject item, String field, String property, String value)
            throws JSONException {
        String clean = value.trim();
        // Only the most preferred entry is compared and edited; other entries are copied unchanged
        // into the patch.
        if (clean.equals(first(item, field, property))) {
            return null;
        }
        JSONObject current = item.optJSONObject(field);
        JSONObject next = current == null ? new JSONObject() : new JSONObject(current.toString());
        String key = entries(item, field, property).isEmpty() ? null
                : entries(item, field, property).get(0).key;
        if (key == null) {
            // A new key is the field's first letter plus "1", such as "t1" for titles, with more
            // "1"s added until it is free: "t11", "t111".
            key = field.substring(0, 1) + "1";
            while (next.has(key)) {
                key = key + "1";
            }
        }
        if (clean.isEmpty()) {
            // Clearing removes only the most preferred entry; if others remain, the next one
            // becomes first.
            next.remove(key);
        } else {
            JSONObject object = next.optJSONObject(key);
            if (object == null) {
                object = new JSONObject();
            }
            object.put(property, clean);
            if ("titles".equals(field)) {
                // Title entries are always written with kind "title".
                object.put("kind", "title");
            }
            next.put(key, object);
        }
        // JSONObject.NULL when no entries remain, so the field is cleared instead of left as an
        // empty map.
        return next.length() == 0 ? JSONObject.NULL : next;
    }

    /**
     * Texte d'une adresse pour l'affichage et la recherche : ses lignes
     * jointes par des virgules.
     */
    static String addressText(JSONObject address) {
        // Joins the lines with ", ", so a two-line address reads "line one, line two" in display
        // and search.
        return String.join(", ", addressLines(address));
    }

    /**
     * L'adresse rendue ligne par ligne : le champ « full » découpé sur ses
     * retours à la ligne, sinon les composantes regroupées dans l'ordre
     * ADDRESS_ORDER, sinon les champs street, postcode, locality, region et
     * country.
     */
    static List<String> addressLines(JSONObject address) {
        List<String> lines = new ArrayList<>();
        String full = address.optString("full").trim();
        if (!full.isEmpty()) {
            // Splits on line breaks and trims the spaces around them; blank lines are skipped.
            for (String line : full.split("\\s*\\n\\s*")) {
                if (!line.isBlank()) {
                    lines.add(line.trim());
                }
            }
            return lines;
        }
        JSONArray components = address.optJSONArray("components");
        if (components != null && components.length() > 0) {
            // Plusieurs composantes peuvent partager un kind : leurs valeurs se
            // juxtaposent. Les kinds inconnus vont dans la dernière case.
            String[] grouped = new String[ADDRESS_ORDER.size() + 1];
            for (int i = 0; i < components.length(); i++) {
                JSONObject component = components.optJSONObject(i);
                if (component == null || "separator".equals(component.optString("kind"))
                        || component.optString("value").isBlank()) {
                    continue;
                }
                int index = ADDRESS_ORDER.indexOf(component.optString("kind"));
                if (index < 0) {
                    index = ADDRESS_ORDER.size();
                }
                // Values that share a kind are joined with a space in the order they appear.
                grouped[index] = grouped[index] == null
                        ? component.optString("value").trim()
                        : grouped[index] + " " + component.optString("value").trim();
            }
            // Slots 0 and 1 (number and name) form the street line; for example "12" and "rue X"
            // give "12 rue X".
            join(lines, " ", grouped[0], grouped[1]);
            // Slots 2 to 7 (block through district) share one line.
            join(lines, " ", grouped[2], grouped[3], grouped[4], grouped[5],
                    grouped[6], grouped[7]);
            // Postcode and locality share a line, for example "75001" and "Paris" give "75001
            // Paris".
            join(lines, " ", grouped[8], grouped[9]);
            // Subdistrict and region are joined with a comma.
            join(lines, ", ", grouped[10], grouped[11]);
            join(lines, " ", grouped[12]);
            // Components with unknown kinds end up on a final line of their own.
            join(lines, " ", grouped[13]);
            return lines;
        }
        // optString gives "" for missing fields, and join() skips those, so absent parts add no
        // line.
        join(lines, " ", address.optString("street"));
        join(lines, " ", address.optString("postcode"), address.optString("locality"));
        join(lines, " ", address.optString("region"));
        join(lines, " ", address.optString("country"));
        return lines;
    }

    private static void join(List<String> lines, String separator, String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            // Null and blank parts are skipped, so separators never double up and an all-empty
            // group adds no line.
            if (part == null || part.isBlank()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(part.trim());
        }
        if (builder.length() > 0) {
            lines.add(builder.toString());
        }
    }

    /** URI de la photo (objet JSContact Media, kind photo), "" si absente. */
    static String photo(JSONObject item) {
        // Returns the first media entry, in key iteration order, whose kind is "photo" and whose
        // uri is non-empty.
        JSONObject media = item.optJSONObject("media");
        if (media == null) {
            return "";
        }
        Iterator<String> iterator = media.keys();
        while (iterator.hasNext()) {
            JSONObject object = media.optJSONObject(iterator.next());
            if (object != null && "photo".equals(object.optString("kind"))
                    && !object.optString("uri").isEmpty()) {
                return object.optString("uri");
            }
        }
        return "";
    }

    /** Clé de l'entrée d'anniversaire (kind birth), null si absente. */
    static String birthdayKey(JSONObject anniversaries) {
        if (anniversaries == null) {
            return null;
        }
        Iterator<String> iterator = anniversaries.keys();
        // The first entry with kind "birth" wins, in key iteration order.
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONObject entry = anniversaries.optJSONObject(key);
            if (entry != null && "birth".equals(entry.optString("kind"))) {
                return key;
            }
        }
        return null;
    }

    /**
     * Anniversaire de la carte en représentation stockée : AAAA-MM-JJ (avec
     * année) ou --MM-JJ (sans année), "" si absent. Une date UTC est réduite à
     * son jour ; sinon on lit la date structurée.
     */
    static String birthday(JSONObject item) {
        JSONObject anniversaries = item.optJSONObject("anniversaries");
        String key = birthdayKey(anniversaries);
        if (key == null) {
            return "";
        }
        // The entry is non-null because birthdayKey() only returns keys of object entries.
        JSONObject date = anniversaries.optJSONObject(key).optJSONObject("date");
        if (date == null) {
            return "";
        }
        if (date.has("utc")) {
            String utc = date.optString("utc");
            // Keeps the date part of a UTC timestamp: "1990-05-17T00:00:00Z" gives "1990-05-17"; a
            // value shorter than 10 characters gives "".
            return utc.length() >= 10 ? utc.substring(0, 10) : "";
        }
        if (date.has("month") && date.has("day")) {
            // Month 5 and day 7 give "--05-07" with no year, or "1990-05-07" with year 1990.
            String year = date.has("year")
                    ? String.format(Locale.ROOT, "%04d-", date.optInt("year")) : "--";
            return year + String.format(Locale.ROOT, "%02d-%02d",
                    date.optInt("month"), date.optInt("day"));
        }
        return "";
    }

    /**
     * Anniversaire affiché avec le mois en lettres : JJ mois AAAA (ou JJ mois
     * sans année). Une valeur non reconnue est rendue telle quelle, "" si
     * null.
     */
    static String birthdayText(String stored) {
        if (stored == null || !stored.matches("(\\d{4}-|--)\\d{2}-\\d{2}")) {
            return stored == null ? "" : stored;
        }
        // Month and day are read from the end, so the same code handles both stored forms.
        int month = Integer.parseInt(stored.substring(stored.length() - 5, stored.length() - 3));
        int day = Integer.parseInt(stored.substring(stored.length() - 2));
        // Only the month is range-checked here, since it indexes MONTHS.
        if (month < 1 || month > 12) {
            return stored;
        }
        // "--05-01" gives "1er mai"; "1990-05-17" gives "17 mai 1990".
        String text = (day == 1 ? "1er" : String.valueOf(day)) + " " + MONTHS[month - 1];
        return stored.startsWith("--") ? text : text + " " + Integer.parseInt(stored.substring(0, 4));
    }

    /**
     * Forme la date tapée au clavier en représentation stockée : JJ/MM ou
     * JJ/MM/AAAA → AAAA-MM-JJ (avec année) ou --MM-JJ (sans). Renvoie la chaîne
     * nettoyée telle quelle si elle ne matche pas un motif reconnu (la
     * validation l'écartera ensuite).
     */
    static String normalizeBirthday(String raw) {
        String trimmed = raw == null ? "" : raw.trim();
        // The day comes first and either slash or dot separates the parts; the year must have four
        // digits, and no range check happens here.
        Matcher m = Pattern
                .compile("(\\d{1,2})[/.](\\d{1,2})(?:[/.](\\d{4}))?")
                .matcher(trimmed);
        if (!m.matches()) {
            return trimmed;
        }
        String mmdd = String.format(Locale.ROOT, "%02d-%02d",
                Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)));
        // "7/5/1990" gives "1990-05-07" and "7.5" gives "--05-07".
        return (m.group(3) == null ? "--" : m.group(3) + "-") + mmdd;
    }

    /** Anniversaire en saisie éditable : JJ/MM/AAAA (ou JJ/MM si sans année). */
    static String birthdayInput(String stored) {
        if (stored == null || !stored.matches("(\\d{4}-|--)\\d{2}-\\d{2}")) {
            return stored == null ? "" : stored;
        }
        // Reverses the stored form: "1990-05-07" gives "07/05/1990" and "--05-07" gives "07/05".
        String input = stored.substring(stored.length() - 2) + "/"
                + stored.substring(stored.length() - 5, stored.length() - 3);
        return stored.startsWith("--") ? input : input + "/" + stored.substring(0, 4);
    }

    /**
     * Patch d'anniversaire : null si inchangé, JSONObject.NULL pour l'effacer,
     * sinon le champ `anniversaries` complet. Préserve les autres entrées
     * d'anniversaire.
     */
    static Object birthdayPatch(JSONObject item, String input) throws JSONException, IllegalArgumentException {
        // input must be non-null and already in stored form, as normalizeBirthday() produces it.
        String clean = input.trim();
        if (clean.equals(birthday(item))) {
            return null;
        }
        JSONObject current = item.optJSONObject("anniversaries");
        JSONObject next = current == null ? new JSONObject() : new JSONObject(current.toString());
        String key = birthdayKey(next);
        if (clean.isEmpty()) {
            if (key != null) {
                // Only the birth entry is removed; other anniversaries are kept in next.
                next.remove(key);
            }
        } else {
            if (!clean.matches("(\\d{4}-|--)\\d{2}-\\d{2}")) {
                throw new IllegalArgumentException("Anniversaire : JJ/MM/AAAA, ou JJ/MM sans année.");
            }
            LocalDate date;
            try {
                // --MM-JJ : l'année 2000 (bissextile) ne sert qu'à valider le jour.
                date = LocalDate.parse(clean.startsWith("--") ? "2000-" + clean.substring(2) : clean);
            } catch (DateTimeParseException e) {
                throw new IllegalArgumentException("Date d’anniversaire invalide.");
            }
            JSONObject dateValue = new JSONObject()
                    .put("month", date.getMonthValue())
                    .put("day", date.getDayOfMonth());
            if (!clean.startsWith("--")) {
                dateValue.put("year", date.getYear());
            }
            // A new key starts at "birthday", then "birthday1", "birthday11", and so on, until it
            // is free.
            if (key == null) {
                key = "birthday";
                while (next.has(key)) {
                    key = key + "1";
                }
            }
            JSONObject object = next.optJSONObject(key);
            if (object == null) {
                object = new JSONObject();
            }
            // The whole date object is replaced, so an older "utc" value cannot shadow the new
            // month and day in birthday().
            object.remove("date");
            next.put(key, object.put("kind", "birth").put("date", dateValue));
        }
        // If removing the birth entry left no anniversaries, the field is cleared.
        return next.length() == 0 ? JSONObject.NULL : next;
    }

    static final class Entry {
        /**
         * The key in the field's map, the trimmed display value, and the label computed by
         * label().
         */
        final String key;
        final String value;
        final String label;

        Entry(String key, String value, String label) {
            this.key = key;
            this.value = value;
            this.label = label;
        }
    }

    /** Ligne éditable : clé stockée (null si nouvelle), valeur et étiquette. */
    static final class Row {
        /**
         * A null key marks a new row; a null or blank value makes multiPatch drop the row.
         */
        final String key;
        String value;
        String label;

        Row(String key, String value, String label) {
            this.key = key;
            this.value = value;
            this.label = label;
        }
    }

}
