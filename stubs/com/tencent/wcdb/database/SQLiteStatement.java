// Stand-in for WCDB's SQLiteStatement: hands on to android.database.sqlite.SQLiteStatement.
package com.tencent.wcdb.database;

public class SQLiteStatement {

    private final android.database.sqlite.SQLiteStatement statement;

    /**
     * This stub wraps an Android statement, whereas WCDB builds its statement from the database,
     * the SQL text and the bind arguments.
     */
    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void clearBindings() {
        statement.clearBindings();
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        statement.bindDouble(index, value);
    }

    public long executeInsert() {
        return statement.executeInsert();
    }

    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }

    @Override
    public String toString() {
        return statement.toString();
    }
}
