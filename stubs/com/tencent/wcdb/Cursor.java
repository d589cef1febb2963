// Stand-in for WCDB's Cursor (WCDB's native library cannot load on this JVM): Android's Cursor.
package com.tencent.wcdb;

public interface Cursor extends android.database.Cursor {
}
