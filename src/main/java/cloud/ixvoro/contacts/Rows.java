/*
 * Converts between a JSON contact card and flat data rows, each row being a MIME kind plus string
 * columns data1 to data10, and works out what must be written in either direction. fromCard
 * flattens card sections into rows, and toCard rebuilds a card from rows, keying each entry "d"
 * plus the row id. patch compares the old card's rows with new rows by per-kind signatures and
 * builds a top-level patch; where a row is unchanged, the patch keeps the old entry's key and
 * JSON, and applied merges the patch into a copy of the card. changes goes the other way, matching
 * the rows of two cards by the numeric id in their "d" keys to produce updates, deletions and
 * insertions. canonical gives an order-independent string for comparing JSON.
 */
package cloud.ixvoro.contacts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Rows {
    static final String NAME = "vnd.android.cursor.item/name";
    static final String PHONE = "vnd.android.cursor.item/phone_v2";
    static final String EMAIL = "vnd.android.cursor.item/email_v2";
    static final String POSTAL = "vnd.android.cursor.item/postal-address_v2";
    static final String ORGANIZATION = "vnd.android.cursor.item/organization";
    static final String WEBSITE = "vnd.android.cursor.item/website";
    static final String NOTE = "vnd.android.cursor.item/note";
    static final String EVENT = "vnd.android.cursor.item/contact_event";
    static final String NICKNAME = "vnd.android.cursor.item/nickname";
    static final String DEVICE = "ixvoro:device";

    /**
     * The nine row kinds. DEVICE is not among them because it names a card property holding device
     * ids, not a row kind.
     */
    static final List<String> KINDS = List.of(NAME, PHONE, EMAIL, POSTAL, ORGANIZATION, WEBSITE, NOTE, EVENT, NICKNAME);
    static final String[] COLUMNS = {"data1","data2","data3","data4","data5","data6","data7","data8","data9","data10"};
    /**
     * Columns that make up a row's identity in signature(). Each kind in KINDS has an entry here
     * and signature() needs one, so a new kind must be added here too. Columns left out, such as
     * the postal parts or organization's data5, never count as a change in patch().
     */
    private static final Map<String, String[]> SIGNATURE = Map.of(
        NAME, new String[]{"data1"},
        PHONE, new String[]{"data1","data2","data3"},
        EMAIL, new String[]{"data1","data2","data3"},
        POSTAL, new String[]{"data1","data2","data3"},
        ORGANIZATION, new String[]{"data1","data4"},
        WEBSITE, new String[]{"data1"},
        NOTE, new String[]{"data1"},
        EVENT, new String[]{"data1","data2"},
        NICKNAME, new String[]{"data1"});

    /**
     * Matches yyyy-MM-dd, yyyyMMdd, or --MM-dd and --MMdd with no year, optionally followed by a
     * time after T or a space. Group 1 is the year or null, so "--05-07" gives month 5, day 7 and
     * no year.
     */
    private static final Pattern DATE = Pattern.compile(
        "(?:(\\d{4})-?|--)(\\d{2})-?(\\d{2})(?:[T ].*)?");

    // mime type, card section, prefix for generated keys
    private static final String[][] MULTI = {
        {NICKNAME,"nicknames","n"}, {PHONE,"phones","p"}, {EMAIL,"emails","e"},
        {POSTAL,"addresses","a"}, {WEBSITE,"links","l"}, {EVENT,"anniversaries","b"}};


    /**
     * One data row. key names the card entry the row came from, id is the data id that toCard keys
     * entries by, and primary marks an entry with pref 1.
     */
    final static class Row {
        final String mime;
        String key;
        long id;
        long raw;
        boolean primary;
        /**
         * Holds only trimmed non-blank strings or numbers, in insertion order. changes() compares
         * these maps with equals, which ignores that order.
         */
        final Map<String, String> values = new LinkedHashMap<>();

        Row(String mime, String key) { this.mime = mime; this.key = key; }

        Row put(String column, String value) {
            // Blank or null values are dropped rather than stored, so get() reads them as empty
            // and an absent column never differs from an empty one.
            if (value != null && !value.trim().isEmpty()) values.put(column, value.trim());
            return this;
        }

        Row put(String column, int value) {
            values.put(column, String.valueOf(value));
            return this;
        }

        String get(String column) { String value = values.get(column); return value == null ? "" : value; }

        /**
         * Reads the type code from data2; a missing or non-numeric value gives 0. That is the same
         * code typed() uses for a custom label, which is why callers also check data3.
         */
        int type() {
            try { return Integer.parseInt(get("data2")); } catch (NumberFormatException ignored) { return 0; }
        }

        String signature() {
            StringBuilder builder = new StringBuilder(mime);
            for (String column : SIGNATURE.get(mime)) builder.append('\u001f').append(get(column));
            return builder.toString();
        }
    }


    private Rows() {
    }

    /**
     * Rows are appended section by section in a fixed order, and within each multi-entry section
     * in the order items() gives. Each row's key is its entry's key in the card section, which is
     * how patch() and changes() map rows back to entries.
     */
    static List<Row> fromCard(JSONObject card) {
        List<Row> rows = new ArrayList<>();
        JSONObject device = card.optJSONObject(DEVICE);
        Row name = nameRow(card);
        if (name != null) {
            // A positive device name id replaces the key "name" with "d<id>", the form dataId()
            // parses, so changes() can match the name row by id.
            if (device != null && device.optLong("name") > 0) name.key = "d" + device.optLong("name");
            rows.add(name);
        }
        for (Item item : items(card, "nicknames")) rows.add(new Row(NICKNAME, item.key).put("data1", item.value.optString("name")).put("data2", 1));
        for (Item item : items(card, "phones")) {
            String number = item.value.optString("number");
            // Blank numbers give no row; patch() then keeps such entries in its pass over entries
            // that never became rows.
            if (number.isBlank()) continue;
            Row row = new Row(PHONE, item.key).put("data1", number);
            // Only pref exactly 1 marks the primary row; a missing pref reads as 100.
            row.primary = item.value.optInt("pref", 100) == 1;
            JSONObject features = item.value.optJSONObject("features");
            String context = context(item.value);
            String label = item.value.optString("label").trim();
            boolean typed = false;
            // Feature flags win over contexts and are checked in the order fax, pager, mobile. Fax
            // yields 5 in a private context and 4 otherwise; mobile yields 17 in a work context
            // and 2 otherwise.
            if (features != null && features.optBoolean("fax")) { row.put("data2", "private".equals(context) ? 5 : 4); typed = true; }
            else if (features != null && features.optBoolean("pager")) { row.put("data2", 6); typed = true; }
            else if (features != null && features.optBoolean("mobile")) { row.put("data2", "work".equals(context) ? 17 : 2); typed = true; }
            // Phones without a matching feature fall back to 1 for private, 3 for work, 0 when
            // there is a label, and 7 otherwise.
            typed(row, typed, context, label, 1, 3, 7);
            rows.add(row);
        }
        for (Item item : items(card, "emails")) {
            String address = item.value.optString("address");
            if (address.isBlank()) continue;
            Row row = new Row(EMAIL, item.key).put("data1", address);
            row.primary = item.value.optInt("pref", 100) == 1;
            // Emails and addresses use 1 for private, 2 for work, 0 when there is a label, and 3
            // otherwise.
            typed(row, false, context(item.value), item.value.optString("label").trim(), 1, 2, 3);
            rows.add(row);
        }
        for (Item item : items(card, "addresses")) {
            List<String> lines = Cards.addressLines(item.value);
            if (lines.isEmpty()) continue;
            // data1 holds the lines joined by newlines; addressParts() fills the separate parts
            // into data4 to data10.
            Row row = new Row(POSTAL, item.key).put("data1", String.join("\n", lines));
            typed(row, false, context(item.value), item.value.optString("label").trim(), 1, 2, 3);
            addressParts(row, item.value);
            rows.add(row);
        }
        String company = Cards.company(card);
        String title = Cards.title(card);
        if (!company.isEmpty() || !title.isEmpty()) {
            List<Cards.Entry> organizations = Cards.entries(card, "organizations", "name");
            List<Cards.Entry> titles = Cards.entries(card, "titles", "name");
            // There is at most one organization row. It is keyed by the first organization entry,
            // or by the first title when there is no organization, and holds the first unit name
            // in data5.
            Row row = new Row(ORGANIZATION, !organizations.isEmpty() ? organizations.get(0).key : titles.get(0).key)
                .put("data1", company).put("data4", title).put("data2", 1);
            if (!organizations.isEmpty()) {
                JSONArray units = card.optJSONObject("organizations").optJSONObject(organizations.get(0).key).optJSONArray("units");
                if (units != null && units.optJSONObject(0) != null) row.put("data5", units.optJSONObject(0).optString("name"));
            }
            rows.add(row);
        }
        for (Item item : items(card, "links")) {
            if (!item.value.optString("uri").isBlank()) rows.add(new Row(WEBSITE, item.key).put("data1", item.value.optString("uri")).put("data2", 1));
        }
        List<Cards.Entry> notes = Cards.entries(card, "notes", "note");
        // Only the first note becomes a row.
        if (!notes.isEmpty()) rows.add(new Row(NOTE, notes.get(0).key).put("data1", notes.get(0).value));
        for (Item item : items(card, "anniversaries")) {
            String date = date(item.value.optJSONObject("date"));
            if (date.isEmpty()) continue;
            String kind = item.value.optString("kind");
            // Kind birth maps to type 3, wedding to 1, and any other kind to 2. toCard() turns
            // back only 3 and 1, so other events produce no entry there.
            rows.add(new Row(EVENT, item.key).put("data1", date).put("data2", "birth".equals(kind) ? 3 : "wedding".equals(kind) ? 1 : 2));
        }
        return rows;
    }

    /**
     * Returns null when the card has no person name. The key "name" may later be replaced in
     * fromCard().
     */
    private static Row nameRow(JSONObject card) {
        if (!Cards.hasPersonName(card)) return null;
        Row row = new Row(NAME, "name").put("data1", Cards.name(card));
        if (Cards.hasComponents(card)) {
            // surname and surname2 share data3, and generation and credential share data6, each
            // joined with a space in that order. toCard() reads them back as a single surname
            // component and a single generation component.
            row.put("data4", components(card, "title")).put("data2", components(card, "given")).put("data5", components(card, "given2"))
                .put("data3", components(card, "surname", "surname2")).put("data6", components(card, "generation", "credential"));
        }
        return row;
    }

    /**
     * Joins non-blank component values with single spaces, grouped first by the order of kinds
     * given and then by array order. For kinds surname, surname2 and components [surname2 B,
     * surname A], the result is "A B". The card must have a name object with a components array.
     */
    private static String components(JSONObject card, String... kinds) {
        JSONArray array = card.optJSONObject("name").optJSONArray("components");
        StringBuilder builder = new StringBuilder();
        for (String kind : kinds)
            for (int i = 0; i < array.length(); i++) {
                JSONObject component = array.optJSONObject(i);
                if (component != null && kind.equals(component.optString("kind")) && !component.optString("value").isBlank()) {
                    if (builder.length() > 0) builder.append(' ');
                    builder.append(component.optString("value").trim());
                }
            }
        return builder.toString();
    }

    /**
     * work wins when both contexts are set; anything else gives "".
     */
    private static String context(JSONObject value) {
        JSONObject contexts = value.optJSONObject("contexts");
        if (contexts == null) return "";
        if (contexts.optBoolean("work")) return "work";
        if (contexts.optBoolean("private")) return "private";
        return "";
    }

    /**
     * Precedence: a type already set from features, then work, then private, then a label stored
     * as type 0 with the text in data3, then the fallback code.
     */
    private static void typed(Row row, boolean already, String context, String label, int home, int work, int custom) {
        if (already) return;
        if ("work".equals(context)) { row.put("data2", work); return; }
        if ("private".equals(context)) { row.put("data2", home); return; }
        if (!label.isEmpty()) { row.put("data2", 0).put("data3", label); return; }
        row.put("data2", custom);
    }

    private static void addressParts(Row row, JSONObject value) {
        JSONArray components = value.optJSONArray("components");
        // Without components, the flat fields street, postcode, locality, region and country fill
        // data4, data9, data7, data8 and data10.
        if (components == null || components.length() == 0) {
            row.put("data4", value.optString("street")).put("data9", value.optString("postcode"))
                .put("data7", value.optString("locality")).put("data8", value.optString("region")).put("data10", value.optString("country"));
            return;
        }
        Map<String, StringBuilder> parts = new LinkedHashMap<>();
        for (int i = 0; i < components.length(); i++) {
            JSONObject component = components.optJSONObject(i);
            if (component == null || component.optString("value").isBlank()) continue;
            // Values for the same column are joined with a space in array order, so number 12
            // followed by name Main St gives data4 "12 Main St". Unknown kinds are dropped.
            String column = switch (component.optString("kind")) {
                case "building", "number", "name", "room", "block", "floor", "apartment" -> "data4";
                case "district", "subdistrict" -> "data6";
                case "locality" -> "data7";
                case "region" -> "data8";
                case "postcode" -> "data9";
                case "country" -> "data10";
                default -> null;
            };
            if (column == null) continue;
            StringBuilder builder = parts.computeIfAbsent(column, ignored -> new StringBuilder());
            if (builder.length() > 0) builder.append(' ');
            builder.append(component.optString("value").trim());
        }
        for (Map.Entry<String, StringBuilder> entry : parts.entrySet()) row.put(entry.getKey(), entry.getValue().toString());
    }

    /**
     * Serializes a card date to the event text that partialDate() parses. A utc value keeps its
     * first ten characters when they look like yyyy-MM-dd. Otherwise month and day must be in
     * range, and the year is zero-padded to four digits or replaced by "--": month 5, day 7 with
     * no year gives "--05-07". A null or invalid date gives "", which makes fromCard() skip the
     * event.
     */
    static String date(JSONObject value) {
        if (value == null) return "";
        if (value.has("utc")) {
            String text = value.optString("utc");
            return text.matches("\\d{4}-\\d{2}-\\d{2}.*") ? text.substring(0, 10) : "";
        }
        int month = value.optInt("month");
        int day = value.optInt("day");
        if (month < 1 || month > 12 || day < 1 || day > 31) return "";
        return (value.has("year") ? String.format(Locale.ROOT, "%04d-", value.optInt("year")) : "--") + String.format(Locale.ROOT, "%02d-%02d", month, day);
    }

    /**
     * Inverse of date(). Returns a PartialDate object, or null when the text does not match or
     * month or day is out of range; day is checked only against 1 to 31, not against the month.
     */
    static JSONObject partialDate(String value) throws JSONException {
        Matcher match = DATE.matcher(value == null ? "" : value.trim());
        if (!match.matches()) return null;
        int month = Integer.parseInt(match.group(2));
        int day = Integer.parseInt(match.group(3));
        if (month < 1 || month > 12 || day < 1 || day > 31) return null;
        JSONObject date = new JSONObject().put("@type", "PartialDate").put("month", month).put("day", day);
        if (match.group(1) != null) date.put("year", Integer.parseInt(match.group(1)));
        return date;
    }

    /**
     * Collects the object-valued entries of a section, skipping other values. They are sorted by
     * pref ascending, with a missing pref read as 100 and ties broken by key: b with pref 1, a and
     * c come out as b, a, c.
     */
    private static List<Item> items(JSONObject card, String kind) {
        JSONObject object = card.optJSONObject(kind);
        List<Item> items = new ArrayList<>();
        if (object == null) return items;
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject value = object.optJSONObject(key);
            if (value != null) items.add(new Item(key, value));
        }
        items.sort((left, right) -> {
            int leftPreference = left.value.optInt("pref", 100);
            int rightPreference = right.value.optInt("pref", 100);
            return leftPreference != rightPreference ? Integer.compare(leftPreference, rightPreference) : left.key.compareTo(right.key);
        });
        return items;
    }

    private static final class Item {
        final String key;
        final JSONObject value;
        Item(String key, JSONObject value) { this.key = key; this.value = value; }
    }


    /**
     * Rows with the same id, such as new rows with id 0, get keys "d0", "d0_2" and so on through
     * free(). Rows of other kinds are skipped.
     */
    static JSONObject toCard(List<Row> rows) throws JSONException {
        JSONObject card = new JSONObject().put("@type", "Card").put("version", "1.0").put("kind", "individual");
        for (Row row : rows) {
            String key = "d" + row.id;
            switch (row.mime) {
                case NAME -> {
                    // Only the first name row counts.
                    if (!card.has("name")) card.put("name", name(row));
                }
                case PHONE -> add(card, "phones", key, phone(row));
                case EMAIL -> add(card, "emails", key, typedItem("EmailAddress", row, 1, 2).put("address", row.get("data1")));
                case POSTAL -> add(card, "addresses", key, typedItem("Address", row, 1, 2).put("full", postal(row)));
                // One organization row can yield two entries, an organization and a title, under
                // the same key in different sections.
                case ORGANIZATION -> {
                    if (!row.get("data1").isEmpty()) add(card, "organizations", key, item("Organization").put("name", row.get("data1")));
                    if (!row.get("data4").isEmpty()) add(card, "titles", key, item("Title").put("name", row.get("data4")).put("kind", "title"));
                }
                case WEBSITE -> add(card, "links", key, item("Link").put("uri", row.get("data1")));
                case NOTE -> add(card, "notes", key, item("Note").put("note", row.get("data1")));
                case EVENT -> {
                    JSONObject date = partialDate(row.get("data1"));
                    int type = row.type();
                    // Only birth (3) and wedding (1) events with a parseable date are written;
                    // other events produce no entry and so take no key.
                    if (date != null && (type == 3 || type == 1)) add(card, "anniversaries", key, item("Anniversary").put("kind", type == 3 ? "birth" : "wedding").put("date", date));
                }
                case NICKNAME -> add(card, "nicknames", key, item("Nickname").put("name", row.get("data1")));
                default -> {
                }
            }
        }
        return card;
    }

    private static JSONObject item(String type) throws JSONException { return new JSONObject().put("@type", type); }

    /**
     * Creates the section on first use; free() makes keys unique within it.
     */
    private static void add(JSONObject card, String section, String key, JSONObject value) throws JSONException {
        JSONObject object = card.optJSONObject(section);
        if (object == null) { object = new JSONObject(); card.put(section, object); }
        object.put(free(key, object::has), value);
    }

    /** The key, or the first of key_2, key_3… that is not taken. */
    private static String free(String key, Predicate<String> taken) {
        String free = key;
        // With d0 and d0_2 taken, the loop tries d0, then d0_2, and returns d0_3.
        for (int index = 2; taken.test(free); index++) free = key + "_" + index;
        return free;
    }

    /**
     * Components are written in a fixed order, and the name is marked ordered only when at least
     * one component is present.
     */
    private static JSONObject name(Row row) throws JSONException {
        JSONObject value = item("Name");
        JSONArray components = new JSONArray();
        String[][] columns = {{"data4","title"},{"data2","given"},{"data5","given2"},{"data3","surname"},{"data6","generation"}};
        for (String[] column : columns) if (!row.get(column[0]).isEmpty()) components.put(new JSONObject().put("kind", column[1]).put("value", row.get(column[0])));
        if (components.length() > 0) value.put("components", components).put("isOrdered", true);
        String full = row.get("data1");
        if (!full.isEmpty()) value.put("full", full);
        return value;
    }

    private static JSONObject phone(Row row) throws JSONException {
        JSONObject value = item("Phone").put("number", row.get("data1"));
        JSONObject features = new JSONObject();
        String context = null;
        // Inverse of the phone typing in fromCard(). Codes 2, 4, 5, 6 and 17 set a feature, and 4,
        // 5 and 17 also set a context. 1 and 3 are voice with a private or work context, and 0 is
        // voice with its data3 label. Any other code, including 7, is plain voice.
        switch (row.type()) {
            case 2 -> features.put("mobile", true);
            case 4 -> { features.put("fax", true); context = "work"; }
            case 5 -> { features.put("fax", true); context = "private"; }
            case 6 -> features.put("pager", true);
            case 17 -> { features.put("mobile", true); context = "work"; }
            case 0 -> { features.put("voice", true); if (!row.get("data3").isEmpty()) value.put("label", row.get("data3")); }
            case 1 -> { features.put("voice", true); context = "private"; }
            case 3 -> { features.put("voice", true); context = "work"; }
            default -> features.put("voice", true);
        }
        value.put("features", features);
        if (context != null) value.put("contexts", new JSONObject().put(context, true));
        if (row.primary) value.put("pref", 1);
        return value;
    }

    /**
     * The home and work codes become a private or work context, and code 0 with a label keeps the
     * label; any other code leaves the item without a context.
     */
    private static JSONObject typedItem(String type, Row row, int home, int work) throws JSONException {
        JSONObject value = item(type);
        int group = row.type();
        if (group == home) value.put("contexts", new JSONObject().put("private", true));
        else if (group == work) value.put("contexts", new JSONObject().put("work", true));
        else if (group == 0 && !row.get("data3").isEmpty()) value.put("label", row.get("data3"));
        if (row.primary) value.put("pref", 1);
        return value;
    }

    /**
     * Prefers the stored full text. Otherwise it rebuilds lines from street, postcode and locality
     * joined by a space, region, and country, skipping empty ones: data9 1000 and data7 Town with
     * no street give "1000 Town".
     */
    private static String postal(Row row) {
        String full = row.get("data1");
        if (!full.isEmpty()) return full;
        List<String> lines = new ArrayList<>();
        for (String value : new String[]{row.get("data4"), (row.get("data9") + " " + row.get("data7")).trim(), row.get("data8"), row.get("data10")})
            if (!value.isEmpty()) lines.add(value);
        return String.join("\n", lines);
    }


    /**
     * Touches only kinds whose sorted signature lists differ. A section in the patch replaces the
     * old section whole, and JSON null removes it, as in applied(). In multi-entry sections,
     * unchanged rows keep their old key and old JSON, so fields the rows do not carry survive; new
     * rows take the entry toCard() generated, under a fresh key.
     */
    static JSONObject patch(JSONObject oldCard, List<Row> rows) throws JSONException {
        List<Row> oldRows = fromCard(oldCard);
        JSONObject newCard = toCard(rows);
        JSONObject patch = new JSONObject();
        // A removed name becomes JSON null through nullable().
        if (!signatures(oldRows, NAME).equals(signatures(rows, NAME)))
            patch.put("name", nullable(newCard.optJSONObject("name")));
        if (!signatures(oldRows, ORGANIZATION).equals(signatures(rows, ORGANIZATION))) {
            // Cards.singlePatch supplies the section value; a null result leaves the section out
            // of the patch through put().
            put(patch, "organizations", Cards.singlePatch(oldCard, "organizations", "name", Cards.company(newCard)));
            put(patch, "titles", Cards.singlePatch(oldCard, "titles", "name", Cards.title(newCard)));
        }
        if (!signatures(oldRows, NOTE).equals(signatures(rows, NOTE)))
            put(patch, "notes", Cards.singlePatch(oldCard, "notes", "note", Cards.note(newCard)));
        for (String[] group : MULTI) {
            // Sorted signatures make the comparison ignore row order while still counting
            // duplicates.
            if (signatures(oldRows, group[0]).equals(signatures(rows, group[0]))) continue;
            JSONObject old = oldCard.optJSONObject(group[1]);
            JSONObject changed = new JSONObject();
            List<Row> oldGroup = new ArrayList<>();
            for (Row row : oldRows) if (row.mime.equals(group[0])) oldGroup.add(row);
            JSONObject generated = newCard.optJSONObject(group[1]);
            Set<String> claimed = new HashSet<>();
            for (Row row : rows) {
                if (!row.mime.equals(group[0])) continue;
                // The key that toCard() gave the row through free(): rows sharing an id take "d0", "d0_2"…
                // in this order.
                String key = free("d" + row.id, claimed::contains);
                // Only keys toCard() actually used are claimed. A row that toCard() dropped, such
                // as an event of type 2, never took a key there, and claiming one would shift
                // every later key by one.
                if (generated != null && generated.has(key)) claimed.add(key);
                Row reused = null;
                // The first old row with an equal signature is reused and removed from oldGroup.
                // Two equal new rows therefore match two distinct old rows, and a third equal row
                // gets a new entry.
                for (Row oldRow : oldGroup) if (oldRow.signature().equals(row.signature())) { reused = oldRow; break; }
                if (reused != null && old != null && old.optJSONObject(reused.key) != null) {
                    oldGroup.remove(reused);
                    // The old JSON is copied unchanged, keeping fields that rows do not model.
                    changed.put(reused.key, old.getJSONObject(reused.key));
                    continue;
                }
                JSONObject value = generated == null ? null : generated.optJSONObject(key);
                if (value == null) continue;
                // A new entry gets the prefix plus the lowest index free in both the patch and the
                // old section; with old p1 and p2 and one new phone, the key is p3.
                int index = 1;
                while (changed.has(group[2] + index) || (old != null && old.has(group[2] + index))) index++;
                changed.put(group[2] + index, value);
            }
            // keep entries that never became rows
            if (old != null) for (Iterator<String> keys = old.keys(); keys.hasNext(); ) {
                String key = keys.next();
                boolean alive = false;
                // An old entry is kept when no old row has its key, as with a phone with a blank
                // number or an anniversary without a usable date. Entries that did become rows
                // survive only through reuse above.
                for (Row row : oldRows) if (row.mime.equals(group[0]) && key.equals(row.key)) alive = true;
                if (!alive && !changed.has(key)) changed.put(key, old.get(key));
            }
            // An empty section becomes JSON null, which removes it.
            patch.put(group[1], changed.length() == 0 ? JSONObject.NULL : changed);
        }
        return patch;
    }

    private static Object nullable(Object value) { return value == null ? JSONObject.NULL : value; }
    private static void put(JSONObject object, String key, Object value) throws JSONException { if (value != null) object.put(key, value); }

    private static List<String> signatures(List<Row> rows, String mime) {
        List<String> values = new ArrayList<>();
        for (Row row : rows) if (row.mime.equals(mime)) values.add(row.signature());
        Collections.sort(values);
        return values;
    }

    /**
     * A row write: id 0 with a row is an insert, a null row deletes id, and otherwise the row
     * updates id.
     */
    static final class Change {
        final long id;
        final Row row;
        Change(long id, Row row) { this.id = id; this.row = row; }
        boolean delete() { return row == null; }
    }

    /**
     * Old rows without a positive id are ignored. A new row becomes an update candidate only when
     * its id exists among old rows of the same kind; otherwise it is added. Deletes and updates
     * come first by ascending id, then inserts with id 0, and rows with equal values produce no
     * change.
     */
    static List<Change> changes(JSONObject oldCard, JSONObject newCard) {
        Map<Long, Row> oldRows = new TreeMap<>();
        Map<Long, Row> reused = new TreeMap<>();
        List<Change> changes = new ArrayList<>();
        List<Row> added = new ArrayList<>();
        for (Row row : fromCard(oldCard)) {
            // A later old row with the same id replaces an earlier one in the map.
            long id = dataId(row.key);
            if (id > 0) oldRows.put(id, row);
        }
        for (Row row : fromCard(newCard)) {
            long id = dataId(row.key);
            if (id > 0 && oldRows.containsKey(id) && oldRows.get(id).mime.equals(row.mime)) reused.put(id, row);
            else added.add(row);
        }
        for (Map.Entry<Long, Row> old : oldRows.entrySet()) {
            Row row = reused.get(old.getKey());
            if (row == null) changes.add(new Change(old.getKey(), null));
            else if (!row.values.equals(old.getValue().values)) changes.add(new Change(old.getKey(), row));
        }
        for (Row row : added) changes.add(new Change(0, row));
        return changes;
    }

    static long dataId(String key) {
        // Only "d" followed by digits qualifies: "d42" gives 42, while "name", "p1", "d0_2" and
        // digits too large for a long give 0.
        if (key == null || !key.matches("d\\d+")) return 0;
        try { return Long.parseLong(key.substring(1)); } catch (NumberFormatException ignored) { return 0; }
    }

    static JSONObject applied(JSONObject oldCard, JSONObject patch) throws JSONException {
        // Round-tripping through text gives a deep copy, so the old card is left as it was.
        JSONObject card = new JSONObject(oldCard.toString());
        for (Iterator<String> keys = patch.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Patch keys are top-level only: JSON null removes the property, and any other value
            // replaces it whole.
            if (patch.isNull(key)) card.remove(key);
            else card.put(key, patch.get(key));
        }
        return card;
    }

    static JSONObject forIxvoro(JSONObject source) throws JSONException {
        JSONObject card = new JSONObject(source.toString());
        card.remove(DEVICE);
        card.remove("id");
        card.remove("uid");
        card.remove("addressBookIds");
        JSONObject media = card.optJSONObject("media");
        if (media != null) {
            for (Iterator<String> keys = media.keys(); keys.hasNext(); ) {
                JSONObject value = media.optJSONObject(keys.next());
                if (value == null || !value.optString("uri").startsWith("data:")) keys.remove();
            }
            if (media.length() == 0) card.remove("media");
        }
        return card.put("@type", "Card").put("version", "1.0").put("kind", "individual");
    }

    /**
     * Writes JSON with object keys sorted and no whitespace, so equal content gives the same
     * string whatever the key order, though array order still counts. For example, {b:1,a:[2]}
     * gives {"a":[2],"b":1}.
     */
    static String canonical(Object value) {
        StringBuilder builder = new StringBuilder();
        canonical(value, builder);
        return builder.toString();
    }

    private static void canonical(Object value, StringBuilder builder) {
        if (value instanceof JSONObject object) {
            List<String> keys = new ArrayList<>();
            for (Iterator<String> iterator = object.keys(); iterator.hasNext(); ) keys.add(iterator.next());
            Collections.sort(keys);
            builder.append('{');
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) builder.append(',');
                builder.append(JSONObject.quote(keys.get(i))).append(':');
                canonical(object.opt(keys.get(i)), builder);
            }
            builder.append('}');
        } else if (value instanceof JSONArray array) {
            builder.append('[');
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) builder.append(',');
                canonical(array.opt(i), builder);
            }
            builder.append(']');
        } else if (value instanceof String string) builder.append(JSONObject.quote(string));
        else builder.append(value == null ? "null" : String.valueOf(value));
    }
}
