/*
 * Checks how the plug-in's database recovers after its file is damaged on disk. damage builds two
 * tables of two rows each through DataBaseSyncTask, reads their root page numbers from
 * sqlite_master, closes both global connections, and fills the chosen tables' root pages with 0xFF
 * bytes. Each test then runs a selectSql on the damaged table and expects status -1. After that,
 * it checks what later queries or the database folder show.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dalvonor.sqliteDB.SqliteTaskDBHelper;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SqliteTaskDBHelper's error handler: the master backup and RepairKit rebuild a corrupt database. */
@RunWith(RobolectricTestRunner.class)
public class CorruptionRecoveryTest {

    @Rule
    public final PluginHost host = new PluginHost();

    /** Makes the tables kept and lost with two rows each, then overwrites the pages of the named tables. */
    private String damage(String... tables) throws Exception {
        for (String table : new String[]{"kept", "lost"}) {
            host.call("DataBaseSyncTask", "createOrUpdateTable",
                    "['create', {'tableName': '" + table + "', 'primaryKey': 'id', 'entity': {'id': 1, 'name': ''}}]");
            host.call("DataBaseSyncTask", "batchSaveData",
                    "['save', {'tableName': '" + table + "', 'data': [{'id': 1, 'name': 'a'}, {'id': 2, 'name': 'b'}]}]");
        }
        Context context = host.webview.getContext();
        String path = SqliteTaskDBHelper.getGlobalWritableDataBase(context).getPath();
        int[] rootPages = new int[tables.length];
        for (int i = 0; i < tables.length; i++) {
            // rootpage is the 1-based number of the page that holds the root of the table's
            // b-tree. It is read before the connections are closed, because rows() goes through
            // the plug-in's open connection.
            rootPages[i] = host.rows("SELECT rootpage FROM sqlite_master WHERE name = ?", "['" + tables[i] + "']")
                    .getJSONObject(0).getInt("rootpage");
        }
        // Both connections are closed before the raw write, so the next plug-in call opens the
        // file again and meets the overwritten pages.
        SqliteTaskDBHelper.getGlobalWritableDataBase(context).close();
        SqliteTaskDBHelper.getGlobalReadableDataBase(context).close();
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            // The SQLite file header keeps the page size as a big-endian two-byte number at byte
            // offset 16.
            file.seek(16);
            int pageSize = file.readUnsignedShort();
            byte[] garbage = new byte[pageSize];
            Arrays.fill(garbage, (byte) 0xFF);
            for (int rootPage : rootPages) {
                // Pages are numbered from 1, so with 4096-byte pages, root page 3 starts at byte
                // 8192.
                file.seek((long) (rootPage - 1) * pageSize);
                file.write(garbage);
            }
        }
        return path;
    }

    @Test
    public void readableTablesAreCopiedIntoANewFile() throws Exception {
        damage("lost");

        assertEquals(-1, host.call("SqliteDB", "selectSql", "['corrupt', 'SELECT * FROM lost', []]").status());
        assertEquals(2, host.rows("SELECT * FROM kept", "[]").length());
        // The damaged table is expected to exist but be empty in the new file: its definition
        // survives, but none of its rows do.
        assertEquals(0, host.rows("SELECT * FROM lost", "[]").length());
    }

    @Test
    public void theOriginalFileStaysWhenNothingCanBeRead() throws Exception {
        String path = damage("kept", "lost");
        byte[] damaged = Files.readAllBytes(Paths.get(path));

        assertEquals(-1, host.call("SqliteDB", "selectSql", "['corrupt', 'SELECT * FROM lost', []]").status());
        // Since no table could be read, the damaged file must still hold exactly the bytes it had
        // before the query.
        assertArrayEquals(damaged, Files.readAllBytes(Paths.get(path)));
        String[] files = new File(path).getParentFile().list((dir, name) -> name.matches("tl_native_db\\.db\\d+\\.db"));
        assertEquals("the kit's unused output", 1, files.length);
    }
}
