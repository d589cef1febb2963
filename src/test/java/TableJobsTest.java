/*
 * Tests DataBaseSyncTask's table actions through PluginHost, each expected to answer "success".
 * These are creating and widening a table from an entity, saving rows keyed by primary key, and
 * deleting rows whose key matches given objects. save wraps batchSaveData with primary key id and
 * asserts its answer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvonor.sqliteDB.SqliteTaskDBHelper;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DataBaseSyncTask's table jobs: createOrUpdateTable, batchSaveData, batchDeleteDataByColumnKey. */
@RunWith(RobolectricTestRunner.class)
public class TableJobsTest {

    @Rule
    public final PluginHost host = new PluginHost();

    private void save(String table, String rows) throws Exception {
        assertEquals("success", host.call("DataBaseSyncTask", "batchSaveData",
                "['save', {'tableName': '" + table + "', 'primaryKey': 'id', 'data': " + rows + "}]").message());
    }

    @Test
    public void createOrUpdateTableAddsNewColumnsKeepsRowsAndSavesTheMasterBackup() throws Exception {
        assertEquals("success", host.call("DataBaseSyncTask", "createOrUpdateTable",
                "['create', {'tableName': 'item', 'primaryKey': 'id', 'entity': {'id': 1, 'subtitle': ''}}]").message());
        save("item", "[{'id': 1, 'subtitle': 'kept'}]");
        // The second entity adds a title column. The existing row must survive with title NULL, so
        // the column is added to the table rather than the table being rebuilt.
        assertEquals("success", host.call("DataBaseSyncTask", "createOrUpdateTable",
                "['update', {'tableName': 'item', 'primaryKey': 'id', 'entity': {'id': 1, 'subtitle': '', 'title': ''}}]").message());

        JSONArray rows = host.rows("SELECT * FROM item", "[]");
        assertEquals(1, rows.length());
        assertEquals("kept", rows.getJSONObject(0).getString("subtitle"));
        assertEquals(JSONObject.NULL, rows.getJSONObject(0).get("title"));
        String dbPath = SqliteTaskDBHelper.getGlobalWritableDataBase(host.webview.getContext()).getPath();
        // After createOrUpdateTable, a backup of the table definitions is expected beside the
        // database, named as its path plus -mbak.
        assertTrue(new File(dbPath + "-mbak").exists());
    }

    @Test
    public void batchSaveDataReplacesRowsWithTheSameKey() throws Exception {
        save("person", "[{'id': 1, 'name': 'a', 'done': false}, {'id': 2, 'name': 'b', 'done': true}]");
        save("person", "[{'id': 1, 'name': 'c', 'done': false}]");

        JSONArray rows = host.rows("SELECT * FROM person ORDER BY id", "[]");
        assertEquals(2, rows.length());
        assertEquals("c", rows.getJSONObject(0).getString("name"));
        // JSON booleans are expected to be stored as the integers 0 and 1.
        assertEquals(0, rows.getJSONObject(0).getInt("done"));
        assertEquals(1, rows.getJSONObject(1).getInt("done"));

        // Saving an empty list must not create the table at all.
        save("empty", "[]");
        assertEquals(0, host.rows("SELECT name FROM sqlite_master WHERE name = ?", "['empty']").length());
    }

    @Test
    public void batchDeleteDataByColumnKeyDeletesTheMatchingRows() throws Exception {
        save("job", "[{'id': 1}, {'id': 2}, {'id': 3}]");
        assertEquals("success", host.call("DataBaseSyncTask", "batchDeleteDataByColumnKey",
                "['delete', {'table': 'job', 'key': 'id'}, [{'id': 1}, {'id': 3}]]").message());

        JSONArray rows = host.rows("SELECT id FROM job", "[]");
        assertEquals(1, rows.length());
        assertEquals(2, rows.getJSONObject(0).getInt("id"));
    }
}
