/*
 * Runs an Apache FtpServer on the loopback address at port 21 for each test. Its one user's home
 * is a fresh temporary folder. FTPAccess and RemoteDirectoryScanner are both configured from the
 * remote entry of file/ftp.xml and driven against that server. Because the home is a local folder,
 * results are checked on disk as well as through the client. The scanner test follows the same
 * pattern as the local one: the first scan is saved in a status file, files change under the home,
 * and a second scanner that loads the status reports the differences.
 */
package it.reply.sytel.exist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.util.file.DirectoryScannerReport;
import it.reply.sytel.exist.util.file.FTPAccess;
import it.reply.sytel.exist.util.file.FileInfo;
import it.reply.sytel.exist.util.file.RemoteDirectoryScanner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** FTPAccess and RemoteDirectoryScanner against Apache FtpServer on 127.0.0.1:21 (FTPAccess has no port setting). */
public class FtpTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FtpServer server;
    private File home;

    @Before
    public void startServer() throws Exception {
        // Each test gets an empty home, so no files carry over between tests.
        home = tmp.newFolder("home");
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        lf.setPort(21);
        sf.addListener("default", lf.createListener());
        UserManager um = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        // WritePermission lets the user create, upload, rename and delete.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        um.save(user);
        sf.setUserManager(um);
        server = sf.createServer();
        server.start();
    }

    @After
    public void stopServer() {
        // server stays null when setup failed before the server was created.
        if (server != null) server.stop();
    }

    private static Configuration conf() throws Exception {
        return new Configuration("file/ftp.xml", "/scanners/scanner[@id='remote']");
    }

    /**
     * Reduces FileInfo entries to their names, so the checks ignore sizes and dates.
     */
    private static Set<String> names(Set<?> infos) {
        Set<String> result = new HashSet<String>();
        for (Object o : infos) result.add(((FileInfo) o).getFilename());
        return result;
    }

    @Test
    public void ftpAccessListsTransfersRenamesAndRemoves() throws Exception {
        FTPAccess ftp = FTPAccess.createInstance(conf().getSubConfiguration("FTPAccess"));
        ftp.connect();
        try {
            assertTrue(ftp.createDirectory("/", "work"));
            byte[] data = "hello ftp".getBytes(StandardCharsets.UTF_8);
            assertTrue(ftp.uploadBuffer(data, "/work", "a.txt"));
            File local = tmp.newFolder("local");
            Files.write(new File(local, "b.txt").toPath(), data);
            // The null target name keeps the local name, as the listing below expects b.txt.
            assertTrue(ftp.uploadFile(local.getAbsolutePath(), "b.txt", "/work", null));
            assertEquals(new HashSet<String>(java.util.Arrays.asList("a.txt", "b.txt")),
                names(ftp.listMatchingFiles("/work", null, null, FTPAccess.FILES_ONLY)));

            assertArrayEquals(data, ftp.downloadFileToBuffer("/work", "a.txt"));
            assertTrue(ftp.downloadFile("/work", "b.txt", local.getAbsolutePath(), "c.txt"));
            assertArrayEquals(data, Files.readAllBytes(new File(local, "c.txt").toPath()));

            assertTrue(ftp.renameFile("/work", "a.txt", "z.txt"));
            // The rename shows on disk under the home folder as well.
            assertTrue(new File(home, "work/z.txt").isFile());
            assertTrue(ftp.removeFile("/work", "b.txt"));
            assertEquals(Collections.singleton("z.txt"),
                names(ftp.listMatchingFiles("/work", null, null, FTPAccess.FILES_ONLY)));
            ftp.disconnect();
            ftp.connect();
            // The directory still holds z.txt, so this removal must take its content too.
            assertTrue(ftp.removeDirectory("/work"));
            assertFalse(new File(home, "work").exists());
        } finally {
            ftp.disconnect();
        }
    }

    @Test
    public void remoteDirectoryScannerReportsChangesAcrossStatusFile() throws Exception {
        // The scan directory sits under the server's home, so the scanner reaches it through the
        // server.
        File dir = new File(home, "scan");
        dir.mkdirs();
        Files.write(new File(dir, "a.txt").toPath(), "xx".getBytes());
        Files.write(new File(dir, "b.txt").toPath(), "yy".getBytes());

        RemoteDirectoryScanner first = new RemoteDirectoryScanner();
        first.init(conf());
        assertEquals(2, first.scanDirectory(null, null).getExistingFilesNumber());
        File status = tmp.newFile("remote.status");
        first.dumpStatus(status);

        // One hour ahead, so the new times differ from those saved in the status file.
        long later = System.currentTimeMillis() + 3600000;
        assertTrue(new File(dir, "a.txt").delete());
        Files.write(new File(dir, "b.txt").toPath(), "yyy".getBytes());
        new File(dir, "b.txt").setLastModified(later);
        Files.write(new File(dir, "e.txt").toPath(), "ee".getBytes());
        new File(dir, "e.txt").setLastModified(later);

        RemoteDirectoryScanner second = new RemoteDirectoryScanner();
        second.init(conf());
        second.loadStatusFile(status);
        DirectoryScannerReport r = second.scanDirectory(null, null);
        String xml = new String(r.getXMLReport(), StandardCharsets.UTF_8);
        // a.txt was deleted and e.txt created, so two files exist, b.txt and e.txt; each failed
        // assertion prints the report.
        assertEquals(xml, 2, r.getExistingFilesNumber());
        assertEquals(xml, 1, r.getCreatedFilesNumber());
        assertEquals(xml, 1, r.getModifiedFilesNumber());
        assertEquals(xml, 1, r.getDeletedFilesNumber());
        // The listing is read as that of a UNIX host.
        assertTrue(xml, xml.contains("hosttype=\"UNIX\""));
    }
}
