/*
 * Maps one configured object name to a named field of an EBData record. The constructor reads the
 * field name once from the node's field attribute. resolveData then looks up that field on each
 * record passed in and returns its value unchanged.
 */
package it.reply.sytel.exist.statistics;

import it.reply.sytel.exist.configuration.XMLConfig;
import it.reply.sytel.exist.configuration.XMLConfigException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.log.EAILogger;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

class EBDataExtFieldMappingWrapper extends DataMappingWrapper {

    String field;

    static Logger logger = EAILogger.getLogger(EBDataExtFieldMappingWrapper.class);


    /**
     * class ctor
     * 
     * @param node
     *            Node
     */
    EBDataExtFieldMappingWrapper(Node node) throws XMLConfigException {
        super();
        field = XMLConfig.get(node, "@field");
        logger.debug("EBData Extended Field: " + field);
    }


    /**
     * @param data
     *            EBData
     * @return String
     */
    String resolveData(EBData data) {
        String value = data.getField(field);
        logger.debug("Extended Field resolved: " + value);
        return value;
    }
}
