// Stand-in for the app's server: a small working replacement that answers the app's API on 127.0.0.1.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The app's API: POST form fields to {@code /api/<path>}, answer {@code {"code":0,"error":"","body":...}},
 * errors with the codes the app's SHttpApi knows. Reads its tables from stubs/server/data (or the
 * folder in the system property {@code stubserver.data}) and the analytics key {@code qanalyse.QCODE}
 * from src/main/AndroidManifest.xml beside it. Threads are daemons; tests start one per class.
 * Verification codes go to target/stubserver-outbox.txt (and {@link #lastCode}); uploaded avatars
 * to target/stubserver-avatars, served at {@code /res/avatars/<name>}. The terms pages in data/web are
 * served by GET at {@code /api/groups/web?page=<name>}; any other unknown GET path gives 404. Requests run
 * one at a time.
 */
public class ApiServer {
    private static final String TAG = "ApiServer";
    private static final boolean DEBUG = Boolean.getBoolean("stubserver.debug");

    static final int ERR_UNKNOWN = 100000;
    static final int ERR_REQUEST_FORMAT = 100001;
    static final int ERR_PARAM = 100002;
    static final int ERR_NOT_EXIST = 100003;
    static final int ERR_ACCESS_DENIED = 100007;
    static final int ERR_CODE_EXPIRED = 200002;
    static final int ERR_CODE_WRONG = 200003;
    static final int ERR_ACCOUNT_EXISTS = 200004;
    static final int ERR_AUTH_FAILED = 200005;
    static final int ERR_NO_ACCOUNT = 200006;

    private static final long CODE_TTL_MS = 10 * 60 * 1000;
    private static final Path OUTBOX = Path.of("target", "stubserver-outbox.txt");
    private static final Path AVATARS = Path.of("target", "stubserver-avatars");
    private static final String AVATAR_URL = "res/avatars/";

    private static final String DEFAULT_LANG = "en-us";

    /** An answer with a non-zero code. */
    static class ApiException extends Exception {
        final int code;

        ApiException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private interface Endpoint {
        Object answer(Map<String, String> f) throws ApiException;
    }

    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, Endpoint> mEndpoints = new HashMap<>();
    private final Store mStore = new Store();
    private final String mQcode;
    private final Map<String, Map<String, String>> mApps = new HashMap<>();
    private final Map<String, Map<String, String>> mProducts = new LinkedHashMap<>();
    private final List<Map<String, String>> mGroupAssets;
    private final Map<String, byte[]> mWebPages = new HashMap<>();
    private final List<Map<String, String>> mCurrencies;
    private final List<String> mLangs = new ArrayList<>();
    private final List<Map<String, String>> mXrates;
    private final Map<String, String> mCountries = new HashMap<>();
    private HttpServer mServer;
    private ExecutorService mExecutor;

    private ApiServer(File dataDir) throws IOException {
        for (Map<String, String> r : readTable(dataDir, "apps.tsv")) mApps.put(r.get("pkg"), r);
        for (Map<String, String> r : readTable(dataDir, "products.tsv")) mProducts.put(r.get("id"), r);
        mGroupAssets = readTable(dataDir, "groups.tsv");
        File[] pages = new File(dataDir, "web").listFiles((d, n) -> n.endsWith(".html"));
        for (File page : pages != null ? pages : new File[0]) {
            mWebPages.put(page.getName().replace(".html", ""), Files.readAllBytes(page.toPath()));
        }
        mCurrencies = readTable(dataDir, "currencies.tsv");
        for (String k : mCurrencies.get(0).keySet()) {
            if (k.contains("-")) mLangs.add(k);
        }
        mXrates = readTable(dataDir, "xrates.tsv");
        for (Map<String, String> r : readTable(dataDir, "countries.tsv")) {
            mCountries.put(r.get("name").toLowerCase(Locale.ROOT), r.get("currency_code"));
        }
        mQcode = readQcode(new File(dataDir, "../../../src/main/AndroidManifest.xml"));

        mEndpoints.put("stat/ckin", this::statCkin);
        mEndpoints.put("groups/ckin", this::groupsCkin);
        mEndpoints.put("groups/setparams", this::groupsSetParams);
        mEndpoints.put("qanalyse/rpt", this::qanalyseRpt);
        mEndpoints.put("products/pmt", this::productsPmt);
        mEndpoints.put("products/pdtlist", this::productsPdtList);
        mEndpoints.put("groups/assets", this::groupsAssets);
        mEndpoints.put("currencies/update", this::currenciesUpdate);
        mEndpoints.put("xrates/update", this::xratesUpdate);
        mEndpoints.put("currencies/getCode", this::currenciesGetCode);
        mEndpoints.put("groups/login", this::groupsLogin);
        mEndpoints.put("groups/register", this::groupsRegister);
        mEndpoints.put("groups/signin", this::groupsSignIn);
        mEndpoints.put("groups/signout", f -> {
            mStore.remove(account(f));
            return obj();
        });
        mEndpoints.put("groups/logout", f -> {
            account(f).token = null;
            return obj();
        });
        mEndpoints.put("verifyCodes/get", this::verifyCodesGet);
        mEndpoints.put("users/passwd", this::usersPasswd);
        mEndpoints.put("users/getInfo", f -> accountObj(account(f), req(f, "pkg")));
        mEndpoints.put("users/setInfo", this::usersSetInfo);
        mEndpoints.put("users/avatar", this::usersAvatar);
        mEndpoints.put("users/vemail", this::usersVemail);
        mEndpoints.put("users/memail", this::usersMemail);
        mEndpoints.put("users/cancellation", f -> {
            Store.Account a = account(f);
            useCode(a.email, f);
            mStore.remove(a);
            return obj();
        });
    }

    /** Starts a server on 127.0.0.1 on a free port. */
    public static ApiServer start() throws IOException {
        String dir = System.getProperty("stubserver.data");
        ApiServer s = new ApiServer(new File(dir != null && !dir.isEmpty() ? dir : "stubs/server/data"));
        s.mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        s.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.mServer.createContext("/", s::handle);
        s.mServer.createContext("/" + AVATAR_URL, s::serveAvatar);
        s.mServer.createContext("/api/groups/web", s::serveWebPage);
        s.mServer.setExecutor(s.mExecutor);
        // The dispatcher thread takes the daemon flag of the thread that starts it.
        Thread starter = new Thread(s.mServer::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return s;
    }

    public String apiUrlPrefix() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api/";
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /**
     * Makes an account and returns its id (0 when the e-mail is taken). Takes the plain password
     * and keeps it as the app sends it (md5 hex), so the app logs in with the same password.
     */
    public int createAccount(String email, String password) {
        Store.Account a = mStore.createAccount(email, Crypto.md5(password));
        return a == null ? 0 : a.id;
    }

    /** The last verification code sent to the e-mail (used or not), null for none. */
    public String lastCode(String email) {
        Store.Code c = mStore.code(email);
        return c == null ? null : c.code();
    }

    /** The account's current token, null for an unknown id or after log-out. */
    public String tokenOf(int id) {
        return mStore.tokenOf(id);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, Object> resp = new LinkedHashMap<>();
        String path = ex.getRequestURI().getPath();
        Endpoint endpoint = path.startsWith("/api/") ? mEndpoints.get(path.substring(5)) : null;
        if (endpoint == null && "GET".equals(ex.getRequestMethod())) {
            log(path + " -> 404");
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        try {
            if (endpoint == null) throw new ApiException(ERR_NOT_EXIST, "unknown path: " + path);
            if (!"POST".equals(ex.getRequestMethod())) throw new ApiException(ERR_REQUEST_FORMAT, "POST only");
            Map<String, String> f = readForm(ex);
            Object body;
            synchronized (mStore) {
                body = endpoint.answer(f);
            }
            resp.put("code", 0);
            resp.put("error", "");
            resp.put("body", body);
        } catch (ApiException e) {
            resp.put("code", e.code);
            resp.put("error", e.getMessage());
        } catch (RuntimeException e) {
            resp.put("code", ERR_UNKNOWN);
            resp.put("error", String.valueOf(e));
        }
        byte[] out = mGson.toJson(resp).getBytes(StandardCharsets.UTF_8);
        log(path + " -> " + new String(out, StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** GET of an uploaded avatar; 404 for anything else. */
    private void serveAvatar(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(AVATAR_URL.length() + 1);
        Path file = AVATARS.resolve(name);
        boolean ok = "GET".equals(ex.getRequestMethod()) && name.matches("[\\w-]+") && Files.isRegularFile(file);
        byte[] out = ok ? Files.readAllBytes(file) : new byte[0];
        String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(out));
        log(ex.getRequestURI() + " -> " + out.length + " bytes " + type);
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        ex.sendResponseHeaders(ok ? 200 : 404, ok ? out.length : -1);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** GET of a page in data/web named by the query's page field; 404 for anything else. */
    private void serveWebPage(HttpExchange ex) throws IOException {
        Matcher m = Pattern.compile("(?:^|&)page=([\\w-]+)").matcher(String.valueOf(ex.getRequestURI().getQuery()));
        byte[] page = m.find() && "GET".equals(ex.getRequestMethod()) ? mWebPages.get(m.group(1)) : null;
        log(ex.getRequestURI() + " -> " + (page != null ? page.length + " bytes" : "404"));
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(page != null ? 200 : 404, page != null ? page.length : -1);
        try (OutputStream os = ex.getResponseBody()) {
            if (page != null) os.write(page);
        }
    }

    /**
     * The form fields; for multipart/form-data the file part stays under its name ("file") as
     * Latin-1 text, one char a byte.
     */
    private static Map<String, String> readForm(HttpExchange ex) throws IOException, ApiException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] raw = ex.getRequestBody().readAllBytes();
        Map<String, String> f = new HashMap<>();
        if (type != null && type.startsWith("multipart/form-data")) {
            int b = type.indexOf("boundary=");
            if (b < 0) throw new ApiException(ERR_REQUEST_FORMAT, "no multipart boundary");
            String boundary = "--" + type.substring(b + 9).replace("\"", "");
            for (String part : new String(raw, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                Matcher m = Pattern.compile("; name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
                if (!m.find()) continue;
                String v = part.substring(head + 4, part.length() - 2);
                f.put(m.group(1), m.group(1).equals("file") ? v : new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
            return f;
        }
        String text = new String(raw, StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            f.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return f;
    }

    private static String req(Map<String, String> f, String key) throws ApiException {
        String v = f.get(key);
        if (v == null || v.isEmpty()) throw new ApiException(ERR_PARAM, "missing field: " + key);
        return v;
    }

    private static int reqInt(Map<String, String> f, String key) throws ApiException {
        try {
            return Integer.parseInt(req(f, key));
        } catch (NumberFormatException e) {
            throw new ApiException(ERR_PARAM, "not a number: " + key);
        }
    }

    private static int optInt(Map<String, String> f, String key, int def) throws ApiException {
        return f.containsKey(key) ? reqInt(f, key) : def;
    }

    private Store.Account account(Map<String, String> f) throws ApiException {
        Store.Account a = mStore.account(reqInt(f, "id"), req(f, "token"));
        if (a == null) throw new ApiException(ERR_ACCESS_DENIED, "access denied");
        return a;
    }

    /** A JSON object with the keys in the given order: key, value, key, value... */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Uses up the code sent to the e-mail when it is f's vcode; wrong or used 200003, expired 200002. */
    private void useCode(String email, Map<String, String> f) throws ApiException {
        String vcode = req(f, "vcode");
        Store.Code c = mStore.code(email);
        if (c == null || c.used() || !c.code().equals(vcode)) throw new ApiException(ERR_CODE_WRONG, "wrong code");
        mStore.useCode(email);
        if (c.expires() < System.currentTimeMillis()) throw new ApiException(ERR_CODE_EXPIRED, "code expired");
    }

    /** The account as the app's SUserAcc reads it, with the settings kept for the package. */
    private Map<String, Object> accountObj(Store.Account a, String pkg) {
        return obj("id", a.id, "token", a.token, "type", a.type, "siid", a.siid, "sitoken", a.sitoken,
                "siname", a.siname, "sigender", a.sigender, "siavatar", a.siavatar, "uname", a.uname,
                "email", a.email, "phone", a.phone, "gender", a.gender, "birthday", a.birthday,
                "signature", a.signature, "avatar", a.avatar, "scode", a.scode, "params", mStore.paramsOf(a, pkg));
    }

    /** Writes (or with APPEND adds to) a file, making its folder first. */
    private static void write(Path file, byte[] data, OpenOption... options) {
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, data, options);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private Object statCkin(Map<String, String> f) throws ApiException {
        String pkg = req(f, "pkg");
        req(f, "ver");
        req(f, "lang");
        req(f, "tkn");
        Map<String, String> app = mApps.get(pkg);
        if (app == null) throw new ApiException(ERR_NOT_EXIST, "unknown package: " + pkg);
        return obj("timestamp", now(), "pkg", pkg, "sys", app.get("sys"), "pp", Integer.parseInt(app.get("pp")));
    }

    private Object groupsCkin(Map<String, String> f) throws ApiException {
        Store.Account a = account(f);
        req(f, "gid");
        String pkg = req(f, "pkg");
        return obj("timestamp", now(), "pkg", pkg, "params", mStore.paramsOf(a, pkg));
    }

    private Object groupsSetParams(Map<String, String> f) throws ApiException {
        Store.Account a = account(f);
        req(f, "gid");
        String pkg = req(f, "pkg");
        mStore.setParams(a, pkg, req(f, "params"));
        return obj("timestamp", now(), "pkg", pkg);
    }

    /** Checks e-mail and password; keeps the account's token, or issues one after a log-out. */
    private Object groupsLogin(Map<String, String> f) throws ApiException {
        String pkg = req(f, "pkg");
        Store.Account a = mStore.byEmail(req(f, "email"));
        if (a == null) throw new ApiException(ERR_NO_ACCOUNT, "no such account");
        if (!mStore.checkPassword(a, req(f, "pwd"))) throw new ApiException(ERR_AUTH_FAILED, "wrong password");
        if (a.token == null) a.token = Crypto.randomHex(16);
        return accountObj(a, pkg);
    }

    private Object groupsRegister(Map<String, String> f) throws ApiException {
        String email = req(f, "email");
        String pwd = req(f, "pwd");
        if (mStore.byEmail(email) != null) throw new ApiException(ERR_ACCOUNT_EXISTS, "account exists");
        useCode(email, f);
        mStore.createAccount(email, pwd).uname = f.getOrDefault("uname", "");
        return obj();
    }

    /**
     * Finds or makes the account of this sign-in type and id and takes the name, avatar, gender
     * (and a free e-mail) sent with it. No WeChat server is reached: a WeChat code is the identity.
     */
    private Object groupsSignIn(Map<String, String> f) throws ApiException {
        String type = req(f, "type");
        String siid = req(f, "siid");
        String sitoken = req(f, "sitoken");
        String pkg = req(f, "pkg");
        if (!List.of("wx", "gg", "qq").contains(type)) throw new ApiException(ERR_PARAM, "unknown type: " + type);
        Store.Account a = mStore.bySignIn(type, siid);
        if (a == null) {
            a = mStore.createAccount("", null);
            a.type = type;
            a.siid = siid;
        }
        a.sitoken = sitoken;
        a.siname = f.getOrDefault("uname", a.siname);
        a.siavatar = f.getOrDefault("avatar", a.siavatar);
        a.sigender = optInt(f, "gender", a.sigender);
        String email = f.getOrDefault("email", "");
        if (a.email.isEmpty() && mStore.byEmail(email) == null) a.email = email;
        if (a.token == null) a.token = Crypto.randomHex(16);
        return accountObj(a, pkg);
    }

    /** for_login "true": the e-mail must have an account; "false": it must be free. */
    private Object verifyCodesGet(Map<String, String> f) throws ApiException {
        String email = req(f, "email");
        boolean forLogin = Boolean.parseBoolean(req(f, "for_login"));
        if (!email.matches("[^@\\s]+@[^@\\s]+")) throw new ApiException(ERR_PARAM, "not an e-mail: " + email);
        boolean exists = mStore.byEmail(email) != null;
        if (forLogin && !exists) throw new ApiException(ERR_NO_ACCOUNT, "no such account");
        if (!forLogin && exists) throw new ApiException(ERR_ACCOUNT_EXISTS, "account exists");
        String code = mStore.newCode(email, CODE_TTL_MS);
        write(OUTBOX, (Instant.now() + "\t" + email + "\t" + code + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return obj();
    }

    private Object usersPasswd(Map<String, String> f) throws ApiException {
        String email = req(f, "email");
        String pwd = req(f, "pwd");
        Store.Account a = mStore.byEmail(email);
        if (a == null) throw new ApiException(ERR_NO_ACCOUNT, "no such account");
        useCode(email, f);
        mStore.setPassword(a, pwd);
        return obj();
    }

    /** Stores the fields sent; the app leaves out a null one. */
    private Object usersSetInfo(Map<String, String> f) throws ApiException {
        Store.Account a = account(f);
        int gender = optInt(f, "gender", a.gender);
        int birthday = optInt(f, "birthday", a.birthday);
        a.uname = f.getOrDefault("uname", a.uname);
        a.gender = gender;
        a.birthday = birthday;
        a.signature = f.getOrDefault("signature", a.signature);
        return obj();
    }

    /** Keeps the uploaded file; the url is relative to the server root, as the app builds image URLs. */
    private Object usersAvatar(Map<String, String> f) throws ApiException {
        Store.Account a = account(f);
        String name = a.id + "-" + Crypto.randomHex(4);
        write(AVATARS.resolve(name), req(f, "file").getBytes(StandardCharsets.ISO_8859_1));
        a.avatar = AVATAR_URL + name;
        return obj("id", a.id, "url", a.avatar);
    }

    /** Checks the code sent to the account's e-mail, which lets users/memail change it once. */
    private Object usersVemail(Map<String, String> f) throws ApiException {
        Store.Account a = account(f);
        useCode(a.email, f);
        a.emailVerified = true;
        return obj();
    }

    /** Sets a new e-mail with the code sent to it; a bound e-mail must be verified first. */
    private Object usersMemail(Map<String, String> f) throws ApiException {
        Store.Account a = account(f);
        String email = req(f, "email");
        Store.Account other = mStore.byEmail(email);
        if (other != null && other != a) throw new ApiException(ERR_ACCOUNT_EXISTS, "account exists");
        if (!a.email.isEmpty() && !a.emailVerified) throw new ApiException(ERR_AUTH_FAILED, "current e-mail not verified");
        useCode(email, f);
        a.email = email;
        a.emailVerified = false;
        return obj();
    }

    /** Decrypts the device report, files it under a device id and answers that id encrypted. */
    private Object qanalyseRpt(Map<String, String> f) throws ApiException {
        req(f, "gid");
        String pkg = req(f, "pkg");
        String json = Crypto.decryptBase64(req(f, "report"), mQcode);
        int devid;
        try {
            JsonElement e = JsonParser.parseString(json == null ? "" : json).getAsJsonObject().get("devid");
            devid = e != null && !e.isJsonNull() ? e.getAsInt() : 0;
        } catch (RuntimeException e) {
            throw new ApiException(ERR_REQUEST_FORMAT, "report does not decrypt");
        }
        Store.Account a = f.containsKey("id") || f.containsKey("token") ? account(f) : null;
        int dev = mStore.addReport(devid, a != null ? a.id : 0, pkg, json);
        return obj("res", Crypto.encryptBase64("" + dev, mQcode));
    }

    /** The product that apps.tsv promotes in this package, or id 0 and empty texts for none. */
    private Object productsPmt(Map<String, String> f) throws ApiException {
        req(f, "gid");
        Map<String, String> app = mApps.get(req(f, "pkg"));
        Map<String, String> p = app != null ? mProducts.get(app.get("promote")) : null;
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("id", p != null ? Integer.parseInt(p.get("id")) : 0);
        for (String k : new String[]{"pkg", "name", "logo", "brief", "promotion"}) {
            body.put(k, p != null ? p.get(k) : "");
        }
        return body;
    }

    /** The group's assets of the asked types (a JSON array of names), in the order of groups.tsv. */
    private Object groupsAssets(Map<String, String> f) throws ApiException {
        String gid = req(f, "gid");
        req(f, "lang");
        List<String> types;
        try {
            types = List.of(mGson.fromJson(req(f, "types"), String[].class));
        } catch (RuntimeException e) {
            throw new ApiException(ERR_PARAM, "types is not a JSON array of names");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, String> r : mGroupAssets) {
            if (!r.get("gid").equals(gid) || !types.contains(r.get("type"))) continue;
            list.add(obj("type", r.get("type"), "content", r.get("content"),
                    "value", Integer.parseInt(r.get("value")), "epoch", Integer.parseInt(r.get("epoch"))));
        }
        return list;
    }

    /** The maker's products but the asking app, numbered in the order of products.tsv. */
    private Object productsPdtList(Map<String, String> f) throws ApiException {
        int gid = reqInt(f, "gid");
        String lang = req(f, "lang");
        String pkg = req(f, "pkg");
        req(f, "platform");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, String> p : mProducts.values()) {
            if (p.get("pkg").equals(pkg)) continue;
            list.add(obj("id", Integer.parseInt(p.get("id")), "sn", list.size() + 1, "pkg", p.get("pkg"),
                    "name", p.get("name"), "logo", p.get("logo"), "brief", p.get("brief"), "promotion", p.get("promotion")));
        }
        return obj("lang", lang, "gid", gid, "list", list);
    }

    /**
     * All currencies named in the asked language (English names for a language the data lacks,
     * still tagged with the asked language, which is what the app looks them up by), when any row
     * changed after epc; else none.
     */
    private Object currenciesUpdate(Map<String, String> f) throws ApiException {
        String lang = req(f, "lang").toLowerCase(Locale.ROOT);
        req(f, "tkn");
        int epc = reqInt(f, "epc");
        int col = mLangs.contains(lang) ? mLangs.indexOf(lang) : mLangs.indexOf(DEFAULT_LANG);
        List<Map<String, Object>> list = new ArrayList<>();
        boolean changed = false;
        for (int i = 0; i < mCurrencies.size(); i++) {
            Map<String, String> r = mCurrencies.get(i);
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("id", col * 1000 + i + 1);
            c.put("code", r.get("code"));
            c.put("name", r.get(mLangs.get(col)));
            c.put("lang", lang);
            c.put("sn", i + 1);
            int updatedAt = Integer.parseInt(r.get("updatedAt"));
            c.put("createdAt", Integer.parseInt(r.get("createdAt")));
            c.put("updatedAt", updatedAt);
            changed |= updatedAt > epc;
            list.add(c);
        }
        return changed ? list : List.of();
    }

    /** All rates when any is newer than epc; else none. */
    private Object xratesUpdate(Map<String, String> f) throws ApiException {
        req(f, "tkn");
        int epc = reqInt(f, "epc");
        List<Map<String, Object>> list = new ArrayList<>();
        boolean changed = false;
        for (int i = 0; i < mXrates.size(); i++) {
            Map<String, String> r = mXrates.get(i);
            int ts = Integer.parseInt(r.get("timestamp"));
            Map<String, Object> x = new LinkedHashMap<>();
            x.put("id", i + 1);
            x.put("timestamp", ts);
            x.put("base_code", r.get("base_code"));
            x.put("to_code", r.get("to_code"));
            x.put("rate", Double.parseDouble(r.get("rate")));
            x.put("createdAt", ts);
            x.put("updatedAt", ts);
            changed |= ts > epc;
            list.add(x);
        }
        return changed ? list : List.of();
    }

    /** The currency of the city (for regions such as Hong Kong) or else of the country. */
    private Object currenciesGetCode(Map<String, String> f) throws ApiException {
        req(f, "tkn");
        String city = f.getOrDefault("city", "").trim().toLowerCase(Locale.ROOT);
        String country = f.getOrDefault("country", "").trim().toLowerCase(Locale.ROOT);
        if (city.isEmpty() && country.isEmpty()) throw new ApiException(ERR_PARAM, "missing field: country");
        String code = mCountries.containsKey(city) ? mCountries.get(city) : mCountries.get(country);
        if (code == null) throw new ApiException(ERR_NOT_EXIST, "no currency for " + (country.isEmpty() ? f.get("city") : f.get("country")));
        return obj("currency_code", code);
    }

    /**
     * A TSV file: lines starting with # are comments, the first other line names the columns,
     * "-" stands for an empty value.
     */
    private static List<Map<String, String>> readTable(File dir, String name) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] head = null;
        for (String line : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] cells = line.split("\t", -1);
            if (head == null) {
                head = cells;
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < head.length; i++) {
                String v = i < cells.length ? cells[i].trim() : "";
                row.put(head[i], v.equals("-") ? "" : v);
            }
            rows.add(row);
        }
        if (rows.isEmpty()) throw new IOException("no rows in " + new File(dir, name));
        return rows;
    }

    private static String readQcode(File manifest) throws IOException {
        try {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest)
                    .getElementsByTagName("meta-data");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                if ("qanalyse.QCODE".equals(e.getAttribute("android:name"))) return e.getAttribute("android:value");
            }
        } catch (Exception e) {
            throw new IOException("cannot read " + manifest + ": " + e.getMessage(), e);
        }
        throw new IOException("no qanalyse.QCODE in " + manifest);
    }

    private static void log(String msg) {
        if (DEBUG) System.err.println(TAG + ": " + msg);
    }
}
