// Stand-in replacing the product's JSON-RPC backend, for tests and local runs (not product code):
// the methods of the system, auth, navigation, payments and drm services, and the in-memory state
// they act on (sessions, PINs, devices, accepted rules, granted products, orders).
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Registers each RPC method by name with its service in one map, which call dispatches through and
 * getConfiguration reports as per-service URLs; call first demands a valid session for payments
 * methods and turns the result into JSON with Json.of. Login checks the password, the blocked
 * flag, unaccepted login rules and the device limit, then stores a Session with a random id and
 * 32-byte key. Later calls send a sessionToken whose last field must be the HMAC-SHA256 of its
 * first four fields under that key, before an expiry that login and getSession move on. Tests
 * shift the clock with advanceClock, which moves configuration time, session expiry and PIN locks
 * but not grants, programmes or purchase dates. Tests also grant products, and read where an
 * order's always-failing payment page redirects; call and these test hooks lock the instance.
 */
final class Services {
    interface Method {
        Object call(JsonObject params, String base) throws Exception;
    }

    record Registered(String service, Method method) {
    }

    /** A user of the data file, with the state the session methods change. */
    static final class User {
        final JsonObject data;
        String pin;
        int age;
        int pinFailures;
        long lockedUntil;
        final Set<String> accepted = new LinkedHashSet<>();
        final List<JsonObject> devices = new ArrayList<>();
        final Map<String, Long> granted = new LinkedHashMap<>();

        User(JsonObject data) {
            this.data = data;
            pin = Json.str(data, "pin");
            age = Json.integer(data, "parentalAge", 18);
            accepted.addAll(Json.strings(data, "acceptedRules"));
            Json.objects(data, "devices").forEach(d -> devices.add(d.deepCopy()));
        }

        JsonObject device(String value) {
            return devices.stream().filter(d -> value.equals(Json.str(d, "value"))).findFirst().orElse(null);
        }
    }

    static final class Session {
        final String id = Base64.getUrlEncoder().withoutPadding().encodeToString(random(16));
        final byte[] key = random(32);
        final User user;
        final String device;
        long expires;

        Session(User user, String device) {
            this.user = user;
            this.device = device;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    /** The methods by name; getConfiguration lists them all. */
    final Map<String, Registered> methods = new LinkedHashMap<>();
    private final Catalogue cat;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> orders = new HashMap<>(); // order id -> errorUrl given by getOptionData, or ""
    /** Seconds a test moved this server's clock on (configuration time, session expiry). */
    private long clockOffset;

    Services(Catalogue cat) {
        this.cat = cat;
        Json.objects(cat.root, "users").forEach(u -> users.put(Json.str(u, "login").toLowerCase(Locale.ROOT), new User(u)));
        on("system", "getConfiguration", (p, b) -> configuration(b));
        on("system", "getPlatforms", (p, b) -> platforms(b));
        on("auth", "login", (p, b) -> login(p));
        on("auth", "logout", (p, b) -> result(sessions.remove(session(p).id) != null ? 0 : 1, "Logged out"));
        on("auth", "getSession", (p, b) -> authResult(session(p)));
        on("auth", "getUnacceptedRules", (p, b) -> rules(credentials(p), Json.optStr(p, "rulesType"), b));
        on("auth", "acceptRules", (p, b) -> acceptRules(credentials(p), Json.reqStrings(p, "rulesIds")));
        on("auth", "checkPin", (p, b) -> checkPin(session(p).user, Json.reqStr(p, "pin")));
        on("auth", "setPin", (p, b) -> setPin(session(p).user, Json.reqStr(p, "pin")));
        on("auth", "setDeviceName", (p, b) -> setDeviceName(session(p).user, Json.reqStr(Json.reqObj(p, "deviceId"), "value"), Json.reqStr(p, "deviceName")));
        on("auth", "getDeviceList", (p, b) -> deviceList(session(p).user));
        on("auth", "setParentalControls", (p, b) -> setParentalControls(session(p).user, Json.reqInt(p, "age")));
        on("navigation", "getMedia", (p, b) -> media(Json.reqStr(p, "mediaId"), Json.reqInt(p, "cpid"), b));
        on("navigation", "getMediaList", (p, b) -> mediaList(Json.reqArray(p, "mediaIds"), b));
        on("navigation", "getCategories", (p, b) -> categories(Json.reqStrings(p, "catids"), b));
        on("navigation", "getCategory", (p, b) -> cat.categoryDef(category(p), b, "basicNavigation"));
        on("navigation", "getCategoryWithBasicNavigation", (p, b) -> cat.categoryDef(category(p), b, "basicNavigation"));
        on("navigation", "getCategoryWithFlatNavigation", (p, b) -> cat.categoryDef(category(p), b, "flatNavigation"));
        on("navigation", "getSubCategories", (p, b) -> subCategories(category(p), null, b));
        on("navigation", "getSubCategoriesWithBasicNavigation", (p, b) -> subCategories(category(p), "basicNavigation", b));
        on("navigation", "getCategoryContent", (p, b) -> content(category(p), p, "treeNavigation", b));
        on("navigation", "getCategoryContentWithFlatNavigation", (p, b) -> content(category(p), p, "flatNavigation", b));
        on("navigation", "getStaffRecommendations", (p, b) -> recommendations(p, b));
        on("navigation", "getMediaRelatedContent", (p, b) -> related(p, b));
        on("navigation", "searchAutocomplete", (p, b) -> autocomplete(p));
        on("navigation", "searchContentWithTreeNavigation", (p, b) -> cat.page(search(Json.reqStr(p, "query"), false), p, "treeNavigation", List.of(), false, "az", b));
        on("navigation", "getPacketTreeNavigation", (p, b) -> Json.obj("filters", cat.filters(packet(p), "")));
        on("navigation", "getPacketContent", (p, b) -> cat.page(packet(p), p, "treeNavigation", List.of(), false, "newest", b));
        on("navigation", "getTvChannels", (p, b) -> cat.page(channels("tv"), p, "treeNavigation", List.of(), true, "number", b));
        on("navigation", "getLiveChannels", (p, b) -> cat.page(channels("live"), p, "treeNavigation", List.of(), true, "number", b));
        on("navigation", "getTvChannelsTreeNavigation", (p, b) -> Json.obj("filters", cat.filters(channels("tv"), "genre")));
        on("navigation", "getLiveChannelsTreeNavigation", (p, b) -> Json.obj("filters", cat.filters(channels("live"), "genre")));
        on("navigation", "getChannelsCurrentProgram", (p, b) -> programmes(p, true));
        on("navigation", "getChannelsProgram", (p, b) -> programmes(p, false));
        on("navigation", "prePlayData", (p, b) -> prePlayData(p, b));
        on("payments", "getProduct", (p, b) -> cat.productJson(product(Json.reqObj(p, "product")), b));
        on("payments", "getMultipleProducts", (p, b) -> products("subType", Json.optStr(p, "subType"), b));
        on("payments", "getVasProducts", (p, b) -> products("type", "vas", b));
        on("payments", "getAcquiredProducts", (p, b) -> acquired(session(p).user, p, b));
        on("payments", "checkProductAccess", (p, b) -> access(session(p).user, Json.reqObj(p, "product")));
        on("payments", "checkProductsAccess", (p, b) -> accessList(session(p).user, Json.reqArray(p, "products")));
        on("payments", "getOrderId", (p, b) -> orderId(p));
        on("payments", "getCpWalletsOptionData", (p, b) -> order(p) == null ? null : wallets(session(p).user));
        on("payments", "getOptionData", (p, b) -> optionData(p, b));
        on("payments", "buy", (p, b) -> order(p) == null ? null : result(3, "PAYMENT_ERROR"));
        on("payments", "getOrderStatus", (p, b) -> order(p) == null ? null : result(3, "PAYMENT_ERROR"));
        for (String m : new String[] {"getWidevineLicense", "getPseudoLicense", "individualizeObteria"}) {
            on("drm", m, (p, b) -> {
                throw new RpcError(RpcError.FORBIDDEN, "Licence refused: the stand-in backend grants no licences", "LicenseRefused");
            });
        }
    }

    private void on(String service, String name, Method method) {
        methods.put(name, new Registered(service, method));
    }

    synchronized JsonElement call(String name, JsonObject params, String base) throws Exception {
        if (methods.get(name).service().equals("payments")) session(params); // every payments call needs a signed session
        return Json.of(methods.get(name).method().call(params, base));
    }

    static JsonObject result(int status, String description) {
        return Json.obj("status", status, "statusDescription", description);
    }

    private static byte[] random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return b;
    }

    // --- calls made by tests through BackendServer ---

    synchronized void advanceClock(long seconds) {
        clockOffset += seconds;
    }

    private long nowSeconds() {
        return Instant.now().getEpochSecond() + clockOffset;
    }

    synchronized void grant(String login, String productId, boolean on) {
        User u = users.get(login.toLowerCase(Locale.ROOT));
        if (u == null || !cat.products.containsKey(productId)) throw new IllegalArgumentException("unknown user or product");
        if (on) u.granted.putIfAbsent(productId, System.currentTimeMillis());
        else u.granted.remove(productId);
    }

    /** Where the payment page of an order sends the browser: errorUrl with errorCode PAYMENT_ERROR; "" none; null unknown order. */
    synchronized String paymentRedirect(String orderId) {
        String url = orders.get(orderId);
        if (url == null || url.isEmpty()) return url;
        int hash = url.contains("#") ? url.indexOf('#') : url.length();
        return url.substring(0, hash) + (url.substring(0, hash).contains("?") ? "&" : "?") + "errorCode=PAYMENT_ERROR" + url.substring(hash);
    }

    // --- system ---

    private JsonObject configuration(String base) {
        JsonObject services = new JsonObject();
        methods.forEach((name, m) -> {
            if (!services.has(m.service())) services.add(m.service(), new JsonObject());
            services.getAsJsonObject(m.service()).add(name, Json.obj("1.0", Json.obj("url", base + "/rpc/" + m.service() + "/")));
        });
        JsonObject c = cat.config;
        List<JsonObject> ageGroups = new ArrayList<>();
        for (JsonObject g : Json.objects(c, "kidsAgeGroups")) {
            List<JsonObject> filters = cat.filters(cat.media.values(), "genre");
            filters.removeIf(f -> !Json.strings(g, "genres").contains(Json.str(f, "value")));
            ageGroups.add(Json.obj("description", Json.str(g, "description"), "genres", Json.strings(g, "genres"), "filters", filters));
        }
        List<JsonObject> channelFilters = cat.filters(cat.channels.values(), "genre");
        channelFilters.removeIf(f -> !Json.strings(c, "kidsChannelGenres").contains(Json.str(f, "value")));
        return Json.obj("time", nowSeconds(), "services", services,
                "navigation", Json.obj("rootCategoryId", Json.integer(c, "rootCategoryId", 1), "movieCategoryId", Json.integer(c, "movieCategoryId", 0),
                        "kidsCategoryId", Json.integer(c, "kidsCategoryId", 0), "kidsMode", Json.obj("ageGroups", ageGroups, "tvChannelsFilters", channelFilters)),
                "payments", Json.obj("noAdsProduct", Catalogue.mdProduct(cat.products.get(Json.str(c, "noAdsProduct"))),
                        "cpGoProduct", Catalogue.mdProduct(cat.products.get(Json.str(c, "cpGoProduct")))),
                "contactPhones", Json.strings(c, "contactPhones"), "contactMobilePhones", Json.strings(c, "contactMobilePhones"),
                "forceUpdate", Json.obj("build", Json.integer(c, "forceUpdateBuild", 0)));
    }

    private JsonObject platforms(String base) {
        JsonObject o = new JsonObject();
        for (String name : Json.strings(cat.root, "platforms")) {
            o.add(name, Json.obj("name", name, "thumbnails", List.of(Json.obj("src", base + "/media/img/platform-" + name + ".png?w=64&h=64",
                    "size", Json.obj("width", 64, "height", 64)))));
        }
        return o;
    }

    // --- auth (AuthParser, RuleParser, DeviceConfigParser, MediaParser.parseResult) ---

    /** The user named by authData {loginICOK, passwordICOK}; 13401 for a wrong pair. */
    private User credentials(JsonObject p) throws RpcError {
        JsonObject auth = Json.reqObj(p, "authData");
        User u = users.get(Json.reqStr(auth, "loginICOK").toLowerCase(Locale.ROOT));
        byte[] given = Json.reqStr(auth, "passwordICOK").getBytes(StandardCharsets.UTF_8);
        if (u == null || !MessageDigest.isEqual(given, ("" + Json.str(u.data, "password")).getBytes(StandardCharsets.UTF_8))) {
            throw new RpcError(RpcError.UNAUTHORIZED, "Bad login or password", "BadCredentials");
        }
        return u;
    }

    private JsonObject login(JsonObject p) throws RpcError {
        User u = credentials(p);
        if (Json.bool(u.data, "blocked")) throw new RpcError(RpcError.FORBIDDEN, "Access blocked", "AccessBlocked", 12016);
        if (rules(u, "login", "").size() > 0) throw new RpcError(RpcError.RULES_TO_ACCEPT, "Rules to accept", "RulesNotAccepted");
        JsonObject device = Json.reqObj(Json.reqObj(p, "authData"), "deviceIdICOK");
        String value = Json.reqStr(device, "value");
        if (u.device(value) == null) {
            JsonObject limit = Json.objects(cat.root, "deviceLimits").stream().findFirst().orElse(null);
            if (u.devices.size() >= Json.integer(limit, "limit", 3)) throw new RpcError(RpcError.DEVICE_LIMIT, "Device limit reached", "DeviceLimit");
            u.devices.add(Json.obj("value", value, "type", Json.str(device, "type") == null ? "other" : Json.str(device, "type")));
        }
        Session s = new Session(u, value);
        sessions.put(s.id, s);
        return authResult(s);
    }

    /** A login or session refresh: the expiry moves on, id and key stay. */
    private JsonObject authResult(Session s) {
        s.expires = nowSeconds() + Json.integer(cat.root, "sessionTtlSeconds", 3600);
        User u = s.user;
        return Json.obj("status", 0, "statusDescription", "OK", "user", Json.obj("id", Json.integer(u.data, "id", 0), "login", Json.str(u.data, "login"),
                        "firstName", Json.str(u.data, "firstName"), "lastName", Json.str(u.data, "lastName"), "hasPin", u.pin != null, "pin", u.pin),
                "accessGroups", Json.strings(u.data, "accessGroups"), "parentalControls", Json.obj("age", u.age), "device", device(u.device(s.device)),
                "session", Json.obj("id", s.id, "key", Base64.getUrlEncoder().encodeToString(s.key), "keyExpirationTime", s.expires));
    }

    /**
     * The session of authData.sessionToken "id|expiry|service|method|signature", signed with
     * base64url(HMAC-SHA256(session key, first four fields)) as BaseRpcService.createSessionToken
     * does; 13401 when unknown, expired or badly signed.
     */
    private Session session(JsonObject p) throws RpcError {
        String token = Json.str(Json.child(p, "authData"), "sessionToken");
        String[] f = token == null ? new String[0] : token.split("\\|", -1);
        Session s = f.length == 5 ? sessions.get(f[0]) : null;
        if (s != null && s.expires >= nowSeconds()) {
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(s.key, "HmacSHA256"));
                byte[] expected = mac.doFinal(token.substring(0, token.lastIndexOf('|')).getBytes(StandardCharsets.UTF_8));
                if (MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(f[4].replace("=", "")))) return s;
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                // a malformed signature: refused below
            }
        }
        throw new RpcError(RpcError.UNAUTHORIZED, "Session unknown, expired or badly signed", "SessionInvalid");
    }

    private List<JsonObject> rules(User u, String type, String base) {
        List<JsonObject> list = new ArrayList<>();
        cat.rules.forEach((id, r) -> {
            if (Json.str(r, "type").equals(type == null ? "login" : type) && !u.accepted.contains("" + id)) list.add(cat.ruleJson(r, base));
        });
        return list;
    }

    private JsonObject acceptRules(User u, List<String> ids) throws RpcError {
        for (String id : ids) {
            if (!cat.rules.containsKey(Catalogue.parseId(id))) throw RpcError.notFound("Rule " + id);
        }
        ids.forEach(id -> u.accepted.add("" + Catalogue.parseId(id)));
        return result(0, "OK");
    }

    /** Status 0 right, -1 wrong, -2 no PIN set, -3 locked for 5 minutes after 3 wrong tries (lockOutExpirationTime). */
    private JsonObject checkPin(User u, String pin) {
        long now = nowSeconds() * 1000L;
        if (u.pin == null) return result(-2, "PIN not set");
        if (u.lockedUntil <= now) {
            if (u.pin.equals(pin)) {
                u.pinFailures = 0;
                return result(0, "OK");
            }
            if (++u.pinFailures < 3) return result(-1, "Wrong PIN");
            u.pinFailures = 0;
            u.lockedUntil = now + 300_000L;
        }
        JsonObject locked = result(-3, "PIN locked");
        locked.addProperty("lockOutExpirationTime", Catalogue.UTC.format(Instant.ofEpochMilli(u.lockedUntil)));
        return locked;
    }

    private JsonObject setPin(User u, String pin) throws RpcError {
        if (!pin.matches("\\d{4}")) throw RpcError.badParams("'pin' must be four digits");
        u.pin = pin;
        u.pinFailures = 0;
        u.lockedUntil = 0;
        return result(0, "OK");
    }

    private JsonObject setDeviceName(User u, String value, String name) throws RpcError {
        if (u.device(value) == null) throw RpcError.notFound("Device " + value);
        u.device(value).addProperty("name", name);
        return result(0, "OK");
    }

    private JsonObject setParentalControls(User u, int age) throws RpcError {
        if (age < 0 || age > 18) throw RpcError.badParams("'age' must be 0 to 18");
        u.age = age;
        return result(0, "OK");
    }

    private JsonObject deviceList(User u) {
        List<JsonObject> list = new ArrayList<>();
        u.devices.forEach(d -> list.add(device(d)));
        List<JsonObject> limits = Json.objects(cat.root, "deviceLimits");
        return Json.obj("deviceList", list, "deviceLimits", limits, "deviceTypes", limits.isEmpty() ? List.of() : Json.strings(limits.get(0), "deviceTypes"));
    }

    private static JsonObject device(JsonObject d) {
        return d == null ? null : Json.obj("id", Json.obj("type", Json.str(d, "type"), "value", Json.str(d, "value")), "name", Json.str(d, "name"));
    }

    // --- navigation: unknown single ids give 13404, unknown ids in a list are left out ---

    private JsonObject media(String id, int cpid, String base) throws RpcError {
        if (cpid == 7 && cat.categories.containsKey(Catalogue.parseId(id))) return cat.categoryDef(cat.categories.get(Catalogue.parseId(id)), base, null);
        JsonObject item = cpid == 0 ? cat.channels.get(id) : cpid == 7 ? null : cat.media.get(id);
        if (item == null) throw RpcError.notFound("Media " + id + " (cpid " + cpid + ")");
        return cat.def(item, base);
    }

    private List<JsonObject> mediaList(List<JsonElement> ids, String base) throws RpcError {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : ids) {
            if (!e.isJsonObject() || Json.str(e.getAsJsonObject(), "id") == null) throw RpcError.badParams("'mediaIds' must hold {id, cpid}");
            JsonObject item = cat.item(Json.str(e.getAsJsonObject(), "id"));
            if (item != null) list.add(cat.def(item, base));
        }
        return list;
    }

    private List<JsonObject> categories(List<String> ids, String base) {
        List<JsonObject> list = new ArrayList<>();
        ids.stream().map(id -> cat.categories.get(Catalogue.parseId(id))).filter(c -> c != null).forEach(c -> list.add(cat.categoryDef(c, base, null)));
        return list;
    }

    private JsonObject category(JsonObject p) throws RpcError {
        JsonObject c = cat.categories.get(Json.reqInt(p, "catid"));
        if (c == null) throw RpcError.notFound("Category " + p.get("catid"));
        return c;
    }

    private List<JsonObject> subCategories(JsonObject category, String navKey, String base) {
        List<JsonObject> list = new ArrayList<>();
        cat.categories.values().stream().filter(c -> Json.integer(c, "parent", 0) == Json.integer(category, "id", -1))
                .forEach(c -> list.add(cat.categoryDef(c, base, navKey)));
        return list;
    }

    private JsonObject content(JsonObject category, JsonObject p, String navKey, String base) throws RpcError {
        return cat.page(cat.contentOf(Json.integer(category, "id", -1)), p, navKey, Json.objects(category, "sections"), false, "newest", base);
    }

    private JsonObject recommendations(JsonObject p, String base) throws RpcError {
        String type = Json.optStr(p, "type");
        if (type != null && !type.equals("homepage")) throw RpcError.badParams("unknown recommendation type " + type);
        return cat.page(cat.items(Json.strings(cat.root, "recommendations")), p, "treeNavigation", List.of(), false, null, base);
    }

    /** Other media sharing genres (2 points each) or categories (1 point) with the item, best first. */
    private JsonObject related(JsonObject p, String base) throws RpcError {
        JsonObject item = cat.item(Json.reqStr(p, "mediaId"));
        if (item == null) throw RpcError.notFound("Media " + Json.reqStr(p, "mediaId"));
        Map<JsonObject, Integer> score = new LinkedHashMap<>();
        for (JsonObject m : cat.media.values()) {
            int s = 0;
            for (String g : Json.strings(m, "genres")) s += Json.strings(item, "genres").contains(g) ? 2 : 0;
            for (String c : Json.strings(m, "categories")) s += Json.strings(item, "categories").contains(c) ? 1 : 0;
            if (s > 0 && m != item && !"trailer".equals(Json.str(m, "type"))) score.put(m, s);
        }
        List<JsonObject> list = new ArrayList<>(score.keySet());
        list.sort((a, b) -> score.get(b) - score.get(a));
        return cat.page(list, p, "treeNavigation", List.of(), false, null, base);
    }

    /** Media and channels whose title (or, not titleOnly, description, people, genres) holds the query, diacritics aside. */
    private List<JsonObject> search(String query, boolean titleOnly) {
        List<String> keys = titleOnly ? List.of("title", "originalTitle") : List.of("title", "originalTitle", "description", "cast", "directors", "genres");
        List<JsonObject> hits = cat.everything();
        hits.removeIf(item -> keys.stream().map(k -> Json.str(item, k)).filter(Objects::nonNull).noneMatch(t -> Json.norm(t).contains(Json.norm(query))));
        return hits;
    }

    /** {results:[{title, objectId:{id, cpid}}], total}: titles of media, channels and categories, those starting with the query first. */
    private JsonObject autocomplete(JsonObject p) throws RpcError {
        String query = Json.norm(Json.reqStr(p, "query"));
        List<JsonObject> hits = new ArrayList<>();
        search(query, true).forEach(i -> hits.add(Json.obj("title", Json.str(i, "title"), "objectId", Json.obj("id", Json.str(i, "id"), "cpid", cat.isChannel(i) ? 0 : 1))));
        cat.categories.forEach((id, c) -> {
            if (Json.norm(Json.str(c, "name")).contains(query)) hits.add(Json.obj("title", Json.str(c, "name"), "objectId", Json.obj("id", "" + id, "cpid", 7)));
        });
        hits.sort((a, b) -> Boolean.compare(!Json.norm(Json.str(a, "title")).startsWith(query), !Json.norm(Json.str(b, "title")).startsWith(query)));
        int offset = Json.optInt(p, "offset", 0);
        int limit = Json.optInt(p, "limit", 10);
        if (offset < 0 || limit < 0) throw RpcError.badParams("offset and limit must not be negative");
        return Json.obj("results", hits.subList(Math.min(offset, hits.size()), (int) Math.min(hits.size(), (long) offset + limit)), "total", hits.size());
    }

    private List<JsonObject> packet(JsonObject p) throws RpcError {
        JsonObject product = cat.products.get(Json.reqStr(p, "packetCode"));
        if (product == null || !"packet".equals(Json.str(product, "type"))) throw RpcError.notFound("Packet " + Json.reqStr(p, "packetCode"));
        return cat.items(Json.strings(product, "items"));
    }

    private List<JsonObject> channels(String type) {
        List<JsonObject> list = new ArrayList<>(cat.channels.values());
        list.removeIf(c -> !type.equals(Json.str(c, "type")));
        return list;
    }

    /**
     * Channel id to programmes: current, those from the one on air now (offset and limit count
     * from it); else those overlapping [fromDate, toDate) (UTC, default now and a day on, at most
     * 14 days).
     */
    private JsonObject programmes(JsonObject p, boolean current) throws RpcError {
        long now = System.currentTimeMillis();
        long from = current ? now : date(Json.optStr(p, "fromDate"), now);
        long to = current ? now + 3 * Catalogue.DAY : date(Json.optStr(p, "toDate"), from + Catalogue.DAY);
        int offset = Json.optInt(p, "offset", 0);
        int limit = Json.optInt(p, "limit", current ? 3 : Integer.MAX_VALUE);
        if (to <= from || to - from > 14 * Catalogue.DAY || offset < 0 || limit < 0) throw RpcError.badParams("bad time window, offset or limit");
        JsonObject map = new JsonObject();
        for (String id : Json.reqStrings(p, "channelIds")) {
            List<JsonObject> list = cat.channels.containsKey(id) ? cat.programmes(cat.channels.get(id), from, to) : null;
            if (list != null) map.add(id, Json.of(list.subList(Math.min(offset, list.size()), (int) Math.min(list.size(), (long) offset + limit))));
        }
        return map;
    }

    private static long date(String text, long fallback) throws RpcError {
        try {
            return text == null ? fallback : Instant.parse(text).toEpochMilli();
        } catch (RuntimeException e) {
            throw RpcError.badParams("dates must be yyyy-MM-dd'T'HH:mm:ss'Z'");
        }
    }

    /**
     * The player's data (cpgo.parser.PlaybackItemParser, advert.response.PlaybackItemParser): clear
     * HLS for a channel and progressive MP4 for a VOD item (not for protected items), a DASH source for downloads, SRT and EBU STL subtitles, the next media of the category;
     * sources are "granted" when the item is free or its product is granted to the session's user.
     */
    private JsonObject prePlayData(JsonObject p, String base) throws RpcError {
        String id = Json.reqStr(p, "mediaId");
        int cpid = Json.reqInt(p, "cpid");
        JsonObject item = cpid == 0 ? cat.channels.get(id) : cat.media.get(id);
        if (item == null) throw RpcError.notFound("Media " + id + " (cpid " + cpid + ")");
        JsonObject product = cat.productFor(item);
        Session s = null;
        try {
            s = session(p);
        } catch (RpcError e) {
            // navigation needs no session; without one only free items are granted
        }
        boolean granted = product == null || s != null && s.user.granted.containsKey(Json.str(product, "id"));
        String dir = base + "/media/" + (cpid == 0 ? "live/" : "vod/") + id + "/";
        List<JsonObject> sources = new ArrayList<>();
        if (!Json.bool(item, "protected")) { // the HLS here is clear: a protected item has only its Widevine DASH source
            sources.add(cpid == 0 ? source(id + "-hls", dir + "index.m3u8", "hls", granted, false, false, base)
                    : source(id + "-mp4", dir + "video.mp4", "mp4", granted, false, false, base));
        }
        List<JsonObject> subtitles = new ArrayList<>();
        List<JsonObject> next = new ArrayList<>();
        if (cpid != 0) {
            sources.add(source(id + "-dash", dir + "manifest.mpd", "dash", granted, Json.bool(item, "allowDownload"), Json.bool(item, "protected"), base));
            subtitles.add(Json.obj("src", base + "/media/subs/" + id + ".srt", "name", "pl", "format", "srt", "isDefault", true));
            subtitles.add(Json.obj("src", base + "/media/subs/" + id + ".stl", "name", "pl", "format", "stl", "isDefault", false));
            List<String> cats = Json.strings(item, "categories");
            List<JsonObject> siblings = cats.isEmpty() ? List.of() : cat.contentOf(Catalogue.parseId(cats.get(0)));
            siblings.stream().skip(siblings.indexOf(item) + 1).filter(m -> !cat.isChannel(m)).limit(3)
                    .forEach(m -> next.add(Json.obj("id", Json.str(m, "id"), "cpid", 1)));
        }
        JsonObject mediaId = Json.obj("id", id, "cpid", cpid);
        return Json.obj("mediaItem", Json.obj("id", id, "cpid", cpid, "mediaId", mediaId,
                        "displayInfo", Json.obj("title", Json.str(item, "title"), "ageGroup", Json.integer(item, "age", 0), "subtitles", subtitles),
                        "playback", Json.obj("mediaType", Json.str(item, "type"), "mediaId", mediaId, "duration", Json.integer(item, "duration", 0),
                                "mediaSources", sources)),
                "playbackQueue", Json.obj("successors", next), "ads", ads(item, base), "reporting", reporting(item, mediaId, base));
    }

    /** Advert placements (their adverts' position, video if none) for an item whose data lists "adverts"; the advert server is this server's /ads/. */
    private JsonObject ads(JsonObject item, String base) {
        List<JsonObject> placements = new ArrayList<>();
        Json.strings(item, "adverts").forEach(id -> placements.add(Json.obj("id", id, "position",
                Json.objects(Json.child(cat.root, "adverts"), id).stream().map(ad -> Json.str(ad, "position")).filter(p -> p != null).findFirst().orElse("video"))));
        return Json.obj("adserver", placements.isEmpty() ? null : base + "/ads/", "placements", placements, "tags", List.of(), "extraData", List.of());
    }

    /**
     * The statistics section (advert.response.EventJsonParser): the item's data for each collector, whose
     * addresses are this server's /stats/..., where the hits are recorded.
     */
    private static JsonObject reporting(JsonObject item, JsonObject mediaId, String base) {
        String title = Json.str(item, "title");
        String type = Json.str(item, "type");
        int duration = Json.integer(item, "duration", 0);
        List<Integer> categories = new ArrayList<>();
        Json.strings(item, "categories").forEach(c -> categories.add(Catalogue.parseId(c)));
        return Json.obj("redevents", Json.obj("mediaId", mediaId, "duration", duration, "interval", 2, "service", base + "/stats/redevents", "userAgent", "cpgo"),
                "gstream", Json.obj("mediaId", mediaId, "title", title, "duration", duration, "mediaType", type, "accounts", List.of("cpgo-stream", "cpgo-player"),
                        "categories", categories, "service", base + "/stats/gstream"),
                "gastream", Json.obj("mediaId", mediaId, "title", title, "duration", duration, "mediaType", type, "typology", "1",
                        "accounts", List.of("cpgo-audience"), "service", base + "/stats/gastream"),
                "gprism", Json.obj("title", title, "duration", duration, "mediaType", type, "accounts", List.of("cpgo-prism"), "service", base + "/stats/gprism/"));
    }

    /** A clear source has no licence services; a "protected" item's source names the (refusing) licence URLs. */
    private static JsonObject source(String id, String url, String format, boolean granted, boolean download, boolean protect, String base) {
        return Json.obj("id", id, "quality", format.equals("dash") ? "sd" : "auto", "url", url, "fileFormat", format, "granted", granted,
                "accessMethod", format, "drmTypes", protect ? List.of("widevine") : List.of(), "keyId", "", "allowDownload", download, "size", 0,
                "authorizationServices", protect ? Json.obj("pseudo", Json.obj("getPseudoLicenseUrl", base + "/drm/pseudo"),
                        "widevine", Json.obj("getWidevineLicenseUrl", base + "/rpc/drm/")) : null);
    }

    // --- payments: all unpaid unless a test granted the product; every order fails ---

    private JsonObject product(JsonObject ref) throws RpcError {
        JsonObject product = cat.products.get(Json.reqStr(ref, "id"));
        if (product == null) throw RpcError.notFound("Product " + Json.str(ref, "id"));
        return product;
    }

    private List<JsonObject> products(String field, String value, String base) {
        List<JsonObject> list = new ArrayList<>();
        cat.products.values().stream().filter(pr -> value == null || value.equals(Json.str(pr, field))).forEach(pr -> list.add(cat.productJson(pr, base)));
        return list;
    }

    private JsonObject access(User u, JsonObject ref) throws RpcError {
        // the app reads status 1 as a payment under way (the cards poll on it); -1 is no access
        return u.granted.containsKey(Json.str(product(ref), "id")) ? result(0, "Access granted") : result(-1, "No access");
    }

    private List<JsonObject> accessList(User u, List<JsonElement> refs) throws RpcError {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : refs) {
            if (!e.isJsonObject()) throw RpcError.badParams("'products' must hold objects");
            list.add(Json.obj("product", e, "access", cat.products.containsKey(Json.str(e.getAsJsonObject(), "id"))
                    ? access(u, e.getAsJsonObject()) : result(1, "Unknown product")));
        }
        return list;
    }

    /** Purchases [{orderId, acquireDate, expiryDate, ..., product}] of the granted products (PurchaseJsonParser). */
    private List<JsonObject> acquired(User u, JsonObject p, String base) throws RpcError {
        JsonObject only = Json.child(p, "product");
        long from = offsetDate(Json.optStr(p, "activeFrom"), Long.MIN_VALUE);
        long to = offsetDate(Json.optStr(p, "activeTo"), Long.MAX_VALUE);
        boolean activeOnly = Json.bool(p, "activeOnly");
        List<JsonObject> list = new ArrayList<>();
        u.granted.forEach((id, at) -> {
            JsonObject pr = cat.products.get(id);
            long expiry = at + Json.integer(Json.objects(pr, "offers").stream().findFirst().orElse(null), "days", 30) * Catalogue.DAY;
            if ((only == null || id.equals(Json.str(only, "id"))) && expiry >= from && at <= to && (!activeOnly || expiry > System.currentTimeMillis())) {
                list.add(Json.obj("orderId", 9001 + list.size(), "acquireDate", Catalogue.UTC.format(Instant.ofEpochMilli(at)), "acquireCause", 1,
                        "acquireCauseText", "Granted by a test", "expiryDate", Catalogue.UTC.format(Instant.ofEpochMilli(expiry)), "expiryCause", 0,
                        "expiryCauseText", "", "product", cat.productJson(pr, base)));
            }
        });
        return list;
    }

    private static long offsetDate(String text, long fallback) throws RpcError {
        try {
            return text == null ? fallback : OffsetDateTime.parse(text, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            throw RpcError.badParams("activeFrom and activeTo must be yyyy-MM-dd'T'HH:mm:ssZ");
        }
    }

    /** {orderId} of a new order for a product, offer and option of the data file. */
    private JsonObject orderId(JsonObject p) throws RpcError {
        JsonObject product = product(Json.reqObj(p, "product"));
        String offer = Json.reqStr(Json.reqObj(p, "offer"), "id");
        String option = Json.reqStr(Json.reqObj(p, "option"), "id");
        JsonObject o = Json.objects(product, "offers").stream().filter(x -> offer.equals(Json.str(x, "id"))).findFirst().orElse(null);
        if (o == null || Json.strings(o, "options").stream().noneMatch(t -> option.equals(offer + "-" + t))) {
            throw RpcError.notFound("Offer " + offer + " with option " + option);
        }
        String id = String.valueOf(5001 + orders.size()); // numeric: PurchaseJsonParser reads order ids as int
        orders.put(id, "");
        return Json.obj("orderId", id);
    }

    private String order(JsonObject p) throws RpcError {
        if (!orders.containsKey(Json.reqStr(p, "orderId"))) throw RpcError.notFound("Order " + Json.reqStr(p, "orderId"));
        return Json.reqStr(p, "orderId");
    }

    /** [{cpWallet, alreadyPurchased}] of the user's wallets in the data file (PaymentJsonMapper.parseWalletsOptions). */
    private static List<JsonObject> wallets(User u) {
        List<JsonObject> list = new ArrayList<>();
        Json.objects(u.data, "wallets").forEach(w -> list.add(Json.obj("alreadyPurchased", false, "cpWallet", Json.obj("default", list.isEmpty(),
                "credit", Json.integer(w, "credit", 0), "creditText", String.format(Locale.ROOT, "%.2f PLN", Json.integer(w, "credit", 0) / 100.0),
                "contractName", Json.str(w, "contractName"), "contractId", Json.str(w, "contractId")))));
        return list;
    }

    /** {buyUrl}: this server's payment page, which refuses and sends the browser to errorUrl. */
    private JsonObject optionData(JsonObject p, String base) throws RpcError {
        String id = order(p);
        orders.put(id, Json.optStr(p, "errorUrl") == null ? "" : Json.optStr(p, "errorUrl"));
        return Json.obj("buyUrl", base + "/pay/" + id);
    }
}
