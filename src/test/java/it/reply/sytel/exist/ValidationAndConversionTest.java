/*
 * Exercises message validation and object conversion. The helper validate pushes an
 * InvocationContext carrying the subsystem and request, then hands the message either to the
 * static ValidatorManager with the shipped rules or to a SubSystemValidators built from a test
 * file. The tests cover rule selection by system, refusal and build errors, recovery after a bad
 * reload of the rules, conversion by type and by id, and log4j lines tagged with message fields.
 * Some tests change shared state: logger settings, the shipped rules file and the diagnostic
 * context stack. Each puts that state back in a finally block so later tests see the original
 * setup.
 */
package it.reply.sytel.exist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationCache;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.conversion.ConverterException;
import it.reply.sytel.exist.data.conversion.ObjectConverter;
import it.reply.sytel.exist.internal.InvocationContext;
import it.reply.sytel.exist.internal.data.validation.SubSystemValidators;
import it.reply.sytel.exist.internal.data.validation.Validator;
import it.reply.sytel.exist.internal.data.validation.ValidatorContext;
import it.reply.sytel.exist.internal.data.validation.ValidatorException;
import it.reply.sytel.exist.internal.data.validation.ValidatorManager;
import it.reply.sytel.exist.internal.data.validation.validators.DummyValidator;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.log.EBDataMDC;
import it.reply.sytel.exist.log.NMDC;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;
import org.w3c.dom.Document;

public class ValidationAndConversionTest {

    /** A validator that refuses every message. */
    public static class RefusingValidator extends Validator {
        /**
         * Returning false for any input lets a configuration that names this class show that one
         * refusal makes the whole validation false.
         */
        public boolean validate(EBData data, ValidatorContext context) {
            return false;
        }

        /**
         * Hands back the same instance; the class has no fields that a copy would need.
         */
        public Validator cloneValidator() {
            return this;
        }
    }

    /**
     * Sets only system and service, since the shipped rules are chosen by system, as the first
     * test shows.
     */
    private static EBData message(String system, String service) throws Exception {
        EBData data = new EBData();
        data.setSystem(system);
        data.setService(service);
        return data;
    }

    /** Validates as a caller does: the invocation context is pushed while validating. */
    private static boolean validate(String subSystem, EBData data, SubSystemValidators validators) throws Exception {
        // The request is stored under "Request" and the context is pushed before validating. It is
        // popped in finally so a throwing validation does not leave it on the stack for the next
        // test.
        InvocationContext ctx = new InvocationContext();
        ctx.setSubSystem(subSystem);
        ctx.setContext("Request", data);
        ctx.push();
        try {
            ValidatorContext vctx = ValidatorContext.createInstance(ValidatorContext.DIRECTION_IN);
            // A null validators argument takes the static ValidatorManager path with the shipped
            // configuration; otherwise the given set is used directly, with an inbound direction
            // context in both cases.
            return validators == null ? ValidatorManager.validate(data, vctx) : validators.validate(data, vctx);
        } finally {
            ctx.pop();
        }
    }

    @Test
    public void shippedRuleRunsTheDummyValidatorOnlyForItsSystem() throws Exception {
        // Captures DummyValidator output in memory: DEBUG so its line is emitted, additivity off
        // so it does not also reach the root appenders.
        Logger dummyLog = Logger.getLogger(DummyValidator.class);
        StringWriter out = new StringWriter();
        Appender capture = new WriterAppender(new SimpleLayout(), out);
        dummyLog.setLevel(Level.DEBUG);
        dummyLog.setAdditivity(false);
        dummyLog.addAppender(capture);
        try {
            // System DEFAULT under EBJConnector matches the shipped rule, so DummyValidator runs
            // and logs "Validation...".
            assertTrue(validate("EBJConnector", message("DEFAULT", "svc"), null));
            assertTrue(out.toString(), out.toString().contains("Validation..."));
            // Emptying the buffer lets the last assertion prove that neither of the next two calls
            // produced DummyValidator output.
            out.getBuffer().setLength(0);
            // no rule for this system: the fallback validator is disabled and does not run
            assertTrue(validate("EBJConnector", message("OTHER", "svc"), null));
            // a subsystem without configuration passes
            assertTrue(validate("Unconfigured", message("DEFAULT", "svc"), null));
            assertEquals("", out.toString());
        } finally {
            // Undoes the setup; setLevel(null) makes the logger inherit its level from its parents
            // again.
            dummyLog.removeAppender(capture);
            dummyLog.setAdditivity(true);
            dummyLog.setLevel(null);
        }
    }

    @Test
    public void configuredValidatorRefusesAndUnbuildableValidatorIsACreationError() throws Exception {
        // Loads the test rules rooted at /ValidatorManager; the validator definitions and each
        // SubSystem element are picked by XPath and combined into a SubSystemValidators.
        Configuration conf = new Configuration("validators-refusing.xml", "/ValidatorManager");
        Configuration validatorsConf = conf.getSubConfiguration("*[@type='validators']");
        SubSystemValidators refusing =
            new SubSystemValidators(conf.getSubConfiguration("SubSystem[@id-subsystem='Refusing']"), validatorsConf);
        // The refusal comes back as false rather than as an exception.
        assertFalse(validate("Refusing", message("SYS", "svc"), refusing));
        try {
            // Building the Broken subsystem fails in the constructor, with a message starting with
            // the VALIDATOR_ERROR_CREATION prefix.
            new SubSystemValidators(conf.getSubConfiguration("SubSystem[@id-subsystem='Broken']"), validatorsConf);
            fail("validator class does not exist");
        } catch (ValidatorException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith(ValidatorManager.VALIDATOR_ERROR_CREATION));
        }
    }

    @Test
    public void failedReloadFailsValidationUntilAGoodReload() throws Exception {
        // Confirms the shipped rules pass before the file is replaced.
        assertTrue(validate("EBJConnector", message("DEFAULT", "svc"), null));
        ConfigurationCache cache = ConfigurationCache.instance();
        // Locates the shipped rules file on disk and keeps its bytes so they can be written back.
        Path shipped = Paths.get(cache.getURL("ValidatorManager.xml").toURI());
        byte[] content = Files.readAllBytes(shipped);
        try {
            // a rules file whose "Broken" subsystem cannot be built
            Files.copy(Paths.get(cache.getURL("validators-refusing.xml").toURI()), shipped, StandardCopyOption.REPLACE_EXISTING);
            cache.reload("ValidatorManager.xml");
            // After the failed reload, validation throws with the VALIDATION_ERROR_CONFIGURATION
            // prefix instead of passing with no rules.
            validate("EBJConnector", message("DEFAULT", "svc"), null);
            fail("validation passed without rules");
        } catch (ValidatorException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith(ValidatorManager.VALIDATION_ERROR_CONFIGURATION));
        } finally {
            // Writing the saved bytes back and reloading in finally means later tests, and the
            // assertion below, use the shipped rules again.
            Files.write(shipped, content);
            cache.reload("ValidatorManager.xml");
        }
        // A good reload clears the failed state, so the same message passes again.
        assertTrue(validate("EBJConnector", message("DEFAULT", "svc"), null));
    }

    @Test
    public void objectConverterConvertsByTypeAndById() throws Exception {
        // Conversion by target class name, and a three-argument form with a charset, where the é
        // becomes its two UTF-8 bytes.
        assertEquals(Integer.valueOf(42), ObjectConverter.convert("42", "java.lang.Integer"));
        assertArrayEquals("héllo".getBytes("UTF-8"), (byte[]) ObjectConverter.convert("héllo", "UTF-8", "byte[]"));
        // convertByName picks the converter by its configured id, not by the target type.
        assertEquals("hi", ObjectConverter.convertByName(new char[] {'h', 'i'}, "ArrayCharToString"));
        // a parser's document class is found through the configured interface
        Document doc = (Document) ObjectConverter.convert("<a>x</a>", "org.w3c.dom.Document");
        // Turning the document back into a String serializes it; the check uses contains, so text
        // around the element, such as a declaration, is allowed.
        Object text = ObjectConverter.convert(doc, "java.lang.String");
        assertTrue(String.valueOf(text), text instanceof String && ((String) text).contains("<a>x</a>"));
    }

    @Test
    public void objectConverterRejectsUnconfiguredConversionsAndBadInput() throws Exception {
        // Each row holds the value, a target type and a converter id. The rows are a type with no
        // configured converter, an unknown converter id, and text that is not an integer. A null
        // id selects convert; otherwise convertByName runs.
        String[][] calls = {{"x", "java.util.Date", null}, {"x", null, "NoSuchConverter"}, {"4x2", "java.lang.Integer", null}};
        for (String[] call : calls) {
            try {
                Object result = call[2] == null ? ObjectConverter.convert(call[0], call[1])
                    : ObjectConverter.convertByName(call[0], call[2]);
                // Getting here means a conversion returned a value; the message names the row and
                // shows what came back.
                fail(call[1] + "/" + call[2] + " gave " + result);
            } catch (ConverterException expected) {
            }
        }
    }

    @Test
    public void eaiLoggerConfiguresLog4jFromTheShippedFile() throws Exception {
        // Asking EAILogger for a logger makes log4j load the shipped configuration, which must
        // define a root appender named console.
        EAILogger.getLogger(ValidationAndConversionTest.class);
        Appender console = Logger.getRootLogger().getAppender("console");
        assertNotNull(console);
        // push opens a diagnostic context and put adds the message's system and service to it. pop
        // in finally removes it so later log lines are not tagged.
        NMDC.push();
        EBDataMDC.put(message("SYS1", "SVC1"));
        try {
            Logger log = Logger.getLogger(ValidationAndConversionTest.class);
            // Formatting an event directly with the console layout yields the exact line without
            // capturing output; the layout must print SYSTEM= and SERVICE= from the context.
            String line = console.getLayout().format(new LoggingEvent(Logger.class.getName(), log, Level.INFO, "hello", null));
            assertTrue(line, line.contains("SYSTEM=SYS1 SERVICE=SVC1") && line.contains("hello"));
        } finally {
            NMDC.pop();
        }
    }
}
