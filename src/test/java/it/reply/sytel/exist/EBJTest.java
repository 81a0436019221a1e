/*
 * Tests the EBJ connector end to end. Each test builds a fresh EBJ from the test configuration and
 * destroys it afterwards. Requests are EBData carrying a service name, system S1 and a TID built
 * from the service, and the service picks which configured channel or extension handles the call.
 * Failures are recognised by the EBPublicException message starting with one of the EBJ error
 * constants. The call tests rely on each call being followed by confirmCall before any other
 * operation.
 */
package it.reply.sytel.exist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.reply.sytel.exist.connector.EBJ;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.data.EBPublicException;
import it.reply.sytel.exist.data.TID;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The in-process connector: EBJ over EBJVMChannel to the 012 operations, ebj/EBConnectorConfig-test.xml. */
public class EBJTest {

    private EBJ ebj;

    @Before
    public void create() throws Exception {
        ebj = new EBJ("ebj/EBConnectorConfig-test.xml");
    }

    @After
    public void destroy() {
        ebj.destroy();
    }

    /**
     * The TID is T- followed by the service, so a reply's TID can be checked against a known
     * value.
     */
    private static EBData data(String service, String system, byte[] payload) throws EBException {
        EBData data = new EBData();
        data.setService(service);
        data.setSystem(system);
        data.setTID(new TID("T-" + service));
        data.setData(payload);
        return data;
    }

    /**
     * US-ASCII bytes decode the same under the UTF-8 used by text, so replies compare equal to the
     * sent string.
     */
    private static EBData data(String service, String text) throws EBException {
        return data(service, "S1", text.getBytes(StandardCharsets.US_ASCII));
    }

    private static String text(EBData data) {
        return new String(data.getData(), StandardCharsets.UTF_8);
    }

    /**
     * Only the prefix is compared; the rest of the message may add detail, such as the channel
     * error codes checked elsewhere.
     */
    private static void assertRefused(String id, EBPublicException exc) {
        assertTrue(exc.getMessage(), exc.getMessage().startsWith(id));
    }

    @Test
    public void shippedConfigurationServesTheDefaultInstall() throws Exception {
        // The no-argument constructor uses the default configuration, in which both DUMMY and ANY
        // echo the payload back.
        EBJ shipped = new EBJ();
        try {
            assertEquals("hello", text(shipped.requestReply(data("DUMMY", "hello"))));
            assertEquals("hello", text(shipped.requestReply(data("ANY", "hello"))));
        } finally {
            shipped.destroy();
        }
    }

    @Test
    public void requestReplyAndRequestThroughTheVMChannel() throws Exception {
        EBData in = data("DUMMY", "hello");
        // Routing and an extended field are set so the test can check that the field and the TID
        // come back on the reply.
        in.setRouting("R1");
        in.setExtendedField("k", "v");
        EBData out = ebj.requestReply(in);
        assertEquals("hello", text(out));
        assertEquals("v", out.getField("k"));
        assertEquals("T-DUMMY", out.getTID().toString());
        // request, connect and disconnect return nothing to check; each must simply complete
        // without throwing.
        ebj.request(data("QUEUE", "queued"));
        ebj.connect("VM");
        ebj.disconnect("VM");
    }

    @Test
    public void otherOperationsAndAcknowledgeThroughTheVMChannel() throws Exception {
        ebj.sendReply(data("DUMMY", "reply"));
        ebj.sendMessage(data("DUMMY", "message"));
        assertEquals("req", text(ebj.getRequest(data("DUMMY", "req"))));
        assertEquals("rep", text(ebj.getReply(data("DUMMY", "rep"))));
        EBData received = ebj.receiveMessage(data("DUMMY", "msg"));
        assertEquals("msg", text(received));
        // This received message needs no acknowledge, yet acknowledge and acknowledgeAll are still
        // accepted.
        assertFalse(ebj.needsAcknowledge(received));
        ebj.acknowledge(received);
        ebj.acknowledgeAll();
        assertFalse(ebj.needsAcknowledge());
    }

    @Test
    public void extractorChannels() throws Exception {
        // The ASCII channel extracts the value after ID= into field id; BINX wraps the bytes in a
        // code element; XMLX reads code from the XML.
        assertEquals("42", ebj.requestReply(data("ASCII", "x ID=42")).getField("id"));
        assertTrue(new String(ebj.requestReply(data("BINX", "ABC")).getData(), StandardCharsets.UTF_8).contains("<code>ABC</code>"));
        assertEquals("A1", ebj.requestReply(data("XMLX", "<order><code>A1</code></order>")).getField("code"));
    }

    @Test
    public void binaryBuilderChannel() throws Exception {
        EBData in = data("BIN", "");
        in.setExtendedField("code", "AB");
        in.setExtendedField("qty", "258");
        // Worked example: code AB is padded with spaces to four bytes, and qty 258 = 0x0102 is
        // written as the two bytes 1 and 2.
        assertArrayEquals(new byte[]{'A', 'B', ' ', ' ', 1, 2}, ebj.requestReply(in).getData());
    }

    @Test
    public void xmlValidationChannelPassesValidAndRefusesInvalid() throws Exception {
        String valid = "<order><code>C</code><qty>3</qty></order>";
        assertEquals(valid, text(ebj.requestReply(data("XSD", valid))));
        try {
            // qty three is not a number, so validation fails and the call is refused as a channel
            // error.
            ebj.requestReply(data("XSD", "<order><code>C</code><qty>three</qty></order>"));
            fail();
        } catch (EBPublicException exc) {
            assertRefused(EBJ.EBJ_CHANNEL_ERROR, exc);
        }
    }

    @Test
    public void compressAndDecompressExtensions() throws Exception {
        // 40 identical bytes must come back changed from ZIP and be restored exactly by UNZIP.
        byte[] plain = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa".getBytes(StandardCharsets.US_ASCII);
        byte[] zipped = ebj.requestReply(data("ZIP", "S1", plain)).getData();
        assertFalse(java.util.Arrays.equals(plain, zipped));
        assertArrayEquals(plain, ebj.requestReply(data("UNZIP", "S1", zipped)).getData());
    }

    @Test
    public void encryptAndDecryptExtensionsWithTheDefaultKey() throws Exception {
        byte[] plain = "secret".getBytes(StandardCharsets.US_ASCII);
        // CRYPT with the default key must change the bytes, and DECRYPT must restore them.
        byte[] crypted = ebj.requestReply(data("CRYPT", "S1", plain)).getData();
        assertFalse(java.util.Arrays.equals(plain, crypted));
        assertArrayEquals(plain, ebj.requestReply(data("DECRYPT", "S1", crypted)).getData());
    }

    @Test
    public void unconfiguredExtensionAndUndecompressableDataAreExtensionErrors() throws Exception {
        // NOEXT has no extension configured and UNZIP cannot decompress plain text; both are
        // refused as extension errors.
        for (String service : new String[]{"NOEXT", "UNZIP"}) {
            try {
                ebj.requestReply(data(service, "not zipped"));
                fail(service);
            } catch (EBPublicException exc) {
                assertRefused(EBJ.EBJ_EXTENSION_ERROR, exc);
            }
        }
    }

    @Test
    public void complexExtensionChainsInAndOut() throws Exception {
        // The ROUNDTRIP service chains extensions on the way in and out, so the reply must equal
        // the input.
        assertEquals("round trip", text(ebj.requestReply(data("ROUNDTRIP", "round trip"))));
    }

    @Test
    public void ebxdtExtensionTransformsTheInput() throws Exception {
        String out = text(ebj.requestReply(data("EBXDT", "<order id=\"7\"/>")));
        assertTrue(out, out.contains("<EBXDT system=\"\" service=\"SRV\"><order id=\"7\"/></EBXDT>"));
    }

    @Test
    public void callThenConfirmCommitOrRollback() throws Exception {
        // A call must be closed by confirmCall: true after the echo, false after the QUEUE call,
        // which returns empty data with return code 1.
        EBData out = ebj.call(data("DUMMY", "hello"));
        assertEquals("hello", text(out));
        ebj.confirmCall(true);
        out = ebj.call(data("QUEUE", "queued"));
        assertEquals(0, out.getData().length);
        assertEquals(1, out.getApplicationRetCode());
        ebj.confirmCall(false);
        // A plain request works again after confirmCall(false), so confirming clears the pending
        // call.
        assertNotNull(ebj.requestReply(data("DUMMY", "again")));
    }

    @Test
    public void unknownServiceCallAndMissingChannelOperationAreRefused() throws Exception {
        try {
            // An unknown service fails as a management error. The confirmCall that follows is
            // accepted, so the failed call still left one pending.
            ebj.call(data("NOPE", "x"));
            fail();
        } catch (EBPublicException exc) {
            assertRefused(EBJ.EBJ_MANAGEMENT_ERROR, exc);
        }
        ebj.confirmCall(true);
        try {
            // The ASCII channel has no getRequest operation, which surfaces as a channel error
            // carrying EBJVM_NO_OPERATION_ERROR.
            ebj.getRequest(data("ASCII", "x"));
            fail();
        } catch (EBPublicException exc) {
            assertRefused(EBJ.EBJ_CHANNEL_ERROR, exc);
            assertTrue(exc.getMessage(), exc.getMessage().contains("EBJVM_NO_OPERATION_ERROR"));
        }
    }

    @Test
    public void channelOperationThatCannotBeBuiltIsAChannelError() throws Exception {
        try {
            // The BROKEN service's channel operation cannot be built, which is reported as a
            // channel error with EBJVM_OPERATION_MANAGER_ERROR.
            ebj.requestReply(data("BROKEN", "x"));
            fail();
        } catch (EBPublicException exc) {
            assertRefused(EBJ.EBJ_CHANNEL_ERROR, exc);
            assertTrue(exc.getMessage(), exc.getMessage().contains("EBJVM_OPERATION_MANAGER_ERROR"));
        }
    }

    @Test
    public void skippingConfirmCallIsRefused() throws Exception {
        try {
            // confirmCall with no call pending is refused.
            ebj.confirmCall(true);
            fail();
        } catch (EBPublicException exc) {
            assertRefused(EBJ.EBJ_INVALID_OPERATION, exc);
        }
        ebj.call(data("DUMMY", "hello"));
        try {
            // While a call awaits confirmation, any other operation is refused, including a second
            // call.
            ebj.requestReply(data("DUMMY", "hello"));
            fail();
        } catch (EBPublicException exc) {
            assertRefused(EBJ.EBJ_INVALID_OPERATION, exc);
        }
        try {
            ebj.call(data("DUMMY", "hello"));
            fail();
        } catch (EBPublicException exc) {
            assertRefused(EBJ.EBJ_INVALID_OPERATION, exc);
        }
        // Confirms the pending call so the EBJ is left without one.
        ebj.confirmCall(true);
    }
}
