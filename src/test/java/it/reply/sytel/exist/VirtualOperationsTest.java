/*
 * Builds operations with OperationManager from the virtual/operations.xml resource, picking one op
 * element per test by its id. Covers caching, type checks and error passing, and each kind of
 * operation: dummy call and enqueue, ASCII regex extraction, binary extraction and building, XML
 * extraction, and XML Schema validation. The nested Key turns an id into file plus XPath and gives
 * the manager a Configuration for that element. The manager caches built operations by the key
 * string. Inputs are EBData messages with system S1 and service SV.
 */
package it.reply.sytel.exist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.internal.InternalEBData;
import it.reply.sytel.exist.virtual.CallOperation;
import it.reply.sytel.exist.virtual.EBVMCallException;
import it.reply.sytel.exist.virtual.EBVMInitializationException;
import it.reply.sytel.exist.virtual.EnqueueOperation;
import it.reply.sytel.exist.virtual.Operation;
import it.reply.sytel.exist.virtual.OperationKey;
import it.reply.sytel.exist.virtual.OperationManager;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The 012 operations, built by OperationManager from virtual/operations.xml, one op element per test. */
public class VirtualOperationsTest {

    /** Stands in for 008's EBJVMOperationKey: file plus XPath. */
    static class Key extends OperationKey {
        /**
         * XPath of the op element whose id attribute equals the given id; the ids used here
         * contain no quotes.
         */
        private final String xpath;

        Key(String id) {
            this.xpath = "/operations/op[@id='" + id + "']";
        }

        /**
         * File and XPath joined, so two Key objects for the same id give the manager the same key.
         */
        public String getKey() { return getFile() + ":" + xpath; }
        public String getFile() { return "virtual/operations.xml"; }
        public String getType() { return null; }

        /**
         * A configuration failure, such as an id with no matching element, becomes an EBException
         * with code TEST_CONFIG_ERROR. managerPassesKeyConfigurationErrorsOn expects that code to
         * reach the caller.
         */
        public Configuration getConfiguration() throws EBException {
            try {
                return new Configuration(getFile(), xpath);
            } catch (ConfigurationException exc) {
                throw new EBException("TEST_CONFIG_ERROR", new String[][]{{"cause", exc.getMessage()}});
            }
        }
    }

    /**
     * JUnit 4 creates a new test instance per test method, so each test gets its own manager and
     * an empty cache.
     */
    private final OperationManager manager = new OperationManager();

    /**
     * Requests type "call" and casts; a wrong type is reported by the manager as
     * EBVMInitializationException before the cast is reached.
     */
    private CallOperation call(String id) throws EBException {
        return (CallOperation) manager.getOperation(new Key(id), "call");
    }

    private static EBData ebData(byte[] data) throws EBException {
        EBData ebData = new EBData();
        ebData.setData(data);
        ebData.setService("SV");
        ebData.setSystem("S1");
        return ebData;
    }

    private static EBData ebData(String text) throws EBException {
        // Text inputs are encoded as US-ASCII, so the tests pass only ASCII characters.
        return ebData(text.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void managerCachesByKeyAndRebuildsAfterDiscard() throws Exception {
        // The same key returns the identical cached instance; discardOperation drops it, so the
        // next request builds a new one. Discarding a key that was never built raises no error.
        Operation first = manager.getOperation(new Key("dummy"), "call");
        assertSame(first, manager.getOperation(new Key("dummy"), "call"));
        manager.discardOperation(new Key("dummy"));
        assertNotSame(first, manager.getOperation(new Key("dummy"), "call"));
        manager.discardOperation(new Key("unknown"));
    }

    @Test
    public void managerRejectsWrongTypeAndMissingClass() throws Exception {
        try {
            // The enqueue element's type differs from the requested "call", so the build fails
            // with the EBVM_OPERATION_TYPE_ERROR prefix. The last line of the test shows that the
            // failed build was not cached.
            manager.getOperation(new Key("enqueue"), "call");
            fail();
        } catch (EBVMInitializationException exc) {
            assertTrue(exc.getMessage(), exc.getMessage().startsWith(OperationManager.EBVM_OPERATION_TYPE_ERROR));
        }
        try {
            // An op whose class cannot be built fails with the underlying error attached as cause.
            manager.getOperation(new Key("noclass"), "call");
            fail();
        } catch (EBVMInitializationException exc) {
            assertTrue(exc.getCause() != null);
        }
        // a failed build is not cached: the right type still works
        assertTrue(manager.getOperation(new Key("enqueue"), "enqueue") instanceof EnqueueOperation);
    }

    @Test
    public void managerPassesKeyConfigurationErrorsOn() throws Exception {
        try {
            // No element has id missing, so Key.getConfiguration throws and the manager lets that
            // EBException through with its code intact.
            call("missing");
            fail();
        } catch (EBException exc) {
            assertTrue(exc.getMessage(), exc.getMessage().startsWith("TEST_CONFIG_ERROR"));
        }
    }

    @Test
    public void dummyCallAndTestEnqueueReturnTheirInput() throws Exception {
        EBData data = ebData("x");
        // The dummy call returns the very input object, and the service alias it reports is the
        // message's service SV.
        assertSame(data, call("dummy").perform(data));
        assertEquals("SV", call("dummy").getServiceAlias(data));
        InternalEBData internal = new InternalEBData(data);
        Operation enqueue = manager.getOperation(new Key("enqueue"), "enqueue");
        // Enqueue's internalPerform returns its argument unchanged, null included.
        assertSame(internal, enqueue.internalPerform(internal));
        assertNull(enqueue.internalPerform(null));
    }

    @Test
    public void asciiExtractorSetsGroupsOnACopy() throws Exception {
        EBData in = ebData("x ID=42 a-b");
        // The ascii op runs a regex over "x ID=42 a-b" and stores groups as fields: id gets 42,
        // and swap gets "ba", the letters around the dash in reverse order. The result is a copy,
        // so the input gets no id field, and a field the op does not set reads null.
        EBData out = call("ascii").perform(in);
        assertEquals("42", out.getField("id"));
        assertEquals("ba", out.getField("swap"));
        assertNull(out.getField("absent"));
        assertNull(in.getField("id"));
    }

    @Test
    public void asciiExtractorBadRegexFailsInit() throws Exception {
        try {
            // An invalid regular expression is rejected when the op is built, not when it is
            // performed.
            call("asciiBadRegex");
            fail();
        } catch (EBVMInitializationException exc) {
            assertTrue(exc.getCause() != null);
        }
    }

    private static byte[] binarySource() {
        // Layout binExtract reads: three code bytes ABC, then bytes 1 and 2 read as 258 (1*256+2),
        // then a name ended by a zero byte. A count of 2 follows, then two 2-byte items X1 and Y2.
        return new byte[]{'A', 'B', 'C', 1, 2, 'b', 'o', 'b', 0, 2, 'X', '1', 'Y', '2'};
    }

    @Test
    public void binaryExtractorFields() throws Exception {
        EBData out = call("binExtract").perform(ebData(binarySource()));
        assertEquals("ABC", out.getField("code"));
        assertEquals("258", out.getField("num"));
        assertEquals("bob", out.getField("name"));
        // Each repeated value is named by group, field and 1-based occurrence number, joined by
        // double underscores.
        assertEquals("X1", out.getField("Items__Code__1"));
        assertEquals("Y2", out.getField("Items__Code__2"));
    }

    @Test
    public void binaryExtractorUnterminatedStringFails() throws Exception {
        // The name has no zero byte before the buffer ends, so extraction fails with a message
        // naming the missing terminator.
        byte[] src = {'A', 'B', 'C', 1, 2, 'b', 'o', 'b'};
        try {
            call("binExtract").perform(ebData(src));
            fail();
        } catch (EBVMCallException exc) {
            assertTrue(exc.getMessage(), exc.getMessage().contains("Terminator for extended field name"));
        }
    }

    @Test
    public void binaryExtractorXml() throws Exception {
        // binExtractXml returns an XML document instead of fields; each group entry becomes an
        // Occurrence element inside the group element.
        byte[] src = {'A', 'B', 'C', 2, 'X', '1', 'Y', '2'};
        String xml = new String(call("binExtractXml").perform(ebData(src)).getData(), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<Buffer><code>ABC</code><Items><Occurrence><Code>X1</Code></Occurrence>"
                + "<Occurrence><Code>Y2</Code></Occurrence></Items></Buffer>"));
    }

    @Test
    public void binaryExtractorCardinalityBeyondBufferFails() throws Exception {
        // The count byte says 9 occurrences but only two bytes follow, so extraction fails with a
        // message reporting the cardinality.
        byte[] src = {'A', 'B', 'C', 9, 'X', '1'};
        try {
            call("binExtractXml").perform(ebData(src));
            fail();
        } catch (EBVMCallException exc) {
            assertTrue(exc.getMessage(), exc.getMessage().contains("Cardinality 9"));
        }
    }

    @Test
    public void binaryBuilderFromXmlAndFields() throws Exception {
        // The code comes from the XML, trimmed from " AB " to AB and padded with spaces to five
        // bytes. qty 258 becomes bytes 1 and 2, and the name ends with a zero byte. item__4 is
        // absent from the output, which ends with count 2 followed by X1 and Y2. The builder also
        // stores the trimmed code as a field on the input message.
        EBData data = ebData("<order><code> AB </code></order>");
        data.setExtendedField("qty", "258");
        data.setExtendedField("name", "bob");
        data.setExtendedField("item__1", "X1");
        data.setExtendedField("item__2", "Y2");
        data.setExtendedField("item__4", "ZZ");
        byte[] expected = {'A', 'B', ' ', ' ', ' ', 1, 2, 'b', 'o', 'b', 0, (byte) 0xFF, (byte) 0xFF,
                2, 'X', '1', 'Y', '2'};
        assertArrayEquals(expected, call("binBuild").perform(data).getData());
        assertEquals("AB", data.getField("code"));
    }

    /**
     * The timeout turns a build that never leaves the group into a failure instead of a hung run.
     * The group has no repeated source field, so it is written exactly once, after the two bytes
     * of qty.
     */
    @Test(timeout = 10000)
    public void unboundedGroupWithoutRepeatedSourceBuildsOnce() throws Exception {
        EBData data = ebData("");
        data.setExtendedField("qty", "1");
        assertArrayEquals(new byte[]{0, 1, (byte) 0xEE}, call("binBuildFixedGroup").perform(data).getData());
    }

    /**
     * Two line elements give the XML extractor repeated contexts to walk through.
     */
    private static final String ORDER = "<order><code>C1</code><line><sku>A</sku><qty>1</qty></line>"
            + "<line><sku>B</sku><qty>2</qty></line></order>";

    @Test
    public void xmlExtractorValuesAndContexts() throws Exception {
        // qtys joins both qty values with a semicolon. qtys3 has three slots with the third empty,
        // which leaves a trailing semicolon. Per-line fields are named line__N$sku, and a third
        // occurrence past the two lines reads as an empty string, not null.
        EBData out = call("xmlExtract").perform(ebData(ORDER));
        assertEquals("C1", out.getField("code"));
        assertEquals("1;2", out.getField("qtys"));
        assertEquals("1;2;", out.getField("qtys3"));
        assertEquals("A", out.getField("line__1$sku"));
        assertEquals("B", out.getField("line__2$sku"));
        assertEquals("", out.getField("line__3$sku"));
    }

    @Test
    public void xmlExtractorFatalSubExtractorFails() throws Exception {
        try {
            // The xmlExtractFatal op aborts the call, with a message containing FATAL.
            call("xmlExtractFatal").perform(ebData(ORDER));
            fail();
        } catch (EBVMCallException exc) {
            assertTrue(exc.getMessage(), exc.getMessage().contains("FATAL"));
        }
    }

    private static void assertInvalid(CallOperation op, String xml) throws Exception {
        // An invalid document must fail the call and keep the parser's error as the cause.
        try {
            op.perform(ebData(xml));
            fail(xml);
        } catch (EBVMCallException exc) {
            assertTrue(exc.getCause() != null);
        }
    }

    @Test
    public void xmlValidationAgainstDefaultXsd() throws Exception {
        // A valid document returns the same message object, while a non-numeric qty is rejected by
        // the default schema.
        CallOperation op = call("xsdDefault");
        EBData valid = ebData("<order><code>C</code><qty>3</qty></order>");
        assertSame(valid, op.perform(valid));
        assertInvalid(op, "<order><code>C</code><qty>three</qty></order>");
    }

    /** The document's base is eb://, so "ns-order.xsd" is looked up as xsd/{{eb}}/ns-order.xsd. */
    @Test
    public void xmlValidationResolvesReferencedXsdFromClasspath() throws Exception {
        // A numeric qty passes and a non-numeric one fails, which shows the schema named in
        // schemaLocation was found and applied.
        CallOperation op = call("xsdReferenced");
        String head = "<order xmlns='urn:test:order' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
                + " xsi:schemaLocation='urn:test:order ns-order.xsd'>";
        op.perform(ebData(head + "<qty>3</qty></order>"));
        assertInvalid(op, head + "<qty>x</qty></order>");
    }

    @Test
    public void xmlValidationDefaultXsdNeedsPolicy() throws Exception {
        try {
            // An op that sets a default schema without a policy is rejected while being built,
            // with EBCORE_VM_XMLVALID_INIT_ERROR.
            call("xsdNoPolicy");
            fail();
        } catch (EBVMInitializationException exc) {
            assertTrue(exc.getMessage(), exc.getMessage().startsWith("EBCORE_VM_XMLVALID_INIT_ERROR"));
        }
    }
}
