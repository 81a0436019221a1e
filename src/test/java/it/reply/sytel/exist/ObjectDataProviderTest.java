/*
 * Runs ObjectDataProvider mappings from odp/odp.xml, one mapping per test, and checks what each
 * writes into its output EBData. Each test builds a provider for one odp element and binds input
 * and output providers under the ids that mapping names. It then calls evaluate and reads the
 * results back from the output EBData. Two tests call reset and bind a second round, and the
 * encoding test shows an output left unbound in that round keeps its earlier data. The last test
 * shows a mapping that names an unknown API fails when the provider is built, before any evaluate.
 */
package it.reply.sytel.exist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.data.TID;
import it.reply.sytel.exist.data.providers.EBDataInputDataProvider;
import it.reply.sytel.exist.data.providers.EBDataOutputDataProvider;
import it.reply.sytel.exist.data.providers.ExceptionInputDataProvider;
import it.reply.sytel.exist.data.providers.ObjectDataProvider;
import it.reply.sytel.exist.data.providers.ObjectDataProviderException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Mappings configured in odp/odp.xml, one odp element per test. */
public class ObjectDataProviderTest {

    /**
     * Picks the mapping by an XPath on the odp element's id attribute, so each id used by a test
     * must match an element in odp/odp.xml.
     */
    private static ObjectDataProvider odp(String id) throws Exception {
        return new ObjectDataProvider(new Configuration("odp/odp.xml", "/odps/odp[@id='" + id + "']"));
    }

    /**
     * Only the payload is set here; header fields keep EBData's defaults until a test sets them.
     */
    private static EBData ebData(byte[] data) throws EBException {
        EBData ebData = new EBData();
        ebData.setData(data);
        return ebData;
    }

    @Test
    public void headerFieldsGoThroughChangeValueAndTemplate() throws Exception {
        EBData in = ebData("abcde".getBytes(StandardCharsets.US_ASCII));
        in.setSystem("SYS");
        in.setService("OLD");
        in.setTID(new TID("T-1"));
        in.setRouting("R1");
        in.setApplicationRetCode(7);
        // The customer value holds a placeholder-shaped text on purpose: the expected summary
        // keeps it literally, which shows template output is substituted once and not scanned
        // again.
        in.setExtendedField("customer", "a${service}");
        EBData out = new EBData();
        ObjectDataProvider odp = odp("fields");
        odp.setInputODP("in", new EBDataInputDataProvider(in));
        odp.setOutputODP("out", new EBDataOutputDataProvider(out));
        odp.evaluate();

        // The service arrives as OLD and is rewritten to NEW by a value change, while the system
        // SYS matches no rule and passes through as it is.
        assertEquals("NEW", out.getService());
        assertEquals("no match copies the source unchanged", "SYS", out.getSystem());
        assertEquals("a non-numeric return code is dropped", 7, out.getApplicationRetCode());
        // The TID is checked after the return-code case, where one mapped setter fails, to show a
        // failing setter does not stop the ones that follow it.
        assertEquals("setters after a failing one still run", "T-1", out.getTID().toString());
        assertEquals("R1", out.getRouting());
        assertEquals("values are not expanded again; unknown fields are empty",
                "NEW/a${service}/5/.", out.getField("summary"));
        // Two different results are kept apart here: a field the mapping writes with an empty
        // value reads back as an empty string, and a field it never writes reads back as null.
        assertEquals("", out.getField("absent"));
        assertNull(out.getField("nowhere"));
    }

    @Test
    public void arcoBodyIsRecodedBehindAnUntouchedHeader() throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        raw.write("HDR1".getBytes(StandardCharsets.US_ASCII));
        raw.write("SRV1 caffè".getBytes("IBM1047"));
        byte[] arcoData = raw.toByteArray();
        EBData local = new EBData(), arco = new EBData(), latin = new EBData();
        ObjectDataProvider odp = odp("encoding");
        odp.setInputODP("in", new EBDataInputDataProvider(ebData(arcoData)));
        odp.setOutputODP("local", new EBDataOutputDataProvider(local));
        odp.setOutputODP("arco", new EBDataOutputDataProvider(arco));
        odp.setOutputODP("latin", new EBDataOutputDataProvider(latin));
        odp.evaluate();

        // The leading SRV1 of the decoded body becomes the service. The body is then re-encoded
        // per output: UTF-8 writes è as two bytes, ISO-8859-1 as one.
        assertEquals("SRV1", local.getService());
        assertArrayEquals("HDR1SRV1 caffè".getBytes(StandardCharsets.UTF_8), local.getData());
        // The arco output re-encodes into the input charset, so its bytes equal the raw input
        // exactly.
        assertArrayEquals("ArcoOutput undoes ArcoInput", arcoData, arco.getData());
        assertArrayEquals("HDR1SRV1 caffè".getBytes(StandardCharsets.ISO_8859_1), latin.getData());

        // a body shorter than a service name: empty service and body; reset unbinds the old outputs
        odp.reset();
        // The output is pre-filled with data and the service KEEP, so the empty results below
        // prove both are overwritten and not just left unset.
        EBData shortOut = ebData("old".getBytes(StandardCharsets.US_ASCII));
        shortOut.setService("KEEP");
        // Here the whole text, header included, is IBM1047; after the four header bytes only two
        // bytes of body remain.
        odp.setInputODP("in", new EBDataInputDataProvider(ebData("HDR1AB".getBytes("IBM1047"))));
        odp.setOutputODP("local", new EBDataOutputDataProvider(shortOut));
        odp.evaluate();
        assertEquals("", shortOut.getService());
        assertEquals(0, shortOut.getLength());
        assertArrayEquals(arcoData, arco.getData());
    }

    @Test
    public void xpathValuesAndTemplateAreGraftedIntoTheDocument() throws Exception {
        // The input uses a default namespace and has an empty customer element and two item
        // elements; the customer value contains & so the test can check XML escaping.
        EBData in = ebData(("<order xmlns=\"urn:order\" status=\"open\"><id>42</id><customer/>"
                + "<item>a</item><item>b</item></order>").getBytes(StandardCharsets.UTF_8));
        in.setExtendedField("customer", "ACME & Co");
        EBData out = new EBData();
        ObjectDataProvider odp = odp("xml");
        odp.setInputODP("in", new EBDataInputDataProvider(in));
        odp.setOutputODP("out", new EBDataOutputDataProvider(out));
        odp.evaluate();

        assertEquals("42", out.getField("id"));
        assertEquals("open", out.getField("status"));
        // The item count comes back in double form, so the two items give 2.0.
        assertEquals("2.0", out.getField("count"));
        assertEquals("", out.getField("missing"));
        // The output is compared from just after the first ?> onward, so the check does not depend
        // on how the serializer writes the XML declaration.
        String xml = new String(out.getData(), StandardCharsets.UTF_8);
        // The first argument is only the failure message. The expected document shows three
        // changes: customer filled and escaped, the second item given the first item's value, and
        // a note element appended with an escaped attribute.
        assertEquals(xml, "<order xmlns=\"urn:order\" status=\"open\"><id>42</id><customer>ACME &amp; Co</customer>"
                + "<item>a</item><item>a</item><note by=\"ACME &amp; Co\">order 42</note></order>",
                xml.substring(xml.indexOf("?>") + 2));
    }

    @Test
    public void exceptionIsMappedIntoEBData() throws Exception {
        // An error code plus one name/value pair; the exception's message formats them as
        // EB_ERROR_TEST [param=x].
        EBException exc = new EBException("EB_ERROR_TEST", new String[][] {{"param", "x"}});
        EBData out = new EBData();
        ObjectDataProvider odp = odp("exception");
        odp.setInputODP("exc", new ExceptionInputDataProvider(exc));
        odp.setOutputODP("out", new EBDataOutputDataProvider(out));
        odp.evaluate();

        assertEquals("EB_ERROR_TEST [param=x]", out.getField("error"));
        // The mapping sets the return code to -1 and puts the stack trace text in the data.
        assertEquals(-1, out.getApplicationRetCode());
        String stack = new String(out.getData());
        // The trace must begin with the exception class and message and must name this test
        // method, which shows it was captured where the exception was created.
        assertTrue(stack, stack.startsWith(EBException.class.getName() + ": EB_ERROR_TEST [param=x]")
                && stack.contains("exceptionIsMappedIntoEBData"));

        // exception getters yield no field for another provider, so nothing is written
        EBData untouched = new EBData();
        odp.reset();
        // The same id, exc, is rebound so the mapping still finds an input by that name, but now
        // the input is an EBData and not an exception.
        odp.setInputODP("exc", new EBDataInputDataProvider(out));
        odp.setOutputODP("out", new EBDataOutputDataProvider(untouched));
        odp.evaluate();
        assertNull(untouched.getField("error"));
        assertEquals(0, untouched.getLength());
    }

    @Test
    public void unknownApiFailsTheConstruction() throws Exception {
        // If construction succeeds, fail throws an AssertionError; that is not an
        // ObjectDataProviderException, so it escapes the catch and fails the test.
        try {
            odp("bad-api");
            fail("GET_NOTHING is no EBData api");
        } catch (ObjectDataProviderException expected) {
        }
    }
}
