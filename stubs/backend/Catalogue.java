// Stand-in replacing the product's JSON-RPC backend, for tests and local runs (not product code):
// the data file, and the replies built from it in the shapes the app's own parsers read.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Collator;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Items are media (cpid 1, mediaType movie/series/trailer), channels (cpid 0, mediaType tv/live)
 * and categories (cpid 7), as cpgo.parser.MediaDefParser reads them ("name" is the shown name of a
 * category). Pages follow CategoryContentParser, navigation NavigationParser (collections: name =
 * shown title, type = section or sort, value = key), filters FilterParser
 * (name = label, unique in a list; type = code), programmes ChannelParser, products
 * ProductJsonParser.
 */
final class Catalogue {
    static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    static final long DAY = 86_400_000L;
    private static final String[][] MEDIA_SORTS = {{"newest", "Newest"}, {"az", "A-Z"}, {"popular", "Most popular"}, {"year", "Release year"}};
    private static final String[][] CHANNEL_SORTS = {{"number", "By number"}, {"az", "A-Z"}};

    final JsonObject root;
    final JsonObject config;
    final Map<String, JsonObject> media = new LinkedHashMap<>();
    final Map<String, JsonObject> channels = new LinkedHashMap<>();
    final Map<Integer, JsonObject> categories = new LinkedHashMap<>();
    final Map<String, JsonObject> products = new LinkedHashMap<>();
    final Map<Integer, JsonObject> rules = new LinkedHashMap<>();
    /** Media made for a category with "filler": n (n untitled reels, enough to page), kept out of search and related content. */
    final Map<String, JsonObject> fillers = new LinkedHashMap<>();

    Catalogue(File file) throws IOException {
        root = Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        config = Json.child(root, "configuration");
        Json.objects(root, "media").forEach(m -> media.put(Json.str(m, "id"), m));
        Json.objects(root, "channels").forEach(c -> channels.put(Json.str(c, "id"), c));
        Json.objects(root, "categories").forEach(c -> categories.put(Json.integer(c, "id", -1), c));
        Json.objects(root, "products").forEach(p -> products.put(Json.str(p, "id"), p));
        Json.objects(root, "rules").forEach(r -> rules.put(Json.integer(r, "id", -1), r));
        categories.forEach((id, c) -> {
            for (int i = 1; i <= Json.integer(c, "filler", 0); i++) {
                fillers.put("f" + id + "-" + i, Json.obj("id", "f" + id + "-" + i, "type", "movie", "title", String.format(Locale.ROOT, "%s %03d", Json.str(c, "name"), i),
                        "categories", List.of(id), "published", "2020-01-01", "year", 2000));
            }
        });
    }

    static int parseId(String id) {
        try {
            return Integer.parseInt(id.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A media or channel by id, whatever the cpid; null when unknown. */
    JsonObject item(String id) {
        return media.containsKey(id) ? media.get(id) : channels.containsKey(id) ? channels.get(id) : fillers.get(id);
    }

    List<JsonObject> items(List<String> ids) {
        List<JsonObject> list = new ArrayList<>();
        ids.stream().filter(id -> item(id) != null).forEach(id -> list.add(item(id)));
        return list;
    }

    List<JsonObject> everything() {
        List<JsonObject> all = new ArrayList<>(media.values());
        all.addAll(channels.values());
        return all;
    }

    boolean isChannel(JsonObject item) {
        return channels.get(Json.str(item, "id")) == item;
    }

    /** Media and channels of the category or any category below it, in data order. */
    List<JsonObject> contentOf(int categoryId) {
        Set<Integer> tree = new TreeSet<>(List.of(categoryId));
        for (int size = 0; size != tree.size(); ) {
            size = tree.size();
            categories.forEach((id, c) -> {
                if (tree.contains(Json.integer(c, "parent", 0))) tree.add(id);
            });
        }
        List<JsonObject> list = new ArrayList<>(everything());
        list.addAll(fillers.values());
        list.removeIf(item -> Json.strings(item, "categories").stream().noneMatch(c -> tree.contains(parseId(c))));
        return list;
    }

    /** The product that gives access to the item: its own "product", else the first packet listing it. */
    JsonObject productFor(JsonObject item) {
        if (Json.str(item, "product") != null) return products.get(Json.str(item, "product"));
        return products.values().stream().filter(p -> Json.strings(p, "items").contains(Json.str(item, "id"))).findFirst().orElse(null);
    }

    // --- items (MediaDefParser) ---

    JsonObject def(JsonObject item, String base) {
        String id = Json.str(item, "id");
        String title = Json.str(item, "title");
        JsonObject product = productFor(item);
        JsonObject d = Json.obj("id", id, "cpid", isChannel(item) ? 0 : 1, "title", title, "name", title, "mediaType", Json.str(item, "type"),
                "serializationType", "normal", "published", true, "description", Json.str(item, "description"),
                "genres", Json.strings(item, "genres"), "ageGroup", Json.integer(item, "age", 0), "thumbnails", images(base, id, 320, 180, 640, 360),
                "product", product == null ? null : mdProduct(product), "platforms", Json.strings(root, "platforms"));
        if (isChannel(item)) return d;
        List<String> cats = Json.strings(item, "categories");
        JsonObject key = cats.isEmpty() ? null : categories.get(parseId(cats.get(0)));
        String original = Json.str(item, "originalTitle");
        String trailer = Json.str(item, "trailer");
        Json.obj("originalTitle", original == null ? title : original, "longDescription", Json.str(item, "description"),
                "countries", Json.strings(item, "countries"), "cast", Json.strings(item, "cast"), "directors", Json.strings(item, "directors"),
                "releaseYear", Json.integer(item, "year", 0), "duration", Json.integer(item, "duration", 0), "vote", Json.dbl(item, "vote"),
                "allowDownload", Json.bool(item, "allowDownload"), "publicationDate", Json.str(item, "published") + "T00:00:00Z",
                "posters", images(base, id + "-poster", 200, 300), "keyCategoryId", key == null ? null : cats.get(0),
                "category", key == null ? null : Json.obj("id", cats.get(0), "cpid", 7, "keyCategoryId", cats.get(0), "name", Json.str(key, "name"), "title", Json.str(key, "name")),
                "categoryPath", key == null ? null : path(parseId(cats.get(0))),
                "trailers", trailer == null ? null : List.of(Json.obj("id", trailer, "cpid", 1))).entrySet().forEach(e -> d.add(e.getKey(), e.getValue()));
        return d;
    }

    /** A category as a media definition; navKey adds its "basicNavigation" or "flatNavigation". */
    JsonObject categoryDef(JsonObject category, String base, String navKey) {
        int id = Json.integer(category, "id", -1);
        String name = Json.str(category, "name");
        return Json.obj("id", String.valueOf(id), "cpid", 7, "name", name, "title", name, "keyCategoryId", String.valueOf(id),
                "description", Json.str(category, "description"), "categoryPath", path(id), "published", true, "thumbnails", images(base, "cat" + id, 320, 180),
                navKey, navKey == null ? null : navigation(contentOf(id), Json.objects(category, "sections"), false, "newest", navKey));
    }

    private List<String> path(int id) {
        List<String> path = new ArrayList<>();
        for (JsonObject c = categories.get(id); c != null && path.size() < 9; c = categories.get(Json.integer(c, "parent", 0))) {
            path.add(0, Json.str(c, "name"));
        }
        return path;
    }

    private static List<JsonObject> images(String base, String id, int... sizes) {
        List<JsonObject> list = new ArrayList<>();
        for (int i = 0; i + 1 < sizes.length; i += 2) {
            list.add(Json.obj("src", base + "/media/img/" + id + ".png?w=" + sizes[i] + "&h=" + sizes[i + 1],
                    "size", Json.obj("width", sizes[i], "height", sizes[i + 1])));
        }
        return list;
    }

    // --- pages (CategoryContentParser) and navigation (NavigationParser) ---

    /**
     * A page of items after the request's filters, collection (a sort: newest, az, popular, year,
     * for channels number, az; or a section of the category), offset and limit: {results, offset,
     * limit, count, total, navKey: navigation}. defaultKey null keeps the given order.
     */
    JsonObject page(List<JsonObject> items, JsonObject p, String navKey, List<JsonObject> sections, boolean channelList,
                    String defaultKey, String base) throws RpcError {
        String key = collectionKey(p.get("collection"), sections, channelList, defaultKey);
        List<JsonObject> chosen = order(filter(items, p.get("filters")), key, sections);
        int offset = Json.optInt(p, "offset", 0);
        int limit = Json.optInt(p, "limit", 50);
        if (offset < 0 || limit < 0) throw RpcError.badParams("offset and limit must not be negative");
        List<JsonObject> results = new ArrayList<>();
        for (int i = offset; i < chosen.size() && i < offset + Math.min(limit, 500); i++) results.add(def(chosen.get(i), base));
        return Json.obj("results", results, "offset", offset, "limit", limit, "count", results.size(), "total", chosen.size(),
                navKey, navigation(items, sections, channelList, key, navKey));
    }

    /** {collections, filters}, or for "flatNavigation" {collections, filterLists:[{name, filters}]}. */
    JsonObject navigation(List<JsonObject> items, List<JsonObject> sections, boolean channelList, String selected, String navKey) {
        List<JsonObject> collections = new ArrayList<>();
        for (JsonObject s : sections) {
            String key = Json.str(s, "key");
            collections.add(Json.obj("name", Json.str(s, "title"), "type", "section", "value", key,
                    "contentTotal", order(items, key, sections).size(), "default", key.equals(selected)));
        }
        for (String[] sort : channelList ? CHANNEL_SORTS : MEDIA_SORTS) {
            collections.add(Json.obj("name", sort[1], "type", "sort", "value", sort[0], "contentTotal", items.size(), "default", sort[0].equals(selected)));
        }
        if (!navKey.startsWith("flat")) return Json.obj("collections", collections, "filters", filters(items, ""));
        List<JsonObject> lists = new ArrayList<>();
        for (String dimension : new String[] {"genre", "country"}) {
            if (!filters(items, dimension).isEmpty()) lists.add(Json.obj("name", dimension, "filters", filters(items, dimension)));
        }
        return Json.obj("collections", collections, "filterLists", lists);
    }

    private String collectionKey(JsonElement param, List<JsonObject> sections, boolean channelList, String defaultKey) throws RpcError {
        if (param == null || param.isJsonNull()) return defaultKey;
        if (!param.isJsonObject()) throw RpcError.badParams("'collection' must be an object");
        for (String field : new String[] {"value", "name", "type"}) {
            String wanted = Json.str(param.getAsJsonObject(), field);
            for (JsonObject s : sections) {
                if (Json.str(s, "key").equalsIgnoreCase(wanted) || Json.str(s, "title").equalsIgnoreCase(wanted)) return Json.str(s, "key");
            }
            for (String[] sort : channelList ? CHANNEL_SORTS : MEDIA_SORTS) {
                if (sort[0].equalsIgnoreCase(wanted) || sort[1].equalsIgnoreCase(wanted)) return sort[0];
            }
        }
        throw RpcError.badParams("unknown collection " + param);
    }

    private List<JsonObject> order(List<JsonObject> items, String key, List<JsonObject> sections) {
        for (JsonObject s : sections) {
            if (Json.str(s, "key").equals(key)) {
                List<JsonObject> picked = items(Json.strings(s, "items"));
                picked.retainAll(items);
                return picked;
            }
        }
        List<JsonObject> list = new ArrayList<>(items);
        Collator collator = Collator.getInstance(new Locale("pl", "PL"));
        Comparator<JsonObject> byTitle = (a, b) -> collator.compare(Json.str(a, "title"), Json.str(b, "title"));
        if ("az".equals(key)) list.sort(byTitle);
        if ("popular".equals(key)) list.sort(Comparator.comparingDouble((JsonObject m) -> -Json.dbl(m, "vote")).thenComparing(byTitle));
        if ("year".equals(key)) list.sort(Comparator.comparingInt((JsonObject m) -> -Json.integer(m, "year", 0)).thenComparing(byTitle));
        if ("number".equals(key)) list.sort(Comparator.comparingInt((JsonObject m) -> Json.integer(m, "number", 0)));
        if ("newest".equals(key)) list.sort(Comparator.comparing((JsonObject m) -> Objects.toString(Json.str(m, "published"), "")).reversed().thenComparing(byTitle));
        return list;
    }

    /** Filter codes of an item ("genre:comedy", "country:pl") with their labels. */
    private static Map<String, String> codes(JsonObject item) {
        Map<String, String> codes = new TreeMap<>();
        Json.strings(item, "genres").forEach(g -> codes.put("genre:" + Json.norm(g).replace(' ', '-'), g));
        Json.strings(item, "countries").forEach(c -> codes.put("country:" + Json.norm(c), c));
        return codes;
    }

    List<JsonObject> filters(Collection<JsonObject> items, String dimension) {
        Map<String, String> all = new TreeMap<>();
        items.forEach(item -> all.putAll(codes(item)));
        List<JsonObject> list = new ArrayList<>();
        all.forEach((code, label) -> {
            if (code.startsWith(dimension)) list.add(Json.obj("name", label, "type", code, "value", label));
        });
        return list;
    }

    /**
     * The items the request's filters [{type, value:[...]}] select: each string in them naming a
     * filter (by code or label) selects it, strings naming none (group names) are ignored;
     * filters of one dimension are alternatives, all dimensions must match.
     */
    private List<JsonObject> filter(List<JsonObject> items, JsonElement param) throws RpcError {
        if (param == null || param.isJsonNull()) return items;
        if (!param.isJsonArray()) throw RpcError.badParams("'filters' must be an array");
        Map<String, String> known = new TreeMap<>();
        items.forEach(item -> known.putAll(codes(item)));
        Map<String, Set<String>> wanted = new TreeMap<>();
        for (JsonElement f : param.getAsJsonArray()) {
            if (!f.isJsonObject()) throw RpcError.badParams("each filter must be an object");
            List<String> names = new ArrayList<>(Json.strings(f.getAsJsonObject(), "value"));
            names.add(Json.str(f.getAsJsonObject(), "type"));
            names.add(Json.str(f.getAsJsonObject(), "value"));
            known.forEach((code, label) -> {
                if (names.stream().anyMatch(n -> code.equalsIgnoreCase(n) || label.equalsIgnoreCase(n))) {
                    wanted.computeIfAbsent(code.substring(0, code.indexOf(':')), d -> new TreeSet<>()).add(code);
                }
            });
        }
        List<JsonObject> list = new ArrayList<>(items);
        list.removeIf(item -> wanted.values().stream().anyMatch(any -> any.stream().noneMatch(codes(item)::containsKey)));
        return list;
    }

    // --- programmes (ChannelParser): each channel's schedule repeats every day, UTC ---

    /** The channel's programmes overlapping [from, to), epoch milliseconds. */
    List<JsonObject> programmes(JsonObject channel, long from, long to) {
        List<JsonObject> slots = Json.objects(channel, "schedule");
        List<JsonObject> list = new ArrayList<>();
        for (long day = Math.floorDiv(from, DAY) - 1; day <= Math.floorDiv(to, DAY) && !slots.isEmpty(); day++) {
            for (int i = 0; i < slots.size(); i++) {
                long start = day * DAY + minutes(slots.get(i));
                long end = i + 1 < slots.size() ? day * DAY + minutes(slots.get(i + 1)) : (day + 1) * DAY + minutes(slots.get(0));
                if (end > from && start < to) list.add(programme(channel, slots.get(i), start, end));
            }
        }
        return list;
    }

    private static long minutes(JsonObject slot) {
        String[] hm = Json.str(slot, "at").split(":");
        return (Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1])) * 60_000L;
    }

    private static JsonObject programme(JsonObject channel, JsonObject slot, long start, long end) {
        String id = Json.str(channel, "id");
        String linked = Json.str(slot, "media");
        long now = System.currentTimeMillis();
        return Json.obj("id", id + "-" + UTC.format(Instant.ofEpochMilli(start)).replaceAll("\\D", "").substring(0, 12),
                "title", Json.str(slot, "title"), "description", Json.str(slot, "description"), "genre", Json.str(slot, "genre"),
                "date", UTC.format(Instant.ofEpochMilli(start)).substring(0, 10), "startTime", UTC.format(Instant.ofEpochMilli(start)),
                "endTime", UTC.format(Instant.ofEpochMilli(end)), "live", start <= now && now < end, "channelId", id,
                "mediaId", linked != null ? Json.obj("id", linked, "cpid", 1) : Json.obj("id", id, "cpid", 0));
    }

    // --- products (ProductJsonParser, MediaParser.readMDProduct) and rules (RuleParser) ---

    static JsonObject mdProduct(JsonObject product) {
        return Json.obj("id", Json.str(product, "id"), "type", Json.str(product, "type"), "subType", Json.str(product, "subType"));
    }

    JsonObject productJson(JsonObject product, String base) {
        String id = Json.str(product, "id");
        List<JsonObject> offers = new ArrayList<>();
        for (JsonObject o : Json.objects(product, "offers")) {
            int days = Json.integer(o, "days", 30);
            int price = Json.integer(o, "price", 0);
            List<JsonObject> options = new ArrayList<>();
            for (String type : Json.strings(o, "options")) {
                String name = type.equals("sms") ? "SMS" : type.equals("wallet") ? "Wallet" : "Card or transfer";
                // the app tells the wallet and online (transfer) options by these type codes (PaymentTransaction)
                String code = type.equals("wallet") ? "cpwallet" : type.equals("online") ? "cp_transfer" : type;
                options.add(Json.obj("id", Json.str(o, "id") + "-" + type, "type", code, "name", name, "description", name, "currency", "PLN",
                        "price", price, "priceText", String.format(Locale.ROOT, "%d.%02d PLN", price / 100, price % 100), "processorFee", 0,
                        "processorFeeText", "0.00 PLN", "grantExpression", id, "rules", List.of(), "optionDataRequired", type.equals("online"),
                        "cpWalletRequired", type.equals("wallet"), "smsNumber", type.equals("sms") ? "7955" : null,
                        "smsText", type.equals("sms") ? "GO " + id.toUpperCase(Locale.ROOT) : null, "validFrom", "2024-01-01T00:00:00Z",
                        "validTo", "2099-12-31T23:59:59Z"));
            }
            List<JsonObject> terms = new ArrayList<>();
            rules.values().stream().filter(r -> "payment".equals(Json.str(r, "type"))).forEach(r -> terms.add(ruleJson(r, base)));
            offers.add(Json.obj("id", Json.str(o, "id"), "name", Json.str(o, "name"), "type", Json.bool(o, "cyclic") ? "subscription" : "single",
                    "cyclic", Json.bool(o, "cyclic"), "duration", days * 86400, "durationText", days + (days == 1 ? " day" : " days"),
                    "validFrom", "2024-01-01T00:00:00Z", "validTo", "2099-12-31T23:59:59.000000", "grantExpression", id, "rules", terms, "options", options));
        }
        return Json.obj("id", id, "name", Json.str(product, "name"), "description", Json.str(product, "description"), "type", Json.str(product, "type"),
                "subType", Json.str(product, "subType"), "offers", offers, "thumbnails", images(base, "product-" + id, 320, 180),
                "platforms", Json.strings(root, "platforms"));
    }

    JsonObject ruleJson(JsonObject rule, String base) {
        int id = Json.integer(rule, "id", -1);
        return Json.obj("id", id, "type", Json.str(rule, "type"), "name", Json.str(rule, "name"), "description", Json.str(rule, "description"),
                "agreeDescription", Json.str(rule, "agreeDescription"), "sources", List.of(Json.obj("url", base + "/media/rules/" + id + ".html", "type", "html")));
    }
}
