/*
 * Drives ZipPlugin's zipData, zipFile and zipFolder through the bridge as the page would. The
 * tests write real files into a temporary folder and read the produced archive back. Each test
 * checks the success reply and the archive entries, then one or two error replies. The options
 * helper builds each call's JSON, and entries turns an archive into a map from entry name to
 * content.
 */
package com.melnebex.plugins.zip;

import static com.melnebex.WinTouch2.Page.assertError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnebex.WinTouch2.Page;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ZipPluginPluginTest {
    /**
     * JUnit creates and deletes this folder around each test, so archives from one test never
     * reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Page page;

    /**
     * A new Page per test starts MainActivity anew, so callback ids and stored replies do not
     * carry over between tests.
     */
    @Before
    public void start() throws Exception {
        page = new Page("Home", "192.168.1.1");
    }

    @Test
    public void zipDataZipsTheDataUnderOneEntry() throws Exception {
        String zip = new File(folder.getRoot(), "data.zip").getPath();
        JSONObject reply = page.call("ZipPlugin", "zipData", options("data", "{\"ssid\":\"Home\"}", "destinationPath", zip));
        // zipData returns the archive path under the key "data" of the reply data, while zipFile
        // and zipFolder use "destinationPath".
        assertEquals(zip, reply.getJSONObject("data").getString("data"));
        Map<String, String> entries = entries(zip);
        assertEquals(1, entries.size());
        assertEquals("{\"ssid\":\"Home\"}", entries.values().iterator().next());

        assertError("Make sure you pass a string value for key \"data\"",
                page.call("ZipPlugin", "zipData", options("destinationPath", zip)));
    }

    @Test
    public void zipFileZipsTheFileUnderItsName() throws Exception {
        File file = folder.newFile("notes.txt");
        Files.write(file.toPath(), "gateway 192.168.1.1".getBytes(StandardCharsets.UTF_8));
        String zip = new File(folder.getRoot(), "notes.zip").getPath();
        JSONObject reply = page.call("ZipPlugin", "zipFile", options("pathToFile", file.getPath(), "destinationPath", zip));
        assertEquals(zip, reply.getJSONObject("data").getString("destinationPath"));
        // The entry is named after the file alone, without its folder, e.g. notes.txt.
        assertEquals(Map.of("notes.txt", "gateway 192.168.1.1"), entries(zip));

        assertError("Destination path for a zip file should include /filename.zip",
                page.call("ZipPlugin", "zipFile", options("pathToFile", file.getPath(), "destinationPath", folder.getRoot() + "/notes")));
    }

    @Test
    public void zipFileOfAMissingFileRepliesTheError() throws Exception {
        JSONObject reply = page.call("ZipPlugin", "zipFile",
                options("pathToFile", folder.getRoot() + "/missing.txt", "destinationPath", folder.getRoot() + "/missing.zip"));
        assertFalse(reply.getBoolean("success"));
        String message = reply.getJSONObject("error").getString("message");
        // The rest of the message comes from the file error, so only its prefix and the file name
        // are checked.
        assertTrue(message, message.startsWith("An error occurred: ") && message.contains("missing.txt"));
    }

    @Test
    public void zipFolderZipsEveryFileUnderTheFolderName() throws Exception {
        File logs = folder.newFolder("logs");
        Files.write(new File(logs, "a.txt").toPath(), "first".getBytes(StandardCharsets.UTF_8));
        File nested = new File(logs, "old");
        assertTrue(nested.mkdir());
        Files.write(new File(nested, "b.txt").toPath(), "second".getBytes(StandardCharsets.UTF_8));
        String zip = new File(folder.getRoot(), "logs.zip").getPath();
        JSONObject reply = page.call("ZipPlugin", "zipFolder", options("pathToFolder", logs.getPath(), "destinationPath", zip));
        assertEquals(zip, reply.getJSONObject("data").getString("destinationPath"));
        // Entry names start with a slash and the folder's own name and keep the nested path, so
        // old/b.txt becomes /logs/old/b.txt.
        assertEquals(Map.of("/logs/a.txt", "first", "/logs/old/b.txt", "second"), entries(zip));

        assertError("Make sure you pass a string value for key \"pathToFolder\"",
                page.call("ZipPlugin", "zipFolder", options("destinationPath", zip)));
        String file = new File(logs, "a.txt").getPath();
        // A path to a plain file given as the folder is refused, with the file's full path in the
        // message.
        assertError("An error occurred: " + file + " is not a readable folder",
                page.call("ZipPlugin", "zipFolder", options("pathToFolder", file, "destinationPath", zip)));
    }

    /**
     * Pairs the arguments as key, value, key, value: options("a", "1", "b", "2") gives
     * {"a":"1","b":"2"}. Every value is a string, and an odd count throws on the missing value.
     */
    static String options(String... keysAndValues) throws Exception {
        JSONObject options = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            options.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return options.toString();
    }

    /**
     * Reads every entry fully and decodes it as UTF-8. A repeated entry name keeps the last
     * content read, and the try closes the archive afterwards.
     */
    private static Map<String, String> entries(String zip) throws Exception {
        Map<String, String> entries = new TreeMap<>();
        try (ZipFile file = new ZipFile(zip)) {
            for (ZipEntry entry : java.util.Collections.list(file.entries())) {
                entries.put(entry.getName(), new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
