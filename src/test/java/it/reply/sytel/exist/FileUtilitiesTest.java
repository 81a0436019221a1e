/*
 * Checks the local directory scanner, the file manager helpers and placeholder expansion. The
 * scanner test runs two scanners over one directory. The first records its view in a status file;
 * the directory is then changed, and the second scanner loads that file so its scan reports the
 * differences as created, modified and deleted events. The file manager test chains copy, move,
 * rename, zip, unzip and delete inside one temporary folder, each step working on the files the
 * previous one left.
 */
package it.reply.sytel.exist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.util.PropertiesHandler;
import it.reply.sytel.exist.util.file.DirectoryScannerReport;
import it.reply.sytel.exist.util.file.FileManagerUtils;
import it.reply.sytel.exist.util.file.LocalDirectoryScanner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class FileUtilitiesTest {

    /**
     * Temporary folders are created under target, as an absolute path, and are removed after each
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder(new File("target").getAbsoluteFile());

    private static File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Each call builds a new scanner from the local entry of file/scanner.xml, so no state carries
     * over except through the status file.
     */
    private static LocalDirectoryScanner scanner() throws Exception {
        LocalDirectoryScanner s = new LocalDirectoryScanner();
        s.init(new Configuration("file/scanner.xml", "/scanners/scanner[@id='local']"));
        return s;
    }

    /**
     * The two lookaheads let filename and eventType appear in either order inside one FileEvent
     * tag; the name is quoted so its dot and colon match literally.
     */
    private static boolean event(String xml, String name, String type) {
        return Pattern.compile("<FileEvent (?=[^>]*filename=\"" + Pattern.quote(name) + "\")(?=[^>]*eventType=\"" + type + "\")").matcher(xml).find();
    }

    @Test
    public void localDirectoryScannerReportsChangesAcrossStatusFile() throws Exception {
        File dir = new File("target/file-utilities/scan");
        // Deleted and recreated so files left by an earlier run do not change the counts.
        FileUtils.deleteDirectory(dir);
        dir.mkdirs();
        // equal sizes, and a name holding ':'
        write(dir, "a.txt", "xx");
        write(dir, "b.txt", "yy");
        write(dir, "c:d.txt", "zz");
        // The expected count of three below leaves skip.bin out of the four files written.
        write(dir, "skip.bin", "zz");

        LocalDirectoryScanner first = scanner();
        DirectoryScannerReport r1 = first.scanDirectory(null, null);
        assertEquals(3, r1.getExistingFilesNumber());
        File status = tmp.newFile("scanner.status");
        first.dumpStatus(status);

        // One minute ahead, so the new modification times differ from those saved in the status
        // file.
        long later = System.currentTimeMillis() + 60000;
        assertTrue(new File(dir, "a.txt").delete());
        write(dir, "b.txt", "yyy").setLastModified(later);
        write(dir, "e.txt", "ee").setLastModified(later);

        LocalDirectoryScanner second = scanner();
        second.loadStatusFile(status);
        DirectoryScannerReport r2 = second.scanDirectory(null, null);
        // Three exist: b.txt, c:d.txt and the new e.txt, while a.txt is gone.
        assertEquals(3, r2.getExistingFilesNumber());
        assertEquals(1, r2.getCreatedFilesNumber());
        assertEquals(1, r2.getModifiedFilesNumber());
        assertEquals(1, r2.getDeletedFilesNumber());
        String xml = new String(r2.getXMLReport(), StandardCharsets.UTF_8);
        assertTrue(xml, event(xml, "e.txt", "created"));
        assertTrue(xml, event(xml, "b.txt", "modified"));
        assertTrue(xml, event(xml, "a.txt", "deleted"));
        // The name holding a colon appears intact in the report.
        assertTrue(xml, xml.contains("filename=\"c:d.txt\""));
        FileUtils.deleteDirectory(dir);
    }

    @Test
    public void fileManagerUtilsWorksOnTemporaryFolder() throws Exception {
        FileManagerUtils fm = new FileManagerUtils();
        File src = tmp.newFolder("src");
        File dst = tmp.newFolder("dst");
        write(src, "one.txt", "1");
        write(src, "two.TXT", "22");
        new File(src, "sub").mkdir();
        write(new File(src, "sub"), "three.txt", "333");

        assertEquals(2, fm.listMatchingFiles(src, Pattern.compile(".*\\.txt"), FileManagerUtils.FILES_ONLY).size());
        // Three entries: the two files and the sub directory, with nothing from inside sub.
        assertEquals(3, fm.listMatchingFiles(src, Pattern.compile(".*"), FileManagerUtils.FILES_AND_DIRECTORIES).size());

        fm.copyFile(src, dst, "one.txt", "copy.txt", false, true);
        assertEquals("1", FileUtils.readFileToString(new File(dst, "copy.txt"), StandardCharsets.UTF_8));
        assertTrue(new File(src, "one.txt").exists());
        // Copying a file onto itself with a null target name leaves its content intact.
        fm.copyFile(src, src, "one.txt", null, true, true);
        assertEquals("1", FileUtils.readFileToString(new File(src, "one.txt"), StandardCharsets.UTF_8));

        // After the move the source file no longer exists.
        fm.moveFile(src, dst, "two.TXT", "moved.txt", false, true);
        assertFalse(new File(src, "two.TXT").exists());
        assertEquals("22", FileUtils.readFileToString(new File(dst, "moved.txt"), StandardCharsets.UTF_8));

        assertTrue(fm.renameFile(dst, "moved.txt", "renamed.txt", false));
        assertTrue(new File(dst, "renamed.txt").exists());

        fm.zipFile(src, "sub", dst, "sub.zip");
        File out = tmp.newFolder("out");
        fm.unzipFile(dst, "sub.zip", out);
        // listFiles searches recursively, so the check holds whatever folder the archive entry was
        // stored under.
        assertEquals(1, FileUtils.listFiles(out, new String[] {"txt"}, true).size());
        File three = FileUtils.listFiles(out, new String[] {"txt"}, true).iterator().next();
        assertEquals("333", FileUtils.readFileToString(three, StandardCharsets.UTF_8));

        assertTrue(fm.deleteFile(new File(dst, "copy.txt"), false));
        assertFalse(new File(dst, "copy.txt").exists());
        // With the last argument true, the directory is removed together with the file inside it.
        assertTrue(fm.deleteFile(new File(src, "sub"), true));
        assertFalse(new File(src, "sub").exists());
    }

    @Test
    public void propertiesHandlerExpandsAllPlaceholders() throws Exception {
        System.setProperty("fileutilities.test", "sys");
        Map props = new HashMap();
        props.put("name", "prop-${fileutilities.test}");
        // The script context is entered only to build a standard scope and is then exited; the
        // scope alone is passed on to evaluate the &{} expression.
        Context cx = Context.enter();
        Scriptable scope;
        try {
            scope = cx.initStandardObjects();
        } finally {
            Context.exit();
        }
        String out = PropertiesHandler.expand(
            "${fileutilities.test}|%{class}|%{package}|@{name}|&{6*7}|%{unknown}", props, this, scope);
        // ${} reads a system property, %{class} and %{package} come from the object passed, @{}
        // reads the map entry and expands its own placeholder, &{} evaluates 6*7 = 42, and an
        // unknown %{} stays as written.
        assertEquals("sys|FileUtilitiesTest|it.reply.sytel.exist|prop-sys|42|%{unknown}", out);
    }
}
