// Stand-in for the app's server: its in-memory store of accounts and devices.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Accounts (e-mail, salted password hash, token, profile, settings per package), verification
 * codes per e-mail and analytics devices with their reports. Lives as long as the server; all
 * methods are synchronized.
 */
class Store {
    /** One account; only the store reads or changes it. */
    static class Account {
        int id;
        String email, salt, hash, token;
        String type = "", siid = "", sitoken = "", siname = "", siavatar = "";
        String uname = "", phone = "", signature = "", avatar = "", scode = "";
        int sigender, gender, birthday;
        /** Set by users/vemail, needed once by users/memail to change a bound e-mail. */
        boolean emailVerified;
        final Map<String, String> params = new HashMap<>();
    }

    /** One decrypted analytics report. */
    record Report(int accountId, String pkg, String json) {
    }

    /** A verification code sent to an e-mail; expires in epoch millis. */
    record Code(String code, long expires, boolean used) {
    }

    private final Map<Integer, Account> mAccounts = new HashMap<>();
    private final Map<Integer, List<Report>> mDevices = new HashMap<>();
    private final Map<String, Code> mCodes = new HashMap<>();
    private int mNextAccountId = 10001;
    private int mNextDeviceId = 1;

    /**
     * Returns the new account, or null when the e-mail is taken. The e-mail may be "" and the
     * password (as the app sends it, md5 hex) null for an account made by a third-party sign-in.
     */
    synchronized Account createAccount(String email, String password) {
        if (byEmail(email) != null) return null;
        Account a = new Account();
        a.id = mNextAccountId++;
        a.email = email;
        if (password != null) setPassword(a, password);
        a.token = Crypto.randomHex(16);
        mAccounts.put(a.id, a);
        return a;
    }

    synchronized void setPassword(Account a, String password) {
        a.salt = Crypto.randomHex(16);
        a.hash = Crypto.hashPassword(a.salt, password);
    }

    synchronized boolean checkPassword(Account a, String password) {
        return a.hash != null && MessageDigest.isEqual(a.hash.getBytes(StandardCharsets.UTF_8),
                Crypto.hashPassword(a.salt, password).getBytes(StandardCharsets.UTF_8));
    }

    /** The account with this e-mail (any case), null for none or for "". */
    synchronized Account byEmail(String email) {
        for (Account a : mAccounts.values()) {
            if (!email.isEmpty() && a.email.equalsIgnoreCase(email)) return a;
        }
        return null;
    }

    /** The account made by the sign-in of this type ("wx", "gg", "qq") and id, or null. */
    synchronized Account bySignIn(String type, String siid) {
        for (Account a : mAccounts.values()) {
            if (a.type.equals(type) && a.siid.equals(siid)) return a;
        }
        return null;
    }

    synchronized void remove(Account a) {
        mAccounts.remove(a.id);
    }

    /** Makes, keeps and returns a new 6-digit code for the e-mail, valid for ttlMillis. */
    synchronized String newCode(String email, long ttlMillis) {
        String code = String.format("%06d", Long.parseLong(Crypto.randomHex(4), 16) % 1000000);
        mCodes.put(email.toLowerCase(Locale.ROOT), new Code(code, System.currentTimeMillis() + ttlMillis, false));
        return code;
    }

    /** The last code sent to the e-mail (used or not), null for none. */
    synchronized Code code(String email) {
        return mCodes.get(email.toLowerCase(Locale.ROOT));
    }

    synchronized void useCode(String email) {
        Code c = code(email);
        mCodes.put(email.toLowerCase(Locale.ROOT), new Code(c.code(), c.expires(), true));
    }

    synchronized String tokenOf(int id) {
        Account a = mAccounts.get(id);
        return a == null ? null : a.token;
    }

    /** The account with this id when the token is its token, else null. */
    synchronized Account account(int id, String token) {
        Account a = mAccounts.get(id);
        if (a == null || a.token == null || token == null) return null;
        boolean same = MessageDigest.isEqual(a.token.getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8));
        return same ? a : null;
    }

    /** The account's settings string for the package, "" when it has none. */
    synchronized String paramsOf(Account a, String pkg) {
        return a.params.getOrDefault(pkg, "");
    }

    synchronized void setParams(Account a, String pkg, String params) {
        a.params.put(pkg, params);
    }

    /**
     * Files the report under the device id the app sent (devid above 0), or under a new id, and
     * returns that id.
     */
    synchronized int addReport(int devid, int accountId, String pkg, String json) {
        int id = devid > 0 ? devid : mNextDeviceId;
        mNextDeviceId = Math.max(mNextDeviceId, id + 1);
        mDevices.computeIfAbsent(id, k -> new ArrayList<>()).add(new Report(accountId, pkg, json));
        return id;
    }
}
