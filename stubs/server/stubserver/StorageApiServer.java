/*
 * Stand-in for the storage app's own API server (the backend that services.ApiService reaches
 * through DrasaVelApiService), which can't be had. A small working replacement for tests and runs,
 * written from ApiService and the models' create* methods: it keeps state, seeded from
 * stubs/server/data.json, and computes every reply from the request and that state.
 * Protocol: base URL http://127.0.0.1:<port>/api/, JSON bodies (multipart
 * with a "json" part for uploads), errors as non-2xx + {"errors": [...]}, top-level
 * "update_required": true when the X-App-Version header is below "min_version" of the data.
 * Requests for a user need "Authorization: Bearer <authentication_token>" (401 otherwise).
 * "X-Api-Key: <api_key of a location>" scopes unit types (their availability) and available units
 * (units?type_id=) to that location; without the header they span every location.
 * Cards: a cc_number failing the Luhn check (or missing) is refused with 422 + errors; the
 * Luhn-valid test number 4000000000000002 is declined (payment: status false; rent: result false).
 * E-sign: renting at a location with has_esign gives esign_url <base>esign/<token>, a text/html
 * page whose sign link <base>esign/<token>/sign marks that contract signed and forwards to
 * <base>esign/<token>/contract_response (where the app stops, so that one never reaches the server).
 * "{base}" in data strings becomes the base URL in replies; images/<name> serves a 1x1 PNG.
 * Tests: start(port[, dataFile]), baseUrl(), stop(), state() (the live state; synchronize on it
 * while the server runs), requests() (log of {method, path, body[, files]}).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StorageApiServer {
    public static final String DECLINED_CARD = "4000000000000002";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final byte[] PIXEL = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    private static final Set<String> WORDS = Set.of("select", "move_in_cost", "rent", "contract");
    /** Body key -> service_data key, for rent and PUT user. */
    private static final String[][] PROFILE = {{"first_name", "first_name"}, {"last_name", "last_name"},
            {"address", "address1"}, {"city", "city"}, {"state", "state"}, {"zip", "zip"},
            {"home_phone", "home_phone"}, {"cell_phone", "cell_phone"}, {"company", "company"},
            {"driver_license_number", "driver_license_number"}, {"email", "email"}};

    private final HttpServer http;
    private final JsonObject state;
    private final List<JsonObject> requests = Collections.synchronizedList(new ArrayList<>());
    private final Random random = new Random();

    private StorageApiServer(int port, JsonObject seed) throws IOException {
        state = seed;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static StorageApiServer start(int port) throws IOException {
        return start(port, Paths.get("stubs/server/data.json"));
    }

    public static StorageApiServer start(int port, Path dataFile) throws IOException {
        return new StorageApiServer(port, JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    public void stop() {
        http.stop(0);
    }

    public JsonObject state() {
        return state;
    }

    public List<JsonObject> requests() {
        return requests;
    }

    public static void main(String[] args) throws IOException {
        StorageApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                Paths.get(args.length > 1 ? args[1] : "stubs/server/data.json"));
        System.out.println(server.baseUrl());
    }

    // ---- HTTP plumbing ----

    private static final class Req {
        HttpExchange ex;
        String method, path;
        String[] seg;
        Map<String, String> query = new HashMap<>();
        JsonObject body = new JsonObject();
        JsonArray files = new JsonArray();
    }

    private static final class ApiError extends RuntimeException {
        final int status;
        final JsonObject data;

        ApiError(int status, String message, JsonObject data) {
            super(message);
            this.status = status;
            this.data = data;
        }
    }

    private static ApiError fail(int status, String message) {
        return new ApiError(status, message, null);
    }

    private void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        r.method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath(), q = ex.getRequestURI().getRawQuery();
        r.path = path.startsWith("/api/") ? path.substring(5) : null;
        r.seg = r.path == null ? new String[0] : r.path.replaceAll("^/+|/+$", "").split("/+");
        for (String pair : q == null ? new String[0] : q.split("&")) {
            String[] kv = pair.split("=", 2);
            r.query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        byte[] raw = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Object out;
        int status = 200;
        try {
            if (type != null && type.startsWith("multipart/form-data")) parseMultipart(r, raw, type);
            else r.body = parseObject(new String(raw, StandardCharsets.UTF_8));
            requests.add(o("method", r.method, "path", path.replaceFirst("^/api/", "") + (q == null ? "" : "?" + q),
                    "body", r.body, "files", r.files.size() > 0 ? r.files : null));
            synchronized (state) {
                out = route(r);
            }
        } catch (ApiError e) {
            status = e.status;
            out = o("errors", array(e.getMessage()), "data", e.data);
        } catch (RuntimeException e) {
            status = 400;
            out = o("errors", array("Bad request: " + e.getMessage()));
        }
        byte[] bytes;
        if (out instanceof byte[]) {
            bytes = (byte[]) out;
            type = "image/png";
        } else if (out instanceof String) {
            bytes = ((String) out).replace("{base}", baseUrl()).getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else {
            if (updateRequired(ex)) ((JsonObject) out).addProperty("update_required", true);
            bytes = GSON.toJson((JsonObject) out).replace("{base}", baseUrl()).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private boolean updateRequired(HttpExchange ex) {
        String version = ex.getRequestHeaders().getFirst("X-App-Version");
        try {
            return version != null && Integer.parseInt(version.trim()) < state.get("min_version").getAsInt();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static JsonObject parseObject(String text) {
        JsonElement e = text.isBlank() ? null : JsonParser.parseString(text);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** multipart/form-data: the "json" part is the body; each file part is kept as {part, name, size}. */
    private static void parseMultipart(Req r, byte[] raw, String contentType) {
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : new String(raw, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split), content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = headerParam(headers, "name"), file = headerParam(headers, "filename");
            if (file != null) r.files.add(o("part", name, "name", file, "size", content.length()));
            else if ("json".equals(name)) {
                r.body = parseObject(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String headerParam(String headers, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    // ---- routing ----

    private Object route(Req r) {
        String[] s = r.seg;
        if (r.path == null || s.length == 0) throw fail(404, "Not found");
        String id = s.length > 1 ? s[1] : null;
        String key = s[0] + (id == null ? "" : "/" + (WORDS.contains(id) ? id : "#")) + (s.length > 2 ? "/" + s[2] : "");
        switch (r.method + " " + key) {
            case "POST login": return login(r);
            case "POST register": return register(r);
            case "POST password": return password(r);
            case "POST verify": return verify(r);
            case "GET user": return data("user", userJson(auth(r)));
            case "PUT user": return updateUser(r);
            case "GET customers/#": return o("data", byId("customers", id, "Customer").deepCopy());
            case "GET customers/#/states": return states(id);
            case "GET locations": return locations(r);
            case "GET locations/#": return o("data", locationJson(byId("locations", id, "Location")));
            case "GET insurances": return data("insurances", list("insurances").deepCopy());
            case "GET unit_types": return unitTypes(r);
            case "GET units": return units(r);
            case "POST units/select": return select(r);
            case "GET units/move_in_cost": return moveInCost(r);
            case "POST units/rent": return rent(r);
            case "POST units/contract": return contract(r);
            case "POST upload_file": return uploadFile(r);
            case "DELETE units/#/profile_link": return profileLink(r, id);
            case "GET units/#/payment": return data("balance", balanceJson(heldUnit(r, id)));
            case "POST units/#/payment": return payment(r, id);
            case "DELETE units/#/occupation": return occupation(r, id);
            case "POST units/#/incident": return incident(r, id);
            case "GET keypads": return keypads(r);
            case "PUT keypads/#": return openKeypad(r, id);
            case "POST unit_login": return unitLogin(r);
            case "GET esign/#": return esignPage(id);
            case "GET esign/#/sign": return esignSigned(id);
            case "GET images/#": return PIXEL;
            case "GET help": return "<html><body><h1>Support</h1><p>Call your site office.</p></body></html>";
            default: throw fail(404, "No route for " + r.method + " " + r.path);
        }
    }

    // ---- JSON and state helpers ----

    /** Builds an object from key/value pairs; null values are left out. */
    private static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v != null) o.addProperty(k, v.toString());
        }
        return o;
    }

    private static JsonArray array(String item) {
        JsonArray a = new JsonArray();
        a.add(item);
        return a;
    }

    private static JsonObject data(String key, JsonElement value) {
        return o("data", o(key, value));
    }

    private JsonArray list(String name) {
        if (!state.has(name)) state.add(name, new JsonArray());
        return state.getAsJsonArray(name);
    }

    private List<JsonObject> all(String name) {
        List<JsonObject> items = new ArrayList<>();
        list(name).forEach(e -> items.add(e.getAsJsonObject()));
        return items;
    }

    /** First item whose field equals value, ignoring case. */
    private JsonObject find(String name, String field, String value) {
        for (JsonObject item : all(name)) if (value != null && value.equalsIgnoreCase(str(item, field))) return item;
        return null;
    }

    private JsonObject byId(String name, String id, String what) {
        JsonObject item = find(name, "id", id);
        if (item == null) throw fail(404, what + " " + id + " not found");
        return item;
    }

    /** Adds an entry with the next free id to a state list, and returns a copy. */
    private JsonObject record(String name, JsonObject entry) {
        int max = 0;
        for (JsonObject item : all(name)) max = Math.max(max, item.get("id").getAsInt());
        entry.addProperty("id", max + 1);
        list(name).add(entry);
        return entry.deepCopy();
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static double num(JsonObject o, String k) {
        try {
            return str(o, k) == null ? 0 : Double.parseDouble(str(o, k));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static boolean flag(JsonObject o, String k) {
        return "true".equals(str(o, k));
    }

    private static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private String hex(int bytes) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < bytes; i++) b.append(String.format("%02x", random.nextInt(256)));
        return b.toString();
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String date(Date d) {
        return format("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(d);
    }

    private static Date plusMonth(Date d) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(d);
        c.add(Calendar.MONTH, 1);
        return c.getTime();
    }

    private static String money(double amount) {
        return String.format(Locale.US, "$%.2f", amount);
    }

    // ---- users ----

    private JsonObject auth(Req r) {
        String h = r.ex.getRequestHeaders().getFirst("Authorization");
        String token = h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : null;
        JsonObject user = find("users", "authentication_token", token);
        if (user == null || !token.equals(str(user, "authentication_token"))) {
            throw fail(401, "You need to sign in or sign up before continuing.");
        }
        return user;
    }

    private JsonObject userJson(JsonObject u) {
        if (str(u, "authentication_token") == null) u.addProperty("authentication_token", hex(16));
        JsonObject json = o("id", u.get("id"), "active", flag(u, "active"), "radius", u.has("radius") ? num(u, "radius") : 100.0,
                "authentication_token", str(u, "authentication_token"));
        // Only a tenant (one with account data from a rental or the seed) has service_data.
        if (u.has("service_data")) json.add("service_data", obj(u, "service_data").deepCopy());
        return json;
    }

    private JsonObject newUser(String email, String password) {
        record("users", o("email", email, "password", password, "authentication_token", hex(16),
                "verify_token", hex(8), "active", false, "linked_units", new JsonArray()));
        return find("users", "email", email);
    }

    private static void storeProfile(JsonObject user, JsonObject fields) {
        if (!user.has("service_data")) user.add("service_data", new JsonObject());
        for (String[] k : PROFILE) {
            if (fields.has(k[0]) && !fields.get(k[0]).isJsonNull()) user.getAsJsonObject("service_data").add(k[1], fields.get(k[0]));
        }
    }

    /** A register refusal: 422, errors, and data {errors, url, help_title} as ApiService.register reads. */
    private ApiError refusal(String message) {
        JsonObject support = obj(state, "support");
        return new ApiError(422, message, o("errors", array(message), "url", str(support, "url"),
                "help_title", str(support, "help_title")));
    }

    private Object login(Req r) {
        JsonObject b = obj(r.body, "user");
        JsonObject u = find("users", "email", str(b, "email"));
        if (u == null || str(b, "password") == null || !str(b, "password").equals(str(u, "password"))) {
            throw fail(401, "Invalid email or password.");
        }
        return data("user", userJson(u));
    }

    private Object register(Req r) {
        JsonObject b = obj(r.body, "user");
        String email = str(b, "email"), password = str(b, "password");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(422, "Email is invalid.");
        if (password == null || password.length() < 6) throw fail(422, "Password is too short (minimum is 6 characters).");
        if (find("users", "email", email) != null) throw refusal("Email has already been taken.");
        JsonObject unit = null;
        if (r.body.has("unit")) {
            JsonObject ub = obj(r.body, "unit");
            unit = unitByCode(str(ub, "name"), str(ub, "access_code"), null);
            if (unit == null) throw refusal("No unit matches that unit number and access code.");
        }
        JsonObject u = newUser(email, password);
        if (unit != null) linked(u).add(unit.get("id"));
        return data("user", userJson(u));
    }

    private Object password(Req r) {
        String email = str(obj(r.body, "user"), "email");
        boolean known = find("users", "email", email) != null;
        if (known) record("password_resets", o("email", email, "at", date(new Date())));
        return o("success", known);
    }

    private Object verify(Req r) {
        String token = str(obj(r.body, "user"), "verify_token");
        JsonObject u = find("users", "verify_token", token);
        if (u == null) throw fail(404, "Verification token is invalid.");
        u.addProperty("active", true);
        return data("user", userJson(u));
    }

    private Object updateUser(Req r) {
        JsonObject user = auth(r);
        storeProfile(user, r.body.has("user") ? obj(r.body, "user") : r.body);
        return data("user", userJson(user));
    }

    // ---- catalogue ----

    private JsonObject locationJson(JsonObject loc) {
        JsonArray gates = new JsonArray();
        for (JsonObject k : all("keypads")) if (str(k, "location_id").equals(str(loc, "id"))) gates.add(keypadJson(k, null));
        JsonObject o = loc.deepCopy();
        o.add("gates", gates);
        return o;
    }

    private Object states(String customerId) {
        byId("customers", customerId, "Customer");
        Set<String> states = new TreeSet<>();
        for (JsonObject l : all("locations")) if (customerId.equals(str(l, "customer_id"))) states.add(str(l, "state"));
        JsonArray a = new JsonArray();
        states.forEach(a::add);
        return data("states", a);
    }

    private Object locations(Req r) {
        String customer = r.query.get("filter[c][customer_id]"), st = r.query.get("filter[state]"), zip = r.query.get("filter[zip]");
        JsonArray a = new JsonArray();
        for (JsonObject l : all("locations")) {
            if ((customer == null || customer.equals(str(l, "customer_id"))) && (st == null || st.equalsIgnoreCase(str(l, "state")))
                    && (zip == null || zip.trim().equals(str(l, "zip")))) {
                a.add(locationJson(l));
            }
        }
        return o("data", a);
    }

    private Object unitTypes(Req r) {
        JsonArray a = new JsonArray();
        for (JsonObject t : all("unit_types")) {
            boolean available = false;
            for (JsonObject u : all("units")) available |= isFree(u) && offeredHere(r, u) && str(t, "id").equals(str(u, "type_id"));
            JsonObject copy = t.deepCopy();
            copy.addProperty("availability", available);
            a.add(copy);
        }
        return data("unit_types", a);
    }

    // ---- units ----

    private static boolean isFree(JsonObject unit) {
        return str(unit, "tenant_id") == null;
    }

    /** True without an X-Api-Key header, else only for a unit of the location with that api_key. */
    private boolean offeredHere(Req r, JsonObject unit) {
        String key = r.ex.getRequestHeaders().getFirst("X-Api-Key");
        return key == null || key.equals(str(find("locations", "id", str(unit, "location_id")), "api_key"));
    }

    private static boolean isTenant(JsonObject unit, JsonObject user) {
        return str(user, "id").equals(str(unit, "tenant_id"));
    }

    private static JsonArray linked(JsonObject user) {
        if (!user.has("linked_units")) user.add("linked_units", new JsonArray());
        return user.getAsJsonArray("linked_units");
    }

    private static boolean holds(JsonObject user, JsonObject unit) {
        return isTenant(unit, user) || linked(user).contains(unit.get("id"));
    }

    /** A unit as Unit.createUnit reads it; access_code and primary only for a user who holds it. */
    private JsonObject unitJson(JsonObject u, JsonObject user) {
        return o("id", str(u, "id"), "unit_id", str(u, "unit_name"), "unit_name", str(u, "unit_name"), "rent", str(u, "rent"),
                "description", str(u, "description"), "width", num(u, "width"), "length", num(u, "length"),
                "balance", String.format(Locale.US, "%.2f", num(u, "balance")), "locked", flag(u, "locked"),
                "primary", user == null ? null : isTenant(u, user), "access_code", user == null ? null : str(u, "access_code"));
    }

    private JsonObject heldUnit(Req r, String id) {
        JsonObject unit = find("units", "id", id);
        if (unit == null || !holds(auth(r), unit)) throw fail(404, "Unit " + id + " is not on your account.");
        return unit;
    }

    private JsonObject unitByCode(String name, String code, String locationId) {
        for (JsonObject u : all("units")) {
            if (name != null && code != null && name.trim().equalsIgnoreCase(str(u, "unit_name"))
                    && code.trim().equalsIgnoreCase(str(u, "access_code"))
                    && (locationId == null || locationId.equals(str(u, "location_id")))) {
                return u;
            }
        }
        return null;
    }

    private Object units(Req r) {
        JsonArray a = new JsonArray();
        String type = r.query.get("type_id");
        JsonObject user = type == null ? auth(r) : null;
        for (JsonObject u : all("units")) {
            if (type != null ? isFree(u) && offeredHere(r, u) && type.equals(str(u, "type_id")) : holds(user, u)) a.add(unitJson(u, user));
        }
        return data("units", a);
    }

    private Object select(Req r) {
        JsonObject user = auth(r), b = obj(r.body, "user");
        JsonObject unit = unitByCode(str(b, "unit"), str(b, "access_code"), str(b, "location_id"));
        if (unit == null) throw fail(422, "Invalid unit number or access code.");
        if (!holds(user, unit)) linked(user).add(unit.get("id"));
        JsonObject sd = obj(find("users", "id", str(unit, "tenant_id")), "service_data").deepCopy();
        sd.addProperty("access_code", str(unit, "access_code"));
        sd.addProperty("unit_id", str(unit, "id"));
        return data("service_data", sd);
    }

    private Object profileLink(Req r, String id) {
        JsonObject user = auth(r), unit = heldUnit(r, id);
        boolean removable = !isTenant(unit, user);
        if (removable) linked(user).remove(unit.get("id"));
        return o("data", o("success", removable));
    }

    private JsonObject balanceJson(JsonObject unit) {
        double balance = num(unit, "balance");
        JsonObject o = o("unit_id", str(unit, "id"), "rent_balance", balance, "total_balance", balance, "advance_payment", balance < 0);
        for (String k : new String[]{"move_in_date", "paid_to", "last_paid_date", "balance_due_date", "balance_late_end_date"}) {
            if (str(unit, k) != null) o.addProperty(k, str(unit, k));
        }
        return o;
    }

    /** Throws 422 for a missing or non-Luhn card number; true when it is the declined test number. */
    private static boolean declined(String number) {
        String n = number == null ? "" : number.replaceAll("[\\s-]", "");
        if (n.isEmpty()) throw fail(422, "Card details are missing.");
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            if (d < 0 || d > 9) throw fail(422, "Card number is invalid.");
            sum += i % 2 == 0 ? d : d * 2 > 9 ? d * 2 - 9 : d * 2;
        }
        if (n.length() < 12 || sum % 10 != 0) throw fail(422, "Card number is invalid.");
        return n.equals(DECLINED_CARD);
    }

    private Object payment(Req r, String id) {
        JsonObject user = auth(r), unit = heldUnit(r, id);
        boolean declined = declined(str(r.body, "cc_number"));
        double amount = num(r.body, "payment_amount"), balance = num(unit, "balance");
        if (!(amount > 0)) throw fail(422, "Payment amount is invalid.");
        JsonObject loc = find("locations", "id", str(unit, "location_id"));
        String refused = declined ? "Your card was declined." : amount < balance && !flag(loc, "allow_partial_payments")
                ? "This location takes only the full balance of " + money(balance) + "." : null;
        if (refused != null) return data("payment", o("status", false, "message", refused));
        balance = Math.round((balance - amount) * 100) / 100.0;
        unit.addProperty("balance", balance);
        unit.addProperty("last_paid_date", date(new Date()));
        if (balance <= 0) unit.addProperty("locked", false);
        record("payments", o("unit_id", unit.get("id"), "user_id", user.get("id"), "amount", amount));
        return data("payment", o("status", true, "message", "Payment of " + money(amount) + " received. Balance: " + money(balance) + "."));
    }

    private Object occupation(Req r, String id) {
        JsonObject user = auth(r), unit = heldUnit(r, id);
        String date = str(r.body, "date");
        if (date == null) throw fail(422, "Move-out date is missing.");
        String result = !isTenant(unit, user) ? "Only the unit's tenant can give notice."
                : !flag(find("locations", "id", str(unit, "location_id")), "allow_move_out")
                ? "This location takes move-out notices at the office." : "success";
        if (result.equals("success")) unit.addProperty("move_out_date", date);
        return o("data", o("result", result));
    }

    private Object incident(Req r, String id) {
        JsonObject user = auth(r), unit = heldUnit(r, id);
        return data("incident", record("incidents", o("unit_id", unit.get("id"), "user_id", user.get("id"),
                "message", str(obj(r.body, "incident"), "message"), "files", r.files)));
    }

    private Object moveInCost(Req r) {
        JsonObject unit = find("units", "id", r.query.get("unit_id"));
        if (unit == null || !isFree(unit)) throw fail(422, "Unit is not available.");
        Date start;
        try {
            start = r.query.get("move_in_date") == null ? new Date() : format("yyyy-MM-dd").parse(r.query.get("move_in_date"));
        } catch (ParseException e) {
            throw fail(422, "Move-in date is invalid.");
        }
        JsonArray costs = new JsonArray();
        costs.add(o("description", "Rent " + str(unit, "unit_name"), "amount", num(unit, "rent"), "rent_tax", 0.0,
                "discount", 0.0, "start_date", date(start), "end_date", date(plusMonth(start))));
        JsonObject ins = find("insurances", "id", r.query.get("insurance_id"));
        if (ins != null) costs.add(o("description", "Insurance " + str(ins, "coverage_desc"), "amount", num(ins, "premium")));
        return data("move_in_cost", costs);
    }

    private Object rent(Req r) {
        JsonObject b = r.body;
        String email = str(b, "email");
        boolean bearer = r.ex.getRequestHeaders().getFirst("Authorization") != null;
        JsonObject user = bearer || email == null ? auth(r) : null;
        JsonObject unit = find("units", "unit_name", str(b, "unit"));
        JsonObject loc = unit == null ? null : find("locations", "id", str(unit, "location_id"));
        String refused = unit == null ? "Unit " + str(b, "unit") + " was not found."
                : !isFree(unit) ? "Unit " + str(unit, "unit_name") + " is no longer available."
                : !flag(loc, "allow_rentals") ? "This location does not take rentals in the app."
                : flag(loc, "require_insurance") && str(b, "insurance_id") == null ? "This location requires insurance." : null;
        if (refused == null && declined(str(b, "cc_number"))) refused = "Your card was declined.";
        if (refused != null) return o("result", false, "message", refused);
        if (user == null) {
            if (find("users", "email", email) != null) throw fail(422, "Email has already been taken. Please sign in.");
            user = newUser(email, null);
        }
        storeProfile(user, b);
        String code = String.format("%06d", random.nextInt(1_000_000));
        Date now = new Date();
        unit.add("tenant_id", user.get("id"));
        unit.addProperty("access_code", code);
        unit.addProperty("balance", 0.0);
        unit.addProperty("locked", false);
        unit.addProperty("move_in_date", date(now));
        unit.addProperty("paid_to", date(plusMonth(now)));
        if (str(b, "insurance_id") != null) unit.addProperty("insurance_id", str(b, "insurance_id"));
        double paid = num(b, "payment_amount");
        record("payments", o("unit_id", unit.get("id"), "user_id", user.get("id"), "amount", paid));
        String esignUrl = null;
        if (flag(loc, "has_esign")) {
            String token = hex(8);
            record("esign", o("token", token, "unit_id", unit.get("id"), "user_id", user.get("id"), "signed", false));
            esignUrl = "{base}esign/" + token;
        }
        return o("result", true, "access_code", code, "customer_id", str(user, "id"), "esign_url", esignUrl, "message",
                "Unit " + str(unit, "unit_name") + " at " + str(loc, "site_name") + " is yours. Charged " + money(paid) + ".");
    }

    private Object contract(Req r) {
        JsonObject user = auth(r), b = r.body;
        JsonObject unit = find("units", "unit_name", str(b, "unit_id"));
        if (unit == null || !isTenant(unit, user)) throw fail(422, "No rental of unit " + str(b, "unit_id") + " on your account.");
        return data("contract", record("contracts", o("unit_id", unit.get("id"), "user_id", user.get("id"),
                "signature", str(b, "signature"), "unit_type_id", str(b, "unit_type_id"), "move_in_date", str(b, "move_in_date"),
                "insurance_id", str(b, "insurance_id"), "license_bytes", decodedSize(str(b, "license")))));
    }

    private Object uploadFile(Req r) {
        JsonObject user = auth(r);
        return data("file", record("uploads", o("user_id", user.get("id"), "unit_name", str(r.body, "unit_name"),
                "size", decodedSize(str(r.body, "file")))));
    }

    private static int decodedSize(String base64) {
        if (base64 == null) throw fail(422, "File is missing.");
        return Base64.getMimeDecoder().decode(base64).length;
    }

    private Object esignPage(String token) {
        JsonObject e = find("esign", "token", token);
        if (e == null) throw fail(404, "Contract not found");
        JsonObject unit = find("units", "id", str(e, "unit_id"));
        return "<html><body><h1>Rental agreement</h1><p>Unit " + str(unit, "unit_name") + ", rent $" + str(unit, "rent")
                + " a month.</p><a id=\"sign\" href=\"{base}esign/" + token + "/sign\">I agree and sign</a></body></html>";
    }

    private Object esignSigned(String token) {
        JsonObject e = find("esign", "token", token);
        if (e == null) throw fail(404, "Contract not found");
        e.addProperty("signed", true);
        e.addProperty("signed_at", date(new Date()));
        return "<html><head><meta http-equiv=\"refresh\" content=\"0; url={base}esign/" + token + "/contract_response\">"
                + "</head><body><p>Thank you, the agreement is signed.</p></body></html>";
    }

    // ---- gates ----

    private static JsonObject keypadJson(JsonObject k, JsonObject unit) {
        return o("id", k.get("id"), "name", str(k, "name"), "latitude", k.get("latitude"), "longitude", k.get("longitude"),
                "unit_id", k.has("unit_id") ? k.get("unit_id") : JsonNull.INSTANCE, "access_code", str(unit, "access_code"));
    }

    /** Site gates (unit_id null) of the sites of the user's units, and the doors of the user's own units. */
    private Object keypads(Req r) {
        JsonObject user = auth(r);
        JsonArray a = new JsonArray();
        for (JsonObject k : all("keypads")) {
            for (JsonObject u : all("units")) {
                String door = str(k, "unit_id");
                if (holds(user, u) && (door == null ? str(u, "location_id").equals(str(k, "location_id")) : door.equals(str(u, "id")))) {
                    a.add(keypadJson(k, door == null ? null : u));
                    break;
                }
            }
        }
        return data("keypads", a);
    }

    private Object openKeypad(Req r, String id) {
        JsonObject user = auth(r), k = byId("keypads", id, "Keypad");
        JsonObject unit = find("units", "id", str(r.body, "unit_id"));
        String error = unit == null || !holds(user, unit) ? "This unit is not on your account."
                : !str(unit, "location_id").equals(str(k, "location_id")) ? "This gate is at another location."
                : str(k, "unit_id") != null && !str(k, "unit_id").equals(str(unit, "id")) ? "This door belongs to another unit."
                : flag(unit, "locked") ? "Unit " + str(unit, "unit_name") + " is locked. Please pay your balance." : null;
        record("gate_openings", o("keypad_id", k.get("id"), "unit_id", str(r.body, "unit_id"), "user_id", user.get("id"),
                "opened", error == null));
        return o("data", o("gate", error == null, "error", error));
    }

    private Object unitLogin(Req r) {
        JsonObject b = obj(r.body, "unit");
        JsonObject unit = unitByCode(str(b, "name"), str(b, "access_code"), null);
        JsonObject user = unit == null ? null : find("users", "id", str(unit, "tenant_id"));
        if (user == null) throw fail(401, "Invalid unit number or access code.");
        return data("user", userJson(user));
    }
}
