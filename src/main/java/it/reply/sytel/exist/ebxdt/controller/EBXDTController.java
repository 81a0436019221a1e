package it.reply.sytel.exist.ebxdt.controller;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.ebxdt.EBXDTException;
import it.reply.sytel.exist.ebxdt.config.ConfigException;
import it.reply.sytel.exist.log.EAILogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * The EBXDT component: applies a named XSLT transformation to a payload.
 * <p>
 * The configuration file (read through {@link Configuration}, so it is a class-loader resource)
 * lists the transformations:
 * <pre>
 * &lt;EBXDTConfiguration&gt;
 *   &lt;Transformation id="SYS:SRV::Input" stylesheet="ebxdt/sample.xsl"/&gt;
 * &lt;/EBXDTConfiguration&gt;
 * </pre>
 * The stylesheet location is resolved against the URL of the configuration file. Stylesheets
 * are compiled on first use (or by {@link #loadTransformations(String)}) and kept until
 * {@link #configurationClean()} or {@link #destroy()}. The parameters of a transformation are
 * passed as stylesheet parameters. The JDK XSLT processor is used, whatever other processor is
 * on the classpath.
 */
public class EBXDTController
{
    private static final String XSLT_FACTORY = "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl";
    private static final String ROOT = "/EBXDTConfiguration";
    private static final String TRANSFORMATION = ROOT + "/Transformation";

    private static Logger logger = EAILogger.getLogger(EBXDTController.class);

    private final String configFile;
    private final Configuration configuration;
    private final TransformerFactory factory;

    // Compiled stylesheets by transformation id. Templates are thread safe, Transformers are not,
    // so a new Transformer is made for every call.
    private final Map<String, Templates> templates = new HashMap<String, Templates>();

    /**
     * Reads the given configuration file.
     * @param configFile class-loader name of the configuration file.
     * @throws EBXDTException (a ConfigException) if the file is missing or has no EBXDTConfiguration root.
     */
    public EBXDTController(String configFile) throws EBXDTException
    {
        this.configFile = configFile;
        this.configuration = new Configuration(configFile);
        try
        {
            if (!configuration.exists(ROOT))
            {
                throw new ConfigException("The EBXDT configuration file '" + configFile + "' has no " + ROOT + " element");
            }
        }
        catch (ConfigurationException exc)
        {
            throw new ConfigException("Error reading the EBXDT configuration file '" + configFile + "': " + exc.getMessage(), exc);
        }
        this.factory = TransformerFactory.newInstance(XSLT_FACTORY, null);
        logger.debug("EBXDTController created with configuration file '" + configFile + "'");
    }

    /**
     * Applies the transformation to the input.
     * @param transformationId id of a Transformation of the configuration file.
     * @param input the XML document to transform.
     * @param params stylesheet parameters; entries with a null key or value are skipped.
     * @return the output of the stylesheet as a byte[], encoded as its xsl:output says.
     * @throws EBXDTException if the id is unknown, the stylesheet cannot be compiled or the transformation fails.
     */
    public Object transform(String transformationId, byte[] input, HashMap params) throws EBXDTException
    {
        if (input == null)
        {
            throw new EBXDTException("No input data for the transformation '" + transformationId + "'");
        }
        Templates compiled = getTemplates(transformationId);
        try
        {
            Transformer transformer = compiled.newTransformer();
            if (params != null)
            {
                Iterator it = params.entrySet().iterator();
                while (it.hasNext())
                {
                    Map.Entry entry = (Map.Entry) it.next();
                    // The JDK processor refuses null values, and a parameter without value is
                    // the same as one not given.
                    if (entry.getKey() != null && entry.getValue() != null)
                    {
                        transformer.setParameter(entry.getKey().toString(), entry.getValue());
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new StreamSource(new ByteArrayInputStream(input)), new StreamResult(out));
            return out.toByteArray();
        }
        catch (TransformerException exc)
        {
            throw new EBXDTException("Error applying the transformation '" + transformationId + "': " + exc.getMessageAndLocation(), exc);
        }
    }

    /**
     * Returns the bytes of an output of {@link #transform(String, byte[], HashMap)}.
     * @param output a byte[] (returned as is) or a DOM Node (serialized as UTF-8 XML).
     * @throws EBXDTException if the output is null, of another type or cannot be serialized.
     */
    public byte[] convertOutputToByteArray(Object output) throws EBXDTException
    {
        if (output instanceof byte[])
        {
            return (byte[]) output;
        }
        if (output instanceof Node)
        {
            try
            {
                Transformer serializer = factory.newTransformer();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                serializer.transform(new DOMSource((Node) output), new StreamResult(out));
                return out.toByteArray();
            }
            catch (TransformerException exc)
            {
                throw new EBXDTException("Error serializing the transformation output: " + exc.getMessage(), exc);
            }
        }
        throw new EBXDTException("Unsupported transformation output: " + (output == null ? "null" : output.getClass().getName()));
    }

    /**
     * Forgets the compiled stylesheets and discards the configuration file from the cache, so both
     * are read again on next use.
     * @throws ConfigException if the configuration cannot be discarded.
     */
    public void configurationClean() throws ConfigException
    {
        synchronized (templates)
        {
            templates.clear();
        }
        try
        {
            configuration.discard();
        }
        catch (ConfigurationException exc)
        {
            throw new ConfigException("Error cleaning the EBXDT configuration '" + configFile + "': " + exc.getMessage(), exc);
        }
        logger.debug("EBXDT configuration '" + configFile + "' cleaned");
    }

    /**
     * Compiles the given transformations now rather than on first use.
     * @param commaList comma separated transformation ids; blank items are skipped.
     * @throws EBXDTException at the first id that is unknown or whose stylesheet cannot be compiled.
     */
    public void loadTransformations(String commaList) throws EBXDTException
    {
        if (commaList == null)
        {
            return;
        }
        String[] ids = commaList.split(",");
        for (int i = 0; i < ids.length; i++)
        {
            String id = ids[i].trim();
            if (id.length() > 0)
            {
                getTemplates(id);
            }
        }
    }

    /**
     * Releases the compiled stylesheets and the configuration. The controller is not usable afterwards.
     */
    public void destroy()
    {
        synchronized (templates)
        {
            templates.clear();
        }
        configuration.close();
        logger.debug("EBXDTController with configuration file '" + configFile + "' destroyed");
    }

    /**
     * Returns the compiled stylesheet of the transformation, compiling it if needed.
     */
    private Templates getTemplates(String transformationId) throws EBXDTException
    {
        synchronized (templates)
        {
            Templates compiled = templates.get(transformationId);
            if (compiled != null)
            {
                return compiled;
            }
            URL stylesheet = findStylesheet(transformationId);
            try
            {
                compiled = factory.newTemplates(new StreamSource(stylesheet.toExternalForm()));
            }
            catch (TransformerException exc)
            {
                throw new EBXDTException("Error compiling the stylesheet '" + stylesheet + "' of the transformation '" + transformationId + "': " + exc.getMessageAndLocation(), exc);
            }
            templates.put(transformationId, compiled);
            logger.debug("Transformation '" + transformationId + "' loaded from '" + stylesheet + "'");
            return compiled;
        }
    }

    /**
     * Returns the URL of the stylesheet configured for the transformation.
     */
    private URL findStylesheet(String transformationId) throws EBXDTException
    {
        try
        {
            // Ids are compared here rather than put into the XPath, so any character may be used.
            Configuration[] list = configuration.getSubConfigurations(TRANSFORMATION);
            for (int i = 0; i < list.length; i++)
            {
                if (list[i].get("@id", "").equals(transformationId))
                {
                    String location = list[i].get("@stylesheet", "");
                    if (location.equals(""))
                    {
                        throw new ConfigException("The transformation '" + transformationId + "' has no stylesheet in '" + configFile + "'");
                    }
                    return new URL(configuration.getURL(), location);
                }
            }
        }
        catch (ConfigurationException exc)
        {
            throw new ConfigException("Error reading the EBXDT configuration '" + configFile + "': " + exc.getMessage(), exc);
        }
        catch (MalformedURLException exc)
        {
            throw new ConfigException("Invalid stylesheet location for the transformation '" + transformationId + "': " + exc.getMessage(), exc);
        }
        throw new EBXDTException("Unknown transformation '" + transformationId + "' in '" + configFile + "'");
    }
}
