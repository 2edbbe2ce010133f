/*
 * Stand-in for the JMAP contacts server at https://mail.jmap.example, which cannot be had here: a
 * small working server run inside the test JVM. It keeps address books and cards in memory (loaded
 * from a data file at each start), answers the session, AddressBook/get and ContactCard
 * query/get/set/changes with real states and a change log, hosts photos sent as data: URIs as
 * blobs, and accepts only the bearer token that the Account app stand-in granted. Runs and tests
 * point mail.jmap.example at 127.0.0.1 (-Djdk.net.hosts.file) and trust its certificate
 * (-Djavax.net.ssl.trustStore); it listens on 127.0.0.1:443 with the key store named by
 * -Djmap.keystore.
 */
package cloud.ixvoro.contacts.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one account's address books and cards in memory and answers HTTPS requests on a pool of
 * daemon threads, running each method call under the instance lock. Every card creation, update or
 * destroy bumps a counter and appends a change to the log. Each state string is the per-instance
 * prefix, a dash and that counter, so ContactCard/changes rebuilds a window by replaying the log
 * entries after the counter parsed from sinceState. Test code seeds cards with add, grants the
 * bearer token, and reads back stored cards and the recorded method calls.
 */
public final class JmapServer {
    public static final String DATA = "stubs/jmap-data.json";
    private static final String HOST = "https://mail.jmap.example";
    private static final String CONTACTS = "urn:ietf:params:jmap:contacts";
    private static final String ACCOUNT = "a1";
    /** The instance listening on port 443, stopped by the next start if a test forgot to. */
    private static JmapServer running;

    private record Blob(String type, byte[] bytes) {}

    /** One changed card; kind is 'c'reated, 'u'pdated or 'd'estroyed. */
    private record Change(long state, String id, char kind) {}

    /** A refused card, answered in notCreated or notUpdated. */
    private static final class Refused extends Exception {
        final String type;

        Refused(String type, String description) {
            super(description);
            this.type = type;
        }

        JSONObject json() throws JSONException {
            JSONObject out = new JSONObject().put("type", type);
            return getMessage() == null ? out : out.put("description", getMessage());
        }
    }

    /** A method-level error, answered as ["error", {type, description}, callId]. */
    private static final class Failure extends Exception {
        final String type;

        Failure(String type, String description) {
            super(description);
            this.type = type;
        }
    }

    private final String subject, email;
    // States start with a prefix drawn per instance, so a state kept from an earlier server is
    // unknown here (cannotCalculateChanges) instead of silently meaning something else.
    private final String epoch = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36);
    private final Map<String, JSONObject> books = new LinkedHashMap<>();
    private final Map<String, JSONObject> cards = new LinkedHashMap<>();
    private final Map<String, Blob> blobs = new HashMap<>();
    private final List<Change> log = new ArrayList<>();
    private final List<JSONArray> calls = new ArrayList<>();
    private long state, lastId;
    private String token;
    private HttpsServer http;
    private ExecutorService pool;

    private JmapServer(JSONObject data) throws Exception {
        JSONObject user = data.getJSONObject("user");
        subject = user.getString("subject");
        email = user.getString("email");
        JSONArray list = data.getJSONArray("books");
        for (int i = 0; i < list.length(); i++) {
            JSONObject book = list.getJSONObject(i);
            books.put(book.getString("id"), book);
        }
        list = data.optJSONArray("cards");
        for (int i = 0; list != null && i < list.length(); i++) add(list.getJSONObject(i));
        // The loaded cards are the starting point, not changes.
        log.clear();
        state = 0;
    }

    public static JmapServer start(Path data) throws Exception {
        JmapServer server = new JmapServer(new JSONObject(Files.readString(data)));
        server.online();
        return server;
    }

    private void listen() throws Exception {
        String store = System.getProperty("jmap.keystore");
        if (store == null) throw new IllegalStateException("-Djmap.keystore (the server's PKCS12 key store) is not set");
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(store))) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "jmap-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(pool);
        http.start();
    }

    public void stop() {
        synchronized (JmapServer.class) {
            if (http == null) return;
            http.stop(0);
            pool.shutdownNow();
            http = null;
            if (running == this) running = null;
        }
    }

    /** Takes connections, again after stop() with the same books, cards and states; stops any other. */
    public void online() throws Exception {
        synchronized (JmapServer.class) {
            if (http != null) return;
            if (running != null) running.stop();
            listen();
            running = this;
        }
    }

    public String subject() { return subject; }

    public String email() { return email; }

    /** The one bearer token accepted from now on; null accepts none. */
    public synchronized void grant(String token) { this.token = token; }

    /** Stores a card as another device would; without addressBookIds it goes to the default book. */
    public synchronized String add(JSONObject card) {
        try {
            JSONObject copy = new JSONObject(card.toString());
            if (!copy.has("addressBookIds")) copy.put("addressBookIds", new JSONObject().put(defaultBook(), true));
            return insert(copy).getString("id");
        } catch (Refused | JSONException refused) {
            throw new IllegalArgumentException(refused.getMessage());
        }
    }

    public synchronized JSONObject card(String id) {
        JSONObject card = cards.get(id);
        return card == null ? null : copy(card);
    }

    public synchronized List<JSONArray> calls() {
        List<JSONArray> out = new ArrayList<>();
        for (JSONArray call : calls) {
            try { out.add(new JSONArray(call.toString())); }
            catch (JSONException e) { throw new IllegalStateException(e); }
        }
        return out;
    }

    // HTTP

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"jmap\"");
                send(exchange, 401, null, null);
            } else if (path.equals("/jmap/session")) {
                send(exchange, 200, "application/json", session().toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/jmap/api")) {
                api(exchange, body);
            } else if (path.startsWith("/jmap/blob/")) {
                Blob blob;
                synchronized (this) { blob = blobs.get(path.substring("/jmap/blob/".length())); }
                if (blob == null) send(exchange, 404, null, null);
                else send(exchange, 200, blob.type(), blob.bytes());
            } else {
                send(exchange, 404, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try { send(exchange, 500, null, null); } catch (IOException ignored) { }
        } finally {
            exchange.close();
        }
    }

    private synchronized boolean authorized(String header) {
        return token != null && header != null && MessageDigest.isEqual(
                ("Bearer " + token).getBytes(StandardCharsets.UTF_8), header.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) exchange.getResponseBody().write(body);
    }

    /** What the app reads of the session: its contacts account and the API URL. */
    private JSONObject session() throws JSONException {
        // A JMAP session object also carries capabilities, accounts, username, state and the
        // download and upload URL templates; this one holds only the two fields described above.
        return new JSONObject().put("primaryAccounts", new JSONObject().put(CONTACTS, ACCOUNT))
                .put("apiUrl", HOST + "/jmap/api");
    }

    private void api(HttpExchange exchange, byte[] body) throws Exception {
        // The request's using list and createdIds are not read, no #-reference in the arguments is
        // resolved, and the response carries no sessionState, whereas a JMAP server checks the
        // capabilities, resolves back-references and returns sessionState.
        JSONArray methodCalls = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("methodCalls");
        JSONArray responses = new JSONArray();
        for (int i = 0; i < methodCalls.length(); i++) {
            JSONArray call = methodCalls.getJSONArray(i);
            String name = call.getString(0), id = call.getString(2);
            JSONObject args = call.getJSONObject(1);
            synchronized (this) {
                calls.add(new JSONArray(call.toString()));
                try {
                    responses.put(new JSONArray().put(name).put(dispatch(name, args)).put(id));
                } catch (Failure failure) {
                    JSONObject error = new JSONObject().put("type", failure.type);
                    if (failure.getMessage() != null) error.put("description", failure.getMessage());
                    responses.put(new JSONArray().put("error").put(error).put(id));
                }
            }
        }
        JSONObject out = new JSONObject().put("methodResponses", responses);
        send(exchange, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    // Methods

    private JSONObject dispatch(String name, JSONObject args) throws Exception {
        switch (name) {
            case "AddressBook/get": return get(args, books, ACCOUNT + "-books");
            case "ContactCard/query": return query(args);
            case "ContactCard/get": return get(args, cards, state());
            case "ContactCard/set": return set(args);
            // Any name not matched above is handled as ContactCard/changes, where a JMAP server
            // answers with an unknownMethod error.
            default: return changes(args);
        }
    }

    /**
     * The properties argument is ignored, so every stored property comes back, whereas JMAP get
     * returns only the requested properties plus id.
     */
    private JSONObject get(JSONObject args, Map<String, JSONObject> all, String state) throws Exception {
        List<String> ids = new ArrayList<>();
        if (args.isNull("ids")) ids.addAll(all.keySet());
        else ids = strings(args, "ids");
        JSONArray list = new JSONArray(), notFound = new JSONArray();
        for (String id : ids) {
            JSONObject item = all.get(id);
            if (item == null) { notFound.put(id); continue; }
            list.put(copy(item));
        }
        return new JSONObject().put("accountId", ACCOUNT).put("state", state).put("list", list).put("notFound", notFound);
    }

    private JSONObject query(JSONObject args) throws Exception {
        // Cards come in creation order.
        List<String> ids = new ArrayList<>(cards.keySet());
        // Filter, sort and anchor are not read. A negative position is not counted back from the
        // end of the results as JMAP does.
        long position = args.optLong("position", 0), limit = args.optLong("limit", Long.MAX_VALUE);
        JSONArray page = new JSONArray();
        for (long i = position; i < ids.size() && i - position < limit; i++) page.put(ids.get((int) i));
        JSONObject out = new JSONObject().put("accountId", ACCOUNT).put("queryState", state())
                .put("canCalculateChanges", false).put("position", position).put("ids", page);
        if (args.optBoolean("calculateTotal")) out.put("total", ids.size());
        return out;
    }

    private JSONObject set(JSONObject args) throws Exception {
        // ifInState is not checked, so a stale client state is never refused with stateMismatch as
        // it is in JMAP.
        JSONObject create = object(args, "create"), update = object(args, "update");
        List<String> destroy = args.isNull("destroy") ? List.of() : strings(args, "destroy");
        String oldState = state();
        JSONObject created = new JSONObject(), notCreated = new JSONObject();
        for (Iterator<String> keys = create.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                created.put(key, insert(copy(create.getJSONObject(key))));
            } catch (Refused refused) {
                notCreated.put(key, refused.json());
            }
        }
        JSONObject updated = new JSONObject(), notUpdated = new JSONObject();
        for (Iterator<String> keys = update.keys(); keys.hasNext(); ) {
            String id = keys.next();
            try {
                if (!cards.containsKey(id)) throw new Refused("notFound", null);
                JSONObject changed = patch(id, update.getJSONObject(id));
                updated.put(id, changed.length() == 0 ? JSONObject.NULL : changed);
            } catch (Refused refused) {
                notUpdated.put(id, refused.json());
            }
        }
        JSONArray destroyed = new JSONArray();
        JSONObject notDestroyed = new JSONObject();
        for (String id : destroy) {
            if (cards.remove(id) == null) notDestroyed.put(id, new JSONObject().put("type", "notFound"));
            else {
                record(id, 'd');
                destroyed.put(id);
            }
        }
        return new JSONObject().put("accountId", ACCOUNT).put("oldState", oldState).put("newState", state())
                .put("created", orNull(created)).put("updated", orNull(updated))
                .put("destroyed", destroyed.length() == 0 ? JSONObject.NULL : destroyed)
                .put("notCreated", orNull(notCreated)).put("notUpdated", orNull(notUpdated))
                .put("notDestroyed", orNull(notDestroyed));
    }

    private JSONObject changes(JSONObject args) throws Exception {
        String since = args.getString("sinceState");
        long from = -1;
        if (since.startsWith(epoch + "-")) {
            try { from = Long.parseLong(since.substring(epoch.length() + 1)); }
            catch (NumberFormatException ignored) { }
        }
        if (from < 0 || from > state) throw new Failure("cannotCalculateChanges", "Unknown state: " + since);
        long max = args.optLong("maxChanges", Long.MAX_VALUE);
        // Each change has its own state, so a page can end after any change: ids seen again merge
        // into their first kind, a card created and destroyed inside the window leaves no trace.
        Map<String, Character> seen = new LinkedHashMap<>();
        long upTo = state;
        boolean more = false;
        for (Change change : log) {
            if (change.state() <= from) continue;
            Character before = seen.get(change.id());
            if (before == null && seen.size() >= max) {
                more = true;
                break;
            }
            if (before == null) seen.put(change.id(), change.kind());
            else if (change.kind() == 'd') {
                if (before == 'c') seen.remove(change.id());
                else seen.put(change.id(), 'd');
            }
            upTo = change.state();
        }
        if (!more) upTo = state;
        JSONArray created = new JSONArray(), updated = new JSONArray(), destroyed = new JSONArray();
        for (Map.Entry<String, Character> entry : seen.entrySet())
            (entry.getValue() == 'c' ? created : entry.getValue() == 'u' ? updated : destroyed).put(entry.getKey());
        return new JSONObject().put("accountId", ACCOUNT).put("oldState", since)
                .put("newState", epoch + "-" + upTo).put("hasMoreChanges", more)
                .put("created", created).put("updated", updated).put("destroyed", destroyed);
    }

    // Cards

    /** Stores a new card; returns what the client did not send or the server changed, with id and uid. */
    private JSONObject insert(JSONObject card) throws Refused, JSONException {
        JSONObject changed = new JSONObject();
        if (card.optString("uid").isEmpty()) card.put("uid", "urn:uuid:" + UUID.randomUUID());
        check(card);
        if (host(card)) changed.put("media", card.get("media"));
        String id = "c" + ++lastId;
        cards.put(id, card.put("id", id));
        record(id, 'c');
        return changed.put("id", id).put("uid", card.getString("uid"));
    }

    /** Applies a patch of top-level properties, where null removes one. */
    private JSONObject patch(String id, JSONObject patch) throws Refused, JSONException {
        JSONObject card = copy(cards.get(id));
        for (Iterator<String> keys = patch.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each key is taken as one top-level property name, so a JMAP patch path such as a/b
            // is stored as a literal property instead of being set inside the nested object.
            Object value = patch.get(key);
            if (value == JSONObject.NULL) card.remove(key);
            else card.put(key, value);
        }
        check(card);
        JSONObject changed = new JSONObject();
        if (host(card)) changed.put("media", card.get("media"));
        cards.put(id, card);
        record(id, 'u');
        return changed;
    }

    /** A card's address books must be this account's. */
    private void check(JSONObject card) throws Refused {
        for (Iterator<String> keys = card.optJSONObject("addressBookIds").keys(); keys.hasNext(); ) {
            String book = keys.next();
            if (!books.containsKey(book)) throw new Refused("invalidProperties", "Unknown address book: " + book);
        }
    }

    /** Turns each data: URI in media into a blob on this host; true when one was turned. */
    private boolean host(JSONObject card) throws JSONException {
        if (!card.has("media")) return false;
        JSONObject media = card.getJSONObject("media");
        boolean changed = false;
        for (Iterator<String> keys = media.keys(); keys.hasNext(); ) {
            JSONObject entry = media.getJSONObject(keys.next());
            String uri = entry.optString("uri");
            // The app sends photos as data:<type>;base64,<bytes>.
            if (!uri.startsWith("data:")) continue;
            int comma = uri.indexOf(',');
            String type = uri.substring(5, comma - ";base64".length());
            byte[] bytes = Base64.getMimeDecoder().decode(uri.substring(comma + 1));
            String blob = "G" + hash(type, bytes);
            blobs.put(blob, new Blob(type, bytes));
            entry.put("uri", HOST + "/jmap/blob/" + blob);
            if (!entry.has("mediaType")) entry.put("mediaType", type.split(";")[0]);
            changed = true;
        }
        return changed;
    }

    private void record(String id, char kind) {
        log.add(new Change(++state, id, kind));
    }

    private String state() { return epoch + "-" + state; }

    private String defaultBook() {
        String chosen = null;
        for (JSONObject book : books.values())
            if (chosen == null || book.optBoolean("isDefault")) chosen = book.optString("id");
        if (chosen == null) throw new IllegalStateException("The data file has no address book.");
        return chosen;
    }

    // Arguments

    private static List<String> strings(JSONObject args, String key) throws JSONException {
        JSONArray array = args.getJSONArray(key);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getString(i));
        return out;
    }

    private static JSONObject object(JSONObject args, String key) {
        JSONObject object = args.optJSONObject(key);
        return object == null ? new JSONObject() : object;
    }

    private static Object orNull(JSONObject object) {
        return object.length() == 0 ? JSONObject.NULL : object;
    }

    private static JSONObject copy(JSONObject object) {
        try { return new JSONObject(object.toString()); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private static String hash(String type, byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(type.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            StringBuilder out = new StringBuilder();
            for (byte b : digest.digest(bytes)) out.append(String.format("%02x", b));
            return out.substring(0, 40);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
