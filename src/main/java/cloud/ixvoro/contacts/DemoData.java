package cloud.ixvoro.contacts;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Demo data source that is never available; every accessor returns null. */
final class DemoData {
    private DemoData() {}

    /**
     * Always false. The accessors below return null and carry no data.
     */
    static boolean available() { return false; }

    static String myEmail() { return null; }

    static JSONArray books() { return null; }

    static List<JSONObject> cards() { return null; }
}
