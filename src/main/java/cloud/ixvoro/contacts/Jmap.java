/*
 * Talks to a JMAP contacts server using a bearer token obtained from a content provider. Calls
 * must come in order: acquireSession sets subject, token and email; connect fills account and
 * apiUrl from the session resource; only then can call, attempt and the book and card helpers post
 * single-method requests to apiUrl. Every HTTP request goes through fetch, which limits the URL to
 * https on one fixed host, does not follow redirects and caps the response size. Failures are
 * IOException subclasses: AccountRequired when the user must sign in again, MethodError for a JMAP
 * error response.
 */
package cloud.ixvoro.contacts;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Jmap {
    /**
     * The base of the session URL; fetch checks the host separately, so the two must stay in
     * agreement.
     */
    static final String HOST = "https://mail.jmap.example";
    private static final String CORE = "urn:ietf:params:jmap:core";
    private static final String CONTACTS = "urn:ietf:params:jmap:contacts";

    String subject;
    String email;
    String account;
    String apiUrl;
    /**
     * Volatile, so a token set or cleared on one thread is seen by requests running on another.
     */
    private volatile String authorization;
    private final Context context;

    /**
     * Keeps the application context rather than the caller's.
     */
    Jmap(Context context) { this.context = context.getApplicationContext(); }

    void acquireSession() throws Exception {
        Bundle session;
        try {
            // These exceptions, which come from a missing provider or denied access, are turned
            // into AccountRequired.
            session = context.getContentResolver().call(
                    Uri.parse("content://com.ixvoro.account.session"),
                    "contacts-session", null, null);
        } catch (IllegalArgumentException | IllegalStateException | SecurityException exception) {
            throw new AccountRequired("Installez la mise à jour Account 0.4.0 pour connecter Contacts.");
        }
        // A null bundle counts as sign-in required. Any other error value becomes a plain
        // IOException, which asks for a retry rather than a new sign-in.
        if (session == null || "sign_in_required".equals(session.getString("error")))
            throw new AccountRequired("Connectez votre compte dans Account.");
        if (session.getString("error") != null)
            throw new IOException("Account est temporairement indisponible. Réessayez.");
        String grantee = session.getString("subject");
        String token = session.getString("access_token");
        if (grantee == null || token == null || token.isEmpty())
            throw new AccountRequired("Reconnectez votre compte dans Account.");
        // Once a subject is bound, a session for a different subject is rejected, and the previous
        // token stays in place.
        if (subject != null && !subject.equals(grantee))
            throw new AccountRequired("Le compte Android a changé. Rechargez vos contacts.");
        subject = grantee;
        authorization = "Bearer " + token;
        String address = session.getString("email");
        // An absent email keeps the address from an earlier session.
        if (address != null) email = address;
    }

    void connect() throws Exception {
        JSONObject session = request(HOST + "/jmap/session", null);
        // optString gives an empty string when no contacts account is listed, and the next line
        // turns that into an error.
        account = session.getJSONObject("primaryAccounts").optString(CONTACTS);
        if (account.isEmpty()) throw new IOException("Aucun carnet disponible pour ce compte.");
        apiUrl = session.getString("apiUrl");
    }

    void forget() {
        // Only the token is cleared; subject stays, so a later acquireSession still rejects a
        // different account.
        authorization = null;
    }

    byte[] fetch(String value, JSONObject body, int limit) throws Exception {
        URL url = new URI(value).toURL();
        // getPort() returns -1 when the URL has no explicit port, and that case is allowed along
        // with 443.
        if (!"https".equals(url.getProtocol()) || !"mail.jmap.example".equals(url.getHost())
                || url.getPort() != -1 && url.getPort() != 443)
            throw new IOException("Adresse serveur non autorisée.");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed; a 3xx reply then fails the status check below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("Authorization", authorization);
        connection.setRequestProperty("Accept", body == null && limit < 16 * 1024 * 1024
                ? "image/*" : "application/json");
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Any status outside 2xx fails; 401 becomes AccountRequired so the caller prompts a
            // new sign-in.
            if (code < 200 || code >= 300)
                throw code == 401
                        ? new AccountRequired("Session expirée. Reconnectez-vous dans Account.")
                        : new IOException("Serveur indisponible (" + code + ").");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                for (int read; (read = input.read(chunk)) != -1; ) {
                    output.write(chunk, 0, read);
                    // The size is checked after each chunk, so reading stops soon after the limit
                    // is passed; a body of exactly the limit is accepted.
                    if (output.size() > limit) throw new IOException("Réponse trop volumineuse.");
                }
                return output.toByteArray();
            }
        } finally {
            // Runs on success and on every exception path.
            connection.disconnect();
        }
    }

    JSONObject request(String value, JSONObject body) throws Exception {
        // Decodes the whole body as UTF-8 and parses it as one JSON object; malformed text throws
        // a JSONException.
        return new JSONObject(new String(fetch(value, body, 16 * 1024 * 1024), StandardCharsets.UTF_8));
    }

    JSONObject call(String name, JSONObject args) throws Exception {
        JSONObject response = attempt(name, args);
        // Set methods report per-item failures in these maps rather than as an error response, so
        // any non-empty map fails the whole call.
        for (String key : new String[] {"notCreated", "notUpdated", "notDestroyed"})
            if (response.optJSONObject(key) != null && response.getJSONObject(key).length() > 0)
                throw new IOException("Modification refusée par le serveur : " + response.getJSONObject(key));
        return response;
    }

    JSONObject attempt(String name, JSONObject args) throws Exception {
        // Adds accountId to the caller's args, so connect must already have set account.
        args.put("accountId", account);
        JSONObject body = new JSONObject()
                .put("using", new JSONArray().put(CORE).put(CONTACTS))
                .put("methodCalls", new JSONArray().put(new JSONArray()
                        .put(name).put(args).put("c")));
        // Sends exactly one invocation with call id "c" and reads only the first response.
        JSONArray invocation = request(apiUrl, body).getJSONArray("methodResponses").getJSONArray(0);
        JSONObject result = invocation.getJSONObject(1);
        // Error replies take the form ["error", {type, description}] instead of echoing the method
        // name.
        if ("error".equals(invocation.getString(0)))
            throw new MethodError(result.optString("type"), result.optString("description"));
        return result;
    }

    JSONArray books() throws Exception {
        return call("AddressBook/get", new JSONObject()).getJSONArray("list");
    }

    List<JSONObject> cards() throws Exception {
        List<JSONObject> cards = new ArrayList<>();
        int position = 0;
        while (true) {
            // Pages through the ids 250 at a time, advancing position by the number of ids
            // returned.
            JSONObject result = call("ContactCard/query", new JSONObject()
                    .put("position", position).put("limit", 250).put("calculateTotal", true));
            JSONArray ids = result.getJSONArray("ids");
            if (ids.length() == 0) break;
            cards.addAll(get(ids));
            position += ids.length();
            // With a total, the loop stops once position reaches it; without one, a page shorter
            // than 250 ends the loop. For example, a total of 600 gives pages of 250, 250 and 100,
            // then stops at 600.
            if (!result.has("total") || result.isNull("total")
                    ? ids.length() < 250 : position >= result.getInt("total")) break;
        }
        return cards;
    }

    List<JSONObject> get(JSONArray ids) throws Exception {
        List<JSONObject> output = new ArrayList<>();
        // Splits the ids into ContactCard/get batches of at most 250; ids the server does not
        // return are simply absent from the output.
        for (int index = 0; index < ids.length(); index += 250) {
            JSONArray batch = new JSONArray();
            for (int offset = index; offset < Math.min(ids.length(), index + 250); offset++)
                batch.put(ids.get(offset));
            JSONArray values = call("ContactCard/get", new JSONObject().put("ids", batch))
                    .getJSONArray("list");
            for (int offset = 0; offset < values.length(); offset++) output.add(values.getJSONObject(offset));
        }
        return output;
    }

    String defaultBook() throws Exception {
        JSONArray books = books();
        String byDefault = null;
        for (int index = 0; index < books.length(); index++) {
            JSONObject book = books.getJSONObject(index);
            // The first book is the fallback, and any later book flagged isDefault replaces it, so
            // if several are flagged the last one wins.
            if (byDefault == null || book.optBoolean("isDefault")) byDefault = book.getString("id");
        }
        if (byDefault == null) throw new IOException("Aucun carnet disponible.");
        return byDefault;
    }

    String create(JSONObject card, String book) throws Exception {
        // Modifies the caller's card; "c" is the creation id read back from created.
        card.put("addressBookIds", new JSONObject().put(book, true));
        JSONObject result = call("ContactCard/set", new JSONObject().put("create",
                new JSONObject().put("c", card)));
        JSONObject created = result.optJSONObject("created");
        // A missing created entry or id becomes an IOException; notCreated entries have already
        // been thrown by call.
        String id = created == null || created.optJSONObject("c") == null
                ? null : created.getJSONObject("c").optString("id", null);
        if (id == null) throw new IOException("Le serveur n’a pas créé le contact.");
        return id;
    }

    /** Creates the cards in batches of 25 and returns how many the server created. */
    int createAll(List<JSONObject> cards, String book) throws Exception {
        int total = 0;
        // Sends batches of 25, so 60 cards take three requests of 25, 25 and 10. Creation ids "c"
        // plus the list index stay unique across batches. Because attempt is used instead of call,
        // rejected cards are not errors; they are just not counted.
        for (int index = 0; index < cards.size(); index += 25) {
            JSONObject creations = new JSONObject();
            for (int offset = index; offset < Math.min(cards.size(), index + 25); offset++)
                creations.put("c" + offset, cards.get(offset).put("addressBookIds",
                        new JSONObject().put(book, true)));
            JSONObject created = attempt("ContactCard/set", new JSONObject()
                    .put("create", creations)).optJSONObject("created");
            total += created == null ? 0 : created.length();
        }
        return total;
    }

    /**
     * A separate type lets callers tell "sign in again" apart from other I/O failures.
     */
    static final class AccountRequired extends IOException {
        AccountRequired(String message) { super(message); }
    }

    static final class MethodError extends IOException {
        final String type;

        MethodError(String type, String description) {
            // When the description is missing, optString gives an empty string, so the message
            // falls back to the error type.
            super(description == null || description.isEmpty() ? type : description);
            this.type = type;
        }
    }
}
