/*
 * Keeps one SQLite database with the tables user, userMap and message behind one shared Database
 * instance that also works as a query builder. A static builder (insert, select, update or delete)
 * resets that instance through queryCommon, and data, where and sort fill in its fields. execute
 * copies those fields into an argument array for executeQuery. executeQuery either gives Async the
 * names queryType+"Async" and queryType+"AsyncResult", or calls the first by reflection and
 * returns what it gives back. Each result method goes through setResult, which calls a named
 * public method on the context that began the query. DatabaseObject builds the tables from ordered
 * column maps and rebuilds them empty on upgrade or clear.
 */
package com.melbenor.amessage.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melbenor.amessage.utility.Async;
import com.melbenor.amessage.utility.Utility;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * All builders share one instance, so a chain must reach execute before the next chain starts:
 * each queryCommon or queryRaw call clears the fields the current chain has set so far.
 */
public class Database {
    public String table;
    public String queryType;
    /**
     * For insert and update this maps column name to value; for select it maps a column index
     * written as text ("0", "1", …) to a column name.
     */
    public HashMap<String, String> data;
    public String where;
    public String[] whereValues;
    public String sort;
    public String method;
    /**
     * Passed along at index 6 of the argument array; the query methods here never read it.
     */
    public Object[] dataCustom;
    /**
     * Set by queryCommon. data, where and sort use it to reach the shared instance, and it goes at
     * index 7 as the object whose callback setResult calls.
     */
    private Context context;
    public String mode; // null or "async" runs in background, any other value runs synchronously

    /**
     * Writable if init could open it that way, otherwise read-only.
     */
    private SQLiteDatabase database;
    /**
     * Created lazily by get; close sets it to null, so the next get opens a new connection.
     */
    private static Database instance;
    public static final String name = "database";
    private static Resources resources;

    public Database(Context context) {
        init(context);
        resources = context.getResources();
    }

    /**
     * Every static builder, queryRaw and clear reach the database through this method, so they all
     * share one instance and one connection.
     */
    public static Database get(Context context) {
        if (instance == null) instance = new Database(context.getApplicationContext());
        return instance;
    }

    /**
     * Opening may make the helper run onCreate or onUpgrade. If the writable open fails, the
     * read-only fallback lets selects still work, while writes fail inside the *Async methods and
     * are passed to Utility.setException.
     */
    public void init(final Context context) {
        final DatabaseObject databaseObject = new DatabaseObject(context);

        try {
            database = databaseObject.getWritableDatabase();
        } catch (Exception e) {
            Utility.setException(e);
            database = databaseObject.getReadableDatabase();
        }
    }

    /**
     * Works on the static instance, so any Database reference held elsewhere keeps a closed
     * connection.
     */
    public static void close() {
        if (instance != null && instance.database != null) instance.database.close();
        Database.instance = null;
    }

    /**
     * Returns null in async mode and when the reflective call fails. In sync mode it returns a
     * Long, an Integer or a LinkedHashMap, depending on queryType.
     */
    public Object executeQuery() {
        // Fixed positions: 0 table, 1 data, 2 where, 3 whereValues, 4 sort, 5 method, 6
        // dataCustom, 7 context. The query methods and setResult index into this array. Because
        // fields are copied here, a later builder call does not change a query already started.
        final Object[] arguments = new Object[]{table, data, where, whereValues, sort, method, dataCustom, context};
        if (mode == null || mode.equals("async")) {
            new Async<>(this).execute(queryType + "Async", queryType + "AsyncResult", arguments);
        } else {
            try {
                // For queryType "select" this finds selectAsync(Object[]); a queryType with no
                // such public method ends in the catch below.
                Method method = getClass().getMethod(queryType + "Async", Object[].class);
                // The array is wrapped in an outer array so that invoke passes it as the single
                // Object[] parameter rather than spreading it as varargs.
                return method.invoke(this, new Object[]{arguments});
            } catch (Exception e) {
                Utility.setException(e);
            }
        }
        return null;
    }

    /**
     * When no method name was given, the result is dropped. printAllTablesResult is a method of
     * Database, not of the caller's context, so it is called directly.
     */
    public void setResult(final Object[] arguments, final Object result) {
        try {
            final String method = (String) arguments[5];
            if (method != null) {
                if (method.equals("printAllTablesResult")) {
                    printAllTablesResult(result, arguments);
                } else {
                    // The callback of the context that started the query (index 7) must be public
                    // and take (Object result, Object[] arguments), the reverse of the order Rest
                    // uses.
                    final Method callback = arguments[7].getClass().getMethod(method, Object.class, Object[].class);
                    callback.invoke(arguments[7], result, arguments);
                }
            }
        } catch (Exception e) {
            Utility.setException(e);
        }
    }

    /**
     * Clears the builder fields only; dataCustom, mode and context stay until queryCommon or
     * execute overwrite them.
     */
    public void reset() {
        table = null;
        queryType = null;
        data = null;
        where = null;
        whereValues = null;
        sort = null;
        method = null;
    }

    /**
     * Every builder starts here. It resets the shared instance, then sets context, table and type;
     * executeQuery hands context on with the query, for setResult.
     */
    public static Database queryCommon(final Context context, final String queryType, final String table) {
        final Database database = get(context);
        database.reset();

        database.context = context;
        database.table = table;
        database.queryType = queryType;

        return database;
    }

    public static Database insert(final Context context, final String table) {
        return queryCommon(context, "insert", table);
    }

    public static Database select(final Context context, final String table) {
        return queryCommon(context, "select", table);
    }

    public static Database update(final Context context, final String table) {
        return queryCommon(context, "update", table);
    }

    public static Database delete(final Context context, final String table) {
        return queryCommon(context, "delete", table);
    }

    /**
     * Runs synchronously on the shared connection, whatever mode was last set.
     */
    public static void queryRaw(final Context context, final String sql, final String[] arguments) {
        final Database database = get(context);
        database.reset();

        // The cursor runs the statement only when it is first moved; any rows returned are
        // discarded.
        final Cursor cursor = database.database.rawQuery(sql, arguments);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * onUpgrade drops all three tables and recreates them empty; the version numbers passed are
     * not read.
     */
    public static void clear(final Context context) {
        final Database database = get(context);
        database.reset();

        final DatabaseObject databaseObject = new DatabaseObject(context);
        databaseObject.onUpgrade(database.database, 1, 1);

    }

    /**
     * Returns the shared instance found through the stored context, so chained calls keep working
     * on that one object.
     */
    public Database data(final HashMap<String, String> data) {
        this.data = data;

        return get(context);
    }

    public Database where(final String where, final String[] whereValues) {
        this.where = where;
        this.whereValues = whereValues;

        return get(context);
    }

    public Database sort(final String sort) {
        this.sort = sort;

        return get(context);
    }

    /**
     * Example: execute("onLoaded", null, "sync") returns the query's value at once, while a null
     * mode returns null and later calls onLoaded(result, arguments) on the context.
     */
    public Object execute(final String method, final Object[] dataCustom, final String mode) {
        this.mode = mode;
        this.method = method;
        this.dataCustom = dataCustom;
        return executeQuery();
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, which is -1 if SQLite rejects the row. It
     * returns null if an exception is thrown, for example when data is null.
     */
    public Long insertAsync(final Object[] arguments) {
        Long id = null;

        try {
            final ContentValues values = new ContentValues();
            final HashMap<String, String> data = (HashMap<String, String>) arguments[1];
            for (final Map.Entry<String, String> entry : data.entrySet()) {
                values.put(entry.getKey(), entry.getValue());
            }
            id = database.insert((String) arguments[0], null, values);
        } catch (Exception e) {
            Utility.setException(e);
        }

        return id;
    }

    /**
     * Async calls this with the original arguments and the id returned by insertAsync.
     */
    public void insertAsyncResult(final Object[] arguments, final Object result) {
        setResult(arguments, result);
    }

    /**
     * @param        arguments [table] String
     * @param        arguments [data] HashMap<String,String>, column index to column name
     * @param        arguments [where] String
     * @param        arguments [whereValues] String[]
     * @param        arguments [sort] String
     * @param        arguments [method] String, example:
     *                            setResult(Object result, Object[] arguments)
     * @return       LinkedHashMap<Integer, LinkedHashMap<String,String>>
     */
    public LinkedHashMap<Integer, LinkedHashMap> selectAsync(final Object[] arguments) {
        // Rows are keyed by cursor position 0..n-1 in query order. The map is empty when nothing
        // matches or when an exception is caught.
        final LinkedHashMap<Integer, LinkedHashMap> result = new LinkedHashMap<>();

        try {
            final HashMap<String, String> data = (HashMap<String, String>) arguments[1];

            // A null projection makes SQLite return every column.
            String[] select = null;
            if (data != null) {
                // Keys must be "0" to size-1, for example {"0":"login","1":"name"} gives
                // ["login","name"]. A key out of that range or not a number throws, and the result
                // stays empty.
                select = new String[data.size()];
                for (final Map.Entry<String, String> entry : data.entrySet()) {
                    select[Integer.parseInt(entry.getKey())] = entry.getValue();
                }
            }

            final Cursor cursor = database.query((String) arguments[0], select, (String) arguments[2], (String[]) arguments[3], null, null, (String) arguments[4]);

            if(cursor.moveToFirst()){
                do{
                    final LinkedHashMap<String,String> row = new LinkedHashMap<>();
                    for (int cursorCount = 0; cursorCount < cursor.getColumnCount(); cursorCount++) {
                        // Every value is read as text; SQL NULL comes back as null.
                        row.put(cursor.getColumnName(cursorCount), cursor.getString(cursorCount));
                    }
                    result.put(cursor.getPosition(), row);
                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception e) {
            Utility.setException(e);
        }

        return result;
    }

    public void selectAsyncResult(final Object[] arguments, final Object result) {
        setResult(arguments, result);
    }

    /**
     * Returns the number of rows changed, or null on an exception. A null where clause applies the
     * change to every row.
     */
    public Integer updateAsync(final Object[] arguments) {
        Integer count = null;

        try {
            final ContentValues values = new ContentValues();
            final HashMap<String, String> data = (HashMap<String, String>) arguments[1];
            for (final Map.Entry<String, String> entry : data.entrySet()) {
                values.put(entry.getKey(), entry.getValue());
            }
            count = database.update((String) arguments[0], values, (String) arguments[2], (String[]) arguments[3]);
        } catch (Exception e) {
            Utility.setException(e);
        }

        return count;
    }

    public void updateAsyncResult(final Object[] arguments, final Object result) {
        setResult(arguments, result);
    }

    /**
     * A null where clause removes every row in the table.
     */
    public Integer deleteAsync(final Object[] arguments) {
        Integer count = null;

        try {
            count = database.delete((String) arguments[0], (String) arguments[2], (String[]) arguments[3]);
        } catch (Exception e) {
            Utility.setException(e);
        }

        return count;
    }

    public void deleteAsyncResult(final Object[] arguments, final Object result) {
        setResult(arguments, result);
    }

    /**
     * Each line resets the shared instance and copies its fields before the next line runs, so the
     * three async queries do not overwrite each other's arguments.
     */
    public static void printAllTables(final Context context) {
        Database.select(context, "user").execute("printAllTablesResult", null, null);
        Database.select(context, "userMap").execute("printAllTablesResult", null, null);
        Database.select(context, "message").execute("printAllTablesResult", null, null);
    }

    /**
     * result must be the map built by selectAsync; each cell is logged as "column: value".
     */
    public void printAllTablesResult(final Object result, final Object[] arguments) {
        final LinkedHashMap<Integer, LinkedHashMap<String,String>> data = (LinkedHashMap<Integer, LinkedHashMap<String,String>>) result;

        for (final Map.Entry<Integer, LinkedHashMap<String,String>> row : data.entrySet()){
            for (final Map.Entry<String, String> cell : row.getValue().entrySet()) {
                Utility.d(cell.getKey()+": "+cell.getValue(), "Database shema");
            }
        }
    }

    /**
     * The column maps are LinkedHashMaps, so the columns in CREATE TABLE follow the order they
     * were put in.
     */
    public static class DatabaseObject extends SQLiteOpenHelper {
        /**
         * Raising this value makes the helper call onUpgrade on existing databases, which drops
         * all stored rows.
         */
        private static final int version = 1;
        private final LinkedHashMap<String,String> shemaUser = new LinkedHashMap<String,String>() {{
            put("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
            put("login", "TEXT NOT NULL DEFAULT \"\"");
            put("password", "TEXT NOT NULL DEFAULT \"\"");
            put("email", "TEXT NOT NULL DEFAULT \"\"");
            put("token", "TEXT NOT NULL DEFAULT \"\"");
            put("active", "INTEGER NOT NULL DEFAULT 0");
            put("block", "INTEGER NOT NULL DEFAULT 0");
            put("name", "TEXT NOT NULL DEFAULT \"\"");
            put("created", "INTEGER NOT NULL DEFAULT 0");
            put("online", "INTEGER NOT NULL DEFAULT 0");
            put("date_birth", "INTEGER NOT NULL DEFAULT 0");
            put("city", "TEXT NOT NULL DEFAULT \"\"");
            put("gender", "TEXT NOT NULL DEFAULT \"\"");
            put("black_list", "BLOB NOT NULL DEFAULT \"\"");
            put("data", "BLOB NOT NULL DEFAULT \"\"");
        }};
        private final LinkedHashMap<String,String> shemaUserMap = new LinkedHashMap<String,String>() {{
            put("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
            put("login", "TEXT NOT NULL DEFAULT \"\"");
            put("type", "TEXT NOT NULL DEFAULT \"\"");
        }};
        private final LinkedHashMap<String,String> shemaMessage = new LinkedHashMap<String,String>() {{
            put("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
            put("id", "INTEGER NOT NULL DEFAULT 0");
            put("sender", "INTEGER NOT NULL DEFAULT 0");
            put("recipient", "INTEGER NOT NULL DEFAULT 0");
            put("recipients", "BLOB NOT NULL DEFAULT \"\"");
            put("created", "INTEGER NOT NULL DEFAULT 0");
            put("read", "INTEGER NOT NULL DEFAULT 0");
            put("notice", "INTEGER NOT NULL DEFAULT 0");
            put("type", "TEXT NOT NULL DEFAULT \"text\"");
            put("length", "INTEGER NOT NULL DEFAULT 0");
            put("content", "TEXT NOT NULL DEFAULT \"\"");
            put("data", "BLOB NOT NULL DEFAULT \"\"");
        }};

        public DatabaseObject(final Context context) {
            super(context, name, null, version);
        }

        /**
         * IF NOT EXISTS lets this run again after onUpgrade, or on a database that already has
         * these tables, without an error.
         */
        @Override
        public void onCreate(final SQLiteDatabase database) {
            try {
                final String userShemaString = getShemaString(shemaUser).toString();
                final String userMapShemaString = getShemaString(shemaUserMap).toString();
                final String messageShemaString = getShemaString(shemaMessage).toString();
                database.execSQL("CREATE TABLE IF NOT EXISTS user (" + userShemaString + ")");
                database.execSQL("CREATE TABLE IF NOT EXISTS userMap (" + userMapShemaString + ")");
                database.execSQL("CREATE TABLE IF NOT EXISTS message (" + messageShemaString + ")");
            } catch (Exception e) {
                Utility.setException(e);
            }
        }

        /**
         * Ignores both version numbers and always rebuilds all three tables with no data.
         */
        @Override
        public void onUpgrade(final SQLiteDatabase database, final int versionOld, final int versionNew) {
            database.execSQL("DROP TABLE IF EXISTS user");
            database.execSQL("DROP TABLE IF EXISTS userMap");
            database.execSQL("DROP TABLE IF EXISTS message");
            onCreate(database);
        }

        /**
         * Example: {"_id":"INTEGER PRIMARY KEY AUTOINCREMENT","type":"TEXT"} gives "_id INTEGER
         * PRIMARY KEY AUTOINCREMENT, type TEXT".
         */
        public StringBuilder getShemaString(final LinkedHashMap<String,String> shema) {
            final StringBuilder shemaBuilder = new StringBuilder();
            for (final Map.Entry<String,String> value : shema.entrySet()) {
                shemaBuilder.append(value.getKey()).append(" ").append(value.getValue()).append(", ");
            }
            // Cuts the trailing ", ". An empty map would give substring(0, -2), which throws;
            // onCreate catches that.
            return new StringBuilder(shemaBuilder.toString().substring(0, shemaBuilder.length() - 2));
        }
    }
}
