/*
 * Exercises the SqliteDB feature through PluginHost. SQL run by executeSql with bound args must
 * come back through selectSql with its values typed again. A failing statement in either action
 * must answer status -1 with a message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SqliteDB: executeSql and selectSql. */
@RunWith(RobolectricTestRunner.class)
public class SqliteDBTest {

    @Rule
    public final PluginHost host = new PluginHost();

    @Test
    public void executeSqlStoresJsonArgsThatSelectSqlParsesBack() throws Exception {
        // Columns meta, tags and gone have no declared type, so they keep whatever is bound into
        // them. The test expects the bound object and array to come back as JSON values.
        assertEquals("success", host.call("SqliteDB", "executeSql",
                "['create', 'CREATE TABLE note (id INTEGER, at INTEGER, meta, tags, gone)']").message());
        PluginHost.Callback inserted = host.call("SqliteDB", "executeSql",
                "['insert', 'INSERT INTO note VALUES(?, ?, ?, ?, NULL)', [7, -3000000000, {'a': 1}, ['x', 'y']]]");
        assertEquals(JSUtil.OK, inserted.status());

        JSONArray rows = host.rows("SELECT * FROM note WHERE id = ?", "[7]");
        assertEquals(1, rows.length());
        JSONObject row = rows.getJSONObject(0);
        assertEquals(7, ((Number) row.get("id")).intValue());
        assertEquals(-3000000000L, row.getLong("at"));
        assertEquals(1, ((JSONObject) row.get("meta")).getInt("a"));
        assertEquals("y", ((JSONArray) row.get("tags")).getString(1));
        assertEquals(JSONObject.NULL, row.get("gone"));
    }

    @Test
    public void badSqlAnswersMinusOneWithAMessage() throws Exception {
        for (String action : new String[]{"executeSql", "selectSql"}) {
            PluginHost.Callback failed = host.call("SqliteDB", action, "['bad', 'SELECT * FROM nowhere', []]");
            assertEquals(-1, failed.status());
            // The message must name the missing table, so it has to carry the text of the SQLite
            // error.
            assertTrue(((JSONObject) failed.message()).getString("message").contains("nowhere"));
        }
    }
}
