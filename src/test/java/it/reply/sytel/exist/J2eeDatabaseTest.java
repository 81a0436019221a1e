/*
 * Runs the j2ee database helpers against the H2 database bound as jdbc/ExistDS. The class opens
 * one connection, loads j2ee/db.sql into it, and shares it across tests. Unwrapper records each
 * clob passed to it, so a test can count unwraps. Resolvers bind EBData fields to statement
 * parameters and formatters read values back out; both are built by id from entries of
 * j2ee/j2ee.xml.
 */
package it.reply.sytel.exist;

import static java.nio.charset.StandardCharsets.UTF_16BE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationCache;
import it.reply.sytel.exist.config.CreationException;
import it.reply.sytel.exist.config.Factory;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.TID;
import it.reply.sytel.exist.j2ee.JNDIContext;
import it.reply.sytel.exist.j2ee.db.EBDBException;
import it.reply.sytel.exist.j2ee.db.formatter.base.BaseFormatter;
import it.reply.sytel.exist.j2ee.db.resolver.ParamResolver;
import it.reply.sytel.exist.j2ee.db.resolver.ResolverFactory;
import it.reply.sytel.exist.j2ee.db.utils.CLOBUnwrapper;
import it.reply.sytel.exist.j2ee.jndi.JndiLoader;
import it.reply.sytel.exist.util.txt.DateUtils;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The j2ee database helpers on the H2 database jdbc/ExistDS bound by JndiLoader, and JNDI. */
public class J2eeDatabaseTest {

    private static final String FILE = "j2ee/j2ee.xml";
    /**
     * Static so that every Unwrapper instance records into one list; it is never cleared, so its
     * count grows over the class.
     */
    private static final List<Clob> UNWRAPPED = new ArrayList<Clob>();
    private static Connection db;

    /** Stored functions of j2ee/db.sql. */
    public static String upper(String s) {
        return s.toUpperCase();
    }

    /**
     * Creates a CLOB on the given connection and writes s into it from position 1.
     */
    public static Clob clob(Connection c, String s) throws SQLException {
        Clob clob = c.createClob();
        clob.setString(1, s);
        return clob;
    }

    public static class Unwrapper implements CLOBUnwrapper {
        /**
         * Returns the clob itself, so the formatter goes on to read it unchanged.
         */
        public Object getNativeClob(Clob clob) {
            UNWRAPPED.add(clob);
            return clob;
        }
    }

    @BeforeClass
    public static void openDatabase() throws Exception {
        // Creating the loader binds the objects of jndi.xml, so the lookup below finds the
        // datasource.
        JndiLoader.instance();
        db = ((DataSource) new InitialContext().lookup("jdbc/ExistDS")).getConnection();
        // RUNSCRIPT loads the tables and functions from the classpath into the shared connection.
        db.createStatement().execute("RUNSCRIPT FROM 'classpath:j2ee/db.sql'");
    }

    @AfterClass
    public static void closeDatabase() throws Exception {
        db.close();
    }

    private static EBData message() throws Exception {
        EBData eb = new EBData();
        eb.setSystem("SYS");
        eb.setService("svc");
        eb.setTID(new TID("tid-1"));
        // The non-ASCII character checks that the payload keeps its UTF-8 bytes.
        eb.setData("d\u00e0ti".getBytes(UTF_8));
        // Eleven digits exceed the int range, so the value needs the long column.
        eb.setExtendedField("big", "12345678901");
        eb.setExtendedField("when", "2026-12-17T10:30:00Z");
        eb.setExtendedField("xml", "<a>1</a>");
        return eb;
    }

    private static ParamResolver resolver(String id) throws Exception {
        return ResolverFactory.create(new Configuration(FILE, "/j2ee/resolver[@id='" + id + "']"));
    }

    private static BaseFormatter formatter(String id) throws Exception {
        return (BaseFormatter) new Factory(null).createObject(new Configuration(FILE, "/j2ee/Formatter[@id='" + id + "']"), "@Class");
    }

    @Test
    public void ebDataResolverBindsEachTypeToAnInsert() throws Exception {
        EBData eb = message();
        try (PreparedStatement ps = db.prepareStatement("INSERT INTO J2EE_VALUES VALUES (?,?,?,?,?,?,?,?)")) {
            // The all resolver fills the eight parameters from the message's fields.
            resolver("all").resolve(ps, eb);
            ps.executeUpdate();
        }
        try (ResultSet rs = db.createStatement().executeQuery("SELECT * FROM J2EE_VALUES")) {
            assertTrue(rs.next());
            assertEquals(eb.getLength(), rs.getInt("I"));
            assertEquals(12345678901L, rs.getLong("L"));
            // Compared through DateUtils parsing of the same string, so the stored time must match
            // what the resolver bound.
            assertEquals(DateUtils.stringToDate("2026-12-17T10:30:00Z", "xs:dateTime"), new java.util.Date(rs.getTimestamp("D").getTime()));
            assertEquals("tid-1", rs.getString("S"));
            assertArrayEquals(eb.getData(), rs.getBytes("BIN"));
            assertArrayEquals("svc".getBytes(), rs.getBytes("B"));
            assertEquals("d\u00e0ti", rs.getString("C"));
            assertEquals("<a>1</a>", rs.getString("X"));
        }
    }

    @Test
    public void ebDataResolverRejectsMissingValuesUnknownTypesAndConversions() throws Exception {
        Configuration[] bad = new Configuration(FILE).getSubConfigurations("/j2ee/resolver[@id='bad']");
        // Four bad entries; each must throw EBDBException during either create or resolve.
        assertEquals(4, bad.length);
        for (Configuration conf : bad) {
            // One parameter is enough, since each entry must fail before the query runs.
            try (PreparedStatement ps = db.prepareStatement("SELECT CAST(? AS VARCHAR)")) {
                ResolverFactory.create(conf).resolve(ps, message());
                fail("bound " + ps);
            } catch (EBDBException expected) {
            }
        }
    }

    @Test
    public void oracleFormatterReadsTheStoredFunctionsOutValue() throws Exception {
        try (CallableStatement cs = db.prepareCall("{? = call J2EE_UPPER(?)}")) {
            resolver("service").resolve(cs, message());
            // Parameter 1 receives the function's return value; parameter 2 was bound by the
            // resolver.
            cs.registerOutParameter(1, Types.VARCHAR);
            cs.execute();
            assertEquals("SVC", formatter("text").getValue(cs, "varchar"));
        }
        BaseFormatter lob = formatter("lob");
        try (CallableStatement cs = db.prepareCall("{? = call J2EE_CLOB(?)}")) {
            cs.setString(2, "lob");
            cs.registerOutParameter(1, Types.CLOB);
            cs.execute();
            assertEquals("lob", lob.getValue(cs, "java_clob"));
            // The byte-array form is the text encoded as UTF-16BE.
            assertArrayEquals("lob".getBytes(UTF_16BE), (byte[]) lob.getValue(cs, "java_byte_array"));
            // One unwrap for each of the two lob reads above.
            assertEquals(2, UNWRAPPED.size());
            try {
                // A type that cannot be produced from a clob is refused.
                lob.getValue(cs, "int4");
                fail("a clob read as int4");
            } catch (EBDBException expected) {
            }
        }
        try {
            // The bad entry names something that is not a CLOBUnwrapper, so the factory fails to
            // create the formatter.
            formatter("bad");
            fail("a String taken as clob unwrapper");
        } catch (CreationException expected) {
        }
    }

    @Test
    public void jndiLoaderRebindsTheShippedObjectsOnReload() throws Exception {
        Context ctx = new InitialContext();
        Object ds = ctx.lookup("jdbc/ExistDS");
        // Unbinding first shows that the reload binds a new object rather than leaving the old one
        // in place.
        ctx.unbind("jdbc/ExistDS");
        ConfigurationCache.instance().reload("jndi.xml");
        Object again = ctx.lookup("jdbc/ExistDS");
        assertTrue(again instanceof DataSource && again != ds);
    }

    @Test
    public void jndiContextBuildsItsEnvironmentWithTheCredentialsDecrypted() throws Exception {
        JNDIContext jndi = new JNDIContext(new Configuration(FILE, "/j2ee/JNDIContext"));
        // The environment holds the credentials already decrypted from the configuration.
        assertEquals("hello", jndi.getEnvironment().get(Context.SECURITY_CREDENTIALS));
        assertEquals(4, jndi.getBasicProperties().size());
        assertEquals(2, jndi.getAdvancedProperties().size());
        assertEquals(Collections.singletonMap("exist.custom", "1"), jndi.getExtendedProperties());
        assertTrue(jndi.lookup("jdbc/ExistDS") instanceof DataSource);
        // Closes the context this test created.
        jndi.close();
    }
}
