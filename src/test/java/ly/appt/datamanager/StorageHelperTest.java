/*
 * Builds a zip with two folders and three files and unpacks it with StorageHelper.unpackZip into
 * the same folder. Then checks that progress reached 100, nested files came out with their
 * content, and the zip itself is still there.
 */
package ly.appt.datamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StorageHelperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void extractionProgressCountsFoldersAndFilesAndEndsAt100() throws Exception {
        String path = folder.getRoot().getPath() + "/";
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path + "assets.zip"));
        // Folder entries end in a slash and carry no data. Each file's content is its own name, so
        // read-back needs no separate table.
        for (String name : new String[]{"effects/", "effects/horns/", "effects/horns/model.txt", "effects/fangs.txt", "readme.txt"}) {
            zip.putNextEntry(new ZipEntry(name));
            if (!name.endsWith("/")) {
                zip.write(name.getBytes(StandardCharsets.UTF_8));
            }
            zip.closeEntry();
        }
        zip.close();

        assertTrue(StorageHelper.unpackZip(path, "assets.zip"));

        // Five entries, folders counted too, must bring progress to exactly 100 by the end.
        assertEquals(100, StorageHelper.getProgress());
        assertEquals("effects/horns/model.txt",
                new String(Files.readAllBytes(new File(path + "effects/horns/model.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(path + "effects/fangs.txt").isFile());
        assertTrue(new File(path + "assets.zip").isFile());
    }
}
