// Stand-in for LitePal's LitePalAttr: holds the name of the database in use.
package org.litepal.parser;

public class LitePalAttr {
    private static final LitePalAttr instance = new LitePalAttr();
    private String dbName;

    public static LitePalAttr getInstance() {
        return instance;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }
}
