package it.reply.sytel.exist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.reply.sytel.exist.configuration.XMLConfig;
import it.reply.sytel.exist.util.file.FileInfo;
import it.reply.sytel.exist.util.file.SFTPAccess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SFTPAccess against an Apache MINA SSHD server on 127.0.0.1:22 (SFTPAccess has no port setting). */
public class SftpTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SshServer server;
    private File home;

    @Before
    public void startServer() throws Exception {
        home = tmp.newFolder("home");
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Binding a fixed port means port 22 must be free on the test machine, and on many systems
        // binding it needs extra privileges.
        server.setPort(22);
        // The host key is generated into the per-test temporary folder and saved there, so each
        // test uses a new key.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(tmp.getRoot().toPath().resolve("hostkey.ser")));
        server.setPasswordAuthenticator((user, pass, session) -> "tester".equals(user) && "secret".equals(pass));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Roots every session at home, so "/" on the server is the home folder and remote paths
        // resolve inside it.
        server.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        // Guards the case where startServer failed before assigning the server.
        if (server != null) server.stop(true);
    }

    /**
     * listMatchingFiles returns a raw Set of FileInfo; this reduces it to file names so
     * comparisons ignore order.
     */
    private static Set<String> names(Set<?> infos) {
        Set<String> result = new HashSet<String>();
        for (Object o : infos) result.add(((FileInfo) o).getFilename());
        return result;
    }

    private static void write(File f, String text) throws Exception {
        // Creates missing parent folders so nested paths such as sub/deep.txt can be written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void sftpAccessTransfersListsRenamesAndRemoves() throws Exception {
        SFTPAccess sftp = SFTPAccess.createInstance(
            XMLConfig.getNode("file/sftp.xml", "/config/SFTPAccess"));
        // toString shows user and host only, with no port.
        assertEquals("tester/secret@127.0.0.1", sftp.toString());
        sftp.connect();
        try {
            // mkdir
            assertTrue(sftp.createDirectory("/", "work"));
            assertTrue(new File(home, "work").isDirectory());

            // single file up / down
            File local = tmp.newFolder("local");
            write(new File(local, "a.txt"), "hello sftp");
            // The source and target names differ, so a.txt arrives remotely as b.txt.
            assertFalse(sftp.uploadFile(local.getAbsolutePath(), "a.txt", "/work", "b.txt"));
            assertEquals("hello sftp", read(new File(home, "work/b.txt")));
            assertFalse(sftp.downloadFile("/work", "b.txt", local.getAbsolutePath(), "c.txt"));
            assertEquals("hello sftp", read(new File(local, "c.txt")));

            // multi-file by wildcard
            File many = tmp.newFolder("many");
            write(new File(many, "x1.dat"), "1");
            write(new File(many, "x2.dat"), "2");
            // skip.txt does not match *.dat, so the listing below holds only the two .dat files.
            write(new File(many, "skip.txt"), "no");
            assertTrue(sftp.uploadMultiFile(many.getAbsolutePath(), "*.dat", "/work"));
            assertEquals(new HashSet<String>(Arrays.asList("x1.dat", "x2.dat")),
                names(sftp.listMatchingFiles("/work", "*.dat")));
            File back = tmp.newFolder("back");
            // The pattern x* matches both .dat files and not b.txt.
            assertTrue(sftp.downloadMultiFile("/work", "x*", back.getAbsolutePath()));
            assertEquals(new HashSet<String>(Arrays.asList("x1.dat", "x2.dat")),
                new HashSet<String>(Arrays.asList(back.list())));
            assertEquals("2", read(new File(back, "x2.dat")));

            // listing: size, kind
            Set<?> all = sftp.listMatchingFiles("/", "*");
            // The root listing yields only work, so no . or .. entries are returned.
            assertEquals(Collections.singleton("work"), names(all));
            FileInfo work = (FileInfo) all.iterator().next();
            assertTrue(work.isDirectory());
            FileInfo b = (FileInfo) sftp.listMatchingFiles("/work", "b.txt").iterator().next();
            assertFalse(b.isDirectory());
            // The size 10 is the byte count of "hello sftp".
            assertEquals(10L, b.getFileSize());

            // rename
            assertTrue(sftp.renameFile("/work", "b.txt", "z.txt"));
            assertTrue(new File(home, "work/z.txt").isFile());
            assertFalse(new File(home, "work/b.txt").exists());

            // remove single and by wildcard
            assertTrue(sftp.removeFile("/work", "z.txt"));
            assertFalse(new File(home, "work/z.txt").exists());
            assertTrue(sftp.removeMultiFile("/work", "*.dat"));
            // /work ends up empty: b.txt was renamed to z.txt and removed, and the .dat files were
            // removed by pattern; c.txt was only ever local.
            assertEquals(Collections.emptySet(), names(sftp.listMatchingFiles("/work", "*")));

            // directory tree up / down
            File tree = tmp.newFolder("tree");
            write(new File(tree, "top.txt"), "top");
            write(new File(tree, "sub/deep.txt"), "deep");
            // The tree folder itself is placed under /work, so its name appears as work/tree with
            // sub kept below it.
            assertFalse(sftp.uploadDirectory(tree.getAbsolutePath(), "/work"));
            assertEquals("deep", read(new File(home, "work/tree/sub/deep.txt")));
            File dl = tmp.newFolder("dl");
            // Downloading recreates the tree folder itself inside dl, not just its contents.
            assertFalse(sftp.downloadDirectory("/work/tree", dl.getAbsolutePath()));
            assertEquals("top", read(new File(dl, "tree/top.txt")));
            assertEquals("deep", read(new File(dl, "tree/sub/deep.txt")));

            // reconnect, then remove the directory with its contents
            sftp.disconnect();
            sftp.connect();
            assertTrue(sftp.removeDirectory("/work"));
            assertFalse(new File(home, "work").exists());
        } finally {
            // Closes the session even when an assertion fails partway through.
            sftp.disconnect();
        }
    }
}
