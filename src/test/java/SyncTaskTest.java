/*
 * Tests the syncTask action of DataBaseSyncTask against a local HTTP server started for each test.
 * The server's one /rows handler records the method and body it receives. It answers with the
 * status and body held in the fields, which each test sets before calling sync. sync builds the
 * call args as callback id, progress callback id, URL and settings, and PluginHost waits for the
 * final callback under the id sync.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.dcloud.common.util.JSUtil;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** syncTask against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SyncTaskTest {

    @Rule
    public final PluginHost host = new PluginHost();

    private HttpServer server;
    private String body = "{}";
    private int status = 200;
    /**
     * Written on the server's handler thread and read by the test only after the call it served
     * has returned.
     */
    private String receivedMethod;
    private String receivedBody;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; sync reads the chosen one back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rows", exchange -> {
            receivedMethod = exchange.getRequestMethod();
            receivedBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = body.getBytes(StandardCharsets.UTF_8);
            // To HttpServer, a length of 0 would mean chunked encoding; every body these tests set
            // is non-empty, so the exact byte count is sent.
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Stops at once without waiting for exchanges in progress, so each test leaves no server
        // behind.
        server.stop(0);
    }

    private PluginHost.Callback sync(String progress, String settings) throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/rows";
        return (PluginHost.Callback) host.call("DataBaseSyncTask", "syncTask",
                new JSONArray().put("sync").put(progress).put(url).put(new JSONObject(settings)));
    }

    @Test
    public void getSavesTheRowsAtPropPathAndReportsProgress() throws Exception {
        // The server sends the body as it is, so single quotes become double quotes to make
        // standard JSON. The call args need no such step, because org.json accepts single quotes.
        body = "{'data': {'rows': [{'id': 1, 'name': 'north'}, {'id': 2, 'name': 'south'}]}}".replace('\'', '"');
        PluginHost.Callback done = sync("progress", "{'propPath': 'data.rows', 'tableName': 'region', 'primaryKey': 'id'}");

        assertEquals("success", done.message());
        assertEquals(JSUtil.OK, done.status());
        assertEquals("GET", receivedMethod);
        // call() removes only the final callback from host.callbacks. The progress callbacks, sent
        // with keepCallback true, stay in the list and can be picked out by their id.
        List<PluginHost.Callback> progress = host.callbacks.stream()
                .filter(callback -> callback.id().equals("progress")).collect(Collectors.toList());
        assertFalse(progress.isEmpty());
        for (PluginHost.Callback callback : progress) {
            assertTrue(callback.keepCallback());
            assertTrue(((JSONObject) callback.message()).getInt("downloaded") > 0);
        }
        assertEquals(2, host.rows("SELECT * FROM region", "[]").length());

        // A second sync with only row 1 changes that row and leaves row 2. Rows are therefore
        // merged by primary key, not replaced as a whole table.
        body = "{'data': {'rows': [{'id': 1, 'name': 'changed'}]}}".replace('\'', '"');
        assertEquals("success", sync(null, "{'propPath': 'data.rows', 'tableName': 'region', 'primaryKey': 'id'}").message());
        JSONArray rows = host.rows("SELECT name FROM region ORDER BY id", "[]");
        assertEquals(2, rows.length());
        assertEquals("changed", rows.getJSONObject(0).getString("name"));
    }

    @Test
    public void postSendsTheData() throws Exception {
        body = "{'rows': []}".replace('\'', '"');
        // With method post, the data object is expected as the request body; no primaryKey is
        // given here.
        PluginHost.Callback done = sync(null, "{'method': 'post', 'data': {'since': 5}, 'propPath': 'rows', 'tableName': 'posted'}");

        assertEquals("success", done.message());
        assertEquals("POST", receivedMethod);
        assertEquals(5, new JSONObject(receivedBody).getInt("since"));
    }

    @Test
    public void errorsAnswerMinusOneWithAMessage() throws Exception {
        // For a non-200 answer, the server's body text is expected back unchanged as the error
        // message.
        status = 500;
        body = "server broke";
        PluginHost.Callback failed = sync(null, "{'propPath': 'rows', 'tableName': 'broken'}");
        assertEquals(-1, failed.status());
        assertEquals("server broke", ((JSONObject) failed.message()).getString("message"));

        status = 200;
        body = "{'data': {}}".replace('\'', '"');
        // The response has no result member, so the propPath does not match. The message must
        // start with the plug-in's fixed text for that case.
        failed = sync(null, "{'propPath': 'result.rows', 'tableName': 'broken'}");
        assertEquals(-1, failed.status());
        assertTrue(((JSONObject) failed.message()).getString("message").startsWith("指定的成员路径与返回值不一致"));
    }
}
