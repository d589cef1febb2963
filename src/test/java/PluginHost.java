// Stand-in for the host program (the 5+ runtime), run under Robolectric. It reads the plug-in's
// registration, creates the feature classes, calls an action with its args on the main thread and
// prints every callback while it runs the main looper. Start: mvn -q test -Dtest=PluginHost -Dcalls=FILE
// Tests use it as a rule: after each test it closes the plug-in's database connections and removes
// the app's folders, so that the plug-in's static state (connections, log file) starts anew.
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dalvonor.sqliteDB.SqliteTaskDBHelper;

import io.dcloud.common.DHInterface.IWebview;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class PluginHost extends ExternalResource {

    static final String REGISTRATION = "src/main/assets/data/dcloud_properties.xml";
    static final long TIMEOUT_MILLIS = 60_000;

    /** One callback as the page receives it. */
    public record Callback(String id, Object message, int status, boolean keepCallback) {
    }

    public final List<Callback> callbacks = new ArrayList<>();
    private final Map<String, Object> features = new HashMap<>();
    private Map<String, String> registration;

    public final IWebview webview = new IWebview() {
        @Override
        public Context getContext() {
            return RuntimeEnvironment.getApplication();
        }

        @Override
        public void onCallback(String callbackId, Object message, int status, boolean keepCallback) {
            System.out.printf("callback %s status=%d keepCallback=%b: %s%n", callbackId, status, keepCallback, message);
            callbacks.add(new Callback(callbackId, message, status, keepCallback));
        }
    };

    /** Runs the calls file named by -Dcalls. */
    @Test
    public void run() throws Exception {
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls")))));
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            call(call.getString("feature"), call.getString("action"), call.optJSONArray("args"));
        }
    }

    /**
     * Calls action on the feature registered under that name, as the page does. Returns a
     * synchronous return value at once; otherwise runs the main looper until the final callback
     * for args[0] arrives and returns that callback.
     */
    public Object call(String feature, String action, JSONArray args) throws Exception {
        JSONArray callArgs = args == null ? new JSONArray() : args;
        System.out.printf("%s.%s %s%n", feature, action, callArgs);
        Object plugin = feature(feature);
        Method method = plugin.getClass().getMethod(action, IWebview.class, JSONArray.class);
        Object returned = method.invoke(plugin, webview, callArgs);
        if (returned != null) {
            System.out.printf("returned %s%n", returned);
            return returned;
        }
        String id = callArgs.optString(0);
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Callback callback : callbacks) {
                if (callback.id().equals(id) && !callback.keepCallback()) {
                    callbacks.remove(callback);
                    return callback;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no final callback for " + feature + "." + action);
    }

    /** call() with the args written as JSON text. */
    public Callback call(String feature, String action, String args) throws Exception {
        return (Callback) call(feature, action, new JSONArray(args));
    }

    /** The rows that selectSql answers for sql and its args (JSON text). */
    public JSONArray rows(String sql, String args) throws Exception {
        Callback answer = (Callback) call("SqliteDB", "selectSql", new JSONArray().put("rows").put(sql).put(new JSONArray(args)));
        return ((JSONObject) answer.message()).getJSONArray("rows");
    }

    @Override
    protected void after() {
        Context context = webview.getContext();
        SqliteTaskDBHelper.getGlobalWritableDataBase(context).close();
        SqliteTaskDBHelper.getGlobalReadableDataBase(context).close();
        try (var files = Files.walk(context.getExternalFilesDir(null).getParentFile().toPath())) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Object feature(String name) throws Exception {
        if (registration == null) {
            registration = new HashMap<>();
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(REGISTRATION)).getElementsByTagName("feature");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element node = (Element) nodes.item(i);
                registration.put(node.getAttribute("name"), node.getAttribute("value"));
            }
        }
        if (!features.containsKey(name)) {
            features.put(name, Class.forName(registration.get(name)).getDeclaredConstructor().newInstance());
        }
        return features.get(name);
    }
}
