// Stand-in for the app's server: its in-memory store of accounts and devices.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Accounts (e-mail, salted password hash, token, settings per package) and analytics devices with
 * their reports. Lives as long as the server; all methods are synchronized.
 */
class Store {
    /** One account; only the store reads or changes it. */
    static class Account {
        int id;
        String email, salt, hash, token;
        final Map<String, String> params = new HashMap<>();
    }

    /** One decrypted analytics report. */
    record Report(int accountId, String pkg, String json) {
    }

    private final Map<Integer, Account> mAccounts = new HashMap<>();
    private final Map<Integer, List<Report>> mDevices = new HashMap<>();
    private int mNextAccountId = 10001;
    private int mNextDeviceId = 1;

    /** Returns the new account's id, or 0 when the e-mail is taken. */
    synchronized int createAccount(String email, String password) {
        for (Account a : mAccounts.values()) {
            if (a.email.equalsIgnoreCase(email)) return 0;
        }
        Account a = new Account();
        a.id = mNextAccountId++;
        a.email = email;
        a.salt = Crypto.randomHex(16);
        a.hash = Crypto.hashPassword(a.salt, password);
        a.token = Crypto.randomHex(16);
        mAccounts.put(a.id, a);
        return a.id;
    }

    synchronized String tokenOf(int id) {
        Account a = mAccounts.get(id);
        return a == null ? null : a.token;
    }

    /** The account with this id when the token is its token, else null. */
    synchronized Account account(int id, String token) {
        Account a = mAccounts.get(id);
        if (a == null || token == null) return null;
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
