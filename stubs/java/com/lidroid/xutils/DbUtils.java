// Stand-in for lidroid xUtils 2 (not served by any registry): maps plain Java entities to SQLite
// tables through reflection. A field named "id" or "_id" is the key, numbered by SQLite when 0;
// @Table and @Column rename a table or a column. Values always travel as bound parameters.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DbUtils {
    private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();
    private final SQLiteDatabase db;
    private final Context app;

    private DbUtils(Context app, SQLiteDatabase db) {
        this.app = app;
        this.db = db;
    }

    public static synchronized DbUtils create(Context context, String dbName) {
        DbUtils dbUtils = INSTANCES.get(dbName);
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        if (dbUtils == null || dbUtils.app != app || !dbUtils.db.isOpen()) {
            dbUtils = new DbUtils(app, app.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
            INSTANCES.put(dbName, dbUtils);
        }
        return dbUtils;
    }

    // ---- mapping ----

    static String tableName(Class<?> type) {
        Table t = type.getAnnotation(Table.class);
        return t != null && t.name().length() > 0 ? t.name() : type.getName().replace('.', '_');
    }

    static Map<String, Field> columns(Class<?> type) {
        Map<String, Field> map = new LinkedHashMap<String, Field>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || !simple(f.getType())) continue;
                Column col = f.getAnnotation(Column.class);
                String name = col != null && col.column().length() > 0 ? col.column() : f.getName();
                if (!map.containsKey(name)) {
                    f.setAccessible(true);
                    map.put(name, f);
                }
            }
        }
        return map;
    }

    private static boolean simple(Class<?> t) {
        return t.isPrimitive() || t == String.class || t == Integer.class || t == Long.class || t == Short.class
                || t == Byte.class || t == Boolean.class || t == Float.class || t == Double.class || t == Date.class;
    }

    static String idColumn(Map<String, Field> cols) {
        for (String name : cols.keySet()) {
            String f = cols.get(name).getName();
            if (f.equals("id") || f.equals("_id")) return name;
        }
        return null;
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) return "TEXT";
        if (t == float.class || t == double.class || t == Float.class || t == Double.class) return "REAL";
        return "INTEGER";
    }

    private static void put(ContentValues cv, String name, Object v) {
        if (v == null) cv.putNull(name);
        else if (v instanceof Boolean) cv.put(name, (Boolean) v ? 1 : 0);
        else if (v instanceof Date) cv.put(name, ((Date) v).getTime());
        else if (v instanceof Float || v instanceof Double) cv.put(name, ((Number) v).doubleValue());
        else if (v instanceof Number) cv.put(name, ((Number) v).longValue());
        else cv.put(name, v.toString());
    }

    private static void set(Object entity, Field f, Cursor c, int i) throws IllegalAccessException {
        if (c.isNull(i)) {
            if (!f.getType().isPrimitive()) f.set(entity, null);
            return;
        }
        Class<?> t = f.getType();
        if (t == String.class) f.set(entity, c.getString(i));
        else if (t == int.class || t == Integer.class) f.set(entity, c.getInt(i));
        else if (t == long.class || t == Long.class) f.set(entity, c.getLong(i));
        else if (t == short.class || t == Short.class) f.set(entity, c.getShort(i));
        else if (t == byte.class || t == Byte.class) f.set(entity, (byte) c.getInt(i));
        else if (t == boolean.class || t == Boolean.class) f.set(entity, c.getInt(i) != 0);
        else if (t == float.class || t == Float.class) f.set(entity, c.getFloat(i));
        else if (t == double.class || t == Double.class) f.set(entity, c.getDouble(i));
        else if (t == Date.class) f.set(entity, new Date(c.getLong(i)));
    }

    private static boolean unsetId(Object v) {
        return v == null || (v instanceof Number && ((Number) v).longValue() == 0);
    }

    // ---- tables ----

    public boolean tableIsExist(Class<?> type) throws DbException {
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?",
                new String[]{tableName(type)})) {
            return c.moveToFirst() && c.getInt(0) > 0;
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    public void createTableIfNotExist(Class<?> type) throws DbException {
        Map<String, Field> cols = columns(type);
        String id = idColumn(cols);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(tableName(type)).append("\" (");
        boolean first = true;
        for (Map.Entry<String, Field> e : cols.entrySet()) {
            if (!first) sql.append(", ");
            first = false;
            sql.append('"').append(e.getKey()).append("\" ").append(sqlType(e.getValue().getType()));
            if (e.getKey().equals(id)) {
                sql.append(sqlType(e.getValue().getType()).equals("INTEGER") ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            }
        }
        sql.append(')');
        exec(sql.toString());
    }

    private void exec(String sql, Object... args) throws DbException {
        try {
            db.execSQL(sql, args);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    // ---- writes ----

    public void save(Object entity) throws DbException {
        if (entity == null) return;
        Class<?> type = entity.getClass();
        createTableIfNotExist(type);
        Map<String, Field> cols = columns(type);
        String id = idColumn(cols);
        ContentValues cv = new ContentValues();
        try {
            for (Map.Entry<String, Field> e : cols.entrySet()) {
                Object v = e.getValue().get(entity);
                if (e.getKey().equals(id) && unsetId(v)) continue;
                put(cv, e.getKey(), v);
            }
            long rowId = db.insertOrThrow(tableName(type), null, cv);
            if (id != null && unsetId(cols.get(id).get(entity))) {
                Field f = cols.get(id);
                if (f.getType() == int.class || f.getType() == Integer.class) f.set(entity, (int) rowId);
                else if (f.getType() == long.class || f.getType() == Long.class) f.set(entity, rowId);
            }
        } catch (IllegalAccessException | RuntimeException e) {
            throw new DbException(e);
        }
    }

    public void saveAll(List<?> entities) throws DbException {
        if (entities == null) return;
        for (Object o : entities) save(o);
    }

    public void saveOrUpdate(Object entity) throws DbException {
        Map<String, Field> cols = columns(entity.getClass());
        String id = idColumn(cols);
        try {
            Object v = id == null ? null : cols.get(id).get(entity);
            if (!unsetId(v) && tableIsExist(entity.getClass()) && findById(entity.getClass(), v) != null) {
                update(entity);
            } else {
                save(entity);
            }
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    /** Writes the named columns (all when none is named) of the row with the entity's id. */
    public void update(Object entity, String... updateColumnNames) throws DbException {
        Class<?> type = entity.getClass();
        if (!tableIsExist(type)) return;
        Map<String, Field> cols = columns(type);
        String id = idColumn(cols);
        try {
            ContentValues cv = new ContentValues();
            for (Map.Entry<String, Field> e : cols.entrySet()) {
                if (e.getKey().equals(id)) continue;
                if (updateColumnNames.length > 0 && !contains(updateColumnNames, e.getKey())) continue;
                put(cv, e.getKey(), e.getValue().get(entity));
            }
            db.update(tableName(type), cv, '"' + id + "\"=?", new String[]{String.valueOf(cols.get(id).get(entity))});
        } catch (IllegalAccessException | RuntimeException e) {
            throw new DbException(e);
        }
    }

    private static boolean contains(String[] names, String name) {
        for (String n : names) if (n.equals(name)) return true;
        return false;
    }

    public void delete(Object entity) throws DbException {
        Class<?> type = entity.getClass();
        if (!tableIsExist(type)) return;
        Map<String, Field> cols = columns(type);
        String id = idColumn(cols);
        try {
            exec("DELETE FROM \"" + tableName(type) + "\" WHERE \"" + id + "\"=?", cols.get(id).get(entity));
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    public void delete(Class<?> type, WhereBuilder where) throws DbException {
        if (!tableIsExist(type)) return;
        try {
            db.delete(tableName(type), where == null ? null : where.getSql(), where == null ? null : where.getArgs());
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    public void deleteAll(Class<?> type) throws DbException {
        delete(type, null);
    }

    // ---- reads ----

    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector selector) throws DbException {
        Class<T> type = (Class<T>) selector.getEntityType();
        if (!tableIsExist(type)) return null;
        WhereBuilder w = selector.getWhere();
        String sql = "SELECT * FROM \"" + tableName(type) + "\""
                + (w == null || w.getSql().isEmpty() ? "" : " WHERE " + w.getSql())
                + (selector.getOrderBy() == null ? "" : " ORDER BY " + selector.getOrderBy())
                + (selector.getLimit() < 0 ? "" : " LIMIT " + selector.getLimit());
        List<T> list = new ArrayList<T>();
        Map<String, Field> cols = columns(type);
        try (Cursor c = db.rawQuery(sql, w == null ? null : w.getArgs())) {
            while (c.moveToNext()) {
                T entity = type.getDeclaredConstructor().newInstance();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    Field f = cols.get(c.getColumnName(i));
                    if (f != null) set(entity, f, c, i);
                }
                list.add(entity);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new DbException(e);
        }
        return list;
    }

    public <T> List<T> findAll(Class<T> type) throws DbException {
        return findAll(Selector.from(type));
    }

    public <T> List<T> findAll(Class<T> type, WhereBuilder where) throws DbException {
        return findAll(Selector.from(type).where(where));
    }

    public <T> T findFirst(Selector selector) throws DbException {
        List<T> list = findAll(selector.limit(1));
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public <T> T findFirst(Class<T> type) throws DbException {
        return findFirst(Selector.from(type));
    }

    public <T> T findFirst(Class<T> type, WhereBuilder where) throws DbException {
        return findFirst(Selector.from(type).where(where));
    }

    public <T> T findById(Class<T> type, Object idValue) throws DbException {
        String id = idColumn(columns(type));
        return findFirst(Selector.from(type).where(WhereBuilder.b(id, "=", idValue)));
    }
}
