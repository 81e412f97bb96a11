// Stand-in for the app's server: a small working replacement that answers the app's API on 127.0.0.1.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The app's API: POST form fields to {@code /api/<path>}, answer {@code {"code":0,"error":"","body":...}},
 * errors with the codes the app's SHttpApi knows. Reads its tables from stubs/server/data (or the
 * folder in the system property {@code stubserver.data}) and the analytics key {@code qanalyse.QCODE}
 * from src/main/AndroidManifest.xml beside it. Threads are daemons; tests start one per class.
 */
public class ApiServer {
    private static final String TAG = "ApiServer";
    private static final boolean DEBUG = Boolean.getBoolean("stubserver.debug");

    static final int ERR_UNKNOWN = 100000;
    static final int ERR_REQUEST_FORMAT = 100001;
    static final int ERR_PARAM = 100002;
    static final int ERR_NOT_EXIST = 100003;
    static final int ERR_ACCESS_DENIED = 100007;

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
    private final Map<String, Map<String, String>> mProducts = new HashMap<>();
    private final List<Map<String, String>> mCurrencies;
    private final List<String> mLangs = new ArrayList<>();
    private final List<Map<String, String>> mXrates;
    private final Map<String, String> mCountries = new HashMap<>();
    private HttpServer mServer;
    private ExecutorService mExecutor;

    private ApiServer(File dataDir) throws IOException {
        for (Map<String, String> r : readTable(dataDir, "apps.tsv")) mApps.put(r.get("pkg"), r);
        for (Map<String, String> r : readTable(dataDir, "products.tsv")) mProducts.put(r.get("id"), r);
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
        mEndpoints.put("currencies/update", this::currenciesUpdate);
        mEndpoints.put("xrates/update", this::xratesUpdate);
        mEndpoints.put("currencies/getCode", this::currenciesGetCode);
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

    /** Makes an account and returns its id (0 when the e-mail is taken). */
    public int createAccount(String email, String password) {
        return mStore.createAccount(email, password);
    }

    /** The account's current token, null for an unknown id. */
    public String tokenOf(int id) {
        return mStore.tokenOf(id);
    }

    /** Starts the server, prints its prefix and runs until killed. */
    public static void main(String[] args) throws Exception {
        ApiServer s = start();
        System.out.println(s.apiUrlPrefix());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, Object> resp = new LinkedHashMap<>();
        String path = ex.getRequestURI().getPath();
        try {
            Endpoint e = path.startsWith("/api/") ? mEndpoints.get(path.substring(5)) : null;
            if (e == null) throw new ApiException(ERR_NOT_EXIST, "unknown path: " + path);
            if (!"POST".equals(ex.getRequestMethod())) throw new ApiException(ERR_REQUEST_FORMAT, "POST only");
            Object body = e.answer(readForm(ex));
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

    private static Map<String, String> readForm(HttpExchange ex) throws IOException, ApiException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (type != null && type.startsWith("multipart/")) throw new ApiException(ERR_REQUEST_FORMAT, "multipart not accepted here");
        Map<String, String> f = new HashMap<>();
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
