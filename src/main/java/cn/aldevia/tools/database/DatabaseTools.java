/*
 * Turns Java maps into SQL text and runs it on one shared SQLite database, which makes a table
 * store without a fixed schema. A caller takes the single instance from getInstance and calls init
 * once with a Context to open the database. It then uses create, insert, update, delete and query,
 * and each of these builds its statement with the matching build method, runs it and logs the text
 * through XLog. Values and identifiers are written inline into the SQL, quoted by quoteValue and
 * quoteIdentifier, and are not bound as parameters. Conditions map a field to an operator map, for
 * example {"age": {"$gt": 18}}.
 */
package cn.aldevia.tools.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.aldevia.tools.XLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class DatabaseTools {

	/**
	 * Created on the first getInstance call and shared by every caller after that.
	 */
	private static DatabaseTools databaseTools = null;

	/**
	 * Null until init runs, so init must come before create, insert, update, delete or query.
	 */
	private SQLiteDatabase database = null;

	/**
	 * Private, so the only instance comes from getInstance.
	 */
	private DatabaseTools() {

	}

	/**
	 * Builds the instance on the first call and hands back that same object on every later call.
	 */
	public static DatabaseTools getInstance() {
		if (databaseTools == null) {
			databaseTools = new DatabaseTools();
		}
		return databaseTools;
	}

	/**
	 * Opens the database through DatabaseHelper, creating it if needed; the writes in this class
	 * also go through this handle.
	 */
	public void init(Context context) {
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		database = databaseHelper.getReadableDatabase();
	}

	/**
	 * The statement is CREATE TABLE IF NOT EXISTS, so an existing table is left unchanged; SQL
	 * errors propagate to the caller.
	 */
	public void create(String tableName, Map<String, Object> data)
			throws SQLException {
		String sql = buildCreateSql(tableName, data);
		database.execSQL(sql);
		// Logged only after execSQL returns, so a statement that throws is not logged here.
		XLog.debug("execSQL createSql:" + sql);
	}

	/**
	 * The table is created only when it is missing, with column types taken from this map. Its
	 * columns are therefore fixed by the first map inserted, and a later map that has a key with
	 * no matching column makes the INSERT fail.
	 */
	public void insert(String tableName, Map<String, Object> data)
			throws SQLException {

		if (!tableIsExist(tableName)) {
			this.create(tableName, data);
		}

		String sql = buildInsertSql(tableName, data);
		database.execSQL(sql);
		XLog.debug("execSQL insertSql:" + sql);
	}

	/**
	 * Without any conditions in queryEntity.query, the statement has no where clause and removes
	 * every row of the table.
	 */
	public void delete(QueryEntity queryEntity) throws SQLException {
		String sql = buildDeleteSql(queryEntity);
		database.execSQL(sql);
		XLog.debug("execSQL deleteSql:" + sql);
	}

	/**
	 * Only non-null entries of data are assigned; the where clause is built from queryEntity the
	 * same way delete builds it.
	 */
	public void update(Map<String, Object> data, QueryEntity queryEntity)
			throws SQLException {
		String sql = buildUpdateSql(data, queryEntity);
		database.execSQL(sql);
		XLog.debug("execSQL updateSql:" + sql);
	}

	/**
	 * count is the row count of the whole table, unaffected by conditions, filter, limit or
	 * offset, and offset is copied back unchanged. A null or empty table name returns an empty
	 * list; for a null name count is 0.
	 */
	public ResultEntity query(QueryEntity queryEntity) throws SQLException {

		ResultEntity resultEntity = new ResultEntity();

		resultEntity.count = getTableRow(queryEntity.table);
		resultEntity.offset = queryEntity.offset;

		if (queryEntity.table == null || queryEntity.table.equals("")) {// 说明没数据
			return resultEntity;
		}
		String sql = buildQuerySql(queryEntity);
		// No bind arguments are passed, because every value is already written into the SQL text.
		Cursor cursor = database.rawQuery(sql, null);
		XLog.debug("execSQL querySql:" + sql);

		try {
			// Each row becomes one map keyed by column name. Integers come back as Long and reals
			// as Double, whatever type the column was declared with.
			while (cursor.moveToNext()) {
				Map<String, Object> data = new HashMap<String, Object>();
				for (int n = 0; n < cursor.getColumnCount(); n++) {
					int type = cursor.getType(n);
					switch (type) {
					case Cursor.FIELD_TYPE_NULL:
						data.put(cursor.getColumnName(n), null);
						break;
					case Cursor.FIELD_TYPE_INTEGER:
						data.put(cursor.getColumnName(n), cursor.getLong(n));
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						data.put(cursor.getColumnName(n), cursor.getDouble(n));
						break;
					case Cursor.FIELD_TYPE_STRING:
						data.put(cursor.getColumnName(n), cursor.getString(n));
						break;
					// A BLOB column gets no entry at all, so its key is missing from the row map
					// rather than mapped to null.
					case Cursor.FIELD_TYPE_BLOB:
						break;
					}
				}
				resultEntity.list.add(data);
			}
		} finally {
			// Closed in finally, so the cursor is released even when reading a row throws.
			cursor.close();
		}
		return resultEntity;
	}

	/**
	 * Looks up the trimmed name in sqlite_master as a bound argument. A null name, or any
	 * exception during the lookup, gives false.
	 */
	private boolean tableIsExist(String tableName) {
		boolean result = false;
		if (tableName == null) {
			return false;
		}
		try {
			String sql = "select count(*) as c from sqlite_master where type ='table' and name = ?";
			Cursor cursor = database.rawQuery(sql, new String[] { tableName.trim() });
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					result = true;
				}
			}
			cursor.close();

		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Counts every row of the named table. A null name returns 0, and any failure, such as a
	 * missing table, is swallowed and also returns 0.
	 */
	private int getTableRow(String tableName) {
		int number = 0;
		if (tableName == null) {
			return number;
		}
		try {
			String sql = "select count(*) as c from " + quoteIdentifier(tableName);
			Cursor cursor = database.rawQuery(sql, null);
			if (cursor.moveToNext()) {
				number = cursor.getInt(0);
			}
			cursor.close();

		} catch (Exception e) {
		}
		return number;
	}

	/**
	 * Only these six boxed types are written without quotes. Other Number types, such as
	 * BigDecimal, go through quoteValue and become quoted text.
	 */
	private static boolean isNumeric(Object obj) {
		return obj instanceof Integer || obj instanceof Byte
				|| obj instanceof Double || obj instanceof Float
				|| obj instanceof Short || obj instanceof Long;
	}

	private static boolean isBoolean(Object obj) {
		return obj instanceof Boolean;
	}

	/**
	 * Wraps a name in double quotes and doubles any inner double quote, so a"b becomes "a""b"; a
	 * null name becomes the identifier "null".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}

	/**
	 * Converts any value to text, and DatabaseUtils wraps it in single quotes and doubles inner
	 * ones, so O'Neil becomes 'O''Neil'.
	 */
	private static String quoteValue(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * 
	 * 构造update的sql语句
	 * 
	 */

	public String buildUpdateSql(Map<String, Object> data,
			QueryEntity queryEntity) {

		// Produces text such as update "t" set "a" = 1 ,"b" =  'x'  followed by an optional where
		// clause. Booleans are written as 1 or 0 in the set list.
		StringBuilder columns = new StringBuilder();// 列:值
		columns.append("update ");
		columns.append(quoteIdentifier(queryEntity.table)).append(" set ");
		Iterator<Entry<String, Object>> iter = data.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, Object> e = iter.next();
			// Skipping nulls means this method cannot set a column to NULL.
			if (e.getValue() != null) {// 空值不传
				Object value = e.getValue();// 值 如果非布尔/非数值传递需要加''
				String name = e.getKey();// 键
				columns.append(quoteIdentifier(name) + " = ");
				if (isNumeric(value)) {
					// Numbers are appended through their Java text form, for example 2.5 or 100.
					columns.append(value).append(" ,");
				} else {
					if (isBoolean(value)) {
						columns.append(((boolean) value) ? 1 : 0).append(" ,");
					} else {
						columns.append(" " + quoteValue(value) + " ").append(" ,");
					}
				}

			}
		}
		// Removes the comma left by the last assignment. Checking only the final character leaves
		// the text alone when no assignment was appended.
		if (columns.lastIndexOf(",") == columns.length() - 1) {
			columns.deleteCharAt(columns.length() - 1);
		}

		StringBuilder wheres = new StringBuilder();
		if (queryEntity.query != null && !queryEntity.query.isEmpty()) {
			wheres.append(" where ");
			Iterator<Entry<String, Map<String, Object>>> whereIter = queryEntity.query
					.entrySet().iterator();
			while (whereIter.hasNext()) {
				Entry<String, Map<String, Object>> e = whereIter.next();
				if (e.getValue() != null) {// 空值不传
					Map<String, Object> conditionValue = e.getValue();
					String field = quoteIdentifier(e.getKey());
					// Per field, only the first operator present in the order $lt, $lte, $gt,
					// $gte, $like, $in is used, so a second operator on the same field is ignored
					// here. buildQuerySql instead loops over every key.
					if (conditionValue.containsKey("$lt")) {
						Object value = conditionValue.get("$lt");
						if (isNumeric(value)) {
							wheres.append(field + " < " + value + " ");
						} else {
							// In conditions, booleans go in as the Java words true or false, not
							// as the 1 or 0 used in the set list.
							if (isBoolean(value)) {
								wheres.append(field + " < " + value + " ");
							} else {
								wheres.append(field + " < " + quoteValue(value) + " ");
							}
						}

					} else if (conditionValue.containsKey("$lte")) {
						Object value = conditionValue.get("$lte");
						if (isNumeric(value)) {
							wheres.append(field + " <= " + value + " ");
						} else {
							if (isBoolean(value)) {
								wheres.append(field + " <= " + value + " ");
							} else {
								wheres.append(field + " <= " + quoteValue(value) + " ");
							}

						}

					} else if (conditionValue.containsKey("$gt")) {
						Object value = conditionValue.get("$gt");
						if (isNumeric(value)) {
							wheres.append(field + " > " + value + " ");
						} else {
							if (isBoolean(value)) {
								wheres.append(field + " > " + value + " ");
							} else {
								wheres.append(field + " > " + quoteValue(value) + " ");
							}
						}

					} else if (conditionValue.containsKey("$gte")) {
						Object value = conditionValue.get("$gte");
						if (isNumeric(value)) {
							wheres.append(field + " >= " + value + " ");
						} else {
							if (isBoolean(value)) {
								wheres.append(field + " >= " + value + " ");
							} else {
								wheres.append(field + " >= " + quoteValue(value) + " ");
							}
						}

					} else if (conditionValue.containsKey("$like")) {
						Object value = conditionValue.get("$like");
						if (isNumeric(value)) {
							wheres.append(field + " like " + value + " ");
						} else {
							if (isBoolean(value)) {
								wheres.append(field + " like " + value + " ");
							} else {
								wheres.append(field + " like " + quoteValue(value) + " ");
							}
						}

					} else if (conditionValue.containsKey("$in")) {
						// $in must hold a List. For [1, "a"] the loop appends in ( 1 ,'a' , the
						// trailing comma is cut, and ) closes it to give in ( 1 ,'a' ).
						@SuppressWarnings("unchecked")
						List<Object> values = (List<Object>) conditionValue
								.get("$in");
						wheres.append(field + " in ( ");
						for (Object v : values) {
							if (isNumeric(v)) {
								wheres.append(v + " ,");
							} else {
								if (isBoolean(v)) {
									wheres.append(v + " ,");
								} else {
									wheres.append(quoteValue(v) + " ,");
								}
							}
						}
						if (wheres.lastIndexOf(",") == wheres.length() - 1) {
							wheres.deleteCharAt(wheres.length() - 1);
						}
						wheres.append(")");
					}
					// Every field with a non-null condition map is followed by and; the surplus
					// one is cut after the loop.
					wheres.append(" and ");
				}
			}
			// Drops the final and: where "a" < 5  and  loses its last four characters, leaving
			// where "a" < 5 followed by spaces.
			if (wheres.toString().endsWith("and ")) {
				wheres.delete(wheres.length() - 4, wheres.length());
			}
			columns.append(wheres);
		}

		return columns.toString();

	}

	/**
	 * 
	 * 构造insert的sql语句
	 * 
	 */

	public String buildInsertSql(String tableName,
			Map<String, Object> insertColumns) {

		// Column names and values are built side by side, and each non-null entry adds one name
		// and one value, each followed by a comma.
		StringBuilder columns = new StringBuilder();
		StringBuilder values = new StringBuilder();
		columns.append("INSERT INTO ");
		columns.append(quoteIdentifier(tableName)).append(" (");
		values.append("(");
		Iterator<Entry<String, Object>> iter = insertColumns.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Entry<String, Object> e = iter.next();
			if (e.getValue() != null) {// 空值不传
				Object value = e.getValue();// 值 如果非布尔/非数值传递需要加''
				String name = e.getKey();// 键
				columns.append(quoteIdentifier(name) + " ,");
				if (isNumeric(value)) {
					values.append(value).append(" ,");
				} else {
					if (isBoolean(value)) {
						// Booleans are stored as 1 or 0.
						values.append(((boolean) value) ? 1 : 0).append(" ,");
					} else {
						values.append(" " + quoteValue(value) + " ").append(" ,");
					}
				}

			}
		}
		// One check trims both builders because every entry added a trailing comma to each. For
		// {"n": 1} the result is INSERT INTO "t" ("n" ) values  (1 ).
		if (columns.lastIndexOf(",") == columns.length() - 1) {
			columns.deleteCharAt(columns.length() - 1);
			values.deleteCharAt(values.length() - 1);
		}
		columns.append(") values ");
		values.append(")");
		columns.append(" " + values);

		return columns.toString();
	}

	/**
	 * 
	 * 构造create的sql语句
	 * 
	 */

	public String buildCreateSql(String tableName,
			Map<String, Object> createColumns) {
		// Every table gets an autoincrement _id column ahead of the data columns. Each non-null
		// entry adds one column, typed from its Java value, and column order follows the map's
		// iteration order.
		StringBuilder columns = new StringBuilder();
		columns.append("CREATE  TABLE IF NOT EXISTS ");
		columns.append(quoteIdentifier(tableName)).append(
				" ('_id' INTEGER PRIMARY KEY  AUTOINCREMENT  UNIQUE ,");
		Iterator<Entry<String, Object>> iter = createColumns.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Entry<String, Object> e = iter.next();
			if (e.getValue() != null) {// 空值不传
				Object value = e.getValue();// 值
				String name = e.getKey();// 键
				columns.append(" " + quoteIdentifier(name) + "  ");
				if (isNumeric(value)) {// 数值类型
					columns.append("NUMERIC,");
				} else {
					if (isBoolean(value)) {// 布尔类型
						columns.append("BOOL,");
					} else {// 文本类型
						columns.append("TEXT,");
					}
				}

			}
		}
		// Removes the last column's comma. With no non-null entries it removes the comma after the
		// _id definition, which gives a table with _id only.
		if (columns.lastIndexOf(",") == columns.length() - 1) {
			columns.deleteCharAt(columns.length() - 1);
		}
		columns.append(")");
		return columns.toString();
	}

	/**
	 * 构造select的sql语句
	 * 
	 * @param queryEntity
	 */
	public String buildQuerySql(QueryEntity queryEntity) {

		// Joins select, from, where, group by, order by and limit/offset in that order. Each
		// optional part stays an empty builder when its input is null or empty.
		StringBuilder columns = new StringBuilder();
		columns.append("select ");
		// A null or empty filter selects every column; otherwise only the named columns are
		// selected, each quoted.
		if (queryEntity.filter == null || queryEntity.filter.size() == 0) {
			columns.append(" * ");
		} else {
			for (String filter : queryEntity.filter) {
				columns.append(quoteIdentifier(filter) + ",");
			}
		}

		// Cuts the comma after the last filter column; with the * form there is no comma to cut.
		if (columns.lastIndexOf(",") == columns.length() - 1) {
			columns.deleteCharAt(columns.length() - 1);
		}
		columns.append(" from " + quoteIdentifier(queryEntity.table));

		StringBuilder wheres = new StringBuilder();
		if (queryEntity.query != null && !queryEntity.query.isEmpty()) {
			wheres.append(" where ");
			Iterator<Entry<String, Map<String, Object>>> iter = queryEntity.query
					.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, Map<String, Object>> e = iter.next();
				if (e.getValue() != null) {// 空值不传
					Map<String, Object> conditionValue = e.getValue();
					String field = quoteIdentifier(e.getKey());
					// Every operator key of a field is applied and joined with and. {"age":
					// {"$gt": 18, "$lt": 30}} gives "age" > 18  and "age" < 30 in the map's
					// iteration order.
					for (String conditionValueKey : conditionValue.keySet()) {
						if ("$lt".equals(conditionValueKey)) {
							Object value = conditionValue.get("$lt");
							if (isNumeric(value)) {
								wheres.append(field + " < " + value.toString()
										+ " ");
							} else {
								if (isBoolean(value)) {
									wheres.append(field + " < " + value + " ");
								} else {
									wheres.append(field + " < " + quoteValue(value) + " ");
								}
							}

						} else if ("$lte".equals(conditionValueKey)) {
							Object value = conditionValue.get("$lte");
							if (isNumeric(value)) {
								wheres.append(field + " <= " + value + " ");
							} else {
								if (isBoolean(value)) {
									wheres.append(field + " <= " + value + " ");
								} else {
									wheres.append(field + " <= " + quoteValue(value)
											+ " ");
								}

							}

						} else if ("$gt".equals(conditionValueKey)) {
							Object value = conditionValue.get("$gt");
							if (isNumeric(value)) {
								wheres.append(field + " > " + value + " ");
							} else {
								if (isBoolean(value)) {
									wheres.append(field + " > " + value + " ");
								} else {
									wheres.append(field + " > " + quoteValue(value) + " ");
								}

							}

						} else if ("$gte".equals(conditionValueKey)) {
							Object value = conditionValue.get("$gte");
							if (isNumeric(value)) {
								wheres.append(field + " >= " + value + " ");
							} else {
								if (isBoolean(value)) {
									wheres.append(field + " >= " + value + " ");
								} else {
									wheres.append(field + " >= " + quoteValue(value)
											+ " ");
								}

							}

						} else if ("$like".equals(conditionValueKey)) {
							Object value = conditionValue.get("$like");
							if (isNumeric(value)) {
								wheres.append(field + " like " + value + " ");
							} else {
								if (isBoolean(value)) {
									wheres.append(field + " like " + value
											+ " ");
								} else {
									wheres.append(field + " like " + quoteValue(value)
											+ " ");
								}

							}

						} else if ("$in".equals(conditionValueKey)) {
							@SuppressWarnings("unchecked")
							List<Object> values = (List<Object>) conditionValue
									.get("$in");
							wheres.append(field + " in ( ");
							for (Object v : values) {
								if (isNumeric(v)) {
									wheres.append(v + " ,");
								} else {
									if (isBoolean(v)) {
										wheres.append(v + " ,");
									} else {
										wheres.append(quoteValue(v) + " ,");
									}

								}
							}
							if (wheres.lastIndexOf(",") == wheres.length() - 1) {
								wheres.deleteCharAt(wheres.length() - 1);
							}
							wheres.append(")");

						}
						// Follows each recognised or unrecognised operator key; the last one is
						// trimmed after the loop.
						wheres.append(" and ");
					}
				}
			}
			if (wheres.toString().endsWith("and ")) {
				wheres.delete(wheres.length() - 4, wheres.length());
			}
		}

		StringBuilder groups = new StringBuilder();
		// Group columns are quoted and joined by commas, and the trailing comma is cut.
		if (queryEntity.group != null && queryEntity.group.size() > 0) {
			groups.append(" group by ");
			for (String group : queryEntity.group) {
				groups.append(quoteIdentifier(group) + ",");
			}
			if (groups.lastIndexOf(",") == groups.length() - 1) {
				groups.deleteCharAt(groups.length() - 1);
			}
		}

		StringBuilder orderbys = new StringBuilder();
		// Only the exact string desc sorts descending. Any other non-null value, including DESC,
		// sorts ascending, and a null value leaves that column out of the order.
		if (queryEntity.order != null && !queryEntity.order.isEmpty()) {
			orderbys.append(" order by ");
			Iterator<Entry<String, String>> iter = queryEntity.order.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Entry<String, String> e = iter.next();
				if (e.getValue() != null) {// 空值不传
					String value = e.getValue();// 值
					String name = e.getKey();// 键
					orderbys.append(quoteIdentifier(name) + " ");
					if ("desc".equals(value)) {
						orderbys.append(" desc,");
					} else {
						orderbys.append(" asc,");
					}

				}
			}
			if (orderbys.lastIndexOf(",") == orderbys.length() - 1) {
				orderbys.deleteCharAt(orderbys.length() - 1);
			}
		}

		StringBuilder limits = new StringBuilder();
		// A limit of 0 or below adds no limit clause by itself.
		if (queryEntity.limit > 0) {
			limits.append(" limit " + queryEntity.limit);
		}
		// SQLite needs a limit before offset, so an offset with limit 0 takes "limit -1" (no limit).
		if (queryEntity.offset > 0) {
			if (queryEntity.limit <= 0) {
				limits.append(" limit -1");
			}
			limits.append(" offset " + queryEntity.offset);
		}
		// The optional parts are appended only now, so each builder could be filled independently
		// above.
		columns.append(wheres);
		columns.append(groups);
		columns.append(orderbys);
		columns.append(limits);
		return columns.toString();
	}

	/**
	 * 
	 * 构造delete的sql语句
	 * 
	 */
	public String buildDeleteSql(QueryEntity queryEntity) {
		// Uses the same first-matching-operator rule per field as buildUpdateSql. With no
		// conditions, the result is a bare DELETE FROM over the whole table.
		StringBuilder columns = new StringBuilder();
		columns.append("DELETE FROM ");
		columns.append(quoteIdentifier(queryEntity.table));
		StringBuilder wheres = new StringBuilder();
		if (queryEntity.query != null && !queryEntity.query.isEmpty()) {
			wheres.append(" where ");
			Iterator<Entry<String, Map<String, Object>>> iter = queryEntity.query
					.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, Map<String, Object>> e = iter.next();
				if (e.getValue() != null) {// 空值不传
					Map<String, Object> conditionValue = e.getValue();
					String field = quoteIdentifier(e.getKey());
					if (conditionValue.containsKey("$lt")) {
						Object value = conditionValue.get("$lt");
						if (isNumeric(value)) {
							wheres.append(field + " < " + value + " ");
						} else {
							if (isBoolean(value)) {
								wheres.append(field + " < " + value + " ");
							} else {
								wheres.append(field + " < " + quoteValue(value) + " ");
							}

						}

					} else if (conditionValue.containsKey("$lte")) {
						Object value = conditionValue.get("$lte");
						if (isNumeric(value)) {
							wheres.append(field + " <= " + value + " ");
						} else {
							if (isBoolean(value)) {
								wheres.append(field + " <= " + value + " ");
							} else {
								wheres.append(field + " <= " + quoteValue(value) + " ");
							}

						}

					} else if (conditionValue.containsKey("$gt")) {
						Object value = conditionValue.get("$gt");
						if (isNumeric(value)) {
							wheres.append(field + " > " + value + " ");
						} else {
							if (isBoolean(value)) {
								wheres.append(field + " > " + value + " ");
							} else {
								wheres.append(field + " > " + quoteValue(value) + " ");
							}

						}

					} else if (conditionValue.containsKey("$gte")) {
						Object value = conditionValue.get("$gte");
						if (isNumeric(value)) {
							wheres.append(field + " >= " + value + " ");
						} else {
							if (isBoolean(value)) {
								wheres.append(field + " >= " + value + " ");
							} else {
								wheres.append(field + " >= " + quoteValue(value) + " ");
							}
						}
					} else if (conditionValue.containsKey("$like")) {
						Object value = conditionValue.get("$like");
						if (isNumeric(value)) {
							wheres.append(field + " like " + value + " ");
						} else {
							if (isBoolean(value)) {
								wheres.append(field + " like " + value + " ");
							} else {
								wheres.append(field + " like " + quoteValue(value) + " ");
							}
						}

					} else if (conditionValue.containsKey("$in")) {
						@SuppressWarnings("unchecked")
						List<Object> values = (List<Object>) conditionValue
								.get("$in");
						// Builds the same in ( ... ) list as in buildUpdateSql, with each item
						// quoted unless it is numeric or Boolean.
						wheres.append(field + " in ( ");
						for (Object v : values) {
							if (isNumeric(v)) {
								wheres.append(v + " ,");
							} else {
								if (isBoolean(v)) {
									wheres.append(v + " ,");
								} else {
									wheres.append(quoteValue(v) + " ,");
								}
							}
						}
						if (wheres.lastIndexOf(",") == wheres.length() - 1) {
							wheres.deleteCharAt(wheres.length() - 1);
						}
						wheres.append(")");

					}
					wheres.append(" and ");
				}
			}
			// Cuts the trailing and exactly as the other builders do, leaving only spaces after
			// the last condition.
			if (wheres.toString().endsWith("and ")) {
				wheres.delete(wheres.length() - 4, wheres.length());
			}
		}
		columns.append(wheres);
		return columns.toString();
	}
}
