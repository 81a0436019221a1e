/*
 * Tests the ChangeEBData implementations, the body builder and two conditions, each configured
 * from a node of changeAndCondition.xml picked by element name and id. Helpers build messages with
 * system SYS and UTF-8 data, environments from alternating key-value arguments, and initialized
 * components whose element is their simple class name. Two failure helpers check either that init
 * throws a ConfigurationException containing a given text, or that execute throws an
 * EBInternalException, which is returned so the test can inspect its message or cause. Each test
 * then compares output data, fields or exception texts with expected values.
 */
package it.reply.sytel.exist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.internal.EBInternalException;
import it.reply.sytel.exist.internal.condition.EBCondition;
import it.reply.sytel.exist.internal.condition.EBConditionException;
import it.reply.sytel.exist.internal.condition.ValidationXMLCondition;
import it.reply.sytel.exist.internal.condition.XPathValidationCondition;
import it.reply.sytel.exist.internal.data.ChangeEBData;
import it.reply.sytel.exist.internal.data.JavaChangeEBData;
import it.reply.sytel.exist.internal.data.ScriptChangeEBData;
import it.reply.sytel.exist.internal.data.SimpleEBDataBodyBuilder;
import it.reply.sytel.exist.internal.data.XQueryChangeEBData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;


import org.junit.Test;

public class ChangeAndConditionTest {

    /**
     * Root order with code A1 and two item children; the XQuery test expects items="2" from it and
     * the schema test accepts it.
     */
    private static final String VALID = "<order code='A1'><item>x</item><item>y</item></order>";

    private static Configuration node(String element, String id) throws ConfigurationException {
        return new Configuration("changeAndCondition.xml", "/tests/" + element + "[@id='" + id + "']");
    }

    /**
     * Fields are read two at a time as name then value, so message(VALID, "code", "A1") sets field
     * code to A1.
     */
    private static EBData message(String data, String... fields) throws EBException {
        EBData eb = new EBData();
        eb.setSystem("SYS");
        eb.setData(data.getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < fields.length; i += 2) {
            eb.setExtendedField(fields[i], fields[i + 1]);
        }
        return eb;
    }

    /**
     * Values may be null, as in env("ref", null), which puts the key with no message.
     */
    private static HashMap env(Object... pairs) {
        HashMap map = new HashMap();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static ChangeEBData change(ChangeEBData change, String id) throws ConfigurationException {
        change.init(node(change.getClass().getSimpleName(), id));
        return change;
    }

    /**
     * fail throws an AssertionError, which the ConfigurationException catch does not take, so a
     * successful init fails the test.
     */
    private static void assertInitFails(ChangeEBData change, String id, String text) {
        try {
            change(change, id);
            fail(id + " should not initialize");
        } catch (ConfigurationException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(text));
        }
    }

    /**
     * The return after fail is never reached because fail throws; the method just needs a value on
     * every path.
     */
    private static EBInternalException executeFails(ChangeEBData change, EBData in, HashMap environment) {
        try {
            change.execute(in, environment);
            fail("execute should fail");
            return null;
        } catch (EBException expected) {
            // Any other EBException subtype fails this assertion rather than being returned.
            assertTrue(expected.getClass().getName(), expected instanceof EBInternalException);
            return (EBInternalException) expected;
        }
    }

    private static String data(EBData eb) {
        // Decodes with the same charset message() uses to encode.
        return new String(eb.getData(), StandardCharsets.UTF_8);
    }

    // ---- ChangeEBData implementations

    @Test
    public void javaChangeCompilesTheSourceFromTheClasspathFolder() throws Exception {
        // env() with no arguments gives an empty environment.
        EBData out = change(new JavaChangeEBData(), "java").execute(message("abc"), env());
        assertEquals("ABC", data(out));
        assertEquals("the last repeated init parameter wins", "java", out.getField("mark"));
        assertEquals("SYS", out.getSystem());
    }

    @Test
    public void javaChangeReportsItsFailures() throws Exception {
        assertInitFails(new JavaChangeEBData(), "noClass", "@className is mandatory");
        assertInitFails(new JavaChangeEBData(), "notAChanger", "Error occurred initializing JavaChangeEBData");
        assertInitFails(new JavaChangeEBData(), "badLibs", "must be a folder");

        // Init succeeds here; only executing on empty data fails, and the reason is in the cause's
        // message.
        EBInternalException exc = executeFails(change(new JavaChangeEBData(), "java"), message(""), env());
        assertEquals("EMPTY_DATA", exc.getCause().getMessage());
    }

    @Test
    public void scriptChangeRunsCompiledAndInterpreted() throws Exception {
        // Both nodes go through the same checks; each id is passed as environment value mark and
        // must come back as the output field mark.
        for (String id : new String[] {"script", "scriptEval"}) {
            EBData in = message("abc");
            EBData out = change(new ScriptChangeEBData(), id).execute(in, env("mark", id));
            assertEquals(id, out.getField("mark"));
            assertNull("the input is left as it was", in.getField("mark"));
            assertEquals("abc", data(out));
        }
    }

    @Test
    public void scriptChangeReportsItsFailures() throws Exception {
        assertInitFails(new ScriptChangeEBData(), "noScript", "@scriptFile is mandatory");
        assertInitFails(new ScriptChangeEBData(), "noEngine", "Script engine not found for 'cobol'");
        assertInitFails(new ScriptChangeEBData(), "missingScript", "initializing ScriptChangeEBData");

        // noOutput and wrongOutput initialize fine and fail only at execute, so their errors are
        // checked on the exception text.
        EBInternalException exc = executeFails(change(new ScriptChangeEBData(), "noOutput"), message("a"), env());
        assertTrue(exc.getMessage(), exc.getMessage().startsWith("SCRIPT_ERROR") && exc.getMessage().contains("'outputEBData'"));
        exc = executeFails(change(new ScriptChangeEBData(), "wrongOutput"), message("a"), env());
        assertTrue(exc.getMessage(), exc.getMessage().contains("Cannot cast java.lang.String"));
    }

    @Test
    public void xqueryChangeBindsMessageAndEnvironmentVariables() throws Exception {
        EBData in = message(VALID);
        // The input return code is 6 while the result must contain ret="7".
        in.setApplicationRetCode(6);
        // ref is a second message whose field code R9 must appear in the result; the input's data
        // must stay unchanged and its TID carry over.
        EBData out = change(new XQueryChangeEBData(), "xquery").execute(in, env("ref", message("", "code", "R9")));
        String result = data(out);
        for (String attribute : new String[] {"system=\"SYS\"", "code=\"R9\"", "items=\"2\"", "ret=\"7\""}) {
            assertTrue(result, result.contains(attribute));
        }
        assertEquals(in.getTID(), out.getTID());
        assertEquals(VALID, data(in));
    }

    @Test
    public void xqueryChangeReportsItsFailures() throws Exception {
        assertInitFails(new XQueryChangeEBData(), "noSource", "@XQDataSourceClassName is mandatory");

        ChangeEBData xquery = change(new XQueryChangeEBData(), "xquery");
        // One instance is reused: without ref it fails, with ref it succeeds, and with ref mapped
        // to null it fails again.
        executeFails(xquery, message(VALID), env());
        EBData out = xquery.execute(message(VALID), env("ref", message("", "code", "R9")));
        assertTrue("prepared again once the environment declares the prefix", data(out).contains("code=\"R9\""));
        EBInternalException exc = executeFails(xquery, message(VALID), env("ref", null));
        assertTrue(exc.getMessage(), exc.getMessage().contains("not present in service environment"));

        exc = executeFails(change(new XQueryChangeEBData(), "unknownVar"), message(VALID), env());
        assertTrue(exc.getMessage(), exc.getMessage().startsWith("Cant bind external variable 'FOO'"));
        exc = executeFails(change(new XQueryChangeEBData(), "wrongType"), message(VALID), env());
        assertTrue(exc.getMessage(), exc.getMessage().contains("can be only of type 'xs:string'"));
    }

    // ---- SimpleEBDataBodyBuilder

    private static byte[] body(String id) throws Exception {
        // The message is empty, so the body can come only from the configured source.
        SimpleEBDataBodyBuilder builder = new SimpleEBDataBodyBuilder();
        builder.init(node("BodyBuilder", id));
        return builder.getData(message(""));
    }

    @Test
    public void bodyBuilderReadsFileClasspathResourceAndInlineText() throws Exception {
        assertEquals("body from a file", new String(body("file"), StandardCharsets.UTF_8));
        assertEquals("body from a file", new String(body("classpath"), StandardCharsets.UTF_8));
        // Compared as bytes, so the accented character must come out as its UTF-8 encoding.
        assertArrayEquals("caff\u00e8".getBytes(StandardCharsets.UTF_8), body("inline"));
        // A file that cannot be read yields null rather than an exception.
        assertNull("an unreadable file leaves no body", body("missing"));
    }

    @Test
    public void bodyBuilderRereadsTheFileOnlyWhenNotReadOnce() throws Exception {
        // Both builders initialize while the file holds one, then it is rewritten to two before
        // either reads; readOnce must keep what it read at init.
        File file = new File("target/changeAndCondition-body.txt");
        Files.write(file.toPath(), "one".getBytes(StandardCharsets.UTF_8));
        SimpleEBDataBodyBuilder readOnce = new SimpleEBDataBodyBuilder();
        readOnce.init(node("BodyBuilder", "readOnce"));
        SimpleEBDataBodyBuilder reread = new SimpleEBDataBodyBuilder();
        reread.init(node("BodyBuilder", "reread"));
        Files.write(file.toPath(), "two".getBytes(StandardCharsets.UTF_8));

        // getData is given null here, so these builders must not depend on the message.
        assertEquals("one", new String(readOnce.getData(null), StandardCharsets.UTF_8));
        assertEquals("two", new String(reread.getData(null), StandardCharsets.UTF_8));
    }

    // ---- Conditions

    private static EBCondition condition(EBCondition condition, String id) throws Exception {
        condition.init(node(condition.getClass().getSimpleName(), id));
        return condition;
    }

    /**
     * The name checked is always msg; the expected text must follow the
     * EBDATA_CONDITION_EXEC_ERROR prefix.
     */
    private static void assertCheckThrows(EBCondition condition, HashMap environment, String text) {
        try {
            condition.check("msg", environment);
            fail("check should throw");
        } catch (EBConditionException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("EBDATA_CONDITION_EXEC_ERROR")
                && expected.getMessage().contains(text));
        }
    }

    @Test
    public void xmlValidationAcceptsValidAndRejectsInvalidData() throws Exception {
        EBCondition schema = condition(new ValidationXMLCondition(), "schema");
        assertTrue(schema.check("msg", env("msg", message(VALID))));
        // The schema rejects this data, which has no code attribute and a note in place of items.
        assertFalse(schema.check("msg", env("msg", message("<order><note/></order>"))));
        assertTrue("empty data counts as valid", schema.check("msg", env("msg", message(""))));
        // The condition looks the message up by name, so data stored under another key is not met.
        assertFalse("no message under the name", schema.check("msg", env("other", message(VALID))));

        // Same invalid data as above, but this node's condition throws instead of returning false.
        assertCheckThrows(condition(new ValidationXMLCondition(), "schemaThrows"),
            env("msg", message("<order><note/></order>")), "condition=order schema");
    }

    @Test
    public void xpathConditionResolvesFieldsOfTheCurrentMessage() throws Exception {
        // Only the field value differs between the two checks, so the outcome rests on field code:
        // A1 passes, B2 fails.
        EBCondition fields = condition(new XPathValidationCondition(), "fields");
        assertTrue(fields.check("msg", env("msg", message(VALID, "code", "A1"))));
        assertFalse(fields.check("msg", env("msg", message(VALID, "code", "B2"))));
    }

    @Test
    public void xpathConditionReadsAnotherMessageThroughTheDeclaredPrefix() throws Exception {
        EBCondition namespaced = condition(new XPathValidationCondition(), "namespaced");
        // The data uses the urn:orders default namespace, and ref holds a message whose field code
        // A1 matches the data's code attribute.
        HashMap environment = env("msg", message("<order xmlns='urn:orders' code='A1'/>"), "ref", message("", "code", "A1"));
        assertTrue(namespaced.check("msg", environment));
    }

    @Test
    public void xpathConditionErrorsRaiseOnlyWhenAsked() throws Exception {
        assertCheckThrows(condition(new XPathValidationCondition(), "unknownField"),
            env("msg", message(VALID)), "condition=unknown field");
        // Given the same data, unknownFieldQuiet returns false where unknownField threw.
        EBCondition quiet = condition(new XPathValidationCondition(), "unknownFieldQuiet");
        assertFalse(quiet.check("msg", env("msg", message(VALID))));
        // The fields node that passes on VALID with code A1 fails when the data is empty.
        assertFalse("empty data is not met", condition(new XPathValidationCondition(), "fields")
            .check("msg", env("msg", message("", "code", "A1"))));
    }
}
