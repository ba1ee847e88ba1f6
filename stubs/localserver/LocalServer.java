// Local replacement for the app's own HTTP services, which can't be had here (their hosts in the code
// are placeholders such as api.example). It does the work the app's callers expect, keeping everything
// in memory while it runs.
//
// Setting: the system property app.server.base (read by com.norvotix.utils.ServerUrl where the app
// builds these URLs) points the app here, e.g. -Dapp.server.base=http://127.0.0.1:<port>. A URL
// https://<host>/<path> then reaches http://127.0.0.1:<port>/<host>/<path>, so the first path segment
// names the service. Start with new LocalServer().start(port) (0 picks a free port, see getPort()).
//
// Routes (callers send the signed-in user's ID token as "Authorization: Bearer <token>"; the user is
// read from its payload, user_id and email):
//   POST /feedback-api.example/                 store an error report -> {"status":"success","id":n}
//   GET  /api.example/?size&page&order&course_id&native_id
//                                               the caller's reports, newest first, one page
//                                               -> {"size","page","count","mistakes":[{id,status,what,project,reported,items}]}
//   GET  /api.example/<id>                      one of the caller's reports with its items and
//                                               status_history
//   GET  /api.debounce.io/v1/?email=            e-mail check in the debounce reply shape
//   POST /auth-functions.example/Register_Auth_Action/resetPassword {email,lang_id}
//                                               "100" reset sent, "101" account signs in with another
//                                               provider, "103" no such account, "105" invalid address
//   POST /auth-functions.example/Register_Auth_Action/sendVerificationEmail {email,lang_id} (token)
//                                               "100" confirmation mail sent to the new account,
//                                               "103" no signed-in caller or another address
//   POST /auth-functions.example/Register_Auth_Action/changeEmail {email,lang_id} (token)
//                                               "100" change confirmation sent to the new address,
//                                               "103" no caller or the address already has an
//                                               account, "105" invalid address
//   POST /deeplink.example/api/v1               make a share link -> {"code":1,"url":...}
//   GET  /deeplink.example/<subdomain>/<id>     the stored link
//   GET  /api.example/family_sharing_purchase/family-members/<subscriptionId> -> {"members":[...]}
//   POST /functions.example/family_sharing_purchase/invite {email,subscriptionId} -> result code 2..10
//   POST /api.example/family_sharing_purchase/revoke {email,subscriptionId}
//   GET  /getcountry.example/, /getcountry.workers.example/, /country-lookup.example/
//                                               -> {"country","startweek"}
//   GET  /api.ipify.org                         the caller's address as plain text
//   GET  /firebasestorage.googleapis.com/v0/b/<bucket>/o/<object path>
//                                               a file of the Storage stand-in's bucket folder
//                                               (the download URLs StorageReference hands out)
package localserver;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Each request's first path segment picks the service and the rest of the path picks the route.
 * Every route except Storage downloads runs under the instance lock, so the report, link, family
 * and mail lists change one request at a time.
 */
public class LocalServer {
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+\\-']+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$");
    private static final String STORAGE_HOST = "firebasestorage.googleapis.com";
    private static final String[] WEEKDAYS = {"", "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};

    private HttpServer server;

    private final List<JSONObject> reports = new ArrayList<>();
    private final Map<String, String> reportOwners = new LinkedHashMap<>();
    private int nextReportId = 1;
    private final Map<String, JSONObject> links = new LinkedHashMap<>();
    private final Map<String, Family> families = new LinkedHashMap<>();
    private final List<String> passwordResets = new ArrayList<>();
    private final List<String> accountMails = new ArrayList<>();

    /** The country the lookup answers; defaults to this machine's locale country (US when none). */
    private String country = Locale.getDefault().getCountry().isEmpty() ? "US" : Locale.getDefault().getCountry();
    /** Most people on one family plan, the owner included (the app's own default plan size). */
    private int familyPlanSize = 6;

    private static final class Family {
        String ownerUid;
        String ownerEmail;
        final List<JSONObject> members = new ArrayList<>();
    }

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized void setCountry(String country) {
        this.country = country;
    }

    public synchronized void setFamilyPlanSize(int size) {
        this.familyPlanSize = size;
    }

    /** The e-mail addresses a password reset was sent to, oldest first. */
    public synchronized List<String> getPasswordResets() {
        return new ArrayList<>(passwordResets);
    }

    /** The addresses a confirmation (new account or changed e-mail) was sent to, oldest first. */
    public synchronized List<String> getAccountMails() {
        return new ArrayList<>(accountMails);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String[] parts = path.replaceFirst("^/", "").split("/", -1);
            String host = parts[0];
            String rest = path.substring(Math.min(path.length(), host.length() + 1));
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            if (host.equals(STORAGE_HOST) && method.equals("GET")) {
                serveStorage(ex, rest);
                return;
            }
            String body = method.equals("POST") ? readBody(ex.getRequestBody()) : "";
            String[] reply;
            synchronized (this) {
                reply = route(ex, host, rest, method, query, body);
            }
            send(ex, Integer.parseInt(reply[0]), reply[1], reply[2]);
        } catch (Exception e) {
            String[] reply = error(500, String.valueOf(e.getMessage()));
            send(ex, 500, reply[1], reply[2]);
        } finally {
            ex.close();
        }
    }

    private String[] route(HttpExchange ex, String host, String rest, String method, Map<String, String> query, String body)
            throws JSONException {
        JSONObject user = caller(ex);
        switch (host) {
            case "feedback-api.example":
                if (method.equals("POST") && (rest.isEmpty() || rest.equals("/"))) return storeReport(user, body);
                break;
            case "api.example":
                if (rest.startsWith("/family_sharing_purchase/family-members/") && method.equals("GET"))
                    return familyMembers(user, rest.substring("/family_sharing_purchase/family-members/".length()));
                if (rest.equals("/family_sharing_purchase/revoke") && method.equals("POST"))
                    return revoke(user, new JSONObject(body));
                if (method.equals("GET") && (rest.isEmpty() || rest.equals("/"))) return reportPage(user, query);
                if (method.equals("GET") && rest.matches("/\\d+")) return reportDetail(user, rest.substring(1));
                break;
            case "api.debounce.io":
                if (method.equals("GET") && rest.startsWith("/v1")) return json(200, emailCheck(query.get("email")));
                break;
            case "auth-functions.example":
                if (method.equals("POST") && rest.equals("/Register_Auth_Action/resetPassword"))
                    return text(200, resetPassword(new JSONObject(body).optString("email")));
                if (method.equals("POST") && rest.equals("/Register_Auth_Action/sendVerificationEmail"))
                    return text(200, accountMail(user, new JSONObject(body).optString("email"), false));
                if (method.equals("POST") && rest.equals("/Register_Auth_Action/changeEmail"))
                    return text(200, accountMail(user, new JSONObject(body).optString("email"), true));
                break;
            case "deeplink.example":
                if (method.equals("POST") && rest.equals("/api/v1")) return makeLink(ex, new JSONObject(body));
                if (method.equals("GET") && links.containsKey(rest)) return json(200, links.get(rest));
                break;
            case "functions.example":
                if (method.equals("POST") && rest.equals("/family_sharing_purchase/invite"))
                    return text(200, String.valueOf(invite(user, new JSONObject(body))));
                break;
            case "getcountry.example":
            case "getcountry.workers.example":
            case "country-lookup.example":
                if (method.equals("GET")) return json(200, countryLookup());
                break;
            case "api.ipify.org":
                if (method.equals("GET")) return text(200, ex.getRemoteAddress().getAddress().getHostAddress());
                break;
            default:
                break;
        }
        return error(404, "Not found");
    }

    // ---- reports ----

    private String[] storeReport(JSONObject user, String body) throws JSONException {
        if (user == null) return error(401, "You need to be signed in.");
        JSONObject in = new JSONObject(body);
        if (in.optJSONObject("report") == null || in.optString("project").isEmpty())
            return error(400, "The report is incomplete.");
        long now = System.currentTimeMillis();
        JSONObject report = new JSONObject(body);
        int id = nextReportId++;
        JSONObject reportPart = report.getJSONObject("report");
        JSONArray items = reportPart.optJSONArray("items");
        if (items == null) items = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            item.put("status", "RECEIVED");
            if (!item.has("approved_value")) item.put("approved_value", "");
        }
        reportPart.put("items", items);
        String what = reportPart.optString("what");
        JSONObject course = report.optJSONObject("course");
        JSONObject nativeLang = report.optJSONObject("native");
        JSONObject about = "native".equals(what) && nativeLang != null ? nativeLang : course;
        report.put("id", id);
        report.put("status", "RECEIVED");
        report.put("what", what);
        report.put("reported", titleOf(report, items));
        report.put("reported_language_id", about != null ? about.optInt("language_id", -1) : -1);
        if (!report.has("db_id")) report.put("db_id", -1);
        report.put("createdAt", now);
        report.put("status_history", new JSONArray().put(new JSONObject().put("status", "RECEIVED").put("createdAt", now)));
        reports.add(report);
        reportOwners.put(String.valueOf(id), user.optString("user_id"));
        return json(200, new JSONObject().put("status", "success").put("id", id));
    }

    /** The reported word or sentence that names a report in the list. */
    private static String titleOf(JSONObject report, JSONArray items) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && !item.optString("reported").isEmpty()) return item.optString("reported");
        }
        JSONObject course = report.optJSONObject("course");
        if (course != null) {
            if (!course.optString("word").isEmpty()) return course.optString("word");
            if (!course.optString("letter").isEmpty()) return course.optString("letter");
        }
        for (String key : new String[]{"english", "course", "native"}) {
            JSONObject part = report.optJSONObject(key);
            if (part == null) continue;
            for (Iterator<String> it = part.keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = part.opt(k);
                if (v instanceof String && !((String) v).isEmpty() && !k.equals("pos") && !k.equals("gender")
                        && !k.equals("number") && !k.startsWith("transcription") && !k.equals("transliteration")
                        && !k.equals("formal_informal") && !k.equals("type")) return (String) v;
            }
        }
        return report.optString("project");
    }

    private String[] reportPage(JSONObject user, Map<String, String> query) throws JSONException {
        if (user == null) return error(401, "You need to be signed in.");
        int size = parseInt(query.get("size"), 10);
        int page = Math.max(1, parseInt(query.get("page"), 1));
        String courseId = query.get("course_id");
        String nativeId = query.get("native_id");
        boolean asc = "asc".equalsIgnoreCase(query.get("order"));
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject r : reports) {
            if (!user.optString("user_id").equals(reportOwners.get(String.valueOf(r.getInt("id"))))) continue;
            JSONObject course = r.optJSONObject("course");
            JSONObject nativeLang = r.optJSONObject("native");
            if (courseId != null && (course == null || !courseId.equals(String.valueOf(course.opt("language_id")))))
                continue;
            if (nativeId != null && nativeLang != null && !nativeId.equals(String.valueOf(nativeLang.opt("language_id"))))
                continue;
            mine.add(r);
        }
        if (!asc) java.util.Collections.reverse(mine);
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(mine.size(), page * size); i++) {
            JSONObject r = mine.get(i);
            JSONArray types = new JSONArray();
            JSONArray items = r.getJSONObject("report").optJSONArray("items");
            for (int k = 0; items != null && k < items.length(); k++) {
                JSONObject item = items.optJSONObject(k);
                if (item != null) types.put(item.optString("type"));
            }
            out.put(new JSONObject().put("id", r.getInt("id")).put("status", r.getString("status"))
                    .put("what", r.optString("what")).put("project", r.optString("project"))
                    .put("reported", r.optString("reported")).put("items", types));
        }
        return json(200, new JSONObject().put("size", size).put("page", page).put("count", mine.size()).put("mistakes", out));
    }

    private String[] reportDetail(JSONObject user, String id) {
        if (user == null) return error(401, "You need to be signed in.");
        for (JSONObject r : reports) {
            if (String.valueOf(r.optInt("id")).equals(id) && user.optString("user_id").equals(reportOwners.get(id)))
                return json(200, r);
        }
        return error(404, "Report not found.");
    }

    // ---- e-mail check and password reset ----

    /** Debounce codes: 1 syntax error, 5 safe to send. */
    private static JSONObject emailCheck(String email) throws JSONException {
        // Only the address syntax is checked. The real debounce service also probes deliverability
        // and flags role and free-mail addresses, but this reply always sets role and free_email
        // to false and did_you_mean to empty. A well-formed address that has no mailbox therefore
        // still comes back as code 5.
        boolean valid = email != null && EMAIL.matcher(email).matches();
        JSONObject d = new JSONObject()
                .put("email", email == null ? "" : email)
                .put("code", valid ? "5" : "1")
                .put("role", "false")
                .put("free_email", "false")
                .put("result", valid ? "Safe to Send" : "Invalid")
                .put("reason", valid ? "Deliverable" : "Syntax")
                .put("send_transactional", valid ? "1" : "0")
                .put("did_you_mean", "");
        return new JSONObject().put("debounce", d).put("success", "1");
    }

    private String resetPassword(String email) {
        if (email == null || !EMAIL.matcher(email).matches()) return "105";
        String provider = FirebaseAuth.providerForEmail(email);
        if (provider == null) return "103";
        if (!"password".equals(provider)) return "101";
        passwordResets.add(email);
        return "100";
    }

    private String accountMail(JSONObject user, String email, boolean change) {
        if (email == null || !EMAIL.matcher(email).matches()) return "105";
        if (user == null) return "103";
        if (change ? FirebaseAuth.providerForEmail(email) != null : !email.equalsIgnoreCase(user.optString("email"))) return "103";
        accountMails.add(email);
        return "100";
    }

    // ---- share links ----

    private String[] makeLink(HttpExchange ex, JSONObject link) throws JSONException {
        String subdomain = link.optString("subdomain", "open");
        String key = "/" + subdomain + "/" + Integer.toString(links.size() + 1, 36) + Long.toString(System.nanoTime() % 46656, 36);
        links.put(key, link);
        String hostHeader = ex.getRequestHeaders().getFirst("Host");
        String url = "http://" + (hostHeader != null ? hostHeader : "127.0.0.1:" + getPort()) + "/deeplink.example" + key;
        return json(200, new JSONObject().put("code", 1).put("url", url));
    }

    // ---- family sharing ----

    private String[] familyMembers(JSONObject user, String subscriptionId) throws JSONException {
        if (user == null) return error(401, "You need to be login.");
        Family family = families.get(subscriptionId);
        JSONArray members = new JSONArray();
        if (family != null) {
            String uid = user.optString("user_id");
            JSONObject self = memberByEmail(family, user.optString("email"));
            if (!uid.equals(family.ownerUid) && self == null)
                return error(403, "Subscription id is not part of the family.");
            if (self != null && !self.optBoolean("accepted")) {
                self.put("accepted", true);
                self.put("uid", uid);
                if (!user.optString("name").isEmpty()) self.put("name", user.optString("name"));
            }
            for (JSONObject m : family.members) members.put(m);
        }
        return json(200, new JSONObject().put("members", members));
    }

    /** Result codes as the invite dialog reads them. */
    private int invite(JSONObject user, JSONObject body) throws JSONException {
        if (user == null) return 7;
        String subscriptionId = body.optString("subscriptionId");
        String email = body.optString("email").trim();
        if (subscriptionId.isEmpty() || subscriptionId.equals("null")) return 3;
        if (!EMAIL.matcher(email).matches()) return 9;
        Family family = families.get(subscriptionId);
        if (family == null) {
            family = new Family();
            family.ownerUid = user.optString("user_id");
            family.ownerEmail = user.optString("email");
            families.put(subscriptionId, family);
        } else if (!family.ownerUid.equals(user.optString("user_id"))) {
            return 4;
        }
        if (email.equalsIgnoreCase(family.ownerEmail) || memberByEmail(family, email) != null) return 6;
        if (family.members.size() + 1 >= familyPlanSize) return 5;
        family.members.add(new JSONObject().put("uid", "").put("name", "").put("email", email).put("accepted", false));
        return 2;
    }

    private String[] revoke(JSONObject user, JSONObject body) throws JSONException {
        if (user == null) return error(401, "You need to be login.");
        Family family = families.get(body.optString("subscriptionId"));
        if (family == null) return error(404, "Subscription id not found.");
        if (!family.ownerUid.equals(user.optString("user_id")))
            return error(403, "Subscription id is not part of the family.");
        JSONObject member = memberByEmail(family, body.optString("email"));
        if (member == null) return error(404, "No such family member.");
        family.members.remove(member);
        return json(200, new JSONObject().put("status", "success"));
    }

    private static JSONObject memberByEmail(Family family, String email) {
        if (email == null || email.isEmpty()) return null;
        for (JSONObject m : family.members) {
            if (m.optString("email").equalsIgnoreCase(email)) return m;
        }
        return null;
    }

    // ---- country ----

    private JSONObject countryLookup() throws JSONException {
        int first = Calendar.getInstance(new Locale("", country)).getFirstDayOfWeek();
        return new JSONObject().put("country", country).put("startweek", WEEKDAYS[first]);
    }

    // ---- storage ----

    /** rest is /v0/b/<bucket>/o/<object path>: the file is read from the stand-in's bucket folder. */
    private static void serveStorage(HttpExchange ex, String rest) throws IOException {
        // The query string is never read. Firebase Storage answers a GET without alt=media with
        // the object's JSON metadata, but every GET here returns the file's bytes, and any token
        // parameter is ignored.
        String[] parts = rest.split("/o/", 2);
        File bucket = parts.length == 2 && parts[0].startsWith("/v0/b/")
                ? FirebaseStorage.getInstance("gs://" + parts[0].substring(6)).bucketDir() : null;
        File file = bucket == null ? null : new File(bucket, parts[1]);
        if (file == null || !file.isFile() || !file.getCanonicalPath().startsWith(bucket.getCanonicalPath() + File.separator)) {
            String[] reply = error(404, "Object does not exist");
            send(ex, 404, reply[1], reply[2]);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        // This is always octet-stream, whereas Firebase Storage sends the content type stored with
        // the object.
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }

    // ---- plumbing ----

    /** The signed-in user named by the Bearer ID token's payload, or null. */
    private static JSONObject caller(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        String[] parts = auth.substring(7).trim().split("\\.");
        if (parts.length < 2) return null;
        try {
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            if (claims.optString("user_id").isEmpty()) return null;
            long exp = claims.optLong("exp", 0);
            if (exp != 0 && exp * 1000 < System.currentTimeMillis()) return null;
            return claims;
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static int parseInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String[] json(int status, JSONObject body) {
        return new String[]{String.valueOf(status), "application/json; charset=utf-8", body.toString()};
    }

    private static String[] text(int status, String body) {
        return new String[]{String.valueOf(status), "text/plain; charset=utf-8", body};
    }

    private static String[] error(int status, String message) {
        try {
            return json(status, new JSONObject().put("error", message));
        } catch (JSONException e) {
            return text(status, message);
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }
}
