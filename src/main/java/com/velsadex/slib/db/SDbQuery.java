/*
 * Builds SQL text from method calls and runs it through an SDbSQLiteHelper that the outer object
 * creates once a supported engine name is matched. The schema methods and raw() pass straight to
 * that helper and do nothing, or return ERROR_DB_NOT_READY, when no helper exists. table() returns
 * a Query that collects join, condition groups, order, limit, offset and distinct flags across
 * chained calls. A terminal call then builds the statement, sends it through raw() or query(), and
 * calls finish(), which closes the database and clears the conditions, limit and offset.
 */
package com.velsadex.slib.db;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "unused"})
public class SDbQuery {
    // While false, log() drops every message, so the results logged by ins() and del() are never
    // seen.
    private static final boolean DEBUG = false;
    private static final String TAG = "SDbQuery";

    // raw() returns this when no helper exists, and insert, update and delete return it when their
    // table or data is missing, so callers cannot tell those two cases apart.
    public static final String ERROR_DB_NOT_READY = "Database is not ready yet.";

    // engine() compares the lower-cased type name against these entries, so "SQLite" also matches.
    private final String[] SUPPORTED_DB = {
            "sqlite",
    };

    // A single condition. If op is empty, column is emitted as raw SQL text. A column of "(" or
    // ")" is a bracket marker added by the parenthesis methods. A null or empty val renders as
    // NULL instead of a quoted literal.
    public static class WhereClause {
        String column = "";
        String op = "";
        String val = "";

        public WhereClause(String column, String op, String val) {
            this.column = column;
            this.op = op;
            this.val = val;
        }

        //Use default op "="
        public WhereClause(String column, String val) {
            this.column = column;
            this.op = "=";
            this.val = val;
        }
    }

    // The direction is compared case-insensitively against "desc", so any other text, including a
    // typo, sorts ascending.
    public static class OrderClause {
        String column = "";
        String direction = "";

        /**
         * Order by the given column and direction
         * @param column order column
         * @param direction order direction
         */
        public OrderClause(String column, String direction) {
            this.column = column;
            this.direction = direction;
        }

        /**
         * Order by the given column in ascending order
         * @param column order column
         */
        public OrderClause(String column) {
            this.column = column;
            this.direction = "ASC";
        }
    }

    // Stays null until engine() matches a supported type, and every forwarding method checks it
    // before use.
    private SDbSQLiteHelper mSDbSQLiteHelper = null;
    private String mDbType;

    private final Context mContext;
    private final String mDbName;
    private final int mVersion;

    private final SOnDbEventHandler mOnDbEventHandler;

    // The fields are assigned before engine() because it passes them into the helper. mDbType is
    // preset so that an unmatched dbType still leaves it "sqlite" but with a null helper, which
    // turns every operation into a no-op.
    public SDbQuery(Context context, String dbName, int version, SOnDbEventHandler onDbEventHandler, String dbType) {
        mDbType = SUPPORTED_DB[0];
        mContext = context;
        mDbName = dbName;
        mVersion = version;
        mOnDbEventHandler = onDbEventHandler;
        engine(dbType);
    }

    public SDbQuery(Context context, String dbName, int version, SOnDbEventHandler onDbEventHandler) {
        this(context, dbName, version, onDbEventHandler, "sqlite");
    }

    // A null dbType throws NullPointerException from toLowerCase(). Each matching call builds a
    // new helper and replaces the old one; a type with no match leaves the existing helper and
    // mDbType unchanged and only logs a warning.
    public void engine(String dbType) {
        boolean checked = false;
        for (String db: SUPPORTED_DB) {
            if (dbType.toLowerCase().equals(db)) {
                mDbType = db;
                checked = true;
                mSDbSQLiteHelper = new SDbSQLiteHelper(mContext, this, mDbName, mVersion, mOnDbEventHandler);
                break;
            }
        }
        if (!checked) {
            Log.w(TAG, "DO NOT SUPPORT DB " + dbType);
        }
    }

    // This method, like the schema methods below it, returns silently without touching the
    // database when no helper was created.
    public void createTable(String table, String clause) {
        if (mDbType.equals("sqlite") && mSDbSQLiteHelper != null) {
            mSDbSQLiteHelper.createTable(table, clause);
        }
    }

    public void createIndex(String indexName, String table, String columns) {
        if (mDbType.equals("sqlite") && mSDbSQLiteHelper != null) {
            mSDbSQLiteHelper.createIndex(indexName, table, columns);
        }
    }

    public void initialData(String table, String column, String clause) {
        if (mDbType.equals("sqlite") && mSDbSQLiteHelper != null) {
            mSDbSQLiteHelper.initialData(table, column, clause);
        }
    }

    public void dropTable(String table) {
        if (mDbType.equals("sqlite") && mSDbSQLiteHelper != null) {
            mSDbSQLiteHelper.dropTable(table);
        }
    }

    public void renameTable(String table, String newName) {
        if (mDbType.equals("sqlite") && mSDbSQLiteHelper != null) {
            mSDbSQLiteHelper.renameTable(table, newName);
        }
    }

    public void renameTableColumn(String table, String column, String newName) {
        if (mDbType.equals("sqlite") && mSDbSQLiteHelper != null) {
            mSDbSQLiteHelper.renameTableColumn(table, column, newName);
        }
    }

    public void addTableColumn(String table, String clause) {
        if (mDbType.equals("sqlite") && mSDbSQLiteHelper != null) {
            mSDbSQLiteHelper.addTableColumn(table, clause);
        }
    }

    public void alterTableColumn(String table, String clause) {
        if (mDbType.equals("sqlite") && mSDbSQLiteHelper != null) {
            mSDbSQLiteHelper.alterTableColumn(table, clause);
        }
    }

    // Each call makes an independent builder, so conditions set on one Query never leak into
    // another. Only the database object is shared.
    public Query table(String table) {
        return new Query(this, table);
    }

    public String raw(String sql) {
        if (mDbType.equals("sqlite") && mSDbSQLiteHelper != null) {
            return mSDbSQLiteHelper.exec(sql);
        }
        return ERROR_DB_NOT_READY;
    }

    // Returns null when no helper exists; the Query methods treat null as "no rows".
    private List<HashMap<String, String>> query(String sql) {
        if (mDbType.equals("sqlite") && mSDbSQLiteHelper != null) {
            return mSDbSQLiteHelper.query(sql);
        }
        return null;
    }

    // Called by Query.finish() after every terminal operation, so the helper is closed once per
    // statement.
    private void close() {
        if (mDbType.equals("sqlite") && mSDbSQLiteHelper != null) {
            mSDbSQLiteHelper.close();
        }
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    // A mutable, chainable builder. Within one group of mWhereList the conditions are joined with
    // AND; separate groups are joined with OR, except a group that directly follows a ")" marker,
    // which is joined with AND.
    public static class Query {
        private final SDbQuery mDb;
        private final String mTable;
        /**
         * Only one join is held; a second leftJoin call replaces the first. finish() does not
         * clear it.
         */
        private String mLeftJoin = "";
        private List<List<WhereClause>> mWhereList = new ArrayList<>();
        private int mOffset = 0;
        /**
         * A value of 0 omits LIMIT or OFFSET entirely, so negative values are ignored too.
         */
        private int mLimit = 0;
        private boolean mDistinct = false;
        /**
         * Holds the prebuilt ORDER BY text; an empty string means no ordering. finish() does not
         * reset it.
         */
        private String mSort = "";

        Query(SDbQuery db, String table) {
            mDb = db;
            mTable = table;
        }

        /**
         * value is inserted unquoted, so it can name a column. Example: leftJoin("b", "a.id", "=",
         * "b.a_id") yields " LEFT JOIN b ON a.id = b.a_id".
         */
        public Query leftJoin(String table, String column, String op, String value) {
            mLeftJoin = " LEFT JOIN " + table + " ON " + column + " " + op + " " + value;
            return this;
        }

        /**
         * Stores the fragment as the column of a clause with an empty op, so getConditionClause
         * emits it unchanged and without quoting.
         */
        public Query where(String where) {
            List<WhereClause> tmp = new ArrayList<>();
            tmp.add(new WhereClause(where, "", ""));
            return where(tmp);
        }

        public Query where(String column, String op, String val) {
            List<WhereClause> tmp = new ArrayList<>();
            tmp.add(new WhereClause(column, op, val));
            return where(tmp);
        }

        /**
         * Appends to the last group, creating one when the list is empty. Consecutive where calls
         * therefore AND together, and after a parenthesis marker they fill the empty group that
         * the marker method left at the end.
         */
        public Query where(List<WhereClause> whereClauses) {
            if (mWhereList.size() <= 0) {
                mWhereList.add(new ArrayList<WhereClause>());
            }
            mWhereList.get(mWhereList.size() - 1).addAll(whereClauses);
            return this;
        }

        public Query orWhere(String column, String op, String val) {
            List<WhereClause> tmp = new ArrayList<>();
            tmp.add(new WhereClause(column, op, val));
            return orWhere(tmp);
        }

        /**
         * Stores the caller's list itself as a new group. Later where calls append into that same
         * list object, so the caller's list is modified.
         */
        public Query orWhere(List<WhereClause> whereClauses) {
            mWhereList.add(whereClauses);
            return this;
        }

        public Query parenthesisOpen() {
            return parenthesisOpen("AND");
        }

        /**
         * Adds a marker group whose op joins the bracket to the text before it, then an empty
         * group. That empty group makes following where calls land inside the bracket instead of
         * inside the marker.
         */
        public Query parenthesisOpen(String op) {
            List<WhereClause> tmp = new ArrayList<>();
            tmp.add(new WhereClause("(", op, null));
            mWhereList.add(tmp);
            mWhereList.add(new ArrayList<WhereClause>());
            return this;
        }

        /**
         * The trailing empty group lets a following where() start fresh. In getConditionClause
         * that group sits at closeIndex + 1 and is joined with AND; an orWhere() instead adds a
         * group at closeIndex + 2 and is joined with OR.
         */
        public Query parenthesisClose() {
            List<WhereClause> tmp = new ArrayList<>();
            tmp.add(new WhereClause(")", null, null));
            mWhereList.add(tmp);

            mWhereList.add(new ArrayList<WhereClause>());
            return this;
        }

        public Query offset(int offset) {
            mOffset = offset;
            return this;
        }

        public Query limit(int limit) {
            mLimit = limit;
            return this;
        }

        /**
         * Replaces any earlier ordering. An empty column clears it, and the column is wrapped in
         * backticks, so it cannot be an expression.
         */
        public Query orderBy(String column, String direction) {
            mSort = "";
            if (!column.isEmpty()) {
                mSort = " ORDER BY `" + column + "` ";
                if (direction.equalsIgnoreCase("desc")) {
                    mSort += "DESC";
                }
                else {
                    mSort += "ASC";
                }
            }
            return this;
        }

        /**
         * A null list keeps the current ordering. Example: [("a","desc"), ("b")] yields " ORDER BY
         * `a` DESC,`b` ASC"; entries with empty columns are skipped.
         */
        public Query orderBy(List<OrderClause> orderClauses) {
            if (orderClauses == null) return this;
            mSort = " ORDER BY ";
            StringBuilder builder = new StringBuilder();
            for (OrderClause clause : orderClauses) {
                if (!clause.column.isEmpty()) {
                    if (builder.length() > 0) builder.append(",");
                    builder.append("`").append(clause.column).append("` ");
                    if (clause.direction.equalsIgnoreCase("desc")) {
                        builder.append("DESC");
                    } else {
                        builder.append("ASC");
                    }
                }
            }
            mSort += builder.toString();
            return this;
        }

        /**
         * The flag applies only to the next read; query() and the aggregate methods reset it once
         * they use it.
         */
        public Query distinct() {
            mDistinct = true;
            return this;
        }

        /**
         * Renders the condition groups, then ORDER BY, LIMIT and OFFSET, in the order SQLite
         * expects. Example: where("a","=","1").where("b",">","2").orWhere("c","=","x") renders "
         * WHERE (a = '1' AND b > '2') OR c = 'x'".
         */
        private String getConditionClause() {
            StringBuilder builder = new StringBuilder();
            if (!mWhereList.isEmpty()) {
                // Starts true so the first emitted group gets no leading AND/OR, just as a group
                // right after "(" gets none.
                boolean isOpenParenthesis = true;
                // Index of the most recent ")" marker; -1 means none has been seen yet.
                int closeIndex = -1;
                for (int i = 0; i < mWhereList.size(); i++) {
                    List<WhereClause> clauses = mWhereList.get(i);
                    // Skips the empty placeholder groups left by the parenthesis methods.
                    if (clauses.size() <= 0) continue;
                    if (clauses.get(0).column.equals("(")) {
                        WhereClause clause = clauses.get(0);
                        // An empty or null op defaults the bracket joiner to AND. No joiner is
                        // written when "(" is the very first text.
                        if (clause.op == null || clause.op.isEmpty()) clause.op = "AND";
                        if (builder.length() > 0) {
                            builder.append(" ").append(clause.op).append(" ");
                        }
                        builder.append("(");
                        isOpenParenthesis = true;
                    } else if (clauses.get(0).column.equals(")")){
                        builder.append(")");
                        isOpenParenthesis = false;
                        closeIndex = i;
                    } else {
                        // For the example above, group 1 has i = 1 and closeIndex = -1, so i is
                        // not closeIndex + 1 and it gets " OR ".
                        if (!isOpenParenthesis) builder.append(i == closeIndex + 1 ? " AND " : " OR ");
                        // Only groups of two or more conditions are bracketed, so a single
                        // condition renders bare.
                        if (clauses.size() > 1) builder.append("(");
                        boolean isItemOp = true;
                        for (int k = 0; k < clauses.size(); k++) {
                            WhereClause clause = clauses.get(k);
                            // A clause with a null column contributes its op as literal joining
                            // text, and resetting isItemOp stops an AND from being added before
                            // the next condition.
                            if (clause.column == null) {
                                builder.append(clause.op);
                                isItemOp = true;
                            } else {
                                if (!isItemOp) builder.append(" AND ");
                                String op = clause.column;
                                // With an empty op the column text is used alone; this is how the
                                // raw-fragment form of where() works.
                                if (!clause.op.isEmpty()) {
                                    op += " " + clause.op + " ";
                                    if (clause.val == null || clause.val.isEmpty()) {
                                        op += "NULL";
                                    } else {
                                        // Every value becomes a quoted string literal with
                                        // embedded single quotes doubled, so O'Neil becomes
                                        // 'O''Neil'.
                                        op += "'" + clause.val.replace("'", "''") + "'";
                                    }
                                }
                                builder.append(op);
                                isItemOp = false;
                            }
                        }
                        if (clauses.size() > 1) builder.append(")");
                        isOpenParenthesis = false;
                    }
                }
                // WHERE is prefixed only when groups exist; with no where calls at all, the clause
                // starts directly with any ORDER BY or LIMIT.
                builder.insert(0, " WHERE ");
            }
            if (!mSort.isEmpty()) {
                builder.append(mSort);
            }
            if (mLimit > 0) {
                builder.append(" LIMIT ");
                builder.append(mLimit);
            }

            if (mOffset > 0) {
                builder.append(" OFFSET ");
                builder.append(mOffset);
            }

            String result = builder.toString();
            log("getConditionClause: " + result);

            return result;
        }

        /**
         * Resets only the conditions, limit and offset. The join and sort stay in place for the
         * next statement on this Query.
         */
        private void finish() {
            mDb.close();
            mWhereList = new ArrayList<>();
            mLimit = 0;
            mOffset = 0;
        }

        /**
         * Discards the row id or error that insert returns; it is visible only through log() while
         * DEBUG is on.
         */
        public void ins(HashMap<String, String> data) {
            String result = insert(data);
            log("err: " + result);
        }

        public void ins(List<HashMap<String, String>> data) {
            String result = insert(data);
            log("err: " + result);
        }

        /**
         * Keys are emitted unquoted, and values are emitted as quoted strings. A null map value
         * throws NullPointerException from replace(). After the INSERT runs, the new row id is
         * read with a second query and returned, or null is returned when that query yields no
         * rows.
         */
        public String insert(HashMap<String, String> data) {
            if (mDb == null || mTable == null || mTable.isEmpty() || data == null || data.isEmpty()) return ERROR_DB_NOT_READY;

            String result;

            StringBuilder keyBuilder, valBuilder;
            keyBuilder = new StringBuilder();
            valBuilder = new StringBuilder();

            String sql = "INSERT INTO " + mTable;

            for (Map.Entry<String, String> entry: data.entrySet()) {
                if (keyBuilder.length() > 0) keyBuilder.append(",");
                keyBuilder.append(entry.getKey());
                if (valBuilder.length() > 0) valBuilder.append(",");
                valBuilder.append("'" + entry.getValue().replace("'", "''") + "'");
            }
            sql = sql + " (" + keyBuilder.toString() + ") VALUES (" + valBuilder.toString() + ");";

            mDb.raw(sql);
            // Lookup by this key depends on the result row being keyed by the column label, which
            // for this statement is the expression text itself.
            sql = "SELECT last_insert_rowid();";
            List<HashMap<String, String>> rowList = mDb.query(sql);
            final String key = "last_insert_rowid()";
            if (rowList != null && rowList.size() > 0) {
                result = rowList.get(0).get(key);
            } else {
                result = null;
            }
            finish();

            return result;
        }

        /**
         * Takes the column names from the first map only. Every later map must iterate its values
         * in the same key order; otherwise its values land in the wrong columns. Example: two rows
         * give "INSERT INTO t (a,b) VALUES ('1','2'),('3','4');". This method returns raw()'s
         * result, not a row id.
         */
        public String insert(List<HashMap<String, String>> data) {
            if (mDb == null || mTable == null || mTable.isEmpty() || data == null || data.isEmpty()) return ERROR_DB_NOT_READY;

            String result;
            StringBuilder keyBuilder, valBuilder;

            keyBuilder = new StringBuilder();
            valBuilder = new StringBuilder();

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO ");
            sql.append(mTable);
            //init first row for key format
            HashMap<String, String> dataMap = data.get(0);
            for (Map.Entry<String, String> entry: dataMap.entrySet()) {
                if (keyBuilder.length() > 0) keyBuilder.append(",");
                keyBuilder.append(entry.getKey());
                if (valBuilder.length() > 0) valBuilder.append(",");
                valBuilder.append("'");
                valBuilder.append(entry.getValue().replace("'", "''"));
                valBuilder.append("'");
            }
            sql.append(" (");
            sql.append(keyBuilder.toString());
            sql.append(") VALUES (");
            sql.append(valBuilder.toString());
            sql.append(")");

            StringBuilder valueBuilder;
            for (int i = 1; i < data.size(); i++) {
                dataMap = data.get(i);
                valueBuilder = new StringBuilder();
                for (Map.Entry<String, String> entry: dataMap.entrySet()) {
                    if (valueBuilder.length() > 0) valueBuilder.append(",");
                    valueBuilder.append("'");
                    valueBuilder.append(entry.getValue().replace("'", "''"));
                    valueBuilder.append("'");
                }
                sql.append(",(");
                sql.append(valueBuilder.toString());
                sql.append(")");
            }
            sql.append(";");

            result = mDb.raw(sql.toString());
            finish();

            return result;
        }

        /**
         * Builds "UPDATE t SET k='v',..." and appends the condition clause; if no where calls were
         * made, every row in the table is updated.
         */
        public String update(HashMap<String, String> data) {
            if (mDb == null || mTable == null || mTable.isEmpty() || data == null || data.isEmpty()) return ERROR_DB_NOT_READY;

            String result;
            StringBuilder builder = new StringBuilder();
            String sql = "UPDATE " + mTable + " SET ";

            for (Map.Entry<String, String> item: data.entrySet()) {
                if (builder.length() > 0) builder.append(",");
                builder.append(item.getKey());
                builder.append("=");
                builder.append("'" + item.getValue().replace("'", "''") + "'");
            }

            sql = sql + builder.toString() + getConditionClause() + ";";

            result = mDb.raw(sql);
            finish();

            return result;
        }

        public void del() {
            String result = delete();
            log("err: " + result);
        }

        /**
         * Without any where calls the condition clause has no WHERE, so every row in the table is
         * deleted.
         */
        public String delete() {
            if (mDb == null || mTable == null || mTable.isEmpty()) return ERROR_DB_NOT_READY;

            String sql = "DELETE FROM " + mTable;
            sql = sql + getConditionClause() + ";";
            String result = mDb.raw(sql);
            finish();
            return result;
        }

        /**
         * Reads one column from the first matching row; returns null when no row matches or the
         * column is absent.
         */
        public String value(String column) {
            List<String> column_list = new ArrayList<>();
            column_list.add(column);
            HashMap<String, String> item = first(column_list);
            if (item != null) {
                return item.get(column);
            } else {
                return null;
            }
        }

        /**
         * A null column list selects "*".
         */
        public List<HashMap<String, String>> get(List<String> column_list) {
            return query(column_list);
        }

        public List<HashMap<String, String>> get() {
            return get(null);
        }

        /**
         * Forces limit 1 and replaces any earlier limit, while keeping the offset.
         */
        public HashMap<String, String> first(List<String> column_list) {
            limit(1);
            List<HashMap<String, String>> ret = query(column_list);
            HashMap<String, String> item;
            if (ret != null && ret.size() >= 1) {
                item = ret.get(0);
            } else {
                item = null;
            }
            return item;
        }

        public HashMap<String, String> first() {
            return first(null);
        }

        /**
         * The text in find is used both as the selected expression and as the key for reading the
         * result, e.g. "COUNT(DISTINCT id)". mDistinct is cleared beforehand so query() does not
         * also emit SELECT DISTINCT. A missing or unparsable result gives 0.
         */
        public int count(String column) {
            List<String> column_list = new ArrayList<>();
            int ret_val = 0;
            String find = mDistinct ? "COUNT(DISTINCT " : "COUNT(";
            mDistinct = false;
            find = find + column + ")";
            column_list.add(find);
            List<HashMap<String, String>> ret = query(column_list);
            HashMap<String, String> item;
            if (ret != null && ret.size() >= 1) {
                item = ret.get(0);
                if (item == null) return 0;
                try {
                    String count_str = item.get(find);
                    if (count_str != null) {
                        ret_val = Integer.parseInt(count_str);
                        log("count " + ret_val);
                    }
                } catch (Exception ignored) {
                }
            }
            return ret_val;
        }

        /**
         * The result goes through Integer.parseInt, so a fractional or out-of-range sum throws, is
         * caught, and gives 0, the same as no rows.
         */
        public int sum(String column) {
            List<String> column_list = new ArrayList<>();
            int ret_val = 0;
            String find = mDistinct ? "SUM(DISTINCT " : "SUM(";
            mDistinct = false;
            find = find + column + ")";
            column_list.add(find);
            List<HashMap<String, String>> ret = query(column_list);
            HashMap<String, String> item;
            if (ret != null && ret.size() >= 1) {
                item = ret.get(0);
                if (item == null) return 0;
                try {
                    String count_str = item.get(find);
                    if (count_str != null) {
                        ret_val = Integer.parseInt(count_str);
                        log("sum " + ret_val);
                    }
                } catch (Exception ignored) {
                }
            }
            return ret_val;
        }

        /**
         * Same flow as count(); a non-integer maximum, such as text or a decimal, also gives 0.
         */
        public int max(String column) {
            List<String> column_list = new ArrayList<>();
            int ret_val = 0;
            String find = mDistinct ? "MAX(DISTINCT " : "MAX(";
            mDistinct = false;
            find = find + column + ")";
            column_list.add(find);
            List<HashMap<String, String>> ret = query(column_list);
            HashMap<String, String> item;
            if (ret != null && ret.size() >= 1) {
                item = ret.get(0);
                if (item == null) return 0;
                try {
                    String count_str = item.get(find);
                    if (count_str != null) {
                        ret_val = Integer.parseInt(count_str);
                        log("max " + ret_val);
                    }
                } catch (Exception ignored) {
                }
            }
            return ret_val;
        }

        /**
         * Same flow as count(); a non-integer minimum gives 0.
         */
        public int min(String column) {
            List<String> column_list = new ArrayList<>();
            int ret_val = 0;
            String find = mDistinct ? "MIN(DISTINCT " : "MIN(";
            mDistinct = false;
            find = find + column + ")";
            column_list.add(find);
            List<HashMap<String, String>> ret = query(column_list);
            HashMap<String, String> item;
            if (ret != null && ret.size() >= 1) {
                item = ret.get(0);
                if (item == null) return 0;
                try {
                    String count_str = item.get(find);
                    if (count_str != null) {
                        ret_val = Integer.parseInt(count_str);
                        log("min " + ret_val);
                    }
                } catch (Exception ignored) {
                }
            }
            return ret_val;
        }

        /**
         * Column items are joined verbatim, which lets callers pass expressions like COUNT(x). The
         * statement is assembled as SELECT, then FROM, then the join, then the conditions.
         * finish() runs after the read, so the Query can be reused, and null is returned when no
         * helper exists.
         */
        private List<HashMap<String, String>> query(List<String> column_list) {
            if (mDb == null || mTable == null || mTable.isEmpty()) return null;

            String columns;
            if (column_list != null) {
                StringBuilder builder = new StringBuilder();
                for (String item: column_list) {
                    if (builder.length() > 0) builder.append(",");
                    builder.append(item);
                }
                columns = builder.toString();
            } else {
                columns = "*";
            }

            String sql;
            if (mDistinct)
                sql = "SELECT DISTINCT " + columns + " FROM " + mTable;
            else
                sql = "SELECT " + columns + " FROM " + mTable;
            // Cleared before the statement runs, so only this one read is DISTINCT.
            mDistinct = false;
            if (!mLeftJoin.isEmpty()) {
                sql = sql + mLeftJoin;
            }
            sql = sql + getConditionClause() + ";";

            log(sql);

            List<HashMap<String, String>> rowList = mDb.query(sql);
            finish();

            return rowList;
        }
    }
}
