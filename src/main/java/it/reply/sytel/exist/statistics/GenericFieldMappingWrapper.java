/*
 * Resolves values that do not come from the record. The field attribute is parsed once at
 * construction. A $DATE: prefix makes resolveData format the current time with the pattern that
 * follows the prefix. A $SYSTEM: prefix makes it read the named JVM system property.
 */
package it.reply.sytel.exist.statistics;

import it.reply.sytel.exist.configuration.XMLConfig;
import it.reply.sytel.exist.configuration.XMLConfigException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.log.EAILogger;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

class GenericFieldMappingWrapper extends DataMappingWrapper {

    String                property;

    final static String   DATE_TYPE_PREFIX   = "$DATE:";
    final static String   SYSTEM_TYPE_PREFIX = "$SYSTEM:";

    // Field types
    final static int      DATE_TYPE          = 0;
    final static int      SYSTEM_TYPE        = 1;

    /**
     * Stays -1 when the field has neither prefix. resolveData then takes the default branch and
     * returns null for every record.
     */
    int                   fieldType          = -1;

    SimpleDateFormat      dateFormat         = null;

    static Logger         logger             = EAILogger.getLogger(GenericFieldMappingWrapper.class);


    GenericFieldMappingWrapper(Node node) throws XMLConfigException {
        String field = XMLConfig.get(node, "@field");
        if (field.startsWith(DATE_TYPE_PREFIX)) {
            // For example, $DATE:HH:mm keeps the pattern HH:mm, so each call returns the current
            // hour and minute, such as 09:05. An invalid pattern makes the SimpleDateFormat
            // constructor throw IllegalArgumentException.
            String format = field.substring(DATE_TYPE_PREFIX.length());
            dateFormat = new SimpleDateFormat(format);
            fieldType = DATE_TYPE;
            logger.debug("Date field - pattern: " + dateFormat.toPattern());
        } else if (field.startsWith(SYSTEM_TYPE_PREFIX)) {
            property = field.substring(SYSTEM_TYPE_PREFIX.length());
            fieldType = SYSTEM_TYPE;
            logger.debug("System property field: " + property);
        }
    }

    String resolveData(EBData data) {
        String value = null;
        switch (fieldType) {
        case DATE_TYPE:
            // A new Date is taken on each call, so the value is the time of resolution, not the
            // time of configuration.
            value = dateFormat.format(new Date());
            break;

        case SYSTEM_TYPE:
            // Yields null when the property is not set.
            value = System.getProperty(property);
            break;

        default:
            value = null;
            break;
        }
        logger.debug("Field resolved: " + value);
        return value;
    }
}
