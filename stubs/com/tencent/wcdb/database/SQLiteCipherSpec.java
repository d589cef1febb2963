// Stand-in for WCDB's SQLiteCipherSpec. This plug-in uses no encryption and only passes null.
package com.tencent.wcdb.database;

public class SQLiteCipherSpec {
}
