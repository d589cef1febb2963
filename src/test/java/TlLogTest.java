/*
 * Tests the TlLog feature. bindContext returns the string true at once, and generateLogZip answers
 * OK with a null message while there are no logs. A LogHelper line is appended to an existing log
 * file for the day. The zip then holds that log under its date folder, the extra file named in the
 * args, and the database file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvonor.helper.LogHelper;

import io.dcloud.common.util.JSUtil;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TlLog: bindContext and generateLogZip. */
@RunWith(RobolectricTestRunner.class)
public class TlLogTest {

    @Rule
    public final PluginHost host = new PluginHost();

    @Test
    public void logLinesLandInTheDayFileAndTheZipHoldsThemTheExtrasAndTheDatabase() throws Exception {
        // bindContext returns synchronously, so call() hands back its return value instead of a
        // callback.
        assertEquals("true", host.call("TlLog", "bindContext", new JSONArray()));
        PluginHost.Callback noLogs = host.call("TlLog", "generateLogZip", "['none', []]");
        assertEquals(JSUtil.OK, noLogs.status());
        assertNull(noLogs.message());

        File filesDir = host.webview.getContext().getExternalFilesDir(null);
        // The folder name uses the same yyyy-MM-dd pattern the test expects inside the zip.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        File log = new File(filesDir, "logs/" + today + "/1.log");
        log.getParentFile().mkdirs();
        // The pre-written line stands for output left before a restart. The assertion below needs
        // LogHelper to append to it rather than overwrite the file.
        Files.write(log.toPath(), "before a restart\r\n".getBytes());
        LogHelper.i("TlLogTest", "a line");
        String logged = new String(Files.readAllBytes(log.toPath()));
        assertTrue(logged, logged.startsWith("before a restart") && logged.contains("a line"));

        File extra = new File(filesDir, "extra.txt");
        Files.write(extra.toPath(), "extra".getBytes());
        PluginHost.Callback zipped = host.call("TlLog", "generateLogZip", "['zip', ['" + extra.getPath() + "']]");
        assertEquals(JSUtil.OK, zipped.status());
        // The success message of generateLogZip is the path of the zip it wrote.
        try (ZipFile zip = new ZipFile((String) zipped.message())) {
            List<String> names = Collections.list(zip.entries()).stream().map(ZipEntry::getName).collect(Collectors.toList());
            assertTrue(names.toString(), names.containsAll(List.of(today + "/1.log", "extra.txt", "tl_native_db.db")));
        }
    }
}
