/*
 * Checks three runtime utilities, each configured by init with a small DOM element built by node.
 * Environment is compared against System.getenv, and RuntimeClassGenerator compiles Java source
 * into a temporary folder and loads the class. NRPPlaceholderExpander resolves nrp: placeholders
 * from the ActiveNode named by a system property and expands the other placeholders from system
 * properties.
 */
package it.reply.sytel.exist;

import static org.junit.Assert.assertEquals;

import it.reply.sytel.exist.util.runtime.Environment;
import it.reply.sytel.exist.util.runtime.RuntimeClassGenerator;
import it.reply.sytel.exist.util.txt.NRPPlaceholderExpander;

import java.io.ByteArrayInputStream;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Node;

public class RuntimeUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Parses the XML string and returns its root element, which is the form the init methods take.
     */
    private static Node node(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
    }

    @Test
    public void environmentReturnsTheProcessEnvironment() throws Exception {
        // Uses any one variable name; on an empty process environment, next would throw
        // NoSuchElementException.
        String name = System.getenv().keySet().iterator().next();
        assertEquals(System.getenv(name), Environment.getVariable(name, true));
        assertEquals(System.getenv().keySet(), Environment.variableNamesSet());
    }

    @Test
    public void runtimeClassGeneratorCompilesAndLoadsAClass() throws Exception {
        RuntimeClassGenerator gen = new RuntimeClassGenerator();
        // Points temp-classes-dir at the JUnit temporary folder, so the compiled output is deleted
        // after the test.
        gen.init(node("<g temp-classes-dir='" + tmp.getRoot().getAbsolutePath() + "'/>"));
        Class<?> cl = gen.generateClass("Hello", "gen.test",
            "package gen.test; public class Hello implements java.util.concurrent.Callable<String> {"
            + " public String call() { return \"hi\"; } }", null);
        assertEquals("gen.test.Hello", cl.getName());
        // The generated class is called through Callable because the test has no compile-time view
        // of it.
        assertEquals("hi", ((Callable<?>) cl.getDeclaredConstructor().newInstance()).call());
    }

    @Test
    public void nrpPlaceholderExpanderUsesNodePropertiesThenSystemProperties() throws Exception {
        System.setProperty("rut.node", "n1");
        System.setProperty("rut.sys", "S");
        NRPPlaceholderExpander exp = new NRPPlaceholderExpander();
        // server-property-name names rut.node, whose value n1 selects the ActiveNode of that name
        // and so its NodeProperty values.
        exp.init(node("<e server-property-name='rut.node'>"
            + "<ActiveNode name='n1'><NodeProperty name='port' value='8080'/></ActiveNode>"
            + "<ActiveNode name='n2'><NodeProperty name='port' value='9090'/></ActiveNode></e>"));
        // The nrp key none has no NodeProperty, so its placeholder is left as written.
        assertEquals("p=8080 s=S u=${nrp:none}", exp.expand("p=${nrp:port} s=${rut.sys} u=${nrp:none}"));
        // Changing the property after init switches the result to node n2, which shows the node is
        // looked up on each expand and not fixed at init.
        System.setProperty("rut.node", "n2");
        assertEquals("p=9090", exp.expand("p=${nrp:port}"));
    }
}
