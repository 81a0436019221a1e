package it.reply.sytel.exist.statistics;

import it.reply.sytel.exist.configuration.XMLConfig;
import it.reply.sytel.exist.configuration.XMLConfigException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.log.EAILogger;

import java.nio.charset.Charset;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

class EBDataBodyMappingWrapper extends DataMappingWrapper {

    Charset encoding;

    static Logger logger = EAILogger.getLogger(EBDataBodyMappingWrapper.class);


    /**
     * class ctor
     * 
     * @param node
     *            Node (optional attribute encoding, UTF-8 by default)
     */
    EBDataBodyMappingWrapper(Node node) throws XMLConfigException {
        super();
        encoding = Charset.forName(XMLConfig.get(node, "@encoding", "UTF-8"));
        logger.debug("EBData Body encoding: " + encoding);
    }


    /**
     * @param data
     *            EBData
     * @return String the payload as text
     */
    String resolveData(EBData data) {
        return new String(data.getData(), encoding);
    }
}
