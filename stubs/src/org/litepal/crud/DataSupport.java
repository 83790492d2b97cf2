// Stand-in for LitePal's DataSupport (not served by a registry): entities extend it and are stored
// in a table named after the class, one column for each field of a plain type.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import org.litepal.LitePal;
import org.litepal.crud.callback.FindMultiCallback;
import org.litepal.crud.callback.SaveCallback;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class DataSupport {

    private transient long baseObjId;

    public boolean save() {
        SQLiteDatabase db = db(getClass());
        ContentValues values = toValues();
        long id = isSaved() ? (db.update(table(getClass()), values, "id = ?", new String[]{"" + baseObjId}) > 0 ? baseObjId : -1)
                : db.insert(table(getClass()), null, values);
        if (id > 0) {
            baseObjId = id;
        }
        return id > 0;
    }

    public boolean isSaved() {
        return baseObjId > 0;
    }

    /** Writes this object's values into every row that matches the conditions. */
    public int updateAll(String... conditions) {
        // Writes every field, defaults and nulls too, unlike LitePal, which skips default-valued
        // fields unless setToDefault names them; with no conditions this throws rather than
        // updating all rows.
        return db(getClass()).update(table(getClass()), toValues(), conditions[0], args(conditions));
    }

    public static Query where(String... conditions) {
        return new Query(conditions);
    }

    public static boolean isExist(Class<?> modelClass, String... conditions) {
        return where(conditions).count(modelClass) > 0;
    }

    public static int updateAll(Class<?> modelClass, ContentValues values, String... conditions) {
        return db(modelClass).update(table(modelClass), values, conditions[0], args(conditions));
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        // With no conditions this throws, unlike LitePal, where deleteAll without conditions
        // deletes every row.
        return db(modelClass).delete(table(modelClass), conditions[0], args(conditions));
    }

    public static <T extends DataSupport> boolean saveAll(Collection<T> collection) {
        boolean success = true;
        for (T item : collection) {
            // Items save one by one outside any transaction, so earlier ones stay saved after a
            // failure, unlike LitePal, which rolls the batch back.
            success &= item.save();
        }
        return success;
    }

    /** Saves now and reports to the listener on the main thread. */
    public static <T extends DataSupport> SaveExecutor saveAllAsync(Collection<T> collection) {
        // The save runs on the calling thread before this returns, unlike LitePal, which saves on
        // a background thread.
        return new SaveExecutor(saveAll(collection));
    }

    public static class SaveExecutor {
        private final boolean success;

        SaveExecutor(boolean success) {
            this.success = success;
        }

        public void listen(final SaveCallback callback) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onFinish(success));
        }
    }

    public static class FindMultiExecutor {
        private final List<?> result;

        FindMultiExecutor(List<?> result) {
            this.result = result;
        }

        public void listen(final FindMultiCallback callback) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onFinish(result));
        }
    }

    public static class Query {
        private final String[] conditions;
        private String orderBy;

        Query(String[] conditions) {
            this.conditions = conditions;
        }

        public Query order(String column) {
            orderBy = column;
            return this;
        }

        public int count(Class<?> modelClass) {
            try (Cursor cursor = cursor(modelClass)) {
                return cursor.getCount();
            }
        }

        public <T> T findFirst(Class<T> modelClass) {
            List<T> list = find(modelClass);
            return list.isEmpty() ? null : list.get(0);
        }

        public <T> FindMultiExecutor findAsync(Class<T> modelClass) {
            // The query likewise runs on the calling thread; only the callback is posted.
            return new FindMultiExecutor(find(modelClass));
        }

        public <T> List<T> find(Class<T> modelClass) {
            List<T> list = new ArrayList<>();
            try (Cursor cursor = cursor(modelClass)) {
                while (cursor.moveToNext()) {
                    T item = modelClass.getDeclaredConstructor().newInstance();
                    ((DataSupport) item).baseObjId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                    for (Field field : fields(modelClass)) {
                        int index = cursor.getColumnIndexOrThrow(field.getName().toLowerCase());
                        Class<?> type = field.getType();
                        field.set(item, type == String.class ? cursor.getString(index)
                                : type == int.class ? cursor.getInt(index)
                                : type == long.class ? cursor.getLong(index)
                                : type == boolean.class ? (Object) (cursor.getInt(index) != 0)
                                : cursor.getDouble(index));
                    }
                    list.add(item);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return list;
        }

        private Cursor cursor(Class<?> modelClass) {
            return db(modelClass).query(table(modelClass), null, conditions.length == 0 ? null : conditions[0],
                    args(conditions), null, null, orderBy);
        }
    }

    private ContentValues toValues() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields(getClass())) {
                Object value = field.get(this);
                values.put(field.getName().toLowerCase(), value instanceof Boolean ? ((Boolean) value ? "1" : "0")
                        : value == null ? null : value.toString());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    private static String[] args(String[] conditions) {
        return conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    private static String table(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }

    private static List<Field> fields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != DataSupport.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Class<?> type = field.getType();
                int mod = field.getModifiers();
                // Only primitives and String map to columns here; LitePal also maps boxed numbers
                // and Date.
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && (type.isPrimitive() || type == String.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /** The current database, with this class's table created on first use. */
    private static SQLiteDatabase db(Class<?> modelClass) {
        SQLiteDatabase db = LitePal.getDatabase();
        StringBuilder sql = new StringBuilder("create table if not exists " + table(modelClass)
                + " (id integer primary key autoincrement");
        for (Field field : fields(modelClass)) {
            Class<?> type = field.getType();
            sql.append(", ").append(field.getName().toLowerCase()).append(type == String.class ? " text"
                    : type == double.class || type == float.class ? " real" : " integer");
        }
        db.execSQL(sql.append(")").toString());
        return db;
    }
}
