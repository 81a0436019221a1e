/*
 * Tests the encryption support. This covers decrypting configuration values and CryptoHelper round
 * trips with the default key and with a named key. It also covers the Crypter passing clear values
 * through, failures reading a key from a keystore, and key files handled by KeyManager and
 * BlockCipherPlugin. Further tests run a crypt operator through ObjectDataProvider and check
 * password factories that store key passwords and read them back. Files go into a TemporaryFolder
 * that JUnit empties after each test. The exception is the password resource files, which are
 * written beside crypto.xml on the class path and deleted in a finally block.
 */
package it.reply.sytel.exist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.configuration.Crypter;
import it.reply.sytel.exist.configuration.CrypterUtils;
import it.reply.sytel.exist.configuration.XMLConfig;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.providers.EBDataInputDataProvider;
import it.reply.sytel.exist.data.providers.EBDataOutputDataProvider;
import it.reply.sytel.exist.data.providers.ObjectDataProvider;
import it.reply.sytel.exist.util.crypto.CryptoHelper;
import it.reply.sytel.exist.util.crypto.CryptoHelperException;
import it.reply.sytel.exist.util.crypto.CryptoUtils;
import it.reply.sytel.exist.util.crypto.CryptoUtilsException;
import it.reply.sytel.exist.util.crypto.KeyID;
import it.reply.sytel.exist.util.crypto.KeyManager;
import it.reply.sytel.exist.util.crypto.KeyStoreUtils;
import it.reply.sytel.exist.util.crypto.KeyStoreUtilsException;
import it.reply.sytel.exist.util.crypto.internal.PPAbstractDefaultKeyIDFactory;
import it.reply.sytel.exist.util.crypto.internal.PPDefaultKeyIDFactory;
import it.reply.sytel.exist.util.crypto.internal.PPTripleDESDefaultKeyIDFactory;
import it.reply.sytel.exist.util.crypto.plugin.BlockCipherPlugin;
import it.reply.sytel.exist.util.file.FileContentUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptoTest {

    /**
     * Each test gets its own empty folder, so the same file names can be used by different tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void getDecryptedReadsValuesEncryptedWithTheDefaultKeyAndClearValues() throws Exception {
        // Configuration rooted at /crypto/values; closing it in finally releases it even when an
        // assertion fails.
        Configuration conf = new Configuration("crypto.xml", "/crypto/values");
        try {
            assertEquals("hello", conf.getDecrypted("@secret"));
            assertEquals("in chiaro", conf.getDecrypted("@plain"));
            // With the attribute absent, the supplied default comes back instead of an error.
            assertEquals("none", conf.getDecrypted("@missing", "none"));
        } finally {
            conf.close();
        }
        // The static XMLConfig path reads the same node and must give the same decrypted and clear
        // values as Configuration.
        org.w3c.dom.Node node = XMLConfig.getNode("crypto.xml", "/crypto/values");
        assertEquals("hello", XMLConfig.getDecrypted(node, "@secret"));
        assertEquals("in chiaro", XMLConfig.getDecrypted(node, "@plain"));
    }

    @Test
    public void cryptoHelperRoundTripsWithTheDefaultAndAConfiguredKey() throws Exception {
        // Non-ASCII text makes the charset matter, so the ISO-8859-1 and UTF-8 byte variants each
        // have to round-trip exactly.
        String text = "perch\u00e9 s\u00ec";
        // The empty id selects the default key and testKey a configured one; every string and byte
        // form must decrypt back to its input.
        for (String keyId : new String[] {"", "testKey"}) {
            assertEquals(text, CryptoHelper.decrypt(keyId, CryptoHelper.encrypt(keyId, text, false), false));
            assertEquals(text, CryptoHelper.decrypt(keyId,
                    CryptoHelper.encrypt(keyId, text, "ISO-8859-1", false), "ISO-8859-1", false));
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            assertArrayEquals(bytes, CryptoHelper.decrypt(keyId, CryptoHelper.encrypt(keyId, bytes, false), false));
        }
        // the configured key is its own key, not the default one
        String byDefault = CryptoHelper.encrypt("", text, false);
        // The two keys must give different ciphertexts for the same text.
        assertFalse(byDefault.equals(CryptoHelper.encrypt("testKey", text, false)));
        try {
            // Default-key ciphertext decrypted with testKey must fail with CryptoUtilsException
            // instead of returning garbage.
            CryptoHelper.decrypt("testKey", byDefault, false);
            fail("decrypted with the wrong key");
        } catch (CryptoUtilsException expected) {
        }
    }

    @Test
    public void clearValuesComeBackOnlyWhereClearIsAllowed() throws Exception {
        // The Crypter returns clear values unchanged on decrypt, while CryptoHelper.decrypt below
        // refuses the same clear text.
        Crypter crypter = CrypterUtils.getCrypter();
        assertEquals("in chiaro", crypter.decrypt("in chiaro"));
        assertEquals("in chiaro", crypter.decrypt(crypter.encrypt("in chiaro")));
        assertArrayEquals("abc".getBytes(), crypter.decryptBytes("abc".getBytes()));
        assertArrayEquals("abc".getBytes(), crypter.decryptBytes(crypter.encryptBytes("abc".getBytes())));
        try {
            CryptoHelper.decrypt("", "in chiaro", false);
            fail("clear value accepted");
        } catch (CryptoUtilsException expected) {
        }
        try {
            // An unknown key id fails earlier, with CryptoHelperException rather than
            // CryptoUtilsException.
            CryptoHelper.encrypt("noSuchKey", "x", true);
            fail("unknown keyID accepted");
        } catch (CryptoHelperException expected) {
        }
        try {
            // RC4 is not among the key types generateSecretKey accepts.
            CryptoUtils.generateSecretKey("RC4", "password".getBytes());
            fail("unknown key type accepted");
        } catch (CryptoUtilsException expected) {
        }
    }

    @Test
    public void keyStoreUtilsRejectsWrongPasswordsMissingStoresAndAliases() {
        // Each KeyID has one value replaced: the last password, the store password, the alias or
        // the store file. readKey must throw KeyStoreUtilsException for every one of them.
        KeyID[] bad = {
            new KeyID("k", "3DES", "SunJCE", "test-keys.jks", "storeSecret", "testKey", "wrong"),
            new KeyID("k", "3DES", "SunJCE", "test-keys.jks", "wrong", "testKey", "keySecret"),
            new KeyID("k", "3DES", "SunJCE", "test-keys.jks", "storeSecret", "noSuchAlias", "keySecret"),
            new KeyID("k", "3DES", "SunJCE", "missing.jks", "storeSecret", "testKey", "keySecret"),
        };
        for (KeyID keyid : bad) {
            try {
                KeyStoreUtils.readKey(keyid);
                fail("key read from " + keyid.getKeyID());
            } catch (KeyStoreUtilsException expected) {
            }
        }
    }

    @Test
    public void keyManagerDecryptsEncryptedAndClearKeyFiles() throws Exception {
        // 16 characters give the 16-byte key length that is passed to both KeyManager calls.
        File clear = write("key.txt", "0123456789abcdef");
        File encrypted = write("key.enc", KeyManager.getEncryptedKey(clear.getPath(), 16));
        // The encrypted file must not contain the key text in clear.
        assertFalse(new String(Files.readAllBytes(encrypted.toPath())).contains("0123"));
        // Both the encrypted file and the clear file must decode to the same 16 AES key bytes, so
        // getDecryptedKey accepts either form.
        for (File f : new File[] {encrypted, clear}) {
            Key key = KeyManager.getDecryptedKey(f.getPath(), 16, "AES");
            assertEquals("AES", key.getAlgorithm());
            assertArrayEquals("0123456789abcdef".getBytes(), key.getEncoded());
        }
    }

    @Test
    public void blockCipherPluginMainEncryptsAndDecryptsWithAKeyFile() throws Exception {
        File clear = write("key.txt", "fedcba9876543210");
        File encrypted = write("key.enc", KeyManager.getEncryptedKey(clear.getPath(), 16));
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is captured with autoflush and restored in finally, so later tests print
        // normally even if main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            BlockCipherPlugin.main(new String[] {encrypted.getPath()});
        } finally {
            System.setOut(out);
        }
        // \R splits on any line break, so the check works with either line ending.
        String[] lines = buf.toString().split("\\R");
        // First line: the key as hex, which decodes to 16 bytes. Second line: the word CLEAR.
        assertEquals(16, FileContentUtils.fromHex(lines[0]).length);
        assertEquals("CLEAR", lines[1]);
        // the last line is the key file content encrypted again
        assertEquals(new String(Files.readAllBytes(encrypted.toPath())), CrypterUtils.getCrypter().decrypt(lines[2]));
    }

    @Test
    public void cryptOperatorRoundTripsTheDataThroughBothKeyAndIVProviders() throws Exception {
        // The same operator configuration is run twice, once for each key and IV provider id.
        for (String id : new String[] {"keystore", "configured"}) {
            EBData in = new EBData(), enc = new EBData(), dec = new EBData(), bad = new EBData();
            in.setData("payload to protect".getBytes());
            Configuration conf = new Configuration("crypto.xml", "/crypto/odp[@id='" + id + "']");
            ObjectDataProvider odp;
            try {
                // conf is closed right after construction, so the provider must hold everything it
                // needs by then.
                odp = new ObjectDataProvider(conf);
            } finally {
                conf.close();
            }
            // Named inputs and outputs are bound to EBData holders before evaluate, which fills
            // enc, dec and bad.
            odp.setInputODP("in", new EBDataInputDataProvider(in));
            odp.setOutputODP("enc", new EBDataOutputDataProvider(enc));
            odp.setOutputODP("dec", new EBDataOutputDataProvider(dec));
            odp.setOutputODP("bad", new EBDataOutputDataProvider(bad));
            odp.evaluate();
            // The 18-byte payload comes out as 32 bytes, two 16-byte blocks.
            assertEquals(32, enc.getData().length);
            assertEquals(id, "payload to protect", new String(dec.getData()));
            if (id.equals("keystore")) // decrypting what is not ciphertext leaves it as it is
                assertEquals("payload to protect", new String(bad.getData()));
        }
    }

    @Test
    public void passwordFactoriesReadBackThePasswordsTheyStored() throws Exception {
        // Directory holding crypto.xml on the class path; the factories write their resource files
        // there.
        File classes = new File(getClass().getClassLoader().getResource("crypto.xml").toURI()).getParentFile();
        PPAbstractDefaultKeyIDFactory[] factories = {new PPDefaultKeyIDFactory(), new PPTripleDESDefaultKeyIDFactory()};
        String[] types = {"PBE", "PBETriple"};
        String[] files = {"keyPasswords.res", "keyPasswordTriple.res"};
        for (int i = 0; i < factories.length; i++) {
            File res = new File(classes, files[i]);
            try {
                Key pbe = CryptoUtils.generateSecretKey(types[i], "PASSWORD".getBytes());
                // Stores the key passwords protected by a PBE key derived from PASSWORD, then
                // reads the default KeyID back from what was stored.
                factories[i].storePasswords(types[i], "SunJCE", pbe, "ExistBUS", "XMLConfig_key", "XMLConfig_key",
                        classes.getPath());
                // The stored file must not contain the store password text in clear.
                assertFalse(new String(Files.readAllBytes(res.toPath())).contains("ExistBUS"));
                KeyID keyid = factories[i].getDefaultKeyID();
                assertEquals(types[i], keyid.getKeyType());
                assertNotNull(KeyStoreUtils.readKey(keyid));
            } finally {
                // Deleted even on failure, so a leftover file on the class path cannot affect
                // later tests.
                res.delete();
            }
        }
    }

    /**
     * newFile throws if the name already exists in this test's folder, so each test uses a given
     * name once.
     */
    private File write(String name, String content) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
