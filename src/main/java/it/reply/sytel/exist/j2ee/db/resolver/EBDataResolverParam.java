package it.reply.sytel.exist.j2ee.db.resolver;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.j2ee.db.EBDBException;
import it.reply.sytel.exist.log.EAILogger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Bean which holds info about value to extract from EBData
 * to be bound to an input parameter:
 * <ul>
 * <li> EBData accessor method the value must be read by
 * <li> extended field name, if requested.
 * </ul>
 * 
 * <br> 
 * 
 * The following attributes can be configured:
 * <ul>
 * <li> EBDataMethod: accessor method of EBData class, general-purpose like getData, getApplicationRetCode, getTID
 * <li> extendedFldName: name of extended field of EBData structure, if needed
 * <li> position: position of the input parameter to be bound to the found value
 * <li> type: type of input parameter to be bound to the found value
 * <li> format: date format used to parse date values
 * <li> xsDateTimeFormat: set to 'true' if input value to bind is in xs:dateTime format (used when no format is given)
 * </ul>
 * 
 */
public class EBDataResolverParam {
    /** <i>EBData</i> method to call for getting the value. */
    private String ebdataMethod = null;

    /** <i>EBData</i> extended field name, if needed. */
    private String extendedFldName = null;

    /**
     * This is matched by EBDataResolver after trim and case-sensitively: int, long, Date, String,
     * binary, blob, clob or java_sqlxml.
     */
    private String type = null;

    /**
     * Date format used to parse date values; when missing the
     * xs:dateTime format may be used instead
     */
    private String format = null;

    /**
     * true se la data è presente in formato xs:dateTime (attributo xsDateTimeFormat)
     */
    private boolean xsDateTimeFormat = false;

    /** Parameter position in the query. */
    private int position = 0;

    /** Logger istance */
    private static final Logger logger = EAILogger
            .getLogger(EBDataResolverParam.class);

    /**
     * Creates a new instance of EBDataResolverParam.
     * 
     * @param nlParameter
     *            Configuration for Param. infos.
     * @throws EBDBException
     */
    public EBDataResolverParam(Configuration nlParameter) throws EBDBException {
        // The messages are built only when the effective level equals DEBUG exactly.
        if (logger.getEffectiveLevel().equals((Level) Level.DEBUG))
            logger.debug("Constructor start");
        try {
            ebdataMethod = nlParameter.get("@EBDataMethod");
            extendedFldName = nlParameter.get("@extendedFldName");
            type = nlParameter.get("@type");
            format = nlParameter.get("@format");
            // A missing attribute means false, so Date parameters then need an explicit format.
            xsDateTimeFormat = nlParameter.getBoolean("@xsDateTimeFormat",
                    false);
            // This is passed unchanged to the JDBC setXxx calls, so it must be the statement's
            // 1-based parameter index.
            position = nlParameter.getInteger("@position");

            if (logger.getEffectiveLevel().equals((Level) Level.DEBUG)) {
                logger.debug("Attribute ebdataMethod : " + ebdataMethod);
                logger.debug("Attribute extendedFldName : " + extendedFldName);
                logger.debug("Attribute type : " + type);
                logger.debug("Attribute format : " + format);
                logger.debug("Format is xs:dateTime ? " + xsDateTimeFormat);
                logger.debug("Attribute position : " + position);
            }

        } catch (ConfigurationException ex) {
            logger.error(
                    "init - Error while accessing configuration informations via XMLConfig: ",
                    ex);
            ex.printStackTrace();
            // EBDataResolver.init wraps this into an InitializationException.
            throw new EBDBException("EB_GENERIC_ERROR",
                    new String[][] { {
                            "msg",
                            "Error while accessing configuration informations via XMLConfig"
                                    + ex } }, ex);

        } catch (java.lang.Throwable ex) {
            logger.error("init - Generic Error : ", ex);
            ex.printStackTrace();
            throw new EBDBException("EB_GENERIC_ERROR",
                    new String[][] { { "msg", ex.toString() } }, ex);
        }

    }

    /**
     * EBDataResolver reads these getters on every resolve, so setter changes apply to the next
     * call.
     */
    public void setEBDataMethod(String ebdataMethod) {
        this.ebdataMethod = ebdataMethod;
    }

    public void setExtendedFldName(String extendedFldName) {
        this.extendedFldName = extendedFldName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setXsDateTimeFormat(boolean xsDateTimeFormat) {
        this.xsDateTimeFormat = xsDateTimeFormat;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getEBDataMethod() {
        return ebdataMethod;
    }

    public String getExtendedFldName() {
        return extendedFldName;
    }

    public String getType() {
        return type;
    }

    public String getFormat() {
        return format;
    }

    public boolean isXsDateTimeFormat() {
        return xsDateTimeFormat;
    }

    public int getPosition() {
        return position;
    }
}
