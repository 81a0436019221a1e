/*
 * A call operation that extracts named values from a text message with regular expressions. At
 * init it reads every PropertyField rule into the properties list, so init must run before
 * perform. On each call it decodes the message bytes with the configured encoding and runs each
 * rule in configuration order. For each rule it stores the trimmed match as an extended field on a
 * new EBData built from the input, and it returns that EBData. internalPerform unwraps an
 * InternalEBData, delegates to perform and puts the result back.
 */
package it.reply.sytel.exist.virtual.internal;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.internal.InternalEBData;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.virtual.CallOperation;
import it.reply.sytel.exist.virtual.EBVMCallException;
import it.reply.sytel.exist.virtual.EBVMConnectionException;
import it.reply.sytel.exist.virtual.EBVMInitializationException;
import it.reply.sytel.exist.virtual.EBVMInvalidDataException;
import it.reply.sytel.exist.virtual.OperationKey;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Extracts data from a plain string and set the corresponding extended data.
 */
public class AsciiDataExtractor implements CallOperation {
    private static Logger logger = EAILogger.getLogger(AsciiDataExtractor.class);
    protected OperationKey key = null;
    private String encoding = null;
    private ArrayList properties = null;

    public void init(Configuration node) throws EBVMInitializationException {
        // Falls back to UTF-8 when the node has no encoding attribute. The name is only checked
        // when perform decodes the bytes.
        this.encoding = node.get("@encoding", "UTF-8");
        logger.debug("Encoding " + this.encoding);
        initAsciiData(node);
    }

    /**
     * Init Ascii data operation. Fill the properties list with the fields to
     * extract
     * 
     * @param node the configuration node
     * @throws EBVMInitializationException the initialization exception
     */
    private void initAsciiData(Configuration node) throws EBVMInitializationException {
        this.properties = new ArrayList();
        // Placeholder so the error below still names something if reading the node name fails.
        String nodeName = "N/A";
        try {
            nodeName = node.getName();
            Configuration[] fields = node.getSubConfigurations("PropertyField");
            for (int i = 0; i < fields.length; i++) {
                Configuration property = fields[i];
                String name = property.get("@name");
                String regExp = property.get("@regular-expression");
                // An invalid expression throws here and aborts the whole init through the catch
                // below. Rules already added are discarded with the list.
                Pattern pattern = Pattern.compile(regExp);
                // A missing groups attribute gives null, which AsciiData turns into group 0.
                String groups = property.get("@groups", null);
                AsciiData data = new AsciiData(name, pattern, groups);
                logger.debug("Data Field: " + data);
                this.properties.add(data);
            }
        } catch (Exception e) {
            throw new EBVMInitializationException("EBCORE_VM_OPERATION_INIT_ERROR", new String[][] { {
                    "node",
                    nodeName
            }
            }, e);
        }
    }

    public EBData perform(EBData data) throws EBVMConnectionException, EBVMCallException, EBVMInvalidDataException {
        // checks
        if (data == null) {
            // A null message yields null rather than an error.
            return null;
        }

        try {
            EBData cloneData = new EBData(data);
            // An unknown encoding name throws here and surfaces as EBVMCallException from the
            // catch below.
            String buffer = new String(cloneData.getData(), this.encoding);
            for (int i = 0; i < this.properties.size(); i++) {
                AsciiData field = (AsciiData) this.properties.get(i);
                String property = field.getName();
                String value = resolveField(buffer, field.getPattern(), field.getGroups());
                // Null means the pattern did not match anywhere, so no field is set for this rule.
                // A match that captured nothing gives "" and is still set.
                if (value != null) {
                    // Trimming removes leading and trailing whitespace from the joined groups, not
                    // from each group.
                    value = value.trim();
                    logger.debug("Setting property [" + property + "=" + value + "]");
                    cloneData.setExtendedField(field.getName(), value);
                } else {
                    logger.debug("Property [" + property + "] not valued");
                }
            }
            return cloneData;

        } catch (Exception e) {
            // Any failure, including a bad group number or encoding, is reported with the service,
            // system and transaction id of the original message.
            throw new EBVMCallException("EB_CALL_SERVICE_ERROR", new String[][] { {
                            "service",
                            data.getService()
                    }, {
                            "system",
                            data.getSystem()
                    }, {
                            "tid",
                            data.getTID().toString()
                    }, {
                            "message",
                            e.getMessage()
                    }
            }, e);
        }
    }

    /**
     * Resolve patter obtaining the value of a specific field
     * 
     * @param buffer the buffer
     * @param pattern the pattern
     * @param groups the groups
     * @return the value
     */
    private String resolveField(String buffer, Pattern pattern, int[] groups) {
        // Uses find, so only the first match anywhere in the buffer counts and the pattern need
        // not cover the whole text.
        Matcher matcher = pattern.matcher(buffer);
        logger.debug("Matching [" + buffer + "]");
        logger.debug("Pattern [" + pattern.pattern() + "]");
        if (matcher.find()) {
            StringBuffer ret = new StringBuffer();
            for (int i = 0; i < groups.length; i++) {
                // A group number above the pattern's group count throws IndexOutOfBoundsException,
                // which perform wraps. An optional group that did not take part returns null and
                // is skipped. For example, pattern (\d+)-(x)?-(\d+) with groups 1,3 on "12--34"
                // gives "12" + "34" = "1234".
                String part = matcher.group(groups[i]);
                if (part != null) {
                    ret.append(part);
                }
            }
            return ret.toString();
        } else {
            return null;
        }
    }

    public InternalEBData internalPerform(InternalEBData data) throws EBVMConnectionException, EBVMCallException,
            EBVMInvalidDataException {
        if (data == null) {
            return null;
        }
        // Errors from perform propagate unchanged. Only a failure in setPublicEBData is wrapped
        // below.
        EBData result = perform(data.getPublicEBData());
        try {
            data.setPublicEBData(result);
            return data;
        } catch (EBException exc) {
            throw new EBVMCallException("EB_CALL_SERVICE_ERROR", new String[][] { {
                            "service",
                            data.getService()
                    }, {
                            "system",
                            data.getSystem()
                    }, {
                            "tid",
                            data.getTID().toString()
                    }, {
                            "message",
                            exc.getMessage()
                    }
            }, exc);
        }

    }

    public void cleanUp() {
    }

    public void destroy() {
    }

    public void setKey(OperationKey key) {
        this.key = key;
    }

    /**
     * The alias is simply the service name of the message.
     */
    public String getServiceAlias(EBData data) {
        return data.getService();
    }
}
