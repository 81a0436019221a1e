/*
 * Builds an ordered table from object names to value resolvers, using the DataMapping children of
 * a configuration node. Later it applies every resolver to an EBData record to produce one
 * name-to-value map. For each mapping, one resolver is chosen by checking for an EBDataExtField,
 * EBDataBody or GenericField child, in that order. A mapping with none of them stops construction
 * with XMLConfigException.
 */
package it.reply.sytel.exist.statistics;

import it.reply.sytel.exist.configuration.XMLConfig;
import it.reply.sytel.exist.configuration.XMLConfigException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.log.EAILogger;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExtendedDataWrapper {

    Map                 dataMappings  = null;
    static Logger       logger        = EAILogger.getLogger(ExtendedDataWrapper.class);


    /**
     * class ctor
     * 
     * @param node
     *            Node
     * @throws XMLConfigException
     */
    ExtendedDataWrapper(Node node) throws XMLConfigException {
        // Insertion order is kept, so resolveData returns its entries in the order the mappings
        // appear in the configuration.
        dataMappings = Collections.synchronizedMap(new LinkedHashMap());

        NodeList mappings = XMLConfig.getNodeList(node, "DataMapping");
        for (int i = 0; i < mappings.getLength(); i++) {
            Node mapping = mappings.item(i);
            String objectName = XMLConfig.get(mapping, "@object-name");
            logger.debug("Object name: " + objectName);
            DataMappingWrapper wrapper = null;
            if (XMLConfig.exists(mapping, "EBDataExtField"))
                wrapper = new EBDataExtFieldMappingWrapper(XMLConfig.getNode(mapping, "EBDataExtField"));
            else if (XMLConfig.exists(mapping, "EBDataBody"))
                wrapper = new EBDataBodyMappingWrapper(XMLConfig.getNode(mapping, "EBDataBody"));
            else if (XMLConfig.exists(mapping, "GenericField"))
                wrapper = new GenericFieldMappingWrapper(XMLConfig.getNode(mapping, "GenericField"));
            else
                throw new XMLConfigException("No valid data mapping found.");
            // A repeated object-name replaces the earlier resolver but keeps the position of the
            // first occurrence in the order.
            dataMappings.put(objectName, wrapper);
        }
    }


    LinkedHashMap resolveData(EBData data) {
        LinkedHashMap dataResolved = new LinkedHashMap();
        Iterator i = dataMappings.keySet().iterator();
        while (i.hasNext()) {
            String objectName = (String) i.next();
            DataMappingWrapper wrapper = (DataMappingWrapper) dataMappings.get(objectName);
            // A resolver that yields null still gets an entry, so the result holds one key for
            // each distinct object name.
            dataResolved.put(objectName, wrapper.resolveData(data));
        }
        return dataResolved;
    }
}
