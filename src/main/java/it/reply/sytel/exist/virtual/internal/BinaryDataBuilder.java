/*
 * Builds a binary message payload from configured field builders. When an XMLInputMappings section
 * is configured, perform first parses the current payload as XML and copies XPath-selected node
 * text into extended fields of the same EBData. Each builder, in configured order, then receives
 * its input for this call through a setter and produces a byte array. The arrays are concatenated
 * and replace the payload. The builder list and the mapper are created once in init and reused on
 * every call, so init must run before perform.
 */
package it.reply.sytel.exist.virtual.internal;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.configuration.XMLConfigException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.internal.InternalEBData;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.util.xml.XMLUtils;
import it.reply.sytel.exist.virtual.CallOperation;
import it.reply.sytel.exist.virtual.EBVMCallException;
import it.reply.sytel.exist.virtual.EBVMConnectionException;
import it.reply.sytel.exist.virtual.EBVMInitializationException;
import it.reply.sytel.exist.virtual.EBVMInvalidDataException;
import it.reply.sytel.exist.virtual.OperationKey;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class BinaryDataBuilder implements CallOperation {
    private static Logger logger = EAILogger.getLogger(BinaryDataBuilder.class);
    private List builderList = null;
    private String builderName = null;
    private XMLInputMapper xmlInputMapper = null;
    protected OperationKey key = null;

    public BinaryDataBuilder() {
    }

    public void init(Configuration node) throws EBVMInitializationException {
        try {
            this.builderName = node.get("@name");
            // The mapper exists only when the section is present. Otherwise perform skips the XML
            // step.
            if (node.exists("XMLInputMappings")) {
                this.xmlInputMapper = new XMLInputMapper();
                this.xmlInputMapper.init(node.getSubConfiguration("XMLInputMappings"));
            }
            // Every child element except Description and XMLInputMappings is turned into a field
            // builder, so the order of these children decides the byte layout.
            this.builderList = initBuilderList(node
                    .getSubConfigurations("*[name() != 'Description' and name() != 'XMLInputMappings']"));
            logger.info("BinaryDataBuilder " + this.builderName + " configured");
        } catch (XMLConfigException exc) {
            logger.error(
                    "An error occurred while configuring the " + this.getClass().getName() + " plug-in: ",
                    exc);
            throw new EBVMInitializationException("EB_CONFIGURATION_ERROR", new String[][] { {
                "message",
                exc.getMessage()
            }
            }, exc);
        } catch (Exception exc) {
            logger.error(
                    "A generic error occurred while initializing the " + this.getClass().getName()
                            + " plug-in: ",
                    exc);
            throw new EBVMInitializationException("EB_CONFIGURATION_ERROR", new String[][] { {
                "message",
                exc.getMessage()
            }
            }, exc);
        }
    }

    public EBData perform(EBData data) throws EBVMConnectionException, EBVMCallException, EBVMInvalidDataException {
        try {
            // Mappings run first, so the extended fields they set are already on data when the
            // builders read it.
            if (this.xmlInputMapper != null) {
                this.xmlInputMapper.doMappings(data);
            }
            // Modifies data in place: the payload is replaced by the built buffer.
            this.buildTargetBinaryBuffer(data);

        } catch (Exception exc) {
            logger.error(
                    "An error occurred while performing business logic for the " + this.getClass().getName()
                            + " plug-in: ",
                    exc);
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
        // Returns the same object it received, not a copy.
        return data;
    }

    public InternalEBData internalPerform(InternalEBData data) throws EBVMConnectionException, EBVMCallException,
            EBVMInvalidDataException {
        if (data == null) {
            return null;
        }
        // Failures inside perform propagate as they are. Only the EBException from setPublicEBData
        // is wrapped below.
        EBData result = this.perform(data.getPublicEBData());
        try {
            data.setPublicEBData(result);
            return data;
        } catch (EBException exc) {
            logger.error(
                    "An error occurred while performing internal business logic for the "
                            + this.getClass().getName() + " plug-in: ",
                    exc);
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
        // do nothing here during cleanup...
        logger.debug("Cleanup performed on " + this.getClass().getName() + " plug-in...");
    }

    public void destroy() {
        try {
            logger.debug("Performing destroy on " + this.getClass().getName() + " plug-in...");
        } catch (Exception exc) {
            logger.warn("Error while performing destroy on " + this.getClass().getName()
                    + " plug-in: " + exc);
        }
    }

    public void setKey(OperationKey key) {
        this.key = key;
    }

    public String getServiceAlias(EBData data) {
        return data.getService();
    }

    /**
     * Any node that createBuilder cannot handle throws and aborts init through the generic catch.
     */
    private List initBuilderList(Configuration[] nodeList) throws Exception {
        List result = new ArrayList(nodeList.length);
        for (int i = 0; i < nodeList.length; i++) {
            BinaryFieldBuilder currBuilder = BinaryFieldBuilder.createBuilder(nodeList[i]);
            result.add(currBuilder);
        }
        return result;
    }

    /**
     * Works in two passes: first every builder produces its bytes, then their lengths are summed
     * and the pieces are copied end to end. If any builder fails, setData is never reached and the
     * payload stays unchanged.
     */
    private void buildTargetBinaryBuffer(EBData data) throws BinaryFieldException, EBException {
        List fldTmpList = new ArrayList(this.builderList.size());
        Iterator iter = this.builderList.iterator();
        while (iter.hasNext()) {
            BinaryFieldBuilder currBuilder = (BinaryFieldBuilder) iter.next();
            // A single-field builder receives the value of its named source field for this call.
            // When it has no source name, setSourceValue is not called. A repeated field set
            // builder receives the whole EBData instead.
            if (currBuilder instanceof BinarySingleFieldBuilder) {
                String srcName = ((BinarySingleFieldBuilder) currBuilder).getSourceName();
                if (srcName != null) {
                    ((BinarySingleFieldBuilder) currBuilder).setSourceValue(data.getField(srcName));
                }

            } else if (currBuilder instanceof BinaryRepeatedFieldSetBuilder) {
                ((BinaryRepeatedFieldSetBuilder) currBuilder).setEBData(data);

            } else {
                // Any other builder type stops the whole build.
                throw new BinaryFieldException("Unsupported implementation class for current builder: "
                        + currBuilder.getClass().getName());
            }
            byte[] currField = currBuilder.buildField();
            fldTmpList.add(currField);
        }

        //build final byte-buffer using the array of built fields
        int targetBufferSize = 0;
        iter = fldTmpList.iterator();
        while (iter.hasNext()) {
            // For example, fields of 3, 5 and 2 bytes give a 10-byte buffer.
            targetBufferSize += ((byte[]) iter.next()).length;

        }
        int targetOffset = 0;
        byte[] result = new byte[targetBufferSize];
        iter = fldTmpList.iterator();
        while (iter.hasNext()) {
            byte[] currFld = (byte[]) iter.next();
            // Continuing the example, the three fields are copied at offsets 0, 3 and 8.
            System.arraycopy(currFld, 0, result, targetOffset, currFld.length);
            targetOffset += currFld.length;
        }
        data.setData(result);
    }

    /**
     * One configured XML-to-field mapping: the XPath to evaluate, the extended field name to fill,
     * whether node text is trimmed, and which of the four actions applies when the XPath selects
     * no node.
     */
    private static class XMLInputMapping {
        private static final short NO_MATCH_ACTION_VALUE__NO_FIELD = 1;
        private static final short NO_MATCH_ACTION_VALUE__BLANK_FIELD = 2;
        private static final short NO_MATCH_ACTION_VALUE__ERROR = 3;
        private static final short NO_MATCH_ACTION_VALUE__FATAL = 4;
        private String xpath;
        private String fldname;
        private boolean trimvalue;
        private short noMatchAction; //1=no-field(default action);2=blankfield;3=error;4=fatal(parsing error)

        private XMLInputMapping(String xp, String fname, short nmAct, boolean trims) {
            this.xpath = xp;
            this.fldname = fname;
            this.trimvalue = trims;
            this.noMatchAction = nmAct;
        }
    }

    private static class XMLInputMapper {
        private List mappings;
        /**
         * Suffix placed between the field name and a 1-based index when an XPath selects several
         * nodes. For example, ITEM with three matches gives ITEM__1, ITEM__2 and ITEM__3.
         */
        private final static String OCCURRENCE_IDX_SEPARATOR = "__";

        /**
         * Reads each FieldMapping child in order. An unknown no-match-action value throws, and any
         * failure here is rethrown as BinaryFieldException.
         */
        public void init(Configuration node) throws BinaryFieldException {
            try {
                this.mappings = new ArrayList();
                Configuration nl[] = node.getSubConfigurations("FieldMapping");
                for (int i = 0; i < nl.length; i++) {
                    Configuration currnode = nl[i];
                    String currxpath = currnode.get("@source-xpath");
                    String currname = currnode.get("@source-ext-fld-name");
                    boolean dotrim = currnode.getBoolean("@trim-value", false);
                    // The 0 never survives, because every branch below either assigns one of the
                    // four codes or throws.
                    short nmAction = 0;

                    // An absent attribute means no-field, the action that leaves the field unset.
                    String nmActionStr = currnode.get("@no-match-action", "no-field");
                    if (nmActionStr.equals("no-field"))
                        nmAction = XMLInputMapping.NO_MATCH_ACTION_VALUE__NO_FIELD;
                    else if (nmActionStr.equals("blank-field"))
                        nmAction = XMLInputMapping.NO_MATCH_ACTION_VALUE__BLANK_FIELD;
                    else if (nmActionStr.equals("error"))
                        nmAction = XMLInputMapping.NO_MATCH_ACTION_VALUE__ERROR;
                    else if (nmActionStr.equals("fatal"))
                        nmAction = XMLInputMapping.NO_MATCH_ACTION_VALUE__FATAL;
                    else
                        throw new XMLConfigException("Invalid value for 'no-match-action' attribute = " + nmActionStr);

                    XMLInputMapping currmapping = new XMLInputMapping(currxpath, currname, nmAction, dotrim);
                    this.mappings.add(currmapping);
                }
            } catch (Exception exc) {
                throw new BinaryFieldException("Error while configuring XMLInputMappings module: " + exc, exc);
            }
        }

        /**
         * Parses the payload once per call and evaluates every mapping against that same document.
         * A payload that is not XML fails the whole call.
         */
        public void doMappings(EBData data) throws BinaryFieldException {
            XMLUtils xmlUtils = null;
            try {
                // The parser is borrowed here and handed back in the finally block, on success and
                // on failure.
                xmlUtils = XMLUtils.getParserInstance();
                Document doc = xmlUtils.parseDOM(new ByteArrayInputStream(data.getData()));
                Iterator iter = this.mappings.iterator();
                while (iter.hasNext()) {
                    XMLInputMapping currmapping = (XMLInputMapping) iter.next();
                    String currxpath = currmapping.xpath;
                    String currname = currmapping.fldname;
                    boolean dotrim = currmapping.trimvalue;
                    short nmAction = currmapping.noMatchAction;

                    NodeList nl = xmlUtils.selectNodeList(doc, currxpath);
                    // With no match, fatal throws and skips the remaining mappings, although
                    // fields already set stay on data. Error only logs, blank-field sets an empty
                    // string, and no-field does nothing.
                    if (0 == nl.getLength()) {
                        // no nodes found, apply the configured no-match action
                        if (nmAction == XMLInputMapping.NO_MATCH_ACTION_VALUE__FATAL) {
                            //throw error and stop parsing everything
                            logger.error("NO match on input XML for XPath " + currxpath);
                            logger.error("Fatal error, stop parsing");
                            throw new BinaryFieldException("NO match on input XML for XPath " + currxpath);
                        } else if (nmAction == XMLInputMapping.NO_MATCH_ACTION_VALUE__ERROR) {
                            //log error but continue parsing other fields
                            logger.error("NO match on input XML for XPath " + currxpath);
                            logger.error("Non-fatal error, continue parsing");
                            // Nothing follows the if chain in the loop, so this continue behaves
                            // like falling through.
                            continue;
                        } else if (nmAction == XMLInputMapping.NO_MATCH_ACTION_VALUE__BLANK_FIELD) {
                            // insert field with blank/empty value
                            data.setExtendedField(currname, "");
                        }

                    } else if (1 == nl.getLength()) {
                        //we found just one node for this XPath, go on...
                        String currvalue = xmlUtils.getNodeContent(nl.item(0), dotrim);
                        // A single match uses the plain field name without a suffix, so a reader
                        // of the fields must expect either NAME or NAME__1, NAME__2 and so on,
                        // depending on the count.
                        data.setExtendedField(currname, currvalue);
                    } else {
                        //we found more than one node for the same XPath!!!
                        //business behaviour--> add extended field for each node (middleware counter!)
                        for (int i = 0; i < nl.getLength(); i++) {
                            String currvalue = xmlUtils.getNodeContent(nl.item(i), dotrim);
                            data.setExtendedField(currname + XMLInputMapper.OCCURRENCE_IDX_SEPARATOR + (i + 1),
                                    currvalue);
                        }
                    }
                }

            } catch (Exception exc) {
                // Wraps every failure, including the fatal no-match above, with the original
                // exception as cause.
                throw new BinaryFieldException("Error while performing XMLInputMappings: " + exc, exc);
            } finally {
                XMLUtils.releaseParserInstance(xmlUtils);
            }
        }
    }
}
