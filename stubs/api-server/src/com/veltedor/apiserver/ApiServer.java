// Stand-in replacement of the app's backend REST API, for the tests and the start command (not the
// real backend). Plain JDK HttpServer + Gson; in-memory data seeded from stubs/api-server/data.json.
// It serves the routes the app's Services classes call, under /api, and does their work: tokens, filtering,
// paging, recurrence, stored changes, uploads and sized image copies.
package com.veltedor.apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * The backend stand-in. {@code new ApiServer(port).start()} serves http://localhost:port/api on the
 * loopback interface; {@code stop()} ends it. Each server holds its own copy of the seed data, so
 * changes made through the routes last until it stops. Requests are handled one at a time.
 */
public class ApiServer {
    public static final int DEFAULT_PORT = 8765;
    /** The seed data, relative to the repository root (Maven's working directory). */
    public static final String DATA_FILE = "stubs/api-server/data.json";
    static final DateTimeFormatter WIRE_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /** Seed dates may be written relative to today (UTC): "D+3T18:00:00", "D-10T09:30:00". */
    static final Pattern RELATIVE_DATE = Pattern.compile("D([+-]\\d+)T(\\d{2}:\\d{2}:\\d{2})");
    static final long TOKEN_SECONDS = 3600;
    static final String DENIED = "Authorization has been denied for this request.";

    private final int port;
    private final File dataFile;
    private HttpServer http;
    private ExecutorService executor;
    private JsonObject data;
    private final Map<String, byte[]> blobs = new HashMap<>();
    private final Map<String, String> blobTypes = new HashMap<>();
    private final Map<String, String> uploadSignatures = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private final List<JsonObject> statistics = new ArrayList<>();
    private final List<JsonObject> pnsRegistrations = new ArrayList<>();
    private final List<String> passwordResetRequests = new ArrayList<>();
    private final List<String> requestLog = new ArrayList<>();
    private final List<Route> routes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    /** A token: whose it is, the organization it was issued for (0 = none) and when it expires. */
    static class Token {
        final int memberId;
        int organizationId;
        long expiresAt;

        Token(int memberId, int organizationId, long expiresAt) {
            this.memberId = memberId;
            this.organizationId = organizationId;
            this.expiresAt = expiresAt;
        }
    }

    /** One request: path variables, query, body, the caller's token and the public base URL. */
    static class Req {
        Map<String, String> vars = new HashMap<>();
        Map<String, String> query = new HashMap<>();
        byte[] body;
        HttpExchange exchange;
        Token token;
        String base;

        int var(String name) {
            return toInt(vars.get(name), -1);
        }

        JsonObject json() {
            try {
                JsonElement element = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
                if (element.isJsonObject()) return element.getAsJsonObject();
            } catch (RuntimeException e) {
                // answered below
            }
            throw new HttpError(400, message("The request body must be a JSON object."));
        }
    }

    static class Res {
        final int status;
        final String type;
        final byte[] body;

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    interface Handler {
        Res handle(Req request) throws IOException;
    }

    static class Route {
        final String method;
        final String[] parts;
        final boolean auth;
        final Handler handler;

        Route(String method, String path, boolean auth, Handler handler) {
            this.method = method;
            this.parts = path.substring(1).split("/");
            this.auth = auth;
            this.handler = handler;
        }
    }

    /** Ends a request with an error answer. */
    static class HttpError extends RuntimeException {
        final int status;
        final JsonObject body;

        HttpError(int status, JsonObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }

    public ApiServer(int port) {
        this(port, locateDataFile());
    }

    public ApiServer(int port, File dataFile) {
        this.port = port;
        this.dataFile = dataFile;
        route("POST", "/token", false, this::token);
        route("POST", "/account/register", false, r -> register(r, false));
        route("POST", "/account/registerandadd", false, r -> register(r, true));
        route("POST", "/account/forgotpassword", false, this::forgotPassword);
        route("GET", "/version", false, this::version);
        route("GET", "/organizations", true, this::organizations);
        route("GET", "/organizations/{org}", true, r -> json(200, organizationJson(r, organization(r))));
        route("GET", "/organizations/{org}/product", true, r -> json(200, organization(r).get("Product")));
        route("GET", "/organizations/{org}/images", true, this::organizationImages);
        route("GET", "/organizations/{org}/sponsorcategories", true, r -> json(200, sponsorCategories(r, organization(r))));
        route("GET", "/organizations/{org}/members", true, this::directory);
        route("GET", "/organizations/{org}/departments", true, r -> json(200, organization(r).get("Departments")));
        route("GET", "/organizations/{org}/links", true, r -> json(200, organization(r).get("Links")));
        route("GET", "/organizations/{org}/events", true, this::events);
        route("GET", "/organizations/{org}/news", true, this::news);
        route("GET", "/organizations/{org}/notifications", true, this::notifications);
        route("GET", "/members/{id}", true, r -> json(200, memberJson(r, self(r), r.token.organizationId, true)));
        route("PUT", "/members/{id}", true, this::updateMember);
        route("PUT", "/members/{id}/professionalinfo", true, this::updateProfessionalInfo);
        route("PUT", "/members/{id}/photo", true, this::updatePhoto);
        route("PUT", "/members/{id}/settings", true, this::updateSettings);
        route("POST", "/members/{id}/events/{event}", true, r -> myEvent(r, true));
        route("DELETE", "/members/{id}/events/{event}", true, r -> myEvent(r, false));
        route("GET", "/industries", true, r -> json(200, data.get("Industries")));
        route("POST", "/pns/register", true, this::registerPns);
        route("POST", "/statistics", true, this::logStatistic);
        route("GET", "/albums/{id}", true, this::album);
        route("POST", "/albums/{id}/images", true, this::addAlbumImage);
        route("GET", "/storage/uploadurl", true, this::uploadUrl);
        route("PUT", "/storage/blobs/{name}", false, this::putBlob);
        route("GET", "/storage/blobs/{name}", false, this::getBlob);
        route("GET", "/images/{id}/{w}/{h}/file", false, this::sizedImage);
    }

    /** Starts on 127.0.0.1 from freshly loaded seed data; a restart forgets all changes, tokens and records. */
    public synchronized void start() throws IOException {
        data = loadData(dataFile);
        for (Map<?, ?> map : new Map<?, ?>[]{blobs, blobTypes, uploadSignatures, accessTokens, refreshTokens}) map.clear();
        for (List<?> list : new List<?>[]{statistics, pnsRegistrations, passwordResetRequests, requestLog}) list.clear();
        for (JsonElement image : data.getAsJsonArray("Images")) seedImage(image.getAsJsonObject());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api", this::exchange);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
        http = null;
    }

    /** Makes every access token issued so far expired (refresh tokens stay valid). */
    public synchronized void expireAccessTokens() {
        for (Token token : accessTokens.values()) token.expiresAt = 0;
    }

    public String baseUrl() {
        return "http://localhost:" + port + "/api";
    }

    /** Recorded statistics: the posted JSON plus MemberId, OrganizationId and ReceivedUTC. */
    public synchronized List<JsonObject> statistics() {
        return copies(statistics);
    }

    /** PNS registrations: Handle, Platform, MemberId, OrganizationId (one per handle). */
    public synchronized List<JsonObject> pnsRegistrations() {
        return copies(pnsRegistrations);
    }

    /** The email addresses of recorded password-reset requests, in order. */
    public synchronized List<String> passwordResetRequests() {
        return new ArrayList<>(passwordResetRequests);
    }

    /** "METHOD /api/path?query" of every request served, in order. */
    public synchronized List<String> requestLog() {
        return new ArrayList<>(requestLog);
    }

    /** A copy of the stored member record (with Password and Memberships), or null. */
    public synchronized JsonObject member(int id) {
        JsonObject member = byId("Members", id);
        return member == null ? null : member.deepCopy();
    }

    public synchronized JsonObject memberByEmail(String email) {
        JsonObject member = findMember(email);
        return member == null ? null : member.deepCopy();
    }

    /** A copy of the stored album record (ImageIds, ParentId, ...), or null. */
    public synchronized JsonObject album(int id) {
        JsonObject album = byId("Albums", id);
        return album == null ? null : album.deepCopy();
    }

    /** A copy of the stored image record (Blob, Width, Height, ...), or null. */
    public synchronized JsonObject image(int id) {
        JsonObject image = byId("Images", id);
        return image == null ? null : image.deepCopy();
    }

    /** The live data (as loaded, with relative dates resolved); tests may change it. */
    public synchronized JsonObject data() {
        return data;
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        server.start();
        System.out.println("API stand-in listening on " + server.baseUrl());
    }

    // ---- plumbing ----

    private void route(String method, String path, boolean auth, Handler handler) {
        routes.add(new Route(method, path, auth, handler));
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Res res;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (this) {
                res = dispatch(exchange, body);
            }
        } catch (HttpError e) {
            res = json(e.status, e.body);
        } catch (RuntimeException | IOException e) {
            res = json(500, message("The server failed: " + e));
        }
        if (res.type != null) exchange.getResponseHeaders().set("Content-Type", res.type);
        exchange.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(res.body);
        }
    }

    private Res dispatch(HttpExchange exchange, byte[] body) throws IOException {
        URI uri = exchange.getRequestURI();
        String method = exchange.getRequestMethod();
        requestLog.add(method + " " + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        String[] parts = uri.getPath().substring("/api".length()).replaceAll("^/+|/+$", "").split("/");
        boolean pathKnown = false;
        for (Route route : routes) {
            Req req = match(route, parts);
            if (req == null) continue;
            pathKnown = true;
            if (!route.method.equals(method)) continue;
            req.exchange = exchange;
            req.body = body;
            req.query = parseForm(uri.getRawQuery());
            String host = exchange.getRequestHeaders().getFirst("Host");
            req.base = "http://" + (host == null ? "localhost:" + port : host) + "/api";
            if (route.auth) req.token = authorize(exchange.getRequestHeaders().getFirst("Authorization"));
            return route.handler.handle(req);
        }
        if (pathKnown) return json(405, message("The requested resource does not support http method '" + method + "'."));
        return json(404, message("No HTTP resource was found that matches the request URI."));
    }

    private static Req match(Route route, String[] parts) {
        if (route.parts.length != parts.length) return null;
        Req req = new Req();
        for (int i = 0; i < parts.length; i++) {
            String pattern = route.parts[i];
            if (pattern.startsWith("{")) {
                if (parts[i].isEmpty()) return null;
                req.vars.put(pattern.substring(1, pattern.length() - 1), parts[i]);
            } else if (!pattern.equals(parts[i])) {
                return null;
            }
        }
        return req;
    }

    private Token authorize(String header) {
        Token token = null;
        if (header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            token = accessTokens.get(header.substring(7).trim());
        }
        if (token == null || token.expiresAt < System.currentTimeMillis()) {
            throw new HttpError(401, message(DENIED));
        }
        return token;
    }

    static Res json(int status, JsonElement body) {
        byte[] bytes = (body == null ? JsonNull.INSTANCE : body).toString().getBytes(StandardCharsets.UTF_8);
        return new Res(status, "application/json; charset=utf-8", bytes);
    }

    static Res ok() {
        return json(200, new JsonObject());
    }

    static JsonObject message(String text) {
        JsonObject object = new JsonObject();
        object.addProperty("Message", text);
        return object;
    }

    /** A 400 answer in the ModelState shape: {"Message", "ModelState": {"model.Key": [text]}}. */
    static HttpError invalid(String key, String text) {
        JsonObject body = message("The request is invalid.");
        JsonObject state = new JsonObject();
        JsonArray texts = new JsonArray();
        texts.add(text);
        state.add("model." + key, texts);
        body.add("ModelState", state);
        return new HttpError(400, body);
    }

    static HttpError grantError(String text) {
        JsonObject body = new JsonObject();
        body.addProperty("error", "invalid_grant");
        body.addProperty("error_description", text);
        return new HttpError(400, body);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return values;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    static int toInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static String encode(String text) throws IOException {
        return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
    }

    private String randomToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02x", b));
        return text.toString();
    }

    private static List<JsonObject> copies(List<JsonObject> list) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject object : list) result.add(object.deepCopy());
        return result;
    }

    // ---- data helpers ----

    /** The data file from the working directory or one of its parents. */
    static File locateDataFile() {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        for (; dir != null; dir = dir.getParentFile()) {
            File candidate = new File(dir, DATA_FILE);
            if (candidate.isFile()) return candidate;
        }
        return new File(DATA_FILE);
    }

    static JsonObject loadData(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            JsonObject root = new JsonParser().parse(reader).getAsJsonObject();
            resolveDates(root, LocalDate.now(ZoneOffset.UTC));
            return root;
        }
    }

    /** Replaces every relative date ("D+3T18:00:00") in the tree by an absolute one. */
    static void resolveDates(JsonElement element, LocalDate today) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                Matcher m = value.isJsonPrimitive() ? RELATIVE_DATE.matcher(value.getAsString()) : null;
                if (m != null && m.matches()) {
                    entry.setValue(new JsonPrimitive(today.plusDays(Long.parseLong(m.group(1))) + "T" + m.group(2)));
                } else {
                    resolveDates(value, today);
                }
            }
        } else if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) resolveDates(item, today);
        }
    }

    static LocalDateTime now() {
        return LocalDateTime.now(ZoneOffset.UTC).withNano(0);
    }

    static String wire(LocalDateTime time) {
        return WIRE_DATE.format(time);
    }

    static LocalDateTime date(JsonObject object, String key) {
        String text = str(object, key);
        return text.isEmpty() ? null : LocalDateTime.parse(text, WIRE_DATE);
    }

    static boolean has(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull();
    }

    static int num(JsonObject object, String key) {
        return has(object, key) ? object.get(key).getAsInt() : 0;
    }

    static String str(JsonObject object, String key) {
        return has(object, key) ? object.get(key).getAsString() : "";
    }

    static boolean flag(JsonObject object, String key) {
        return has(object, key) && object.get(key).getAsBoolean();
    }

    static JsonArray array(JsonObject object, String key) {
        if (!object.has(key) || !object.get(key).isJsonArray()) object.add(key, new JsonArray());
        return object.getAsJsonArray(key);
    }

    static boolean contains(JsonArray array, int value) {
        for (JsonElement item : array) if (item.getAsInt() == value) return true;
        return false;
    }

    /** A copy without the keys that only the server keeps. */
    static JsonObject without(JsonObject object, String... keys) {
        JsonObject copy = object.deepCopy();
        for (String key : keys) copy.remove(key);
        return copy;
    }

    private List<JsonObject> all(String key) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement item : data.getAsJsonArray(key)) list.add(item.getAsJsonObject());
        return list;
    }

    private JsonObject byId(String key, int id) {
        for (JsonObject item : all(key)) if (num(item, "Id") == id) return item;
        return null;
    }

    private int nextId(String key) {
        int max = 0;
        for (JsonObject item : all(key)) max = Math.max(max, num(item, "Id"));
        return max + 1;
    }

    private JsonObject findMember(String email) {
        for (JsonObject member : all("Members")) if (str(member, "Email").equalsIgnoreCase(email == null ? "" : email.trim())) return member;
        return null;
    }

    /** The member's membership record for an organization, or null. */
    static JsonObject membership(JsonObject member, int organizationId) {
        for (JsonElement item : array(member, "Memberships")) {
            if (num(item.getAsJsonObject(), "OrganizationId") == organizationId) return item.getAsJsonObject();
        }
        return null;
    }

    static List<Integer> organizationIds(JsonObject member) {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement item : array(member, "Memberships")) ids.add(num(item.getAsJsonObject(), "OrganizationId"));
        return ids;
    }

    /** The organization of the path, which the caller must belong to. */
    private JsonObject organization(Req r) {
        JsonObject organization = byId("Organizations", r.var("org"));
        if (organization == null) throw new HttpError(404, message("No organization has this id."));
        if (membership(byId("Members", r.token.memberId), r.var("org")) == null) {
            throw new HttpError(403, message("The member does not belong to this organization."));
        }
        return organization;
    }

    /** The member of the path, which must be the caller. */
    private JsonObject self(Req r) {
        if (r.var("id") != r.token.memberId) throw new HttpError(403, message("Members can only access their own record."));
        return byId("Members", r.token.memberId);
    }

    /** The caller's membership in the organization of their token. */
    private JsonObject tokenMembership(Req r, JsonObject member) {
        JsonObject membership = membership(member, r.token.organizationId);
        if (membership == null) throw new HttpError(403, message("No organization has been selected for this login."));
        return membership;
    }

    private static String email(JsonObject body) {
        String email = str(body, "Email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw invalid("Email", "The Email field is not a valid e-mail address.");
        return email;
    }

    // ---- rendering ----

    /** 1 is an image; a stored AssetType (2 YouTube video, 3 video) is passed on. */
    private static int assetType(JsonObject image) {
        return has(image, "AssetType") ? num(image, "AssetType") : 1;
    }

    /** An ImageAsset: the stored file at full size plus a copy at most 300 pixels on its longer side. */
    private JsonElement imageJson(Req r, int imageId) throws IOException {
        JsonObject image = byId("Images", imageId);
        if (image == null) return JsonNull.INSTANCE;
        int width = num(image, "Width"), height = num(image, "Height");
        double scale = Math.min(1.0, 300.0 / Math.max(1, Math.max(width, height)));
        int thumbWidth = Math.max(1, (int) Math.round(width * scale)), thumbHeight = Math.max(1, (int) Math.round(height * scale));
        String thumbUrl = r.base + "/images/" + imageId + "/" + thumbWidth + "/" + thumbHeight + "/file";
        String fileUrl = r.base + "/storage/blobs/" + encode(str(image, "Blob"));
        JsonObject json = new JsonObject();
        json.addProperty("Id", imageId);
        json.addProperty("AssetType", assetType(image));
        json.addProperty("ThumbnailURL", thumbUrl);
        json.addProperty("MediaURL", fileUrl);
        JsonArray items = new JsonArray();
        items.add(imageItem(width, height, fileUrl));
        items.add(imageItem(thumbWidth, thumbHeight, thumbUrl));
        json.add("Images", items);
        json.addProperty("OrganizationId", num(image, "OrganizationId"));
        JsonObject uploader = byId("Members", num(image, "UserMemberId"));
        if (uploader != null) {
            JsonObject user = new JsonObject();
            user.addProperty("FirstName", str(uploader, "FirstName"));
            user.addProperty("LastName", str(uploader, "LastName"));
            json.add("User", user);
        }
        json.addProperty("CreatedOn", str(image, "CreatedOn"));
        json.addProperty("Caption", str(image, "Caption"));
        return json;
    }

    private static JsonObject imageItem(int width, int height, String url) {
        JsonObject item = new JsonObject();
        item.addProperty("Width", width);
        item.addProperty("Height", height);
        item.addProperty("Url", url);
        return item;
    }

    private JsonObject organizationJson(Req r, JsonObject organization) throws IOException {
        JsonObject json = without(organization, "Links", "Product", "PhotoImageId", "LogoImageId", "WelcomeImageId");
        json.add("SponsorCategories", sponsorCategories(r, organization));
        return json;
    }

    private JsonArray sponsorCategories(Req r, JsonObject organization) throws IOException {
        JsonArray categories = array(organization, "SponsorCategories").deepCopy();
        for (JsonElement category : categories) {
            for (JsonElement item : array(category.getAsJsonObject(), "Sponsors")) {
                JsonObject sponsor = item.getAsJsonObject();
                sponsor.add("Logo", imageJson(r, num(sponsor, "LogoImageId")));
                sponsor.remove("LogoImageId");
            }
        }
        return categories;
    }

    /** A member; full adds the MemberInfo for organizationId (when they belong to it). */
    private JsonObject memberJson(Req r, JsonObject member, int organizationId, boolean full) throws IOException {
        JsonObject json = without(member, "Password", "FacebookTokens", "Memberships", "PhotoImageId");
        json.add("Photo", imageJson(r, num(member, "PhotoImageId")));
        JsonObject membership = membership(member, organizationId);
        if (!full || membership == null) return json;
        JsonObject info = without(membership, "CategoryIds", "AssociatedMemberIds");
        JsonObject organization = byId("Organizations", organizationId);
        info.addProperty("OrganizationName", str(organization, "Name"));
        JsonArray categories = new JsonArray();
        for (JsonElement category : array(organization, "CategoryItems")) {
            if (contains(array(membership, "CategoryIds"), num(category.getAsJsonObject(), "Id"))) categories.add(category.deepCopy());
        }
        info.add("CategoryItems", categories);
        JsonArray associated = new JsonArray();
        for (JsonElement id : array(membership, "AssociatedMemberIds")) {
            JsonObject other = byId("Members", id.getAsInt());
            if (other == null) continue;
            JsonObject item = new JsonObject();
            item.addProperty("Id", num(other, "Id"));
            item.addProperty("FirstName", str(other, "FirstName"));
            item.addProperty("LastName", str(other, "LastName"));
            associated.add(item);
        }
        info.add("AssociatedMembers", associated);
        array(info, "MyEvents");
        json.add("MemberInfo", info);
        return json;
    }

    private JsonElement locationJson(int organizationId, int locationId) {
        for (JsonElement location : array(byId("Organizations", organizationId), "Locations")) {
            if (num(location.getAsJsonObject(), "Id") == locationId) return location.deepCopy();
        }
        return JsonNull.INSTANCE;
    }

    /**
     * An event if it overlaps [from, to]: a recurring one gets its occurrences in that range as
     * Recurrence.RecurrenceDateInfo and is left out when it has none. Null when left out.
     */
    private JsonObject eventJson(Req r, JsonObject event, LocalDateTime from, LocalDateTime to) throws IOException {
        LocalDateTime start = date(event, "StartDateUTC");
        LocalDateTime end = has(event, "EndDateUTC") ? date(event, "EndDateUTC") : start;
        JsonObject json = without(event, "OrganizationId", "PhotoImageId", "LocationId", "Recurrence");
        json.add("Photo", imageJson(r, num(event, "PhotoImageId")));
        json.add("Location", locationJson(num(event, "OrganizationId"), num(event, "LocationId")));
        if (has(event, "Recurrence")) {
            JsonObject recurrence = event.getAsJsonObject("Recurrence").deepCopy();
            JsonArray dates = new JsonArray();
            for (LocalDateTime[] occurrence : occurrences(event, from, to)) {
                JsonObject item = new JsonObject();
                item.addProperty("StartDateUTC", wire(occurrence[0]));
                item.addProperty("EndDateUTC", wire(occurrence[1]));
                item.addProperty("RSVPLink", str(event, "RSVPLink"));
                dates.add(item);
            }
            if (dates.size() == 0) return null;
            recurrence.add("RecurrenceDateInfo", dates);
            json.add("Recurrence", recurrence);
        } else if (end.isBefore(from) || start.isAfter(to)) {
            return null;
        }
        return json;
    }

    /**
     * The occurrences [start, end] of a recurring event that overlap [from, to]. Rule keys:
     * RecurrenceType (0 daily, 1 weekly, 2 monthly, 3 yearly), Interval, DaysOfWeekMask (bit 0 =
     * Sunday), DaysOfMonthMask (bit i = day i+1; bit 30 also means the last day), WeekNumber (1-4,
     * 5 = last) and EndDateUTC (the last day, inclusive; none = no end). Every occurrence starts at
     * the event's time of day and lasts as long as its first one.
     */
    static List<LocalDateTime[]> occurrences(JsonObject event, LocalDateTime from, LocalDateTime to) {
        JsonObject rule = event.getAsJsonObject("Recurrence");
        LocalDateTime first = date(event, "StartDateUTC");
        Duration length = has(event, "EndDateUTC") ? Duration.between(first, date(event, "EndDateUTC")) : Duration.ZERO;
        LocalDate until = has(rule, "EndDateUTC") ? date(rule, "EndDateUTC").toLocalDate() : to.toLocalDate();
        int type = num(rule, "RecurrenceType"), interval = Math.max(1, num(rule, "Interval"));
        int weekDays = num(rule, "DaysOfWeekMask"), monthDays = num(rule, "DaysOfMonthMask"), week = num(rule, "WeekNumber");
        LocalDate day0 = first.toLocalDate();
        LocalDate weekStart = day0.minusDays(day0.getDayOfWeek().getValue() % 7);
        LocalDate day = from.minus(length).toLocalDate().minusDays(1);
        if (day.isBefore(day0)) day = day0;
        List<LocalDateTime[]> result = new ArrayList<>();
        for (; !day.isAfter(until) && !day.isAfter(to.toLocalDate()); day = day.plusDays(1)) {
            int dayBit = 1 << (day.getDayOfWeek().getValue() % 7);
            boolean hit;
            switch (type) {
                case 1:
                    hit = ChronoUnit.WEEKS.between(weekStart, day) % interval == 0
                            && (weekDays == 0 ? day.getDayOfWeek() == day0.getDayOfWeek() : (weekDays & dayBit) != 0);
                    break;
                case 2:
                    boolean monthOk = ChronoUnit.MONTHS.between(YearMonth.from(day0), YearMonth.from(day)) % interval == 0;
                    if (monthDays != 0) {
                        hit = (monthDays & (1 << (day.getDayOfMonth() - 1))) != 0
                                || ((monthDays & (1 << 30)) != 0 && day.getDayOfMonth() == day.lengthOfMonth());
                    } else if (week != 0 && weekDays != 0) {
                        boolean nth = week == 5 ? day.plusDays(7).getMonth() != day.getMonth() : (day.getDayOfMonth() - 1) / 7 + 1 == week;
                        hit = (weekDays & dayBit) != 0 && nth;
                    } else {
                        hit = day.getDayOfMonth() == day0.getDayOfMonth();
                    }
                    hit &= monthOk;
                    break;
                case 3:
                    hit = (day.getYear() - day0.getYear()) % interval == 0 && day.getMonth() == day0.getMonth()
                            && day.getDayOfMonth() == day0.getDayOfMonth();
                    break;
                default:
                    hit = ChronoUnit.DAYS.between(day0, day) % interval == 0;
            }
            if (!hit) continue;
            LocalDateTime start = day.atTime(first.toLocalTime()), end = start.plus(length);
            if (!end.isBefore(from) && !start.isAfter(to)) result.add(new LocalDateTime[]{start, end});
        }
        return result;
    }

    private JsonObject newsJson(Req r, JsonObject item, JsonObject membership) throws IOException {
        JsonObject json = without(item, "OrganizationId", "PhotoImageId", "EventId");
        JsonElement photo = imageJson(r, num(item, "PhotoImageId"));
        if (num(item, "NewsFeedType") >= 2) {
            // social posts show a plain image URL
            if (photo.isJsonObject() && !has(item, "PhotoURI")) json.addProperty("PhotoURI", str(photo.getAsJsonObject(), "MediaURL"));
        } else {
            json.add("Photo", photo);
        }
        JsonObject event = byId("Events", num(item, "EventId"));
        if (event != null) {
            LocalDateTime now = now();
            JsonObject rendered = eventJson(r, event, now.minusDays(1), now.plusDays(365));
            if (rendered == null) rendered = eventJson(r, event, date(event, "StartDateUTC"), date(event, "StartDateUTC").plusDays(365));
            JsonObject eventData = new JsonObject();
            for (String key : new String[]{"StartDateUTC", "EndDateUTC", "RSVPLink", "RSVPGuestListLink", "Recurrence", "Location"}) {
                if (rendered != null && rendered.has(key)) eventData.add(key, rendered.get(key));
            }
            JsonElement location = eventData.get("Location");
            eventData.addProperty("LocationText", location != null && location.isJsonObject() ? str(location.getAsJsonObject(), "Name") : "");
            eventData.addProperty("IsMyEvent", membership != null && contains(array(membership, "MyEvents"), num(event, "Id")));
            json.add("EventData", eventData);
        }
        return json;
    }

    private JsonObject albumJson(Req r, JsonObject album, boolean withImages) throws IOException {
        JsonObject json = without(album, "OrganizationId", "ImageIds", "ThumbnailImageId");
        int thumbnail = thumbnailOf(album);
        if (thumbnail != 0) json.add("Thumbnail", imageJson(r, thumbnail));
        JsonArray children = new JsonArray();
        for (JsonObject child : childAlbums(num(album, "OrganizationId"), num(album, "Id"))) children.add(albumJson(r, child, false));
        json.add("ChildAlbums", children);
        json.addProperty("ChildAlbumCount", children.size());
        int photos = 0, videos = 0;
        for (JsonElement id : array(album, "ImageIds")) {
            JsonObject image = byId("Images", id.getAsInt());
            int assetType = image == null ? 1 : assetType(image);
            if (assetType == 2 || assetType == 3) videos++; else photos++;
        }
        json.addProperty("PhotosCount", photos);
        json.addProperty("VideosCount", videos);
        JsonArray images = new JsonArray();
        if (withImages) for (JsonElement id : array(album, "ImageIds")) images.add(imageJson(r, id.getAsInt()));
        json.add("ImageAssets", images);
        return json;
    }

    private List<JsonObject> childAlbums(int organizationId, int parentId) {
        List<JsonObject> children = new ArrayList<>();
        for (JsonObject album : all("Albums")) {
            if (num(album, "OrganizationId") == organizationId && num(album, "ParentId") == parentId && num(album, "Id") != parentId) children.add(album);
        }
        children.sort(Comparator.comparingInt(a -> num(a, "Order")));
        return children;
    }

    /** The album's chosen thumbnail, else its first image, else the first found in its children. */
    private int thumbnailOf(JsonObject album) {
        if (num(album, "ThumbnailImageId") != 0) return num(album, "ThumbnailImageId");
        if (array(album, "ImageIds").size() > 0) return array(album, "ImageIds").get(0).getAsInt();
        for (JsonObject child : childAlbums(num(album, "OrganizationId"), num(album, "Id"))) {
            int found = thumbnailOf(child);
            if (found != 0) return found;
        }
        return 0;
    }

    // ---- auth and account routes ----

    private Res token(Req r) throws IOException {
        Map<String, String> form = parseForm(new String(r.body, StandardCharsets.UTF_8));
        String grant = form.getOrDefault("grant_type", "");
        int organizationId = toInt(form.getOrDefault("organizationId", "0"), 0);
        JsonObject member = null;
        Token refresh = null;
        String refreshText = null;
        if (grant.equals("password")) {
            member = findMember(form.get("username"));
            if (member == null || !str(member, "Password").equals(form.get("password"))) {
                throw grantError("The user name or password is incorrect.");
            }
        } else if (grant.equals("refresh_token")) {
            refreshText = form.getOrDefault("refresh_token", "");
            refresh = refreshTokens.get(refreshText);
            if (refresh == null) throw grantError("The refresh token is invalid.");
            member = byId("Members", refresh.memberId);
        } else if (grant.equals("facebook")) {
            String facebookToken = form.getOrDefault("access_token", "");
            for (JsonObject candidate : all("Members")) {
                for (JsonElement known : array(candidate, "FacebookTokens")) {
                    if (!facebookToken.isEmpty() && known.getAsString().equals(facebookToken)) member = candidate;
                }
            }
            if (member == null) throw grantError("The Facebook account is not linked to a member.");
        } else {
            JsonObject body = new JsonObject();
            body.addProperty("error", "unsupported_grant_type");
            throw new HttpError(400, body);
        }
        List<Integer> organizations = organizationIds(member);
        if (organizationId != 0 && !organizations.contains(organizationId)) {
            throw grantError("The member does not belong to this organization.");
        }
        if (organizationId == 0) {
            // a refresh keeps the organization chosen before; otherwise only a sole one is chosen
            if (refresh != null && organizations.contains(refresh.organizationId)) organizationId = refresh.organizationId;
            else if (organizations.size() == 1) organizationId = organizations.get(0);
        }
        int memberId = num(member, "Id");
        String access = randomToken();
        accessTokens.put(access, new Token(memberId, organizationId, System.currentTimeMillis() + TOKEN_SECONDS * 1000));
        if (refresh == null) {
            refreshText = randomToken();
            refresh = new Token(memberId, organizationId, Long.MAX_VALUE);
            refreshTokens.put(refreshText, refresh);
        }
        refresh.organizationId = organizationId;
        JsonObject json = new JsonObject();
        json.addProperty("access_token", access);
        json.addProperty("token_type", "bearer");
        json.addProperty("expires_in", TOKEN_SECONDS);
        json.addProperty("refresh_token", refreshText);
        json.addProperty("OrganizationId", organizationId);
        json.add("Member", memberJson(r, member, organizationId, true));
        return json(200, json);
    }

    /** Registers a member; withOrganization also fills in their details and adds them to the default organization. */
    private Res register(Req r, boolean withOrganization) {
        JsonObject body = r.json();
        String email = email(body);
        if (str(body, "Password").length() < 6) throw invalid("Password", "The Password must be at least 6 characters long.");
        if (findMember(email) != null) throw invalid("Email", "Email '" + email + "' is already taken.");
        JsonObject member = new JsonObject();
        member.addProperty("Id", nextId("Members"));
        member.addProperty("UserId", UUID.randomUUID().toString());
        member.addProperty("FirstName", str(body, "FirstName"));
        member.addProperty("LastName", str(body, "LastName"));
        member.addProperty("Email", email);
        member.addProperty("PhoneNumber", str(body, "PhoneNumber"));
        member.addProperty("PostCode", str(body, "PostCode"));
        member.addProperty("Password", str(body, "Password"));
        member.add("Memberships", new JsonArray());
        if (withOrganization) {
            int organizationId = num(data, "DefaultOrganizationId");
            int membershipId = 0;
            for (JsonObject other : all("Members")) {
                for (JsonElement item : array(other, "Memberships")) membershipId = Math.max(membershipId, num(item.getAsJsonObject(), "Id"));
            }
            JsonObject membership = new JsonObject();
            membership.addProperty("Id", membershipId + 1);
            membership.addProperty("OrganizationId", organizationId);
            membership.addProperty("MembershipType", 0);
            membership.addProperty("MembershipNumber", "");
            membership.addProperty("StartDate", wire(now()));
            membership.addProperty("ShouldDisplayInDirectory", false);
            membership.addProperty("ShouldReceivePushNotifications", true);
            membership.addProperty("ShouldReceiveEmailNotifications", true);
            membership.addProperty("ShouldReceiveSmsNotifications", false);
            membership.addProperty("CanUploadMedia", true);
            membership.addProperty("ShouldViewSocialMedia", true);
            membership.addProperty("LanguageId", 1);
            membership.add("CategoryIds", new JsonArray());
            membership.add("MyEvents", new JsonArray());
            member.getAsJsonArray("Memberships").add(membership);
        }
        data.getAsJsonArray("Members").add(member);
        return ok();
    }

    private Res forgotPassword(Req r) {
        JsonObject member = findMember(str(r.json(), "Email"));
        if (member == null) throw new HttpError(404, message("No member has this email address."));
        passwordResetRequests.add(str(member, "Email"));
        return new Res(204, null, new byte[0]);
    }

    /** Compares the app version with the data's limits (MinRequiredVersion, MinRecommendedVersion). */
    private Res version(Req r) {
        String version = r.query.getOrDefault("version", "");
        if (!version.matches("\\d+(\\.\\d+)*")) throw invalid("version", "A version such as 2.2.44 is required.");
        JsonObject limits = data.getAsJsonObject("Limits");
        boolean required = compareVersions(version, str(limits, "MinRequiredVersion")) < 0;
        boolean recommended = !required && compareVersions(version, str(limits, "MinRecommendedVersion")) < 0;
        JsonObject json = new JsonObject();
        json.addProperty("IsUpdateRequired", required);
        json.addProperty("IsUpdateRecommended", recommended);
        json.addProperty("Message", required ? str(limits, "RequiredMessage") : recommended ? str(limits, "RecommendedMessage") : "");
        return json(200, json);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.isEmpty() ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? toInt(x[i], 0) : 0, q = i < y.length ? toInt(y[i], 0) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    // ---- organization routes ----

    private Res organizations(Req r) throws IOException {
        JsonArray list = new JsonArray();
        for (int id : organizationIds(byId("Members", r.token.memberId))) {
            JsonObject organization = byId("Organizations", id);
            if (organization != null) list.add(organizationJson(r, organization));
        }
        return json(200, list);
    }

    private Res organizationImages(Req r) throws IOException {
        JsonObject organization = organization(r);
        JsonObject json = new JsonObject();
        json.add("Photo", imageJson(r, num(organization, "PhotoImageId")));
        json.add("Logo", imageJson(r, num(organization, "LogoImageId")));
        json.add("WelcomeImage", imageJson(r, num(organization, "WelcomeImageId")));
        return json(200, json);
    }

    /** The members of the organization who chose to be shown in its directory. */
    private Res directory(Req r) throws IOException {
        int organizationId = num(organization(r), "Id");
        JsonArray list = new JsonArray();
        for (JsonObject member : all("Members")) {
            if (flag(membership(member, organizationId), "ShouldDisplayInDirectory")) list.add(memberJson(r, member, organizationId, false));
        }
        return json(200, list);
    }

    /** Published events overlapping startDate..endDate (UTC), by start. */
    private Res events(Req r) throws IOException {
        int organizationId = num(organization(r), "Id");
        LocalDateTime from, to;
        try {
            from = LocalDateTime.parse(r.query.get("startDate"), WIRE_DATE);
            to = LocalDateTime.parse(r.query.get("endDate"), WIRE_DATE);
        } catch (RuntimeException e) {
            throw invalid("startDate", "startDate and endDate are required, as yyyy-MM-ddTHH:mm:ss.");
        }
        List<JsonObject> events = new ArrayList<>();
        for (JsonObject event : all("Events")) {
            if (num(event, "OrganizationId") != organizationId || !flag(event, "IsPublished")) continue;
            JsonObject json = eventJson(r, event, from, to);
            if (json != null) events.add(json);
        }
        events.sort(Comparator.comparing(e -> firstStart(e)));
        JsonArray list = new JsonArray();
        for (JsonObject event : events) list.add(event);
        return json(200, list);
    }

    private static String firstStart(JsonObject event) {
        if (has(event, "Recurrence")) return str(event.getAsJsonObject("Recurrence").getAsJsonArray("RecurrenceDateInfo").get(0).getAsJsonObject(), "StartDateUTC");
        return str(event, "StartDateUTC");
    }

    /**
     * A page of published news posted by now, newest first. Social posts (types 2-4) are shown
     * only to members with ShouldViewSocialMedia set.
     */
    private Res news(Req r) throws IOException {
        int organizationId = num(organization(r), "Id");
        int page = Math.max(0, toInt(r.query.getOrDefault("page", "0"), 0));
        int pageSize = Math.min(100, Math.max(1, toInt(r.query.getOrDefault("pageSize", "10"), 10)));
        JsonObject membership = membership(byId("Members", r.token.memberId), organizationId);
        boolean social = flag(membership, "ShouldViewSocialMedia");
        String now = wire(now());
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject item : all("News")) {
            if (num(item, "OrganizationId") != organizationId || !flag(item, "IsPublished")) continue;
            if (str(item, "PostDateUTC").compareTo(now) > 0 || (num(item, "NewsFeedType") >= 2 && !social)) continue;
            items.add(item);
        }
        items.sort(Comparator.comparing((JsonObject i) -> str(i, "PostDateUTC")).thenComparingInt(i -> num(i, "Id")).reversed());
        JsonArray list = new JsonArray();
        for (int i = page * pageSize; i < Math.min(items.size(), (page + 1) * pageSize); i++) list.add(newsJson(r, items.get(i), membership));
        return json(200, list);
    }

    /** The newest notifications sent by now (count, default 10); expired ones only with includeExpired=true. */
    private Res notifications(Req r) {
        int organizationId = num(organization(r), "Id");
        int count = Math.min(100, Math.max(0, toInt(r.query.getOrDefault("count", "10"), 10)));
        boolean includeExpired = Boolean.parseBoolean(r.query.get("includeExpired"));
        String now = wire(now());
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject item : all("Notifications")) {
            if (num(item, "OrganizationId") != organizationId || str(item, "DateUTC").compareTo(now) > 0) continue;
            if (!includeExpired && has(item, "ExpiresUTC") && str(item, "ExpiresUTC").compareTo(now) < 0) continue;
            items.add(item);
        }
        items.sort(Comparator.comparing((JsonObject i) -> str(i, "DateUTC")).reversed());
        JsonArray list = new JsonArray();
        for (int i = 0; i < Math.min(count, items.size()); i++) list.add(without(items.get(i), "OrganizationId", "ExpiresUTC"));
        return json(200, list);
    }

    // ---- member routes ----

    private Res updateMember(Req r) {
        JsonObject member = self(r), body = r.json();
        String email = email(body);
        JsonObject other = findMember(email);
        if (other != null && other != member) throw invalid("Email", "Email '" + email + "' is already taken.");
        member.addProperty("Email", email);
        for (String key : new String[]{"FirstName", "LastName", "PhoneNumber"}) {
            if (body.has(key)) member.addProperty(key, str(body, key));
        }
        return ok();
    }

    private Res updateProfessionalInfo(Req r) {
        JsonObject member = self(r), body = r.json();
        JsonObject info = new JsonObject();
        info.addProperty("CompanyName", str(body, "CompanyName"));
        info.addProperty("JobTitle", str(body, "JobTitle"));
        JsonArray industries = new JsonArray();
        for (JsonElement id : array(body, "IndustryIds")) {
            if (byId("Industries", id.getAsInt()) == null) throw invalid("IndustryIds", "Unknown industry " + id + ".");
            industries.add(id.getAsInt());
        }
        info.add("IndustryIds", industries);
        member.add("ProfessionalInfo", info);
        return ok();
    }

    private Res updatePhoto(Req r) throws IOException {
        JsonObject member = self(r);
        JsonObject image = storeUploadedImage(r, r.json(), r.token.organizationId);
        member.addProperty("PhotoImageId", num(image, "Id"));
        return json(200, imageJson(r, num(image, "Id")));
    }

    private Res updateSettings(Req r) {
        JsonObject member = self(r), body = r.json();
        JsonObject membership = tokenMembership(r, member);
        for (String key : new String[]{"ShouldDisplayInDirectory", "ShouldReceivePushNotifications", "ShouldReceiveEmailNotifications",
                "ShouldReceiveSmsNotifications", "ShouldViewSocialMedia"}) {
            if (body.has(key)) membership.addProperty(key, flag(body, key));
        }
        if (body.has("CategoryIds")) {
            JsonArray known = new JsonArray(), ids = new JsonArray();
            for (JsonElement category : array(byId("Organizations", r.token.organizationId), "CategoryItems")) known.add(num(category.getAsJsonObject(), "Id"));
            for (JsonElement id : array(body, "CategoryIds")) {
                if (!id.isJsonNull() && contains(known, id.getAsInt()) && !contains(ids, id.getAsInt())) ids.add(id.getAsInt());
            }
            membership.add("CategoryIds", ids);
        }
        return ok();
    }

    private Res myEvent(Req r, boolean add) {
        JsonObject membership = tokenMembership(r, self(r));
        JsonObject event = byId("Events", r.var("event"));
        if (event == null || num(event, "OrganizationId") != r.token.organizationId) throw new HttpError(404, message("No event has this id."));
        JsonArray mine = array(membership, "MyEvents");
        int id = num(event, "Id");
        if (add && !contains(mine, id)) mine.add(id);
        for (int i = mine.size() - 1; !add && i >= 0; i--) if (mine.get(i).getAsInt() == id) mine.remove(i);
        return ok();
    }

    private Res registerPns(Req r) {
        JsonObject body = r.json();
        if (str(body, "Handle").isEmpty()) throw invalid("Handle", "The Handle field is required.");
        pnsRegistrations.removeIf(p -> str(p, "Handle").equals(str(body, "Handle")));
        JsonObject registration = new JsonObject();
        registration.addProperty("Handle", str(body, "Handle"));
        registration.addProperty("Platform", str(body, "Platform"));
        registration.addProperty("MemberId", r.token.memberId);
        registration.addProperty("OrganizationId", r.token.organizationId);
        pnsRegistrations.add(registration);
        return ok();
    }

    private Res logStatistic(Req r) {
        JsonObject body = r.json();
        if (!has(body, "ActionType")) throw invalid("ActionType", "The ActionType field is required.");
        body.addProperty("MemberId", r.token.memberId);
        body.addProperty("OrganizationId", r.token.organizationId);
        body.addProperty("ReceivedUTC", wire(now()));
        statistics.add(body);
        return ok();
    }

    // ---- albums, storage and images ----

    /** Album 0 is the root folder of the caller's organization; others must be in one of theirs. */
    private Res album(Req r) throws IOException {
        int id = r.var("id");
        if (id == 0) {
            tokenMembership(r, byId("Members", r.token.memberId));
            JsonObject root = new JsonObject();
            root.addProperty("Id", 0);
            root.addProperty("Name", "Albums");
            root.addProperty("ParentId", 0);
            root.addProperty("IsFolder", true);
            root.addProperty("OrganizationId", r.token.organizationId);
            return json(200, albumJson(r, root, true));
        }
        return json(200, albumJson(r, accessibleAlbum(r, id), true));
    }

    private JsonObject accessibleAlbum(Req r, int id) {
        JsonObject album = byId("Albums", id);
        if (album == null) throw new HttpError(404, message("No album has this id."));
        if (membership(byId("Members", r.token.memberId), num(album, "OrganizationId")) == null) {
            throw new HttpError(403, message("The member does not belong to this album's organization."));
        }
        return album;
    }

    private Res addAlbumImage(Req r) throws IOException {
        JsonObject album = accessibleAlbum(r, r.var("id"));
        if (flag(album, "IsFolder")) throw invalid("Id", "Images cannot be added to a folder.");
        JsonObject membership = membership(byId("Members", r.token.memberId), num(album, "OrganizationId"));
        if (!flag(membership, "CanUploadMedia")) throw new HttpError(403, message("The member may not upload media."));
        JsonObject image = storeUploadedImage(r, r.json(), num(album, "OrganizationId"));
        array(album, "ImageIds").add(num(image, "Id"));
        return json(200, imageJson(r, num(image, "Id")));
    }

    /** Records an uploaded blob ({Url, Width, Height}) as a new image of the caller. */
    private JsonObject storeUploadedImage(Req r, JsonObject body, int organizationId) throws IOException {
        String url = str(body, "Url");
        int at = url.indexOf("/storage/blobs/");
        String name = at < 0 ? "" : URLDecoder.decode(url.substring(at + "/storage/blobs/".length()).replaceFirst("[?#].*", ""), "UTF-8");
        if (!blobs.containsKey(name)) throw invalid("Url", "Nothing has been uploaded to this URL.");
        if (num(body, "Width") <= 0 || num(body, "Height") <= 0) throw invalid("Width", "Width and Height must be positive.");
        JsonObject image = new JsonObject();
        image.addProperty("Id", nextId("Images"));
        image.addProperty("OrganizationId", organizationId);
        image.addProperty("Blob", name);
        image.addProperty("Width", num(body, "Width"));
        image.addProperty("Height", num(body, "Height"));
        image.addProperty("UserMemberId", r.token.memberId);
        image.addProperty("CreatedOn", wire(now()));
        image.addProperty("Caption", "");
        data.getAsJsonArray("Images").add(image);
        return image;
    }

    /** Hands out a signed URL that one PUT of the file's bytes is accepted at. */
    private Res uploadUrl(Req r) throws IOException {
        String name = r.query.getOrDefault("fileName", "");
        if (name.isEmpty() || name.contains("/") || name.contains("\\")) throw invalid("fileName", "A file name without slashes is required.");
        String signature = randomToken();
        uploadSignatures.put(signature, name);
        JsonObject json = new JsonObject();
        json.addProperty("Token", r.base + "/storage/blobs/" + encode(name) + "?sig=" + signature);
        return json(200, json);
    }

    private Res putBlob(Req r) {
        String name = r.vars.get("name");
        if (!name.equals(uploadSignatures.get(r.query.getOrDefault("sig", "")))) throw new HttpError(403, message("The upload signature is not valid for this file."));
        String type = r.exchange.getRequestHeaders().getFirst("x-ms-blob-content-type");
        if (type == null) type = r.exchange.getRequestHeaders().getFirst("Content-Type");
        blobs.put(name, r.body);
        blobTypes.put(name, type == null ? "application/octet-stream" : type);
        return new Res(201, null, new byte[0]);
    }

    private Res getBlob(Req r) {
        String name = r.vars.get("name");
        if (!blobs.containsKey(name)) throw new HttpError(404, message("The blob does not exist."));
        return new Res(200, blobTypes.get(name), blobs.get(name));
    }

    /** The image scaled to exactly w x h, as PNG (JPEG when the stored file is a JPEG). */
    private Res sizedImage(Req r) throws IOException {
        JsonObject image = byId("Images", r.var("id"));
        int width = r.var("w"), height = r.var("h");
        if (image == null || !blobs.containsKey(str(image, "Blob"))) throw new HttpError(404, message("No image has this id."));
        if (width < 1 || height < 1 || width > 4000 || height > 4000) throw invalid("Size", "Width and height must be 1 to 4000.");
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(blobs.get(str(image, "Blob"))));
        if (source == null) throw new HttpError(415, message("The stored file is not a readable image."));
        boolean jpeg = blobTypes.getOrDefault(str(image, "Blob"), "").contains("jpeg");
        BufferedImage scaled = new BufferedImage(width, height, jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, jpeg ? "jpeg" : "png", out);
        return new Res(200, jpeg ? "image/jpeg" : "image/png", out.toByteArray());
    }

    /** Makes the stored file of a seeded image: a PNG of its size in its Color, with a lighter band. */
    private void seedImage(JsonObject image) throws IOException {
        if (!has(image, "Color")) return;
        int width = num(image, "Width"), height = num(image, "Height");
        Color color = Color.decode(str(image, "Color"));
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.setColor(color.brighter());
        g.fillRect(0, height * 2 / 3, width, height / 6);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        String name = "seed-image-" + num(image, "Id") + ".png";
        image.addProperty("Blob", name);
        blobs.put(name, out.toByteArray());
        blobTypes.put(name, "image/png");
    }
}
