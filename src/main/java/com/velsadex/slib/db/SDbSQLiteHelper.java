/*
 * Wraps SQLiteOpenHelper for one database file. exec and query open the writable database lazily
 * through open(), and that first open can run onCreate or onUpgrade, which pass mDbQuery to the
 * event handler. The schema helpers, createTable through alterTableColumn, run their SQL on
 * mDbInEvent, the database handed to those callbacks, and return without doing anything until a
 * callback has set it. mAllowClose is cleared while exec or query opens the database, so a
 * callback fired by that open leaves the helper open; otherwise the callback closes it when done.
 * Failures are kept in mLastError for getError.
 */
package com.velsadex.slib.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SDbSQLiteHelper extends SQLiteOpenHelper {
    private static final String TAG = "SDbSQLiteHelper";
    private static final boolean DEBUG = false;

    public static final String ERROR_DB_CAN_NOT_OPEN = "Can NOT open database.";

    private final SDbQuery mDbQuery;
    private final SOnDbEventHandler mOnDbEventHandler;
    /**
     * Cached writable handle: null until open() succeeds, and null again after close().
     */
    private SQLiteDatabase mDb;
    /**
     * Database passed to the latest onCreate or onUpgrade; the schema helpers use only this
     * handle.
     */
    private SQLiteDatabase mDbInEvent;
    /**
     * Message of the last failed exec or query, or ERROR_DB_CAN_NOT_OPEN.
     */
    private String mLastError;
    private boolean mAllowClose;

    SDbSQLiteHelper(Context context, SDbQuery dbQuery, String DbName, int DbVersion, SOnDbEventHandler onDbEventHandler) {
        super(context, DbName, null, DbVersion);
        mDbQuery = dbQuery;
        mOnDbEventHandler = onDbEventHandler;
        mAllowClose = true;  //will be set to false while I/O
    }

    public String getError() {
        return mLastError;
    }

    boolean open() {
        try {
            // getWritableDatabase may run onCreate or onUpgrade before it returns; an SQLException
            // from it is reported as false.
            if (mDb == null) mDb = getWritableDatabase();
        } catch (SQLException e) {
            return false;
        }
        return mDb != null;
    }

    @Override
    public void close() {
        super.close();
        log("closed");

        // Clearing the cache makes the next open() fetch a new handle instead of reusing the
        // closed one.
        if (mDb != null) mDb = null;
    }

    void createTable(String tableName, String fields) {
        if (mDbInEvent == null) return;
        if (tableName == null || tableName.isEmpty()) return;
        // fields is the raw column list, inserted as given: table t with "id INTEGER, name TEXT"
        // gives CREATE TABLE t ( id INTEGER, name TEXT );
        String sql = "CREATE TABLE " + tableName + " ( "
                + fields
                + " );";
        mDbInEvent.execSQL(sql);
    }

    void createIndex(String indexName, String tableName, String indexCols) {
        if (mDbInEvent == null) return;
        if (indexName == null || indexName.isEmpty()) return;
        if (tableName == null || tableName.isEmpty()) return;
        if (indexCols == null || indexCols.isEmpty()) return;
        String sql = "CREATE INDEX " + indexName + " ON " + tableName + " ( "
                + indexCols
                + " );";
        mDbInEvent.execSQL(sql);
    }

    void initialData(String tableName, String cols, String values) {
        if (mDbInEvent == null) return;
        if (tableName == null || tableName.isEmpty()) return;
        if (values == null || values.isEmpty()) return;
        String sql = "INSERT INTO " + tableName;
        // cols is optional: with cols "id,name" and values "(1,'a'),(2,'b')" the statement is
        // INSERT INTO t (id,name) VALUES (1,'a'),(2,'b');
        if (cols != null && !cols.isEmpty()) sql += " (" + cols + ")";
        sql += " VALUES " + values + ";";
        mDbInEvent.execSQL(sql);
    }

    void dropTable(String tableName) {
        if (mDbInEvent == null) return;
        if (tableName == null || tableName.isEmpty()) return;
        String sql = "DROP TABLE " + tableName + ";";
        mDbInEvent.execSQL(sql);
    }

    void renameTable(String tableName, String newName) {
        if (mDbInEvent == null) return;
        if (tableName == null || newName == null || tableName.isEmpty() || newName.isEmpty()) return;
        String sql = "ALTER TABLE " + tableName + " RENAME TO " + newName + ";";
        mDbInEvent.execSQL(sql);
    }

    void renameTableColumn(String tableName, String oldName, String newName) {
        if (mDbInEvent == null) return;
        if (tableName == null || oldName == null || newName == null || tableName.isEmpty() || oldName.isEmpty() || newName.isEmpty()) return;
        String sql = "ALTER TABLE " + tableName + " RENAME COLUMN " + oldName + " TO " + newName + ";";
        mDbInEvent.execSQL(sql);
    }

    void addTableColumn(String tableName, String fieldDefinition) {
        if (mDbInEvent == null) return;
        if (tableName == null || fieldDefinition == null || tableName.isEmpty() || fieldDefinition.isEmpty()) return;
        String sql = "ALTER TABLE " + tableName + " ADD COLUMN " + fieldDefinition + ";";
        mDbInEvent.execSQL(sql);
    }

    void alterTableColumn(String tableName, String fieldDefinition) {
        if (mDbInEvent == null) return;
        if (tableName == null || fieldDefinition == null || tableName.isEmpty() || fieldDefinition.isEmpty()) return;
        // SQLite has no ALTER COLUMN, so the table is made again from its stored schema with the
        // column's new definition, its rows are copied over and its indexes and triggers made
        // again. execSQL throws SQLException if a statement is rejected; nothing here catches it,
        // so it reaches the event handler.
        String column = fieldDefinition.trim().split("\\s+")[0];
        List<String> schema = new ArrayList<>();
        // Sorting on type != 'table' puts the CREATE TABLE text first, since false sorts before
        // true, with the index and trigger texts after it. Automatic indexes have no sql and are
        // left out. The schema is read before the rename, so it still names tableName.
        try (Cursor c = mDbInEvent.rawQuery("SELECT sql FROM sqlite_master WHERE tbl_name = ? AND sql IS NOT NULL ORDER BY type != 'table'", new String[]{tableName})) {
            while (c.moveToNext()) schema.add(c.getString(0));
        }
        String oldTable = tableName + "_alter";
        renameTable(tableName, oldTable);
        // Replaces the column's old definition, matched case-insensitively from its name up to the
        // next comma or the closing parenthesis, and keeps the column in its place: ( id INTEGER,
        // age TEXT ) with "age INTEGER" becomes ( id INTEGER, age INTEGER).
        mDbInEvent.execSQL(schema.get(0).replaceFirst("(?i)([(,]\\s*)" + Pattern.quote(column) + "\\s[^,]*?(?=,|\\)\\s*$)",
                "$1" + Matcher.quoteReplacement(fieldDefinition)));
        // SELECT * copies by column position, which works because the new table keeps the old
        // column order.
        mDbInEvent.execSQL("INSERT INTO " + tableName + " SELECT * FROM " + oldTable + ";");
        // Dropping the renamed table also drops its indexes and triggers, which frees their names
        // for the loop below to make them again on the new table.
        dropTable(oldTable);
        for (String sql : schema.subList(1, schema.size())) mDbInEvent.execSQL(sql);
    }

    /**
     * Returns an empty string on success; otherwise it returns the error message, which is also
     * kept in mLastError.
     */
    String exec(String sql) {
        // Cleared before open() so that an onCreate or onUpgrade fired by this open does not close
        // the helper partway through the call.
        mAllowClose = false;
        if (open()) {
            mAllowClose = true;  //has resource to be closed
            try {
                mDb.execSQL(sql);
                return "";
            } catch (SQLException e) {
                mLastError = e.getMessage();
                return mLastError;
            }
        } else {
            mAllowClose = true;
            mLastError = ERROR_DB_CAN_NOT_OPEN;
            return ERROR_DB_CAN_NOT_OPEN;
        }
    }

    /**
     * Returns one map per row, keyed by column name, with each value read as a string. No matching
     * rows give an empty list, and an error gives null. When two columns share a name, the later
     * column's value wins.
     */
    List<HashMap<String, String>> query(String sql) {
        mAllowClose = false;
        if (open()) {
            try {
                List<HashMap<String, String>> dataList = new ArrayList<>();
                Cursor c = mDb.rawQuery(sql, null);
                if (c.moveToFirst()) {
                    do {
                        HashMap<String, String> map = new HashMap<>();
                        for (int i = 0; i < c.getColumnCount(); i++) {
                            String name = c.getColumnName(i);
                            String value = c.getString(i);
                            map.put(name, value);
                        }
                        dataList.add(map);
                    } while (c.moveToNext());
                }
                mAllowClose = true;
                c.close();
                return dataList;
            } catch (SQLException e) {
                mAllowClose = true;
                mLastError = e.getMessage();
                return null;
            }
        } else {
            mAllowClose = true;
            mLastError = ERROR_DB_CAN_NOT_OPEN;
            return null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        mDbInEvent = db;
        if (mOnDbEventHandler != null) mOnDbEventHandler.onCreate(mDbQuery);
        // Closes only when the open that fired this callback was not started by exec or query.
        if (mAllowClose) {
            log("close by onCreate");
            close();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        mDbInEvent = db;
        if (mOnDbEventHandler != null) mOnDbEventHandler.onUpgrade(mDbQuery, oldVersion, newVersion);
        if (mAllowClose) {
            log("close by onUpgrade");
            close();
        }
    }

    static private void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
