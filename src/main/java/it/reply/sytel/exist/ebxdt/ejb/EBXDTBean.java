/*
 * Session bean that reads a configuration source name and an optional flag from the component
 * environment at creation, builds one controller from that name, then serves transform calls. Each
 * call tags the log context, hands the payload bytes and a parameter map to the controller,
 * converts the result to bytes and writes them back into the same request object. The flag, fixed
 * at creation, decides whether the request's ordinary fields join the parameter map. ejbRemove
 * releases the controller.
 */
package it.reply.sytel.exist.ebxdt.ejb;

import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.ebxdt.EBXDTException;
import it.reply.sytel.exist.ebxdt.controller.EBXDTController;
import it.reply.sytel.exist.internal.EBInternalException;
import it.reply.sytel.exist.internal.InternalEBData;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.log.EBDataMDC;
import it.reply.sytel.exist.util.bin.Dump;

import java.util.HashMap;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * This EJB session implements EB-XDT.
 */
public class EBXDTBean implements SessionBean {

	private static final long serialVersionUID = 5095982416327375395L;
	private static final String PARAM_EBXDT_CONFIG_SOURCENAME 	= "EBXDT_CONFIG_SOURCENAME";
    /**
     * Optional environment entry; only the exact value "yes" turns on internal-only parameter
     * mode.
     */
    private static final String PARAM_EBXDT_USE_ONLY_INT_PARAM	= "EBXDT_USE_ONLY_INT_PARAM";
    private static final Logger logWriter = EAILogger.getLogger(EBXDTBean.class);

    private SessionContext sessionContext    = null;
    private EBXDTController ebxdtController  = null;
    /**
     * When true, buildHashMapParam skips the request's ordinary fields, so the controller sees
     * only the fixed EB_ entries and the internal fields.
     */
    private boolean useOnlyInternalParams = false;
    
    public EBXDTBean(){
        logWriter.debug("Constructor");
    }

    public void ejbCreate() throws CreateException {

        logWriter.debug("ejbCreate called");

        InitialContext ic = null;

        try {
            ic = new InitialContext();
            // A missing entry throws NamingException, which becomes a CreateException, so the bean
            // cannot be created without a configuration source.
            String ebxdtConfigFilename = (String)ic.lookup("java:/comp/env/" + PARAM_EBXDT_CONFIG_SOURCENAME);
            
            // The flag lookup has its own catch, so a missing entry, a non-string value or a null
            // result gives false instead of failing creation.
            try {
            	String onlyInternalParamProp = (String)ic.lookup("java:/comp/env/" + PARAM_EBXDT_USE_ONLY_INT_PARAM);
				useOnlyInternalParams = onlyInternalParamProp.equals("yes");
			} catch (Exception exc) {
				useOnlyInternalParams = false;
			}
            
            // If the controller rejects the configuration, the EBXDTException handler below also
            // fails creation.
            this.ebxdtController = new EBXDTController(ebxdtConfigFilename);
            logWriter.debug("ejbCreate - Create EBXDTController with configurationFile = " + ebxdtConfigFilename);
        } catch (NamingException exc) {
            logWriter.error("NamingException Error: " + exc);
            throw new CreateException("NamingException Error: " + exc);
        } catch (EBXDTException exc) {
            logWriter.error("EBXDTException Error: " + exc);
            throw new CreateException("EBXDTException Error: " + exc);
        } catch (RuntimeException exc) {
            logWriter.error("Exception: " + exc);
            // Runtime failures are logged and rethrown unchanged rather than wrapped.
            throw exc;
        } finally {
			// Once built, the context is closed on every path, including failures.
			if (ic != null) {
				try {
					ic.close();
				} catch (NamingException exc) {
					logWriter.error("An error occurred while closing InitialContext.", exc);
				}
			}
		}
    }

    public void ejbRemove() {

        logWriter.debug("Calling method ejbRemove()");
        // Lets the controller release its resources before the reference is dropped (none when
        // ejbCreate failed).
        if (this.ebxdtController != null) this.ebxdtController.destroy();
        this.ebxdtController = null;

    }

    public void ejbActivate() {
        logWriter.debug("Calling method ejbActivate()");
    }

    public void ejbPassivate() {
        logWriter.debug("Calling method ejbPassivate()");
    }

    public void setSessionContext(SessionContext sessionContext) {
        this.sessionContext = sessionContext;
        logWriter.debug("Calling method setSessionContext() " + this.sessionContext);
    }

    public InternalEBData transform(InternalEBData internalData) throws EBException {

    	// Set before any logging so that every message of this call carries the request's public
    	// data.
    	EBDataMDC.put(internalData.getPublicEBData());
    	
        Object  output   = null;
        byte[]  tempArr  = null;

        logWriter.debug("transform - start");

        try {
            // The internal field "map-name" selects which transformation the controller runs.
            String name = internalData.getInternalField("map-name");
            logWriter.debug("transformation name: " + name);
            logWriter.debug("request ID: " + internalData.getTID().toString());

            byte[]  data = internalData.getData();
            logWriter.debug("INPUT:\n");
            logWriter.debug(new Dump(data,-1));

            // The controller returns an Object; the next line turns it into bytes before they
            // replace the input data.
            output = ebxdtController.transform(name, data, this.buildHashMapParam(internalData));
            tempArr = ebxdtController.convertOutputToByteArray(output);
            
            logWriter.debug("OUTPUT:\n");
            logWriter.debug(new Dump(tempArr,-1));

            // The request is updated in place, so the returned object is the same instance that
            // was passed in.
            internalData.setData(tempArr);
        } catch (Exception exc) {
            logWriter.debug("Exception received for the request ID: " + internalData.getTID().toString());
            throw new EBInternalException("EB_GENERIC_ERROR",
                    new String[][] {
                        {"service", internalData.getService()},
                        {"system", internalData.getSystem()},
                        {"tid", internalData.getTID().toString()},
                        {"message", "Error performing data transformation: " + exc}},
                    exc);
        }
        logWriter.debug("transform - stop");
        return internalData;

    }

    /**
     * Builds the map in three layers, each overwriting earlier keys: six fixed EB_ entries, then
     * every internal field, then the ordinary fields unless internal-only mode is on. For example,
     * an ordinary field named EB_ROUTING would replace the routing value put here. The same pairs
     * are gathered into one text for a single debug line.
     */
    private HashMap buildHashMapParam(InternalEBData internalData) {

        StringBuffer parameters = new StringBuffer();
        Iterator i = null;
        String name = null;
        String value = null;

        parameters.append("Transformation parameters:");
        HashMap hashMapParam = new HashMap();

        hashMapParam.put("EB_ID_SYSTEM", internalData.getSystem());
        parameters.append("\nEB_ID_SYSTEM=").append(internalData.getSystem());
        hashMapParam.put("EB_ID_SERVICE", internalData.getService());
        parameters.append("\nEB_ID_SERVICE=").append(internalData.getService());
        hashMapParam.put("EB_ID_REQ", internalData.getTID().toString());
        parameters.append("\nEB_ID_REQ=").append(internalData.getTID().toString());
        // Numbers are concatenated with "" so every map value is a String.
        hashMapParam.put("EB_RET_CODE", ""+internalData.getApplicationRetCode());
        parameters.append("\nEB_RET_CODE=").append(internalData.getApplicationRetCode());
        hashMapParam.put("EB_ROUTING", internalData.getRouting());
        parameters.append("\nEB_ROUTING=").append(internalData.getRouting());
        hashMapParam.put("EB_LEN_DATA", "" + internalData.getLength());
        parameters.append("\nEB_LEN_DATA=").append(internalData.getLength());
        
        i = internalData.getInternalFieldNamesIterator();
        while (i.hasNext()) {
            name   = (String)i.next();
            value  = internalData.getInternalField(name);
            parameters.append("\n").append(name).append("=").append(value);
            hashMapParam.put(name, value);
        }

        // Ordinary fields go in last, so on a shared name they override an internal field's value.
        if (! useOnlyInternalParams) {
        	i = internalData.getFieldNamesIterator();        
        	while (i.hasNext()) {
        		name   = (String)i.next();
        		value  = internalData.getField(name);
        		parameters.append("\n").append(name).append("=").append(value);
        		hashMapParam.put(name, value);
        	}
        }
        logWriter.debug(parameters);

        return hashMapParam;
    }
    
}
