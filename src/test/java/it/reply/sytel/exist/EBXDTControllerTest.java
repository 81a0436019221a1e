/*
 * Tests EBXDTController, which loads named stylesheet transformations from a configuration file
 * and applies them to byte payloads with a map of parameters. Most tests use the EBXDT_SAMPLE
 * transformation from EBXDTConfiguration.xml. The error tests use ebxdt/EBXDT-test.xml, which has
 * a stylesheet that does not compile and a transformation with none. The controller a test creates
 * is kept in a field, so destroy runs after the test even when the test fails.
 */
package it.reply.sytel.exist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.reply.sytel.exist.ebxdt.EBXDTException;
import it.reply.sytel.exist.ebxdt.config.ConfigException;
import it.reply.sytel.exist.ebxdt.controller.EBXDTController;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

public class EBXDTControllerTest {

    private static final byte[] ORDER = "<order id=\"7\"/>".getBytes(StandardCharsets.UTF_8);

    private EBXDTController controller;

    @After
    public void destroy() {
        // Null when construction failed or the test created no controller in this field.
        if (controller != null) controller.destroy();
    }

    private static String text(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    @Test
    public void shippedSampleWrapsThePayloadWithItsParameters() throws Exception {
        controller = new EBXDTController("EBXDTConfiguration.xml");
        HashMap params = new HashMap();
        params.put("EB_ID_SERVICE", "SRV");
        params.put("EB_ROUTING", null); // a null value, as EBXDTBean may pass, is skipped
        // transform returns an object that convertOutputToByteArray turns into bytes. The
        // EB_ID_SERVICE value shows up as the service attribute in the output.
        String out = text(controller.convertOutputToByteArray(controller.transform("EBXDT_SAMPLE", ORDER, params)));
        assertTrue(out, out.contains("<EBXDT system=\"\" service=\"SRV\"><order id=\"7\"/></EBXDT>"));
    }

    @Test
    public void loadTransformationsCompilesListedIdsAndStopsAtAnUnknownOne() throws Exception {
        controller = new EBXDTController("EBXDTConfiguration.xml");
        // Spaces around an id are trimmed and empty entries between commas are skipped without
        // error.
        controller.loadTransformations(" EBXDT_SAMPLE , ,");
        try {
            // The unknown id is named in quotes in the exception message.
            controller.loadTransformations("EBXDT_SAMPLE,missing");
            fail("unknown id loaded");
        } catch (EBXDTException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("'missing'"));
        }
        // transform must still succeed after configurationClean.
        controller.configurationClean();
        assertTrue(text((byte[]) controller.transform("EBXDT_SAMPLE", ORDER, null)).contains("<EBXDT"));
    }

    @Test
    public void unknownTransformationIdIsAnError() throws Exception {
        controller = new EBXDTController("EBXDTConfiguration.xml");
        try {
            // An id missing from the configuration gives an Unknown transformation message that
            // names the id.
            controller.transform("SYS:SRV::Input", ORDER, new HashMap());
            fail("unknown id transformed");
        } catch (EBXDTException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Unknown transformation 'SYS:SRV::Input'"));
        }
    }

    @Test
    public void badInputOutputAndStylesheetsAreEBXDTExceptions() throws Exception {
        controller = new EBXDTController("ebxdt/EBXDT-test.xml");
        try {
            controller.loadTransformations("broken");
            fail("broken stylesheet compiled");
        } catch (EBXDTException expected) {
        }
        try {
            // A transformation without a stylesheet fails with ConfigException, the subtype of
            // EBXDTException.
            controller.transform("nostylesheet", ORDER, null);
            fail("transformation without stylesheet");
        } catch (ConfigException expected) {
        }
        EBXDTController sample = new EBXDTController("EBXDTConfiguration.xml");
        try {
            // Unclosed XML input must fail as an EBXDTException.
            sample.transform("EBXDT_SAMPLE", "<order>".getBytes(StandardCharsets.UTF_8), null);
            fail("malformed input transformed");
        } catch (EBXDTException expected) {
        }
        try {
            // A String is not an output type convertOutputToByteArray handles.
            sample.convertOutputToByteArray("text");
            fail("unsupported output converted");
        } catch (EBXDTException expected) {
        }
        byte[] same = new byte[] {1};
        // A byte array output is returned as the same instance, not copied.
        assertSame(same, sample.convertOutputToByteArray(same));
        sample.destroy();
    }

    @Test
    public void missingConfigurationFileFailsCreation() {
        try {
            // A missing file fails in the constructor, and the exception's exact class is
            // ConfigException.
            new EBXDTController("no-such-EBXDT.xml");
            fail("created without configuration");
        } catch (EBXDTException expected) {
            assertEquals(ConfigException.class, expected.getClass());
        }
    }
}
