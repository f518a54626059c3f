/*
 * Checks ZipArchive against zip4j. A folder zipped with a password must come out encrypted and
 * unpack to the same bytes. An entry whose name climbs out of the target directory must make
 * unpacking fail and write nothing outside that directory.
 */
package com.zalrafen.ziplibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ZipArchiveTest {
    /**
     * The folder and everything in it are deleted after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void encryptedFolderRoundTrip() throws Exception {
        File logs = tmp.newFolder("logs");
        byte[] content = "ride log line\n".getBytes("UTF-8");
        Files.write(new File(logs, "app.log").toPath(), content);
        String zip = new File(tmp.getRoot(), "logs.zip").getPath();

        assertTrue(ZipArchive.zipFileAtPath(logs.getPath(), zip, "secret"));
        assertTrue(new ZipFile(zip).isEncrypted());

        File out = tmp.newFolder("out");
        assertTrue(ZipArchive.unpackZipToDir(zip, out.getPath(), "secret"));
        // Entries keep the source folder's name as their top directory, so the file lands at
        // out/logs/app.log.
        assertArrayEquals(content, Files.readAllBytes(new File(out, "logs/app.log").toPath()));
    }

    @Test
    public void entryOutsideTargetIsRefused() throws Exception {
        File src = new File(tmp.newFolder("src"), "evil.txt");
        Files.write(src.toPath(), new byte[]{1});
        File zip = new File(tmp.getRoot(), "evil.zip");
        ZipParameters parameters = new ZipParameters();
        // An external-stream source lets the entry name be set freely; here it is "../evil.txt",
        // which would resolve to the temporary root, one level above target.
        parameters.setSourceExternalStream(true);
        parameters.setFileNameInZip("../evil.txt");
        new ZipFile(zip).addFile(src, parameters);

        File out = tmp.newFolder("target");
        // A null password is passed because this archive is not encrypted.
        assertFalse(ZipArchive.unpackZipToDir(zip.getPath(), out.getPath(), null));
        // Nothing may be written to the parent of target.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }
}
