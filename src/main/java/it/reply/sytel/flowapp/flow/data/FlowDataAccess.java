package it.reply.sytel.flowapp.flow.data;

import it.reply.sytel.flowapp.data.Data;
import it.reply.sytel.flowapp.data.DataAccess;

/**
 * This class wraps a DataAccess object around the actual Data.
 * 
 *
 */
public class FlowDataAccess {
	
	// the FlowData this class is associated with
	protected FlowData fData;
	
	// the DataAccess to the FlowData.data field
	protected DataAccess dAccess;
	
	// the prefix that's used for field names
	private final static String FLOWDATA_FLD_PREFIX = "FlowData.";
	
	/**
	 * Names after the "FlowData." prefix that address the metadata fields; for example
	 * "FlowData.tid".
	 */
	private final static String SERVICE_SUFFIX = "service";
	private final static String FLOW_SUFFIX = "flow";
	private final static String TID_SUFFIX = "tid";

	/**
	 * dAccess is built once from fd's current Data and is never rebuilt, even if fd.setData is
	 * called later.
	 */
	public FlowDataAccess(FlowData fd) throws IllegalArgumentException {
		if ( fd != null ) {
			this.fData = fd;
			dAccess = new DataAccess(this.fData.getData());
		}
		else throw new IllegalArgumentException("Cannot wrap a FlowDataAccess around a NULL FlowData");
	}

    /**
     * Get the value of the given field from the wrapped FlowData. Returned object can be any of the objects
     * stored inside the Data members in the FlowData.data member.
     * 
     * @param fieldName
     *   the name of the field that will be retrieved from the current FlowData. Must be formatted properly. 
     * @return
     *   the value of the field
     * 
     * @see it.reply.sytel.flowapp.data.DataAccess#getField(String)
     */	
	public Object getField(String fieldName ) {
		Object result = null;
		
		// A null name skips this branch and goes to dAccess as null.
		if ( fieldName != null && fieldName.startsWith(FLOWDATA_FLD_PREFIX) ) {
			fieldName = fieldName.substring(FLOWDATA_FLD_PREFIX.length());
			// A prefixed name with an unknown suffix, such as "FlowData.other", returns null and
			// is never passed to DataAccess.
			if ( fieldName.equals(SERVICE_SUFFIX) ) {
				result = fData.getService();
			}
			else if ( fieldName.equals(FLOW_SUFFIX) ) {
				result = fData.getFlow();
			}
			else if ( fieldName.equals(TID_SUFFIX) ) {
				// The TID is returned as its string form, never as the TID object.
				result = fData.getTID().toString();
			}
		}
		else {
			result = dAccess.getField(fieldName);
		}
		return result;
	}
	
    /**
     * Get the value of the given field from the wrapped FlowData. Returned object can be any of the objects
     * stored inside the Data members in the FlowData.data member.
     * 
     * @param fieldName
     *   the name of the field that will be retrieved from the current FlowData. Must be formatted properly. 
     * @return
     *   the value of the field
     * 
     * @see it.reply.sytel.flowapp.data.DataAccess#getFieldAsString(String)
     */
	public Object getFieldAsString(String fieldName ) {
		Object result = null;
		
		// Same routing as getField. Metadata fields come back as Strings; other names get whatever
		// DataAccess.getFieldAsString returns.
		if ( fieldName != null && fieldName.startsWith(FLOWDATA_FLD_PREFIX) ) {
			fieldName = fieldName.substring(FLOWDATA_FLD_PREFIX.length());
			if ( fieldName.equals(SERVICE_SUFFIX) ) {
				result = fData.getService();
			}
			else if ( fieldName.equals(FLOW_SUFFIX) ) {
				result = fData.getFlow();
			}
			else if ( fieldName.equals(TID_SUFFIX) ) {
				result = fData.getTID().toString();
			}
		}
		else {
			result = dAccess.getFieldAsString(fieldName);
		}
		return result;
	}
	
	/**
	 * Each must equal FLOWDATA_FLD_PREFIX plus the matching suffix; keep the two sets in step.
	 */
	private final static String FLOWDATA_SERVICE_FLDNAME = "FlowData.service";
	private final static String FLOWDATA_FLOW_FLDNAME = "FlowData.flow";
	private final static String FLOWDATA_TID_FLDNAME = "FlowData.tid";
	
	/**
	 * Method to check if a given field is a field of the FlowData class or of its Data member.
	 * 
	 * @param fieldName
     *   the name of the field that will be tested. Must be formatted properly. 
     * @return
     *   true if the field name is the name of a field of the FlowData or of its Data.
	 */
	public static boolean isFlowDataField(String fieldName) {
		boolean result = false;
		// A null name returns false. An unknown "FlowData." name also returns false and is not
		// checked against Data.
		if ( fieldName != null ) {
			if ( fieldName.startsWith(FLOWDATA_FLD_PREFIX) ) {
				fieldName = fieldName.substring(FLOWDATA_FLD_PREFIX.length());
				if ( fieldName.equals(SERVICE_SUFFIX) || fieldName.equals(FLOW_SUFFIX) || fieldName.equals(TID_SUFFIX)) {
					result = true;
				}
			}
			else {
				result = FlowDataAccess.isDataField(fieldName);
			}
		}
		return result;
	}
	
	/**
	 * Method to check if a given field is the service field associated with the FlowData class.
	 * 
	 * @param fieldName
     *   the name of the field that will be tested. Must be formatted properly. 
     * @return
     *   true if the field name is the name of the service field of the FlowData.
	 */
	public static boolean isFlowDataService(String fieldName) {
		// fieldName must not be null. Only the exact full name "FlowData.service" matches.
		return ( fieldName.equals(FLOWDATA_SERVICE_FLDNAME) );
	}
	
	/**
	 * Method to check if a given field is the flow field associated with the FlowData class.
	 * 
	 * @param fieldName
     *   the name of the field that will be tested. Must be formatted properly. 
     * @return
     *   true if the field name is the name of the flow field of the FlowData.
	 */
	public static boolean isFlowDataFlow(String fieldName) {
		return ( fieldName.equals(FLOWDATA_FLOW_FLDNAME) );
	}
	
	/**
	 * Method to check if a given field is the TID field associated with the FlowData class.
	 * 
	 * @param fieldName
     *   the name of the field that will be tested. Must be formatted properly. 
     * @return
     *   true if the field name is the name of the tid field of the FlowData.
	 */
	public static boolean isFlowDataTID(String fieldName) {
		return ( fieldName.equals(FLOWDATA_TID_FLDNAME) );
	}
	
	/**
	 * Method to check if a given field is a Data member.
	 * 
	 * @param fieldName
     *   the name of the field that will be tested. Must be formatted properly. 
     * @return
     *   true if the field name is a valid field of the Data object of the current FlowData.
     * @see it.reply.sytel.flowapp.data.DataAccess#isDataField(String)
	 */
	public static boolean isDataField(String fieldName) {
		return DataAccess.isDataField(fieldName);
	}
	
	/**
	 * Method to check if a given field is a List member field item, i.e. if it identifies an item inside a list field of the Data object. 
	 * 
	 * @param fieldName
     *   the name of the field that will be tested. Must be formatted properly. 
     * @return
     *   true if the field name refers to an item inside a list field of the Data object of the current FlowData.
     * @see it.reply.sytel.flowapp.data.DataAccess#isDataListFieldItem(String)
	 */
	public static boolean isDataListFieldItem(String fieldName) {
		return DataAccess.isDataListFieldItem(fieldName);
	}

    /**
     * Method to retrieve the type of the value of a given field.
     * 
	 * @param fieldName
     *   the name of the field that will be tested. Must be formatted properly. 
     * @return
     *   the type of the object stored in the current FlowData for the given field.
     *   
     * @see it.reply.sytel.flowapp.data.DataAccess#getValueType(String)
     */
	public Data.Types getValueType(String fieldName) {
		// All three metadata fields report STRING, because getField exposes the TID as a string.
		if ( FlowDataAccess.isFlowDataService(fieldName) ) {
			return Data.Types.STRING;
		}
		if ( FlowDataAccess.isFlowDataFlow(fieldName) ) {
			return Data.Types.STRING;
		}
		if ( FlowDataAccess.isFlowDataTID(fieldName) ) {
			return Data.Types.STRING;
		}

		// Any other name, including an unknown "FlowData." one, is passed to DataAccess.
		return dAccess.getValueType(fieldName);
	}
}
