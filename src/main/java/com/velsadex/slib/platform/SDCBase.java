/*
 * Manages two databases through SDbQuery: a library database described by SLIB_DB_INFO, and an
 * optional subclass database from getDbInfo. Both are built by initDb, which must run before any
 * query method because those methods use mDbSlib. Creation and upgrade are driven by the DbInfo
 * schema arrays inside the SDbQuery event handler. The other methods read and write the today,
 * sync and local-image tables, each wrapping its query in synchronized(this) so calls on one
 * instance do not interleave. The local-image table also supports paged text backup, clearing and
 * batched restore, with fields passed through encodeVal and decodeVal.
 */
package com.velsadex.slib.platform;

import android.content.Context;
import android.util.Log;

import com.velsadex.slib.db.SDbQuery;
import com.velsadex.slib.db.SOnDbEventHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class SDCBase {
    private static final String TAG = "SDCBase";
    private static final boolean DEBUG = false;

    protected abstract DbInfo getDbInfo();    // should be implemented in the derived class

    /**
     * Describes one table to create or change; csv holds column definitions, and the flag decides
     * in onUpgrade whether the table is created, a column added or a column altered. The two- and
     * three-argument constructors leave columns and valuesFunc null, so no seed rows are written
     * for such entries.
     */
    public static class TableEntry {
        String name;
        String flag; // "+"-Add Column "="-Modify Column "!"-Create Table
        String csv;

        /**
         * Comma-separated column names for seed rows; used only in onCreate together with
         * valuesFunc.
         */
        String columns;
        TableData valuesFunc;

        public TableEntry(String name, String csv) {
            this.name = name;
            this.flag = "+";
            this.csv = csv;
            this.columns = null;
            this.valuesFunc = null;
        }

        public TableEntry(String name, String csv, String flag) {
            this.name = name;
            this.flag = flag;
            this.csv = csv;
            this.columns = null;
            this.valuesFunc = null;
        }

        public TableEntry(String name, String csv, String columns, TableData valuesFunc) {
            this.name = name;
            this.flag = "+";
            this.csv = csv;
            this.columns = columns;
            this.valuesFunc = valuesFunc;
        }

        public TableEntry(String name, String csv, String flag, String columns, TableData valuesFunc) {
            this.name = name;
            this.flag = flag;
            this.csv = csv;
            this.columns = columns;
            this.valuesFunc = valuesFunc;
        }
    }

    /**
     * Supplies seed data for a table at creation time; a null or empty return means the table is
     * created with no rows.
     */
    protected interface TableData {
        String getTableData(String tableName);
    }

    public static class IndexEntry {
        String name;
        String table;
        String csv;

        public IndexEntry(String name, String table, String csv) {
            this.name = name;
            this.table = table;
            this.csv = csv;
        }
    }

    /**
     * Full schema of one database: tables and indexes are built on first creation, while
     * updateTables[i] and updateIndexes[i] hold the changes applied when upgrading from a version
     * no higher than i + 1.
     */
    public static class DbInfo {
        String name;
        int ver;
        TableEntry[] tables;
        IndexEntry[] indexes;
        TableEntry[][] updateTables;
        IndexEntry[][] updateIndexes;

        public DbInfo(String name, int ver, TableEntry[] tables,
                      IndexEntry[] indexes,
                      TableEntry[][] updateTables,
                      IndexEntry[][] updateIndexes) {
            this.name = name;
            this.ver = ver;
            this.tables = tables;
            this.indexes = indexes;
            this.updateTables = updateTables;
            this.updateIndexes = updateIndexes;
        }
    }

    /**
     * Subclass database; stays null when getDbInfo returns null or initDb received no context.
     */
    protected SDbQuery mDb;
    /**
     * Library database used by every query method in this class.
     */
    private SDbQuery mDbSlib;

    private final static String SLIB_TBL_LOCALIMG = "slib_localimg";
    private static final String SLIB_TBL_SYNC = "slib_sync";
    private static final String SLIB_TBL_TODAY = "slib_today";
    /**
     * Version 2 of the library database. Its single upgrade step at index 0 runs for databases
     * created at version 1: it alters the three color columns of the today table and creates the
     * local-image table, which fresh installs already get from the tables list.
     */
    private final DbInfo SLIB_DB_INFO = new DbInfo("com.velsadex.slib", 2,
            new SDCBase.TableEntry[]{
                    new TableEntry(SLIB_TBL_TODAY, "id int(11) PRIMARY KEY NOT NULL, depoch int(11) NOT NULL DEFAULT 0, uri_bg varchar(255) NOT NULL, uri_clip varchar(255) NOT NULL, motto text NOT NULL, bg_color varchar(18) NULL, font_color varchar(18) NULL, font_size_dp int(8) NOT NULL, mask_color varchar(18) NULL, like_num int(11) NOT NULL, liked boolean NOT NULL, created_at int(11) NOT NULL,updated_at int(11) NOT NULL"),
                    new TableEntry(SLIB_TBL_SYNC, "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, usr_id int(11) NOT NULL, epoch int(11) NOT NULL"),
                    new TableEntry(SLIB_TBL_LOCALIMG, "pub varchar(255) PRIMARY KEY NOT NULL, loc varchar(30) NOT NULL"),
            },
            new IndexEntry[]{},
            new TableEntry[][]{
                    new TableEntry[]{
                            new TableEntry(SLIB_TBL_TODAY, "bg_color varchar(18) NULL", "="),
                            new TableEntry(SLIB_TBL_TODAY, "font_color varchar(18) NULL", "="),
                            new TableEntry(SLIB_TBL_TODAY, "mask_color varchar(18) NULL", "="),
                            new TableEntry(SLIB_TBL_LOCALIMG, "pub varchar(255) PRIMARY KEY NOT NULL, loc varchar(30) NOT NULL", "!"),
                    },
            },
            new IndexEntry[][]{}
    );

    /**
     * A null context returns early and leaves both handles unset, so later queries on them would
     * fail.
     */
    protected void initDb(Context context) {
        if (context == null) {
            return;
        }
        mDbSlib = getDbQuery(context, SLIB_DB_INFO);
        DbInfo dbInfo = getDbInfo();
        if (dbInfo != null) {
            mDb = getDbQuery(context, dbInfo);
        }
    }

    /**
     * Wraps dbInfo in an SDbQuery whose handler builds the full schema on creation and replays the
     * matching upgrade steps on a version change.
     */
    private SDbQuery getDbQuery(Context context, DbInfo dbInfo) {
        return new SDbQuery(context, dbInfo.name, dbInfo.ver, new SOnDbEventHandler() {
            @Override
            public void onCreate(SDbQuery db) {
                if (dbInfo.tables != null) {
                    for (TableEntry ctb : dbInfo.tables) {
                        if (ctb != null) {
                            db.createTable(ctb.name, ctb.csv);
                            // Seed rows are written only when column names, a supplier and
                            // non-empty supplier output are all present; otherwise the table is
                            // created empty.
                            if (ctb.columns != null && !ctb.columns.isEmpty() && ctb.valuesFunc != null) {
                                String InitialValues = ctb.valuesFunc.getTableData(ctb.name);
                                if (InitialValues != null && !InitialValues.isEmpty()) {
                                    db.initialData(ctb.name, ctb.columns, InitialValues);
                                }
                            }
                        }
                    }
                }
                // Indexes are created after every table, so each table they reference already
                // exists.
                if (dbInfo.indexes != null) {
                    for (IndexEntry ctb : dbInfo.indexes) {
                        if (ctb != null) {
                            db.createIndex(ctb.name, ctb.table, ctb.csv);
                        }
                    }
                }
            }

            @Override
            public void onUpgrade(SDbQuery db, int oldVersion, int newVersion) {
                log("onUpgrade " + oldVersion + " => " + newVersion);
                if (dbInfo.updateTables != null) {
                    log("dbInfo.updateTables " + dbInfo.updateTables.length);
                    // Each index i is a step reached from version i + 1; a step runs when
                    // oldVersion <= i + 1, so every later step runs as well. Example: upgrading
                    // from 1 to 3 runs index 0 (1 <= 1) and index 1 (1 <= 2), while upgrading from
                    // 2 to 3 runs only index 1.
                    for (int i = 0; i < dbInfo.updateTables.length; i++) {
                        SDCBase.TableEntry[] updateCTBs = dbInfo.updateTables[i];
                        if (updateCTBs != null) {
                            log("dbInfo.updateTables [" + i + "] " + updateCTBs.length);
                            if (oldVersion <= i + 1) {
                                log("dbInfo.updateTables IN [" + i + "] " + oldVersion);
                                for (SDCBase.TableEntry ctb : updateCTBs) {
                                    if (ctb != null) {
                                        // "!" creates a table, "+" adds a column, and any other
                                        // flag, such as "=", alters an existing column definition.
                                        if (ctb.flag.equals("!")) {
                                            db.createTable(ctb.name, ctb.csv);
                                        } else if (ctb.flag.equals("+")) {
                                            db.addTableColumn(ctb.name, ctb.csv);
                                        } else {
                                            db.alterTableColumn(ctb.name, ctb.csv);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Index steps follow the same version rule as table steps and run after all table
                // changes.
                if (dbInfo.updateIndexes != null) {
                    for (int i = 0; i < dbInfo.updateIndexes.length; i++) {
                        SDCBase.IndexEntry[] updateCIDs = dbInfo.updateIndexes[i];
                        if (updateCIDs != null) {
                            if (oldVersion <= i + 1) {
                                for (SDCBase.IndexEntry ctb : updateCIDs) {
                                    if (ctb != null) {
                                        db.createIndex(ctb.name, ctb.table, ctb.csv);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Escapes a value so it can sit in a comma-separated backup line. Carriage returns are
     * dropped, then backslashes are doubled before the other escapes are added so those escapes
     * are not doubled, then commas become \M and newlines \N. Example: "a,b\nc" becomes "a\Mb\Nc".
     * Null is returned as is.
     */
    protected static String encodeVal(String value) {
        return value != null ? value
                .replace("\r", "")
                .replace("\\", "\\\\")
                .replace(",", "\\M")
                .replace("\n", "\\N")
                : value;
    }

    /**
     * Applied to each field read back in locImgRestore; null passes through unchanged.
     */
    protected static String decodeVal(String value) {
        return value != null ? value
                .replace("\\\\M", "\\r")
                .replace("\\M", ",")
                .replace("\r", "\\\\M")
                .replace("\\\\N", "\\r")
                .replace("\\N", "\n")
                .replace("\r", "\\\\N")
                .replace("\\\\", "\\")
                : value;
    }

    /**
     * Returns an empty string, never null, when the map or key is null or the key has no value, so
     * callers can parse or append the result without null checks.
     */
    protected String mapGet(HashMap<String, String> map, String key) {
        String item = "";
        if (map != null) {
            if (key != null) {
                String t = map.get(key);
                item = t != null ? t : "";
            } else {
                item = "";
            }
        }
        return item;
    }

    /**
     * Selects rows with fromEpoch <= depoch < toEpoch, newest first; only the query holds the
     * lock, and conversion to objects runs outside it.
     */
    List<SToday> getTodayList(Context context, int fromEpoch, int toEpoch) {
        List<HashMap<String, String>> db_list;
        synchronized (this) {
            db_list = mDbSlib
                    .table(SLIB_TBL_TODAY)
                    .where("depoch", ">=", "" + fromEpoch)
                    .where("depoch", "<", "" + toEpoch)
                    .orderBy("depoch", "desc")
                    .get();
        }
        return makeItemList(context, db_list);
    }

    /**
     * Rows that fail conversion come back null from makeToday and are left out, so the result can
     * be shorter than db_list.
     */
    private List<SToday> makeItemList(Context context, List<HashMap<String, String>> db_list) {
        List<SToday> slot_list = new ArrayList<>();
        for (int i = 0; i < db_list.size(); i++) {
            SToday obj = makeToday(context, db_list.get(i));
            if (obj != null) {
                slot_list.add(obj);
            }
        }
        return slot_list;
    }

    /**
     * Any failure, such as a missing numeric column whose empty string makes Integer.parseInt
     * throw, is logged and yields null rather than a partly filled object. liked is true only for
     * the text "true", in any letter case.
     */
    private SToday makeToday(Context context, HashMap<String, String> dbItem) {
        try {
            SToday slot = new SToday(context);
            slot.id = Integer.parseInt(mapGet(dbItem, "id"));
            slot.depoch = Integer.parseInt(mapGet(dbItem, "depoch"));
            slot.uriBg = mapGet(dbItem, "uri_bg");
            slot.uriClip = mapGet(dbItem, "uri_clip");
            slot.motto = mapGet(dbItem, "motto");
            slot.bgColor = mapGet(dbItem, "bg_color");
            slot.fontColor = mapGet(dbItem, "font_color");
            slot.fontSizeDp = Integer.parseInt(mapGet(dbItem, "font_size_dp"));
            slot.maskColor = mapGet(dbItem, "mask_color");
            slot.likeNum = Integer.parseInt(mapGet(dbItem, "like_num"));
            slot.liked = Boolean.parseBoolean(mapGet(dbItem, "liked"));
            slot.createdAt = Integer.parseInt(mapGet(dbItem, "created_at"));
            slot.updatedAt = Integer.parseInt(mapGet(dbItem, "updated_at"));

            return slot;
        } catch (Exception ex) {
            log("Exception:" + ex.getMessage());
            return null;
        }
    }

    /**
     * If the query yields no row map, mapGet supplies empty strings, id fails to parse, and the
     * result is null.
     */
    SToday getToday(Context context, int epoch) {
        HashMap<String, String> hashMap;
        synchronized (this) {
            hashMap = mDbSlib
                    .table(SLIB_TBL_TODAY)
                    .where("depoch", "=", "" + epoch)
                    .first();
        }
        return makeToday(context, hashMap);
    }

    /**
     * Writes every column, including the current id, then replaces obj.id with the id string
     * returned by insert; if that string is not a number, the old id is kept. A null obj is
     * ignored.
     */
    void addRecord(SToday obj) {
        if (obj != null) {
            HashMap<String, String> map = new HashMap<>();
            String strId;
            map.put("id", "" + obj.id);
            map.put("depoch", "" + obj.depoch);
            map.put("uri_bg", obj.uriBg);
            map.put("uri_clip", obj.uriClip);
            map.put("motto", obj.motto);
            map.put("bg_color", obj.bgColor);
            map.put("font_color", obj.fontColor);
            map.put("font_size_dp", "" + obj.fontSizeDp);
            map.put("mask_color", obj.maskColor);
            map.put("like_num", "" + obj.likeNum);
            map.put("liked", "" + obj.liked);
            map.put("created_at", "" + obj.createdAt);
            map.put("updated_at", "" + obj.updatedAt);
            synchronized (this) {
                strId = mDbSlib.table(SLIB_TBL_TODAY).insert(map);
            }
            log("strId " + strId);
            log(strId);
            try {
                obj.id = Integer.parseInt(strId);
            } catch (Exception ex) {
                log("Exception:" + ex.getMessage());
            }
        }
    }

    /**
     * Only like_num and liked are written, to the row whose id matches obj.id.
     */
    void todayLike(SToday obj) {
        if (obj != null) {
            HashMap<String, String> map = new HashMap<>();
            map.put("like_num", "" + obj.likeNum);
            map.put("liked", "" + obj.liked);
            synchronized (this) {
                mDbSlib.table(SLIB_TBL_TODAY).where("id", "=", "" + obj.id).update(map);
            }
        }
    }

    /**
     * Returns 0 for a non-positive user id, a missing row or an unparsable stored value, so 0
     * means no recorded sync.
     */
    int syncGetLastEpoch(long usrId) {
        if (usrId <= 0) {
            return 0;
        }
        String value;
        synchronized (this) {
            value = mDbSlib
                    .table(SLIB_TBL_SYNC)
                    .where("usr_id", "=", "" + usrId)
                    .value("epoch");
        }
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (Exception ex) {
                log("Exception: " + ex.getMessage());
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * A negative lastEpoch or non-positive usrId is ignored, and lastEpoch 0 deletes the user's
     * row. Otherwise, a stored epoch of 0 or less counts as no row and a new row is inserted; if
     * not, the existing row is updated. Example: usrId 7 with no row and lastEpoch 100 inserts (7,
     * 100), and a later call with 150 updates it to 150.
     */
    void syncSetLastEpoch(long usrId, int lastEpoch) {
        if (usrId > 0 && lastEpoch >= 0) {
            if (lastEpoch <= 0) {
                synchronized (this) {
                    mDbSlib.table(SLIB_TBL_SYNC)
                            .where("usr_id", "=", "" + usrId)
                            .delete();
                }
            } else {
                HashMap<String, String> map = new HashMap<>();
                int epoch = syncGetLastEpoch(usrId);
                if (epoch <= 0) {
                    //new user
                    map.put("usr_id", "" + usrId);
                    map.put("epoch", "" + lastEpoch);
                    synchronized (this) {
                        mDbSlib.table(SLIB_TBL_SYNC).insert(map);
                    }
                } else {
                    map.put("epoch", "" + lastEpoch);
                    synchronized (this) {
                        mDbSlib.table(SLIB_TBL_SYNC)
                                .where("usr_id", "=", "" + usrId)
                                .update(map);
                    }
                }
            }
        }
    }

    /**
     * Returns a page of up to len rows starting at offset start, each as "pub,loc" with both
     * fields escaped so the single comma stays the only separator. Any other table name returns
     * null.
     */
    private List<String> locImgBackup(String tbl, int start, int len) {
        List<String> backupList = null;
        if (tbl != null && tbl.equals(SLIB_TBL_LOCALIMG)) {
            log("locImgBackup IN start: " + start + " len: " + len);
            backupList = new ArrayList<>();
            List<HashMap<String, String>> locList;
            synchronized (this) {
                locList = mDbSlib.table(SLIB_TBL_LOCALIMG)
                        .offset(start)
                        .limit(len)
                        .get();
            }
            if (locList != null) {
                log("locImgBackup " + locList.size());
                for (HashMap<String, String> item : locList) {
                    StringBuilder s = new StringBuilder();
                    if (item != null) {
                        s.append(encodeVal(mapGet(item, "pub")));
                        s.append(",");
                        s.append(encodeVal(mapGet(item, "loc")));
                        backupList.add(s.toString());
                    }
                }
            }
            log("locImgBackup OUT " + backupList.size());
        }
        return backupList;
    }

    /**
     * Deletes every local-image row; any other table name does nothing.
     */
    private void locImgClear(String tbl) {
        if (tbl != null && tbl.equals(SLIB_TBL_LOCALIMG)) {
            synchronized (this) {
                mDbSlib.table(SLIB_TBL_LOCALIMG).delete();
            }
        }
    }

    /**
     * Each line is split on commas and must yield at least two fields; extra fields are ignored.
     * Because split drops trailing empty strings, a line whose loc is empty is skipped. Rows are
     * inserted in batches of 200 with a final partial batch, so a 450-line list makes inserts of
     * 200, 200 and 50.
     */
    private void locImgRestore(String tbl, String[] restoreList) {
        if (restoreList == null) {
            return;
        }
        if (tbl != null && tbl.equals(SLIB_TBL_LOCALIMG)) {
            List<HashMap<String, String>> inserts = new ArrayList<>();
            for (String r : restoreList) {
                String[] data = r.split(",");
                if (data.length >= 2) {
                    HashMap<String, String> item = new HashMap<>();
                    item.put("pub", decodeVal(data[0]));
                    item.put("loc", decodeVal(data[1]));
                    inserts.add(item);
                }
                if (inserts.size() >= 200) {
                    synchronized (this) {
                        mDbSlib.table(SLIB_TBL_LOCALIMG).insert(inserts);
                    }
                    inserts.clear();
                }
            }
            if (inserts.size() > 0) {
                synchronized (this) {
                    mDbSlib.table(SLIB_TBL_LOCALIMG).insert(inserts);
                }
            }
        }
    }

    /**
     * Builds a map from pub to loc over the whole table, leaving out rows where either value is
     * empty. An empty map is returned when the query yields nothing.
     */
    public HashMap<String, String> locImgLoad() {
        List<HashMap<String, String>> locList;
        synchronized (this) {
            locList = mDbSlib.table(SLIB_TBL_LOCALIMG).get();
        }
        HashMap<String, String> hashMap = new HashMap<>();
        if (locList != null) {
            for (int i = 0; i < locList.size(); i++) {
                HashMap<String, String> item = locList.get(i);
                String publicHash = mapGet(item, "pub");
                String localFname = mapGet(item, "loc");
                if (publicHash != null && !publicHash.isEmpty() && localFname != null && !localFname.isEmpty()) {
                    hashMap.put(publicHash, localFname);
                }
            }
        }
        return hashMap;
    }

    /**
     * Lookup and write share one lock, so no other synchronized method of this object runs between
     * them. An unknown pub is inserted with its loc, and a known pub has its loc updated.
     */
    public void locImgUpdate(String publicHash, String localFname) {
        synchronized (this) {
            String hash = mDbSlib.table(SLIB_TBL_LOCALIMG).where("pub", "=", publicHash).value("pub");
            HashMap<String, String> map = new HashMap<>();
            map.put("loc", localFname);
            if (hash == null) {
                map.put("pub", publicHash);
                mDbSlib.table(SLIB_TBL_LOCALIMG).insert(map);
            } else {
                mDbSlib.table(SLIB_TBL_LOCALIMG).where("pub", "=", publicHash).update(map);
            }
        }
    }

    /**
     * Only the local-image table is offered for backup, matching the table-name checks in the
     * helpers above.
     */
    public List<String> backupTables() {
        List<String> tablesList = new ArrayList<>();
        tablesList.add(SLIB_TBL_LOCALIMG);
        return tablesList;
    }

    /**
     * Returns null for any table other than the one listed by backupTables.
     */
    public List<String> backup(String tableName, int start, int len) {
        return locImgBackup(tableName, start, len);
    }

    public void clearAll(String tableName) {
        locImgClear(tableName);
    }

    public void restore(String tableName, String[] restoreList) {
        locImgRestore(tableName, restoreList);
    }

    /**
     * Writes to logcat only when DEBUG is true; with DEBUG false, calls produce no output.
     */
    private static void log(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }
}
