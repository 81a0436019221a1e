package it.reply.sytel.flowapp.flow.data;

import it.reply.sytel.flowapp.util.txt.PlaceholderStrLookup;

import org.apache.commons.lang.text.StrLookup;
import org.apache.commons.lang.text.StrSubstitutor;

/**
 * Class to resolve FlowData object's field values from common use text placeholders.
 * The resolution is achieved following a simple policy:
 * <ul>
 * <li>
 * 		Try to resolve the placeholder as a FlowData field
 * </li>
 * <li>
 * 		If resolution did not succeed, use a PlaceholderStrLookup to resolve it.
 * </li>
 * 
 * </ul>
 * 
 *
 * @see it.reply.sytel.flowapp.flow.data.FlowData
 * @see it.reply.sytel.flowapp.flow.data.FlowDataAccess#getFieldAsString(String)
 */
public class FlowDataPlaceholderResolver {
    // the underlying substitutor. It will get the values from the current FlowData
    private StrSubstitutor substitutor;
    
    public FlowDataPlaceholderResolver() {
        // Placeholders look like "%{FlowData.flow}". '%' is the escape, so "%%{x}" comes out as
        // the literal "%{x}". The resolver stays null until setFlowData is called.
        substitutor = new StrSubstitutor((StrLookup) null, "%{", "}", '%');
    }
    
    /**
     * Set the current FlowData (DataAccess object) used to resolve text placeholders.
     *  
     * @param fd - the current FlowData.
     */
    public void setFlowData(FlowData fd) {
        // A new FlowDataAccess is built on every call, so it reads fd's Data at this moment. A
        // null fd throws IllegalArgumentException.
        substitutor.setVariableResolver(new FlowDataAccessStrLookup(new FlowDataAccess(fd)));
    }
    
    /**
     * Substitute the text placeholders in the input with actual values.
     * 
     * @param input
     *   the String to expand. Variables in the input String will be subsituted.
     * @return
     *   the expanded String
     */
    public String expand(String input) {
        return substitutor.replace(input);
    }
    
    /**
     * Reset the variable resolver and reinitialize its context to empty values.
     * All changes are lost.
     */
    public void reset() {
        // With no resolver, placeholders are left in the output unchanged.
        substitutor.setVariableResolver(null);
    }
    
    private static class FlowDataAccessStrLookup extends StrLookup {
        private FlowDataAccess fdAccess;
        /**
         * Static, so one fallback lookup is shared by every resolver instance.
         */
        private static StrLookup parentLookup = new PlaceholderStrLookup();
        
        /* (non-Javadoc)
         * @see org.apache.commons.lang.text.StrLookup#lookup(java.lang.String)
         */
        @Override
        public String lookup(String key) {
            String result = "";
            Object objResult = fdAccess.getFieldAsString(key);
            // A null or non-String value falls through to the fallback lookup. For example, an
            // unknown "FlowData.x" yields null here and is looked up there.
            if ( objResult != null && objResult instanceof String) {
                result = (String)objResult;
            }
            else {
                result = parentLookup.lookup(key);
            }
            return result;
        }

        private FlowDataAccessStrLookup(FlowDataAccess fda) {
            this.fdAccess = fda;
        }
    }
}
