/*
 * A single shared access layer over the app's local database, which holds currency names per
 * language, per-currency usage counts, downloaded exchange rates, saved conversion records and
 * user cards. Rows arrive as string maps; the make* helpers turn them into Currency, XRate, Record
 * and Card objects, and the add/edit/update methods turn objects back into maps. Currencies and
 * rates are cached in two maps keyed by code, and the rate cache is emptied whenever the rates are
 * replaced. Each individual query runs inside a block synchronized on the instance.
 */
package com.velsadex.exchangerates;

import android.content.Context;

import com.velsadex.slib.android.SShare;
import com.velsadex.slib.db.SDbQuery;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.platform.SDCBase;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

class DataController extends SDCBase {
    private static final String TAG = "DataController";
    private static final boolean DEBUG = false;

    private static final String TBL_CURRENCIES = "currencies";
    private static final String TBL_CURCOUNTS = "cur_counts";
    private static final String TBL_XRATES = "xrates";
    private static final String TBL_RECORDS = "records";
    private static final String TBL_CARDS = "cards";

    /**
     * The note limit in characters. The notes column is declared as varchar of twice this value,
     * 40.
     */
    static final int NOTE_LENGTH_MAX = 20;

    /**
     * Every table has an autoincrement id plus created_at and updated_at stored as int epoch
     * values. Rates use double(16,6) columns, while amounts are kept as varchar(32) text and
     * parsed back as doubles.
     */
    private final DbInfo DB_INFO = new DbInfo(
            "slf.exchangerates", 1,
            new TableEntry[]{
                    new TableEntry(TBL_CURRENCIES, "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                            "code varchar(3) NOT NULL, " +
                            "name varchar(60) NOT NULL, " +
                            "lang varchar(10) NOT NULL, " +
                            "sn int(11) NOT NULL, " +
                            "created_at int(11) NOT NULL, " +
                            "updated_at int(11) NOT NULL"),
                    new TableEntry(TBL_CURCOUNTS, "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                            "code varchar(3) NOT NULL, " +
                            "count int(11) NOT NULL, " +
                            "created_at int(11) NOT NULL, " +
                            "updated_at int(11) NOT NULL"),
                    new TableEntry(TBL_XRATES, "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                            "timestamp int(11) NOT NULL, " +
                            "base_code varchar(3) NOT NULL, " +
                            "to_code varchar(3) NOT NULL, " +
                            "rate double(16,6) NOT NULL, " +
                            "created_at int(11) NOT NULL, " +
                            "updated_at int(11) NOT NULL"),
                    new TableEntry(TBL_RECORDS, "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                            "usr_id int(11) NOT NULL DEFAULT 0, " +
                            "timestamp int(11) NOT NULL, " +
                            "base_code varchar(3) NOT NULL, " +
                            "to_code varchar(3) NOT NULL, " +
                            "rate double(16,6) NOT NULL, " +
                            "amount varchar(32) NOT NULL, " +
                            "note varchar(" + NOTE_LENGTH_MAX*2 + "), " +
                            "flag varchar(3) NULL DEFAULT ` `, " +
                            "created_at int(11) NOT NULL, " +
                            "updated_at int(11) NOT NULL"),
                    new TableEntry(TBL_CARDS, "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                            "usr_id int(11) NOT NULL DEFAULT 0, " +
                            "auto_loc int(8) NOT NULL, " +
                            "base_code varchar(3) NULL, " +
                            "to_code varchar(3) NULL, " +
                            "amount varchar(32) NOT NULL, " +
                            "formula varchar(400), " +
                            "flag varchar(3) NULL DEFAULT ` `, " +
                            "created_at int(11) NOT NULL, " +
                            "updated_at int(11) NOT NULL")
            },
            new IndexEntry[0], new TableEntry[0][], new IndexEntry[0][]
    );

    /**
     * Created on the first getInstance call and then reused, so the context passed to later calls
     * is ignored.
     */
    static private DataController sDataController = null;

    /**
     * Both caches are keyed by currency code. mCurrencyPool is filled by picker loads and
     * getCurrency, and mXratePool is filled by getXrate.
     */
    private final HashMap<String, Currency> mCurrencyPool = new HashMap<>();
    private final HashMap<String, XRate> mXratePool = new HashMap<>();

    private DataController(Context context) {
        log("new data controller");
        // With a null context the database is never initialised, yet getInstance still keeps this
        // instance as the singleton.
        if (context == null) {
            return;
        }
        initDb(context);
    }

    static DataController getInstance(Context context) {
        if (sDataController == null) {
            sDataController = new DataController(context);
        }

        return sDataController;
    }

    @Override
    protected DbInfo getDbInfo() {
        return DB_INFO;
    }

    /**
     * Builds the currency-picker list. It reads up to six most-used codes from cur_counts, then
     * reads the currencies in the app language, filtered by keyword and sorted by name.
     * makeCurrencyItemList merges the two lists.
     */
    List<SListViewItem> getCurrencies(Context context, String keyword) {
        List<String> freqList = new ArrayList<>();
        List<HashMap<String, String>> data = mDb.table(TBL_CURCOUNTS).orderBy("count", "desc").limit(6).get();
        for (int i = 0; i < data.size(); i++) {
            HashMap<String, String> item = data.get(i);
            String code = "";
            try {
                // If the code cannot be read, code stays empty and the row is skipped.
                code = mapGet(item, "code");
            } catch (Exception e) {
                log("Exception:" + e.getMessage());
            }
            if (!code.isEmpty()) {
                freqList.add(code);
            }
        }
        log("freqList size: " + freqList.size());
        String lang = SAppInfo.getLang();
        SDbQuery.Query query = mDb.table(TBL_CURRENCIES).where("lang", "=", lang);
        if (keyword != null && (!keyword.isEmpty())) {
            // The null-column where calls wrap the two LIKE tests in parentheses joined by OR, so
            // the keyword is ANDed with the language filter. The keyword matches substrings of the
            // code or the name; for example, "US" matches USD.
            query = query.where(null, " AND (", "")
                    .where("code", "LIKE", "%" + keyword + "%")
                    .where(null, " OR ", "")
                    .where("name", "LIKE", "%" + keyword + "%")
                    .where(null, ")", "");
        }
        List<HashMap<String, String>> list;
        synchronized (this) {
            list = query.orderBy("name", "asc").get();
        }
        log("list size: " + list.size());

        return makeCurrencyItemList(context, freqList, list);
    }

    /**
     * Turns each row into a normal item and caches its currency. tmpList collects the frequent
     * codes that actually appear in the filtered rows, so a keyword search shows only the matching
     * frequent currencies.
     */
    private List<SListViewItem> makeCurrencyItemList(Context context, List<String> freqList, List<HashMap<String, String>> list) {
        List<String> tmpList = new ArrayList<>();
        List<SListViewItem> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Currency currency = makeCurrency(list.get(i));
            if (currency != null) {
                CurrencyItem item = new CurrencyItem();
                item.currency = currency;
                result.add(item);
                mCurrencyPool.put(currency.code, currency);
                if (freqList.contains(currency.code)) {
                    tmpList.add(currency.code);
                }
            }
        }
        // Walks backwards so that remove(i) does not shift entries not yet visited. The caller's
        // freqList is modified in place.
        for (int i = freqList.size()-1; i >= 0; i--) {
            if (!tmpList.contains(freqList.get(i))) {
                freqList.remove(i);
            }
        }
        // For two frequent codes A and B over N rows, the result becomes [frequent label, A, B,
        // all label, row1..rowN]. index tracks the next insert slot, starting just after the first
        // label. The frequent entries keep the usage order from cur_counts and reuse the pooled
        // Currency objects.
        if (freqList.size() > 0) {
            int index = 1;
            String label = context.getString(R.string.freq_currencies);
            CurrencyItem item = new CurrencyItem(label);
            result.add(0, item);
            for (String code: freqList) {
                item = new CurrencyItem();
                item.currency = mCurrencyPool.get(code);
                result.add(index, item);
                index++;
            }
            label = context.getString(R.string.all_currencies);
            item = new CurrencyItem(label);
            result.add(index, item);
        }
        return result;
    }

    /**
     * Any exception from mapGet or a number parse makes the row yield null, which callers skip or
     * leave uncached.
     */
    private Currency makeCurrency(HashMap<String, String> item) {
        if (item == null) {
            return null;
        }
        try {
            Currency currency = new Currency();
            currency.id = Integer.parseInt(mapGet(item, "id"));
            currency.code = mapGet(item, "code");
            currency.name = mapGet(item, "name");
            currency.lang = mapGet(item, "lang");
            currency.sn = Integer.parseInt(mapGet(item, "sn"));
            currency.createdAt = Integer.parseInt(mapGet(item, "created_at"));
            currency.updatedAt = Integer.parseInt(mapGet(item, "updated_at"));
            return currency;
        } catch (Exception e) {
            log("Exception:" + e.getMessage());
        }
        return null;
    }

    /**
     * Reads the stored count and then either updates it or inserts a first row with count 1. The
     * read and the write are separate synchronized steps.
     */
    void incCurrencyUseCount(String code) {
        String countStr;
        synchronized (this) {
            countStr = mDb.table(TBL_CURCOUNTS).where("code", "=", code).value("count");
        }
        HashMap<String, String> item = new HashMap<>();
        if (countStr != null && (!countStr.isEmpty())) {
            int count = 0;
            try {
                // An unparsable stored count restarts from 0, so it is written back as 1.
                count = Integer.parseInt(countStr);
            } catch (Exception e) {
                log("Exception:" + e.getMessage());
            }
            count++;
            item.put("count", "" + count);
            synchronized (this) {
                mDb.table(TBL_CURCOUNTS).where("code", "=", code).update(item);
            }
        } else {
            item.put("code", code);
            item.put("count", "" + 1);
            item.put("created_at", "" + SDateTime.getEpochTime());
            item.put("updated_at", "" + 0);
            synchronized (this) {
                mDb.table(TBL_CURCOUNTS).insert(item);
            }
        }
    }

    /**
     * Only rows in the current app language count, so switching the language can change the
     * result.
     */
    int getCurrenciesTimeStamp() {
        int result;
        synchronized (this) {
            result = mDb.table(TBL_CURRENCIES).where("lang", "=", SAppInfo.getLang()).max("updated_at");
        }
        log("getCurrenciesTimeStamp " + result);
        return result;
    }

    /**
     * Replaces the whole table, covering every language, with the given array. Null or empty input
     * leaves the stored rows untouched. mCurrencyPool is not cleared here, so cached Currency
     * objects keep their old fields until the pool entry is replaced.
     */
    void updateCurrencies(Currency[] currencies) {
        if (currencies != null && currencies.length > 0) {
            synchronized (this) {
                mDb.table(TBL_CURRENCIES).delete();
            }
            List<HashMap<String, String>> list = new ArrayList<>();
            for (Currency currency: currencies) {
                HashMap<String, String> item = new HashMap<>();
                item.put("id", "" + currency.id);
                item.put("code", currency.code);
                item.put("name", currency.name);
                item.put("lang", currency.lang);
                item.put("sn", "" + currency.sn);
                item.put("created_at", "" + currency.createdAt);
                item.put("updated_at", "" + currency.updatedAt);
                list.add(item);
            }
            synchronized (this) {
                mDb.table(TBL_CURRENCIES).insert(list);
            }
        }
    }

    /**
     * Reads the database on every call without touching mCurrencyPool, and returns whatever
     * value() yields when no row matches.
     */
    String getCurrencyName(String code) {
        String lang = SAppInfo.getLang();
        String result;
        synchronized (this) {
            result = mDb.table(TBL_CURRENCIES).where("lang", "=", lang)
                    .where("code", "=", code)
                    .value("name");
        }
        return result;
    }

    Currency getCurrency(String code) {
        if (code == null || code.isEmpty()) {
            return null;
        }

        // Only a found currency is cached, so a code missing before the first download is looked
        // up again afterwards.
        Currency currency = mCurrencyPool.get(code);
        if (currency == null) {
            String lang = SAppInfo.getLang();
            HashMap<String, String> data;
            synchronized (this) {
                data = mDb.table(TBL_CURRENCIES).where("lang", "=", lang)
                        .where("code", "=", code)
                        .first();
            }
            currency = makeCurrency(data);
            if (currency != null) mCurrencyPool.put(code, currency);
        }

        return currency;
    }

    /**
     * Returns the latest rate timestamp across all rows, whatever their base currency.
     */
    int getXratesTimeStamp() {
        int result;
        synchronized (this) {
            result = mDb.table(TBL_XRATES).max("timestamp");
        }
        log("getXratesTimeStamp " + result);
        return result;
    }

    /**
     * Unlike updateCurrencies, this deletes the stored rates even when the array is empty, leaving
     * the table empty. A null array throws after the delete has already run.
     */
    void updateXrates(XRate[] xrates) {
        synchronized (this) {
            mDb.table(TBL_XRATES).delete();
        }
        List<HashMap<String, String>> list = new ArrayList<>();
        for (XRate xrate: xrates) {
            HashMap<String, String> item = new HashMap<>();
            item.put("id", "" + xrate.id);
            item.put("timestamp", "" + xrate.timestamp);
            item.put("base_code", xrate.base_code);
            item.put("to_code", xrate.to_code);
            // Rates are formatted with six decimals and a dot separator regardless of device
            // locale; for example, 7.1234567 becomes "7.123457". This matches the column precision
            // and lets makeXrate's Double.parseDouble read the value back.
            item.put("rate", "" + new DecimalFormat("0.000000", DecimalFormatSymbols.getInstance(Locale.US)).format(xrate.rate));
            item.put("created_at", "" + xrate.createdAt);
            item.put("updated_at", "" + xrate.updatedAt);
            list.add(item);
        }
        synchronized (this) {
            mDb.table(TBL_XRATES).insert(list);
        }
        // Cleared after the insert, so the next getXrate for any code reads the new rows.
        mXratePool.clear();
    }

    /**
     * Looks up by target code only; the newest row by updated_at wins. Only non-null results are
     * cached, and updateXrates clears the cache.
     */
    XRate getXrate(String code) {
        log("getXrate " + code);
        if (code == null || code.isEmpty()) {
            return null;
        }
        XRate xrate = mXratePool.get(code);
        if (xrate == null) {
            log("getXrate load from DB: " + code);
            HashMap<String, String> data;
            synchronized (this) {
                data = mDb.table(TBL_XRATES).where("to_code", "=", code)
                        .orderBy("updated_at", "desc")
                        .first();
            }
            xrate = makeXrate(data);
            if (xrate != null) {
                log("getXrate " + xrate.rate);
                mXratePool.put(code, xrate);
            }
        } else {
            log("getXrate " + xrate.rate);
        }

        return xrate;
    }

    /**
     * Same pattern as makeCurrency: any read or parse failure gives null, and getXrate then caches
     * nothing.
     */
    private XRate makeXrate(HashMap<String, String> item) {
        if (item == null) {
            return null;
        }
        try {
            XRate xrate = new XRate();
            xrate.id = Integer.parseInt(mapGet(item, "id"));
            xrate.timestamp = Integer.parseInt(mapGet(item, "timestamp"));
            xrate.base_code = mapGet(item, "base_code");
            xrate.to_code = mapGet(item, "to_code");
            xrate.rate = Double.parseDouble(mapGet(item, "rate"));
            xrate.createdAt = Integer.parseInt(mapGet(item, "created_at"));
            xrate.updatedAt = Integer.parseInt(mapGet(item, "updated_at"));
            return xrate;
        } catch (Exception e) {
            log("Exception:" + e.getMessage());
        }
        return null;
    }

    /**
     * Rows flagged "-" or "!" are hidden. The rest, including the "+" rows written by addRecord,
     * are listed newest first by creation time.
     */
    List<SListViewItem> getRecords() {
        List<HashMap<String, String>> list;
        synchronized (this) {
            list = mDb.table(TBL_RECORDS)
                    .where("flag", "!=", "-")
                    .where("flag", "!=", "!")
                    .orderBy("created_at", "desc")
                    .get();
        }
        log("list size: " + list.size());

        return makeRecordItemList(list);
    }

    /**
     * Rows that fail to parse are dropped. Each RecordItem gets this controller.
     */
    private List<SListViewItem> makeRecordItemList(List<HashMap<String, String>> list) {
        List<SListViewItem> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Record record = makeRecord(list.get(i));
            if (record != null) {
                RecordItem item = new RecordItem(this);
                item.record = record;
                result.add(item);
            }
        }
        return result;
    }

    /**
     * amount is stored as text and parsed here as a double, like rate. A bad value in any column
     * drops the whole record.
     */
    private Record makeRecord(HashMap<String, String> item) {
        if (item == null) {
            return null;
        }
        try {
            Record record = new Record();
            record.id = Integer.parseInt(mapGet(item, "id"));
            record.usrId = Integer.parseInt(mapGet(item, "usr_id"));
            record.timestamp = Integer.parseInt(mapGet(item, "timestamp"));
            record.base_code = mapGet(item, "base_code");
            record.to_code = mapGet(item, "to_code");
            record.rate = Double.parseDouble(mapGet(item, "rate"));
            record.amount = Double.parseDouble(mapGet(item, "amount"));
            record.note = mapGet(item, "note");
            record.flag = mapGet(item, "flag");
            record.createdAt = Integer.parseInt(mapGet(item, "created_at"));
            record.updatedAt = Integer.parseInt(mapGet(item, "updated_at"));
            return record;
        } catch (Exception e) {
            log("Exception:" + e.getMessage());
        }
        return null;
    }

    /**
     * Saves a snapshot of a card's conversion as a new record with an empty note and flag "+".
     * created_at is the current epoch time, not the card's.
     */
    void addRecord(Card card) {
        if (card == null) {
            return;
        }

        HashMap<String, String> item = new HashMap<>();
        item.put("usr_id", "" + card.usrId);
        item.put("timestamp", "" + card.timestamp);
        item.put("base_code", card.base_code);
        item.put("to_code", card.to_code);
        // Doubles are concatenated with Java's default formatting, so small values can be stored
        // in exponent form, such as "1.0E-5"; Double.parseDouble in makeRecord still reads them.
        item.put("rate", "" + card.rate);
        item.put("amount", "" + card.amount);
        item.put("note", "");
        item.put("flag", "+");
        item.put("created_at", "" + SDateTime.getEpochTime());
        item.put("updated_at", "" + 0);
        synchronized (this) {
            mDb.table(TBL_RECORDS).insert(item);
        }
    }

    /**
     * Overwrites every column of the row whose id matches, including created_at and updated_at as
     * the caller holds them.
     */
    void editRecord(Record record) {
        if (record == null) {
            return;
        }
        HashMap<String, String> item = new HashMap<>();
        item.put("usr_id", "" + record.usrId);
        item.put("timestamp", "" + record.timestamp);
        item.put("base_code", record.base_code);
        item.put("to_code", record.to_code);
        item.put("rate", "" + record.rate);
        item.put("amount", "" + record.amount);
        item.put("note", record.note);
        item.put("flag", record.flag);
        item.put("created_at", "" + record.createdAt);
        item.put("updated_at", "" + record.updatedAt);
        synchronized (this) {
            mDb.table(TBL_RECORDS).where("id", "=", "" + record.id).update(item);
        }
    }

    /**
     * A hard delete by id, unlike the flag-based hiding that getRecords applies.
     */
    void removeRecord(Record record) {
        if (record == null) {
            return;
        }

        synchronized (this) {
            mDb.table(TBL_RECORDS).where("id", "=", "" + record.id).delete();
        }
    }

    /**
     * Returns null when no row exists or it fails to parse.
     */
    Card getCard(int id) {
        HashMap<String, String> item;
        synchronized (this) {
            item = mDb.table(TBL_CARDS).where("id", "=", "" + id).first();
        }
        return makeCard(item);
    }

    /**
     * Sorted by auto_loc first, so the location card leads, then by creation time.
     */
    List<Integer> getCardIds() {
        List<SDbQuery.OrderClause> oderClauses = new ArrayList<>();
        oderClauses.add(new SDbQuery.OrderClause("auto_loc", "desc"));
        oderClauses.add(new SDbQuery.OrderClause("created_at", "asc"));
        List<HashMap<String, String>> list;
        synchronized (this) {
            list = mDb.table(TBL_CARDS).orderBy(oderClauses).get();
        }
        return makeCardIds(list);
    }

    /**
     * Keeps at most ten positive ids in query order. Rows after the tenth are dropped, and rows
     * with unparsable ids are skipped.
     */
    private List<Integer> makeCardIds(List<HashMap<String, String>> list) {
        List<Integer> idList = new ArrayList<>();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                HashMap<String, String> item = list.get(i);
                try {
                    int id = Integer.parseInt(mapGet(item, "id"));
                    if (id > 0 && idList.size() < 10) {
                        idList.add(id);
                    }
                } catch (Exception e) {
                    log("Exception:" + e.getMessage());
                }
            }
        }
        return idList;
    }

    /**
     * A card counts as activated if it follows location (auto_loc > 0) or has both a base code and
     * a target code set.
     */
    boolean isCardActivated(int id) {
        HashMap<String, String> item;
        synchronized (this) {
            item = mDb.table(TBL_CARDS).where("id", "=", "" + id).first();
        }
        boolean result = false;
        try {
            String to_code = mapGet(item, "to_code");
            String base_code = mapGet(item, "base_code");
            int auto_loc = Integer.parseInt(mapGet(item, "auto_loc"));
            if (auto_loc > 0) {
                result = true;
            } else if ((to_code != null && (!to_code.isEmpty())) && (base_code != null && (!base_code.isEmpty()))) {
                result = true;
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * True if at least one card row has auto_loc above zero. The id lookup and the check both stay
     * inside the lock.
     */
    boolean hasAutoLocCard() {
        synchronized (this) {
            String id = mDb.table(TBL_CARDS).where("auto_loc", ">", "0").value("id");
            return id != null && !id.isEmpty();
        }
    }

    /**
     * calcRate is called with this controller before the card is returned, so an exception there
     * also makes the result null.
     */
    private Card makeCard(HashMap<String, String> item) {
        if (item == null) {
            return null;
        }
        try {
            Card card = new Card();
            card.id = Integer.parseInt(mapGet(item, "id"));
            card.usrId = Integer.parseInt(mapGet(item, "usr_id"));
            card.autoLoc = Integer.parseInt(mapGet(item, "auto_loc"));
            card.base_code = mapGet(item, "base_code");
            card.to_code = mapGet(item, "to_code");
            card.amount = Double.parseDouble(mapGet(item, "amount"));
            card.formula = mapGet(item, "formula");
            card.flag = mapGet(item, "flag");
            card.createdAt = Integer.parseInt(mapGet(item, "created_at"));
            card.updatedAt = Integer.parseInt(mapGet(item, "updated_at"));
            card.calcRate(this);
            return card;
        } catch (Exception e) {
            log("Exception:" + e.getMessage());
        }
        return null;
    }

    /**
     * Inserts a new row with updated_at 0 and writes the id returned by insert back into card.id.
     * If that id does not parse as a number, card.id keeps its previous value.
     */
    void addCard(Card card) {
        if (card == null) {
            return;
        }

        HashMap<String, String> item = new HashMap<>();
        item.put("usr_id", "" + card.usrId);
        item.put("auto_loc", "" + card.autoLoc);
        item.put("base_code", card.base_code);
        item.put("to_code", card.to_code);
        item.put("amount", "" + card.amount);
        item.put("formula", card.formula);
        item.put("flag", card.flag);
        item.put("created_at", "" + card.createdAt);
        item.put("updated_at", "" + 0);
        String strId;
        synchronized (this) {
            strId = mDb.table(TBL_CARDS).insert(item);
        }
        log("addCard strId " + strId);
        log(strId);
        try {
            card.id = Integer.parseInt(strId);
            log("addCard done: " + card.id);
        } catch (Exception e) {
            log("Exception:" + e.getMessage());
        }
    }

    /**
     * A full overwrite by card.id, like editRecord, so every field of the object must hold the
     * value to be stored.
     */
    void editCard(Card card) {
        if (card == null) {
            return;
        }
        HashMap<String, String> item = new HashMap<>();
        item.put("usr_id", "" + card.usrId);
        item.put("auto_loc", "" + card.autoLoc);
        item.put("base_code", card.base_code);
        item.put("to_code", card.to_code);
        item.put("amount", "" + card.amount);
        item.put("formula", card.formula);
        item.put("flag", card.flag);
        item.put("created_at", "" + card.createdAt);
        item.put("updated_at", "" + card.updatedAt);
        synchronized (this) {
            mDb.table(TBL_CARDS).where("id", "=", "" + card.id).update(item);
        }
    }

    void removeCard(int id) {
        synchronized (this) {
            mDb.table(TBL_CARDS).where("id", "=", "" + id).delete();
        }
    }

    /**
     * Opens a share of the localized title and text through SShare, without touching the database.
     */
    static void share(Context context) {
        String title = context.getString(R.string.share_title);
        String content = context.getString(R.string.share_content);
        SShare share = new SShare(context);
        share.share(title, content);
    }

    private static void log(String msg) {
    }
}
