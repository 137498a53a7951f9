/*
 * Stores string values in a SQLite table named classtable, where each row is found by a table name
 * and a key, through one shared instance that getInstance creates on first use. init must be given
 * a Context before save, get or delete is called, because each of those builds a fresh
 * DatabaseHelper from that context. Each operation opens the database, runs its statements and
 * closes it again, so no connection stays open between calls. save works as an upsert: it counts
 * the matching rows, then either updates them or inserts a new one.
 */
package cn.aldevia.tools.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.aldevia.tools.XLog;

import java.util.ArrayList;
import java.util.List;

public class SimpleStorage {

    private static final String TYPE = "simpleStorage";
    /**
     * Created on the first getInstance call and then reused for the life of the process.
     */
    private static SimpleStorage simpleStorage = null;
    Context context;

    /**
     * The returned instance has no context until init has been called on it.
     */
    public static SimpleStorage getInstance() {
        if (simpleStorage == null) {
            simpleStorage = new SimpleStorage();
        }
        return simpleStorage;
    }

    /**
     * The context is kept and used by every later save, get and delete.
     */
    public void init(Context context){
        this.context = context;
    }
    private SimpleStorage() {
    }

    /**
     * 保存数据
     *
     * @param table
     * @param key
     * @param data
     * @return 是否成功
     */
    public boolean save(String table, String key, String data) {
        boolean bf = true;
        SQLiteDatabase database = null;
        try {
            DatabaseHelper dbhelper = new DatabaseHelper(context);
            database = dbhelper.getWritableDatabase();

            // String.valueOf turns a null table or key into the text "null", so save(null, "k", d)
            // stores the row under the table name "null".
            Cursor c=database.rawQuery("select count(*) from classtable where _table=? and _key=?",
                    new String[]{String.valueOf(table), String.valueOf(key)});
            boolean isExists=false;
            if (c != null) {
                // The count query gives one row, so isExists is true when the count is above zero,
                // for example 1 for a single stored value.
                while (c.moveToNext()) {
                    isExists = c.getInt(0) > 0;
                }
                c.close();
            }

            if (isExists)
            {
                // Changes every row with this table and key, so duplicate rows all receive the new
                // data.
                String strSQL = "UPDATE  classtable SET _data=?" +
                        " WHERE _table=? and _key=?";
                database.execSQL(strSQL, new Object[] { data, String.valueOf(table), String.valueOf(key) });
            }else{
                String strSql = "insert into classtable (_data,_key,_table) " +
                        "values(?,?,?)";
                database.execSQL(strSql, new Object[]{data, String.valueOf(key), String.valueOf(table)});
            }
        } catch (Exception e) {
            // Any failure while opening, counting or writing is swallowed and reported only
            // through the false return.
            bf = false;
        } finally {
            // Runs on success and failure alike, so the database is closed even after an
            // exception.
            if (database != null) {
                database.close();
            }
        }

        return bf;
    }
    /**
     * Returns "" when nothing matches, and otherwise the _data of the first readable row, which is
     * null if that column holds SQL NULL. A row whose read throws is logged, and the loop moves on
     * to the next row.
     */
    public String get(String table, String key) {
        String dataStr = "";
        DatabaseHelper dbhelper = new DatabaseHelper(context);
        SQLiteDatabase database = dbhelper.getReadableDatabase();

        Cursor c=database.rawQuery("select * from classtable where _table=? and _key=?",
                new String[]{String.valueOf(table), String.valueOf(key)});
        if (c != null) {
            while (c.moveToNext()) {
                try {
                    dataStr = c.getString(c.getColumnIndex("_data"));

                    break;
                } catch (Exception e) {
                   XLog.debug(e.toString());
                }

            }
            c.close();
        }
        database.close();
        return dataStr;
    }

    /**
     * Collects the _data of every row under the table, in query order, and returns an empty list
     * when there are none.
     */
    public List<String> get(String table) {
        List<String> data = new ArrayList<String>();
        DatabaseHelper dbhelper = new DatabaseHelper(context);
        SQLiteDatabase database = dbhelper.getReadableDatabase();

        Cursor c=database.rawQuery("select * from classtable where _table=?", new String[]{String.valueOf(table)});
        if (c != null) {
            while (c.moveToNext()) {
                try {
                    String tmp = c.getString(c.getColumnIndex("_data"));
                    data.add(tmp);

                } catch (Exception e) {
                    XLog.debug(e.toString());
                }
            }
            c.close();
        }
        database.close();
        return data;
    }
    /**
     * A null or empty key deletes every row of the table, so delete("users", "") clears all of
     * "users". Returns true once the statement runs and false on any exception.
     */
    public boolean delete(String table,String key) {
        SQLiteDatabase database = null;
        try {
            DatabaseHelper dbhelper = new DatabaseHelper(context);
            database = dbhelper.getWritableDatabase();
            String delSQL="";
            Object[] delArgs;
            if(key!=null && !"".equals(key)) {
                delSQL = "delete FROM classtable  WHERE _table=? and _key=?";
                // The key is passed unchanged here because the check above has already ruled out
                // null.
                delArgs = new Object[]{String.valueOf(table), key};
            }else{
                delSQL = "delete FROM classtable  WHERE _table=?" ;
                delArgs = new Object[]{String.valueOf(table)};
            }
            database.execSQL(delSQL, delArgs);
            return true;
        } catch (Exception e) {
        } finally {
            if (database != null) {
                database.close();
            }
        }
        return false;
    }
}
