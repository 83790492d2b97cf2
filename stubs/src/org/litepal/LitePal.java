// Stand-in for the LitePal ORM (not served by a registry): a small ORM over Android's SQLite with
// only the members this app calls.
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.parser.LitePalAttr;

import java.util.HashMap;
import java.util.Map;

public class LitePal {

    private static Context context;
    private static final Map<String, SQLiteOpenHelper> helpers = new HashMap<>();

    public static void initialize(Context appContext) {
        context = appContext.getApplicationContext();
        helpers.clear();
        LitePalAttr.getInstance().setDbName("goodsearchbook_db");
    }

    /** Switches the database that every later call works on. */
    public static void use(LitePalDB db) {
        LitePalAttr.getInstance().setDbName(db.getDbName());
    }

    public static SQLiteDatabase getDatabase() {
        String name = LitePalAttr.getInstance().getDbName();
        SQLiteOpenHelper helper = helpers.get(name);
        if (helper == null) {
            helper = new SQLiteOpenHelper(context, name + ".db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
            helpers.put(name, helper);
        }
        return helper.getWritableDatabase();
    }
}
