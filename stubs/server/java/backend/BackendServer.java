// Backend stand-in for tests and the start command: a small HTTP server on 127.0.0.1
// (JDK com.sun.net.httpserver + Gson) that answers the app's calls from in-memory state
// seeded from the data files in /backend/ on the class path.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.softproduct.mylbw.model.SearchQuery;
import com.softproduct.mylbw.model.docinfo.Word;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class BackendServer {

    /** A server error: answered as HTTP 400 {"error": key}. */
    public static class ApiError extends Exception {
        private static final long serialVersionUID = 1L;

        public final String key;

        public ApiError(String key) {
            super(key);
            this.key = key;
        }
    }

    /** One endpoint: gets the JSON body and the session token (may be null), returns the answer object. */
    public interface Handler {
        JsonObject handle(JsonObject body, String token) throws ApiError;
    }

    /** An annotation group; shareName null means not shared. */
    public static final class Group {
        public final String uuid;
        public final String name;
        public final String shareName;

        public Group(String uuid, String name, String shareName) {
            this.uuid = uuid;
            this.name = name;
            this.shareName = shareName;
        }

        public boolean isShared() {
            return shareName != null;
        }
    }

    private static final String DATA = "/backend/";
    private static final String FILES = DATA + "files/";
    private static final Pattern FILE_NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,9})-");

    private final Gson gson = new Gson();
    private final int requestedPort;
    private final Map<String, Handler> routes = new HashMap<>();

    // State, guarded by this.
    private final Map<String, Group> groups = new LinkedHashMap<>();
    // The groups' descriptions, by uuid.
    private final Map<String, String> groupDescriptions = new HashMap<>();
    private final Map<Long, JsonObject> documents = new LinkedHashMap<>();
    private final Map<Long, JsonObject> versions = new LinkedHashMap<>();
    private final Map<Long, JsonObject> news = new LinkedHashMap<>();
    private final java.util.List<String> pushTokens = new java.util.ArrayList<>();
    private final java.util.List<JsonObject> firstLaunches = new java.util.ArrayList<>();
    private final java.util.List<Long> slotRequests = new java.util.ArrayList<>();
    private final java.util.List<Long> printOrders = new java.util.ArrayList<>();
    private final java.util.List<JsonObject> usageEvents = new java.util.ArrayList<>();
    private final Map<String, String> readers = new HashMap<>();
    private final Map<String, String> readerSessions = new HashMap<>();
    private String lastToken;
    private volatile CountDownLatch fileGate;
    private volatile int heldBytes;

    private HttpServer server;
    private ExecutorService executor;

    /** A server on a free port. */
    public BackendServer() {
        this(0);
    }

    /** A server on the given port (0 = a free one). Seeds its state from the data files. */
    public BackendServer(int port) {
        this.requestedPort = port;
        seed();
        routes.put("annotations/groups/stopShare", this::stopShare);
        routes.put("annotations/groups/create", this::groupCreate);
        routes.put("annotations/groups/update", this::groupUpdate);
        routes.put("annotations/groups/delete", this::groupDelete);
        routes.put("annotations/groups/invitation", this::groupInvitation);
        routes.put("annotations/groups/subscribe", this::groupSubscribe);
        routes.put("annotations/groups/list", this::groupList);
        routes.put("annotations/groups/getShare", this::groupGetShare);
        routes.put("annotations/groups/createShare", this::groupCreateShare);
        routes.put("annotations/groups/unsubscribe", this::groupUnsubscribe);
        routes.put("annotations/sync", this::annotationsSync);
        routes.put("library/readRights", this::readRights);
        routes.put("pak/activate", this::pakActivate);
        routes.put("pak/bind", this::pakBind);
        routes.put("pak/deactivate", this::pakDeactivate);
        routes.put("library/catalog/list", this::catalogList);
        routes.put("library/search/find", this::librarySearch);
        routes.put("news/list", this::newsList);
        routes.put("pages/share", this::pageShare);
        routes.put("printshop/order", this::printOrder);
        routes.put("printshop/price", this::printPrice);
        routes.put("push/register", this::pushRegister);
        routes.put("reader/changePassword", this::readerChangePassword);
        routes.put("reader/disassociate", this::readerDisassociate);
        routes.put("reader/gadgets", this::readerGadgets);
        routes.put("reader/providers", this::readerProviders);
        routes.put("reader/rabrsActivate", this::rabrsActivate);
        routes.put("reader/rabrsPage", this::rabrsPage);
        routes.put("reader/social", this::readerSocial);
        routes.put("reader/login", this::readerLogin);
        routes.put("reader/logout", this::readerLogout);
        routes.put("reader/register", this::readerRegister);
        routes.put("reader/restorePassword", this::readerRestorePassword);
        routes.put("reader/resendActivation", this::readerResendActivation);
        routes.put("reading/slot/acquire", this::slotAcquire);
        routes.put("reading/slot/release", this::slotRelease);
        routes.put("shop/products", this::shopProducts);
        routes.put("statistics/firstLaunch", this::firstLaunch);
        routes.put("statistics/usage", this::usage);
    }

    // ---- lifecycle ----

    public synchronized BackendServer start() throws IOException {
        if (server != null) return this;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    public synchronized int getPort() {
        if (server == null) throw new IllegalStateException("not started");
        return server.getAddress().getPort();
    }

    /** For example "http://127.0.0.1:12345/". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    // ---- state for tests ----

    /** Adds or replaces a group; shareName null = not shared. */
    public synchronized void putGroup(String uuid, String name, String shareName) {
        groups.put(uuid, new Group(uuid, name, shareName));
    }

    /** The group, or null when unknown. */
    public synchronized Group getGroup(String uuid) {
        return groups.get(uuid);
    }

    public synchronized boolean isShared(String uuid) {
        Group g = groups.get(uuid);
        return g != null && g.isShared();
    }

    public synchronized String getShareName(String uuid) {
        Group g = groups.get(uuid);
        return g == null ? null : g.shareName;
    }

    /** Files are sent up to the given byte, then held until releaseFiles(), as on a slow network. */
    public void holdFiles(int bytes) {
        heldBytes = bytes;
        fileGate = new CountDownLatch(1);
    }

    public void releaseFiles() {
        CountDownLatch gate = fileGate;
        fileGate = null;
        if (gate != null) gate.countDown();
    }

    /** The X-Auth-Token of the last API call (null if it had none). */
    public synchronized String getLastToken() {
        return lastToken;
    }

    // ---- endpoints ----

    private synchronized JsonObject stopShare(JsonObject body, String token) throws ApiError {
        String uuid = string(body, "uuid");
        Group g = uuid == null ? null : groups.get(uuid);
        if (g == null) throw new ApiError("group.not.found");
        if (g.isShared()) groups.put(uuid, new Group(g.uuid, g.name, null));
        return new JsonObject();
    }

    private synchronized JsonObject groupCreate(JsonObject body, String token) throws ApiError {
        String uuid = string(body, "uuid");
        String name = string(body, "name");
        if (uuid == null || name == null || name.trim().isEmpty()) throw new ApiError("string.is.empty");
        if (groups.containsKey(uuid)) throw new ApiError("group.exists");
        groups.put(uuid, new Group(uuid, name, null));
        groupDescriptions.put(uuid, string(body, "description"));
        groupOwners.put(uuid, readerSessions.get(String.valueOf(token)));
        return new JsonObject();
    }

    private synchronized JsonObject groupUpdate(JsonObject body, String token) throws ApiError {
        String uuid = string(body, "uuid");
        String name = string(body, "name");
        Group g = uuid == null ? null : groups.get(uuid);
        if (g == null) throw new ApiError("group.not.found");
        if (name == null || name.trim().isEmpty()) throw new ApiError("string.is.empty");
        groups.put(uuid, new Group(uuid, name, g.shareName));
        groupDescriptions.put(uuid, string(body, "description"));
        return new JsonObject();
    }

    private synchronized JsonObject groupDelete(JsonObject body, String token) throws ApiError {
        String uuid = string(body, "uuid");
        if (uuid == null || groups.remove(uuid) == null) throw new ApiError("group.not.found");
        return new JsonObject();
    }

    // Subscriptions to shared groups: group uuid -> the logins of its subscribed readers.
    private final Map<String, java.util.Set<String>> subscribers = new HashMap<>();

    /** The link that invites to a shared group; the app opens it (unnamed.IntentHandler). */
    public String groupLink(String uuid) {
        return getBaseUrl() + "annotations/groups/" + uuid;
    }

    /** The logins of the readers subscribed to the group. */
    public synchronized java.util.Set<String> getSubscribers(String uuid) {
        return new java.util.HashSet<>(subscribers.getOrDefault(uuid, java.util.Set.of()));
    }

    /** A shared group's name and owner (the name it is shared under), as its invitation shows them. */
    private synchronized JsonObject groupInvitation(JsonObject body, String token) throws ApiError {
        Group g = sharedGroup(body, "client.deep.link.not.found");
        JsonObject answer = new JsonObject();
        answer.addProperty("name", g.name);
        answer.addProperty("ownerName", g.shareName);
        return answer;
    }

    private synchronized JsonObject groupSubscribe(JsonObject body, String token) throws ApiError {
        String login = reader(token);
        Group g = sharedGroup(body, "annotation.group.not.found");
        if (!subscribers.computeIfAbsent(g.uuid, u -> new java.util.HashSet<>()).add(login)) {
            throw new ApiError("annotation.group.subscribed");
        }
        return new JsonObject();
    }

    private Group sharedGroup(JsonObject body, String notFound) throws ApiError {
        Group g = groups.get(String.valueOf(string(body, "uuid")));
        if (g == null || !g.isShared()) throw new ApiError(notFound);
        return g;
    }

    // The reader that created each group (null if none was signed in).
    private final Map<String, String> groupOwners = new HashMap<>();

    /** Subscribes the reader to the group, as an accepted invitation does. */
    public synchronized void addSubscriber(String uuid, String login) {
        subscribers.computeIfAbsent(uuid, u -> new java.util.HashSet<>()).add(login);
    }

    private String reader(String token) throws ApiError {
        String login = readerSessions.get(String.valueOf(token));
        if (login == null) throw new ApiError("reader.not.logged.in");
        return login;
    }

    private Group group(JsonObject body) throws ApiError {
        Group g = groups.get(String.valueOf(string(body, "uuid")));
        if (g == null) throw new ApiError("annotation.group.not.found");
        return g;
    }

    /** The reader's groups: the ones it created (master) and the ones it subscribed to. */
    private synchronized JsonObject groupList(JsonObject body, String token) throws ApiError {
        String login = reader(token);
        JsonArray list = new JsonArray();
        for (Group g : groups.values()) {
            boolean master = login.equals(groupOwners.get(g.uuid));
            if (master || getSubscribers(g.uuid).contains(login)) {
                JsonObject item = gson.toJsonTree(g).getAsJsonObject();
                item.addProperty("isMaster", master);
                item.addProperty("isShared", g.isShared());
                item.addProperty("description", groupDescriptions.get(g.uuid));
                list.add(item);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("groups", list);
        return answer;
    }

    /** The group's link (none while it is not shared) and share name. */
    private synchronized JsonObject groupGetShare(JsonObject body, String token) throws ApiError {
        reader(token);
        Group g = group(body);
        JsonObject answer = new JsonObject();
        answer.addProperty("link", g.isShared() ? groupLink(g.uuid) : null);
        answer.addProperty("shareName", g.shareName);
        return answer;
    }

    private synchronized JsonObject groupCreateShare(JsonObject body, String token) throws ApiError {
        reader(token);
        Group g = group(body);
        String shareName = string(body, "shareName");
        if (shareName == null || shareName.trim().isEmpty()) throw new ApiError("string.is.empty");
        groups.put(g.uuid, new Group(g.uuid, g.name, shareName));
        JsonObject answer = new JsonObject();
        answer.addProperty("link", groupLink(g.uuid));
        return answer;
    }

    private synchronized JsonObject groupUnsubscribe(JsonObject body, String token) throws ApiError {
        String login = reader(token);
        if (!subscribers.computeIfAbsent(group(body).uuid, u -> new java.util.HashSet<>()).remove(login)) {
            throw new ApiError("annotation.group.not.found");
        }
        return new JsonObject();
    }

    // Synced annotations per reader: login -> uuid -> {annotation, place, contents, revision}. A
    // deleted one stays, marked, so that the reader's other devices learn of it.
    private final Map<String, Map<String, JsonObject>> annotations = new HashMap<>();
    private long annotationRevision;

    /**
     * Stores the reader's changed and deleted annotations, and answers with the others changed
     * since the client's mark, and the new mark.
     */
    private synchronized JsonObject annotationsSync(JsonObject body, String token) throws ApiError {
        String login = readerSessions.get(String.valueOf(token));
        if (login == null) throw new ApiError("session.expired");
        java.util.Set<String> sent = new java.util.HashSet<>();
        for (JsonElement item : body.getAsJsonArray("annotations")) {
            sent.add(putAnnotation(login, item.getAsJsonObject()));
        }
        JsonArray changed = new JsonArray();
        for (Map.Entry<String, JsonObject> item : annotations.getOrDefault(login, Map.of()).entrySet()) {
            if (item.getValue().get("revision").getAsLong() > body.get("mark").getAsLong() && !sent.contains(item.getKey())) {
                changed.add(item.getValue());
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("annotations", changed);
        answer.addProperty("mark", annotationRevision);
        return answer;
    }

    /** Stores an annotation of the reader, as a sync from one of its devices does; returns its uuid. */
    public synchronized String putAnnotation(String login, JsonObject item) {
        String uuid = item.getAsJsonObject("annotation").get("uuid").getAsString();
        item.addProperty("revision", ++annotationRevision);
        annotations.computeIfAbsent(login, l -> new LinkedHashMap<>()).put(uuid, item);
        return uuid;
    }

    /** The reader's synced annotations that are not deleted, by uuid. */
    public synchronized Map<String, JsonObject> getAnnotations(String login) {
        Map<String, JsonObject> live = new LinkedHashMap<>(annotations.getOrDefault(login, Map.of()));
        live.values().removeIf(item -> item.getAsJsonObject("annotation").has("isDeleted")
                && item.getAsJsonObject("annotation").get("isDeleted").getAsBoolean());
        return live;
    }

    private synchronized JsonObject catalogList(JsonObject body, String token) {
        JsonObject answer = new JsonObject();
        answer.add("documents", copyAll(documents));
        answer.add("versions", copyAll(versions));
        return answer;
    }

    /**
     * The versions whose content words the query finds, read the way the app reads a query
     * (unnamed.SearchService.Matcher): their pages (1-based) and hit counts.
     */
    private synchronized JsonObject librarySearch(JsonObject body, String token) throws ApiError {
        String query = string(body, "query");
        if (query == null || query.trim().isEmpty()) throw new ApiError("string.is.empty");
        unnamed.SearchService.Matcher matcher = new unnamed.SearchService.Matcher(new SearchQuery(query,
                SearchQuery.SearchType.valueOf(string(body, "searchType")), SearchQuery.Target.LIBRARY));
        JsonArray matches = new JsonArray();
        for (long id : versions.keySet()) {
            JsonArray pages = new JsonArray();
            int hits = 0;
            JsonArray content = readJson("files/version-" + id + ".json").getAsJsonArray("pages");
            for (int i = 0; i < content.size(); i++) {
                String words = string(content.get(i).getAsJsonObject(), "wordsData");
                int found = matcher.find(java.util.Arrays.asList(gson.fromJson(words, Word[].class))).size();
                if (found > 0) pages.add(i + 1);
                hits += found;
            }
            if (hits == 0) continue;
            JsonObject match = new JsonObject();
            match.addProperty("versionId", id);
            match.add("pages", pages);
            match.addProperty("hitCount", hits);
            matches.add(match);
        }
        JsonObject answer = new JsonObject();
        answer.add("matches", matches);
        return answer;
    }

    private synchronized JsonObject newsList(JsonObject body, String token) {
        JsonObject answer = new JsonObject();
        answer.add("news", copyAll(news));
        return answer;
    }

    /** A page's share text: the edition, the page and a link to it here (the app puts the title before it). */
    private synchronized JsonObject pageShare(JsonObject body, String token) throws ApiError {
        JsonElement id = body.get("versionId");
        JsonObject v = id == null ? null : versions.get(id.getAsLong());
        if (v == null) throw new ApiError("version.not.found");
        int page = body.get("page").getAsInt();
        JsonObject answer = new JsonObject();
        answer.addProperty("text", string(v, "edition") + ", page " + page + ", "
                + getBaseUrl() + "share/" + id.getAsLong() + "/" + page);
        return answer;
    }

    private synchronized JsonObject pushRegister(JsonObject body, String token) throws ApiError {
        String pushToken = string(body, "token");
        if (pushToken == null) throw new ApiError("string.is.empty");
        if (!pushTokens.contains(pushToken)) pushTokens.add(pushToken);
        return new JsonObject();
    }

    private synchronized JsonObject firstLaunch(JsonObject body, String token) {
        firstLaunches.add(body.deepCopy());
        return new JsonObject();
    }

    private synchronized JsonObject usage(JsonObject body, String token) throws ApiError {
        JsonElement events = body.get("events");
        if (events == null || !events.isJsonArray()) throw new ApiError("bad.request");
        for (JsonElement e : events.getAsJsonArray()) usageEvents.add(e.getAsJsonObject().deepCopy());
        return new JsonObject();
    }

    /** The usage events received so far, in order. */
    public synchronized java.util.List<JsonObject> getUsageEvents() {
        return new java.util.ArrayList<>(usageEvents);
    }

    /** Concurrent-reading slots are a licence answer: this stand-in never has one free. */
    private synchronized JsonObject slotAcquire(JsonObject body, String token) throws ApiError {
        JsonElement id = body.get("versionId");
        if (id == null || !versions.containsKey(id.getAsLong())) throw new ApiError("version.not.found");
        slotRequests.add(id.getAsLong());
        throw new ApiError("no.concurrent.slot");
    }

    /** No slot is ever granted, so there is none to release. */
    private synchronized JsonObject slotRelease(JsonObject body, String token) throws ApiError {
        throw new ApiError("no.concurrent.slot");
    }

    /** The versions that slots were asked for, in order (all refused). */
    public synchronized java.util.List<Long> getSlotRequests() {
        return new java.util.ArrayList<>(slotRequests);
    }

    // Licences: this stand-in grants no read right and activates no PAK.

    private final java.util.List<String> pakRequests = new java.util.ArrayList<>();

    /** No version has a read right here, so there are neither rights nor notices of their end. */
    private synchronized JsonObject readRights(JsonObject body, String token) {
        JsonObject answer = new JsonObject();
        answer.add("readRights", new JsonArray());
        answer.add("notifications", new JsonArray());
        return answer;
    }

    private synchronized JsonObject pakActivate(JsonObject body, String token) throws ApiError {
        pakRequests.add("activate " + string(body, "login"));
        throw new ApiError("wrong.credentials");
    }

    /** Binding needs a signed-in reader; the PAK stays bound elsewhere. */
    private synchronized JsonObject pakBind(JsonObject body, String token) throws ApiError {
        pakRequests.add("bind " + string(body, "login"));
        if (!readerSessions.containsKey(String.valueOf(token))) throw new ApiError("session.expired");
        throw new ApiError("pak.is.bound.to.other.reader.account");
    }

    /** Giving a PAK up frees its licence; it needs no grant. */
    private synchronized JsonObject pakDeactivate(JsonObject body, String token) {
        pakRequests.add("deactivate " + string(body, "login"));
        return new JsonObject();
    }

    /** The PAK requests, in order, as "action login". */
    public synchronized java.util.List<String> getPakRequests() {
        return new java.util.ArrayList<>(pakRequests);
    }

    // Reader sign-in: registered readers (e-mail -> password) and their session tokens.

    private synchronized JsonObject readerRegister(JsonObject body, String token) throws ApiError {
        String login = string(body, "login");
        if (readers.containsKey(login)) throw new ApiError("reader.already.exists");
        readers.put(login, string(body, "password"));
        return new JsonObject();
    }

    private synchronized JsonObject readerLogin(JsonObject body, String token) throws ApiError {
        String login = string(body, "login");
        if (!readers.containsKey(login)) throw new ApiError("reader.not.found");
        if (!readers.get(login).equals(string(body, "password"))) throw new ApiError("wrong.credentials");
        String session = java.util.UUID.randomUUID().toString();
        readerSessions.put(session, login);
        JsonObject answer = new JsonObject();
        answer.addProperty("token", session);
        return answer;
    }

    private synchronized JsonObject readerLogout(JsonObject body, String token) throws ApiError {
        if (readerSessions.remove(String.valueOf(token)) == null) throw new ApiError("session.expired");
        return new JsonObject();
    }

    /** Mails the reader a new password: here it only replaces the stored one. */
    private synchronized JsonObject readerRestorePassword(JsonObject body, String token) throws ApiError {
        String login = string(body, "login");
        if (!readers.containsKey(login)) throw new ApiError("reader.not.found");
        readers.put(login, java.util.UUID.randomUUID().toString().substring(0, 8));
        return new JsonObject();
    }

    /** Readers here are active from registration; an unknown one is refused. */
    private synchronized JsonObject readerResendActivation(JsonObject body, String token) throws ApiError {
        if (!readers.containsKey(string(body, "login"))) throw new ApiError("reader.not.found");
        return new JsonObject();
    }

    private synchronized JsonObject readerChangePassword(JsonObject body, String token) throws ApiError {
        String login = readerSessions.get(String.valueOf(token));
        if (login == null) throw new ApiError("session.expired");
        if (!readers.get(login).equals(string(body, "password"))) throw new ApiError("wrong.credentials");
        readers.put(login, string(body, "newPassword"));
        return new JsonObject();
    }

    /** Registers a reader, as a sign-up earlier would have. */
    public synchronized void putReader(String login, String password) {
        readers.put(login, password);
    }

    // Social and RABRS sign-in, and the gadgets of each account (login -> ifv -> name).
    private final Map<String, Map<String, String>> gadgets = new HashMap<>();
    private final Map<String, String> rabrsTokens = new HashMap<>();

    private synchronized JsonObject readerProviders(JsonObject body, String token) {
        JsonObject answer = new JsonObject();
        JsonArray providers = new JsonArray();
        JsonObject provider = new JsonObject();
        provider.addProperty("name", "openid.example.org");
        providers.add(provider);
        answer.add("providers", providers);
        answer.addProperty("accountsPage", getBaseUrl() + "accounts");
        return answer;
    }

    /** The network vouches for its user: the reader "<socnet>-reader" is made on first use. */
    private synchronized JsonObject readerSocial(JsonObject body, String token) {
        String login = string(body, "socnet").toLowerCase(java.util.Locale.ROOT) + "-reader";
        readers.putIfAbsent(login, java.util.UUID.randomUUID().toString());
        return signedIn(login);
    }

    private JsonObject signedIn(String login) {
        String session = java.util.UUID.randomUUID().toString();
        readerSessions.put(session, login);
        JsonObject answer = new JsonObject();
        answer.addProperty("login", login);
        answer.addProperty("password", readers.get(login));
        answer.addProperty("token", session);
        return answer;
    }

    private synchronized JsonObject rabrsPage(JsonObject body, String token) {
        JsonObject answer = new JsonObject();
        answer.addProperty("url", getBaseUrl() + "rabrs/auth?return=" + java.net.URLEncoder.encode(
                string(body, "returnUrl"), java.nio.charset.StandardCharsets.UTF_8));
        return answer;
    }

    /** The RABRS login page: its form's user is signed in and sent back to the return URL. */
    private void rabrsAuth(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : ex.getRequestURI().getQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], java.net.URLDecoder.decode(kv[1], java.nio.charset.StandardCharsets.UTF_8));
        }
        String ifv = "as-" + java.util.UUID.randomUUID().toString().substring(0, 8);
        String secret = java.util.UUID.randomUUID().toString();
        synchronized (this) {
            rabrsTokens.put(ifv, query.get("user") + " " + secret);
        }
        ex.getResponseHeaders().add("Location", query.get("return") + "?user=" + query.get("user")
                + "&ifv=" + ifv + "&token=" + secret);
        ex.sendResponseHeaders(HttpURLConnection.HTTP_MOVED_TEMP, -1);
    }

    private synchronized JsonObject rabrsActivate(JsonObject body, String token) throws ApiError {
        String login = string(body, "login");
        if (!(login + " " + string(body, "password")).equals(rabrsTokens.remove(string(body, "asPakId")))) {
            throw new ApiError("wrong.credentials");
        }
        readers.put(login, string(body, "password"));
        return signedIn(login);
    }

    private String gadgetOwner(JsonObject body) throws ApiError {
        if (body.has("pak")) throw new ApiError("pak.doesnt.exist"); // the licence server refuses
        String login = string(body, "login");
        if (login == null || !String.valueOf(readers.get(login)).equals(string(body, "password"))) {
            throw new ApiError("wrong.credentials");
        }
        return login;
    }

    private synchronized JsonObject readerGadgets(JsonObject body, String token) throws ApiError {
        JsonArray list = new JsonArray();
        gadgets.getOrDefault(gadgetOwner(body), new HashMap<>()).forEach((ifv, name) -> {
            JsonObject gadget = new JsonObject();
            gadget.addProperty("ifv", ifv);
            gadget.addProperty("name", name);
            list.add(gadget);
        });
        JsonObject answer = new JsonObject();
        answer.add("gadgets", list);
        return answer;
    }

    private synchronized JsonObject readerDisassociate(JsonObject body, String token) throws ApiError {
        Map<String, String> owned = gadgets.get(gadgetOwner(body));
        if (owned == null || owned.remove(string(body, "ifv")) == null) throw new ApiError("gadget.not.found");
        return new JsonObject();
    }

    /** Associates a gadget with the account. */
    public synchronized void putGadget(String login, String ifv, String name) {
        gadgets.computeIfAbsent(login, l -> new java.util.LinkedHashMap<>()).put(ifv, name);
    }

    /** The ifvs of the account's gadgets. */
    public synchronized java.util.Set<String> getGadgets(String login) {
        return new java.util.HashSet<>(gadgets.getOrDefault(login, new HashMap<>()).keySet());
    }

    /** The registered reader's password, or null if no such reader. */
    public synchronized String getReaderPassword(String login) {
        return readers.get(login);
    }

    /** The shop's products for a version: the catalog's product ids. */
    private synchronized JsonObject shopProducts(JsonObject body, String token) throws ApiError {
        JsonObject answer = new JsonObject();
        JsonArray products = new JsonArray();
        JsonArray ids = requestedVersion(body, false).getAsJsonArray("products");
        for (JsonElement id : ids != null ? ids : new JsonArray()) {
            JsonObject product = new JsonObject();
            product.add("appleProductId", id);
            products.add(product);
        }
        answer.add("products", products);
        return answer;
    }

    /** A printed copy costs 5 EUR plus 10 cents a page; the print shop's own errors come with a title. */
    private synchronized JsonObject printPrice(JsonObject body, String token) throws ApiError {
        JsonObject version = requestedVersion(body, true);
        if (version == null) return printShopError();
        JsonObject answer = new JsonObject();
        answer.addProperty("price", 5 + 0.1 * version.get("pageCount").getAsInt());
        answer.addProperty("currency", "EUR");
        answer.addProperty("unit", "copy");
        return answer;
    }

    /** Takes the order and answers the URL of its checkout page. */
    private synchronized JsonObject printOrder(JsonObject body, String token) throws ApiError {
        JsonObject version = requestedVersion(body, true);
        if (version == null) return printShopError();
        printOrders.add(version.get("versionId").getAsLong());
        JsonObject answer = new JsonObject();
        answer.addProperty("url", getBaseUrl() + "printshop/checkout/" + printOrders.size());
        return answer;
    }

    /** The body's version; with printShop, null when the print shop does not offer it. */
    private JsonObject requestedVersion(JsonObject body, boolean printShop) throws ApiError {
        JsonElement id = body.get("versionId");
        JsonObject version = id == null ? null : versions.get(id.getAsLong());
        if (version == null) throw new ApiError("version.not.found");
        return !printShop || version.get("isPrintShop").getAsBoolean() ? version : null;
    }

    private static JsonObject printShopError() {
        JsonObject answer = new JsonObject();
        answer.addProperty("errorMessage", "printshop.product.not.available");
        answer.addProperty("errorTitle", "Print shop");
        return answer;
    }

    /** The versions ordered in print, in order. */
    public synchronized java.util.List<Long> getPrintOrders() {
        return new java.util.ArrayList<>(printOrders);
    }

    /** The push tokens registered so far. */
    public synchronized java.util.List<String> getPushTokens() {
        return new java.util.ArrayList<>(pushTokens);
    }

    // ---- HTTP ----

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/files/")) {
                if (!method.equals("GET") && !method.equals("HEAD")) {
                    sendJson(ex, HttpURLConnection.HTTP_BAD_METHOD, error("method.not.allowed"));
                } else {
                    serveFile(ex, path.substring("/files/".length()), method.equals("HEAD"));
                }
                return;
            }
            if (path.equals("/rabrs/auth")) {
                rabrsAuth(ex);
                return;
            }
            String route = path.replaceAll("^/+|/+$", "");
            Handler handler = routes.get(route);
            if (handler == null) {
                sendJson(ex, HttpURLConnection.HTTP_NOT_FOUND, error("unknown.endpoint"));
                return;
            }
            if (!method.equals("POST")) {
                sendJson(ex, HttpURLConnection.HTTP_BAD_METHOD, error("method.not.allowed"));
                return;
            }
            String token = ex.getRequestHeaders().getFirst("X-Auth-Token");
            synchronized (this) {
                lastToken = token;
            }
            JsonObject body;
            try {
                body = parseBody(ex.getRequestBody());
            } catch (JsonParseException | IllegalStateException e) {
                sendJson(ex, HttpURLConnection.HTTP_BAD_REQUEST, error("bad.request"));
                return;
            }
            try {
                sendJson(ex, HttpURLConnection.HTTP_OK, handler.handle(body, token));
            } catch (ApiError e) {
                sendJson(ex, HttpURLConnection.HTTP_BAD_REQUEST, error(e.key));
            }
        } catch (RuntimeException e) {
            try {
                sendJson(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, error("server.error"));
            } catch (IOException | RuntimeException ignored) {
                // headers already sent
            }
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex, String name, boolean headOnly) throws IOException {
        byte[] bytes = FILE_NAME.matcher(name).matches() ? readResource(FILES + name) : null;
        if (bytes == null) {
            sendJson(ex, HttpURLConnection.HTTP_NOT_FOUND, error("file.not.found"));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", contentType(name));
        if (headOnly) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1);
            return;
        }
        // "Range: bytes=<from>-" continues a stopped download.
        java.util.regex.Matcher range = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        int from = range.matches() ? Integer.parseInt(range.group(1)) : 0;
        if (from >= bytes.length) from = 0;
        if (from > 0) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        ex.sendResponseHeaders(from > 0 ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK, bytes.length - from);
        CountDownLatch gate = fileGate;
        int held = gate == null ? bytes.length : Math.max(from, Math.min(heldBytes, bytes.length));
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes, from, held - from);
            out.flush();
            if (gate != null && !gate.await(10, java.util.concurrent.TimeUnit.SECONDS)) return;
            out.write(bytes, held, bytes.length - held);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private JsonObject parseBody(InputStream in) throws IOException {
        String text = new String(readAll(in), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JsonObject();
        JsonElement e = JsonParser.parseString(text);
        if (e.isJsonNull()) return new JsonObject();
        return e.getAsJsonObject();
    }

    private void sendJson(HttpExchange ex, int status, JsonObject answer) throws IOException {
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject error(String key) {
        JsonObject o = new JsonObject();
        o.addProperty("error", key);
        return o;
    }

    private static String contentType(String name) {
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    // ---- seed data ----

    private void seed() {
        JsonObject catalog = readJson("catalog.json");
        for (JsonElement e : catalog.getAsJsonArray("documents")) {
            JsonObject d = e.getAsJsonObject();
            documents.put(d.get("documentId").getAsLong(), d);
        }
        for (JsonElement e : catalog.getAsJsonArray("versions")) {
            JsonObject v = e.getAsJsonObject();
            long id = v.get("versionId").getAsLong();
            // Sizes are the lengths of the served files, so they always match.
            setSize(v, "size", "version-" + id + ".pdf");
            setSize(v, "trialSize", "version-" + id + "-trial.pdf");
            // A version without a title of its own carries its document's, as the share dialog shows it.
            if (!v.has("title")) v.add("title", documents.get(v.get("documentId").getAsLong()).get("title"));
            versions.put(id, v);
        }
        for (JsonElement e : readJson("news.json").getAsJsonArray("news")) {
            JsonObject n = e.getAsJsonObject();
            news.put(n.get("id").getAsLong(), n);
        }
        for (JsonElement e : readJson("groups.json").getAsJsonArray("groups")) {
            JsonObject g = e.getAsJsonObject();
            putGroup(string(g, "uuid"), string(g, "name"), string(g, "shareName"));
        }
    }

    private void setSize(JsonObject version, String field, String file) {
        byte[] bytes = readResource(FILES + file);
        if (bytes != null) version.addProperty(field, (long) bytes.length);
    }

    private static JsonObject readJson(String name) {
        InputStream in = BackendServer.class.getResourceAsStream(DATA + name);
        if (in == null) throw new IllegalStateException("missing data file " + DATA + name);
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + DATA + name, e);
        }
    }

    private static byte[] readResource(String path) {
        InputStream in = BackendServer.class.getResourceAsStream(path);
        if (in == null) return null;
        try (InputStream closing = in) {
            return readAll(closing);
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String string(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonArray copyAll(Map<Long, JsonObject> items) {
        JsonArray a = new JsonArray();
        for (JsonObject o : items.values()) a.add(o.deepCopy());
        return a;
    }

    // ---- start command ----

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        BackendServer backend = new BackendServer(port).start();
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        System.out.println(backend.getBaseUrl());
        System.out.flush();
        new CountDownLatch(1).await();
    }
}
