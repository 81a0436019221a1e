package it.reply.sytel.exist.virtual.internal;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.data.EBData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds a repeated group from EBData fields named base__1, base__2 and so on, optionally preceded
 * by a cardinality field holding the number of occurrences kept.
 */
class BinaryRepeatedFieldSetBuilder extends BinaryFieldBuilder {

	protected EBData sourceEBData;
	
	/**
	 * -1 means unbounded. 0 emits no occurrences, but the cardinality field is still written, with
	 * the value 0.
	 */
	protected int                     maxOccurrences;
	/**
	 * Reused by every buildField call and reset at the start of each one.
	 */
	protected ByteArrayOutputStream	  fieldBOS;
	protected BinarySingleFieldBuilder cardinalityBuilder;
	protected List                    fldBuilders;
	
	// Suffix marking a configured source name as repeatable
	private static final String REPEATED_FLD_CFG_INDICATOR = ".*";
	// Separator between the field name and its occurrence index
	private static final String OCCURRENCE_IDX_SEPARATOR = "__";
	
/**
 * Initializes the builder with the configuration subtree 
 * defining the field to be built.
 * @param nodeConf the configuration node containing the XML representation of the field
 * @throws BinaryFieldException in case of error detected while initializing.
 **/

	public void init(Configuration nodeConf) throws BinaryFieldException {
		
    	try {
    		
    		// Initializes all local variables with their correct values,
    		// as defined in the XML configuration
    		this.maxOccurrences = nodeConf.getInteger("@max-occurrences", -1);
    		
    		// Optional cardinality field
    		if (nodeConf.exists("CardinalityField")) {
    			// Both the cardinality field and the group fields must be single-field builders.
    			// Otherwise the cast fails and init throws BinaryFieldException.
    			this.cardinalityBuilder = (BinarySingleFieldBuilder)createBuilder(nodeConf.getSubConfiguration("CardinalityField/*[name()='FixedLengthField' or name()='VariableLengthStringField']"));
    		}
    		
    		// Set up a sequence data builders, according to the XML specification
			Configuration[] nl = nodeConf.getSubConfigurations("*[name() != 'Description' and name() != 'CardinalityField']");
			this.fldBuilders = new ArrayList(nl.length);
			for (int i = 0; i < nl.length; i++) {
	    		BinarySingleFieldBuilder currBuilder = (BinarySingleFieldBuilder)createBuilder(nl[i]);
	    		this.fldBuilders.add(currBuilder);
			}
			
			// Create an output stream to use for multiple occurrences building
			this.fieldBOS = new ByteArrayOutputStream();
    	}
    	catch(Exception exc) {
    		throw(new BinaryFieldException("Error while initializing BinaryRepeatedFieldSetBuilder object: ", exc));
    	}
	}

/**
 * Retrieves the binary value of the binary constraint
 * as a byte array.
 * @return the binary value found in the input EBData object
 * @throws BinaryFieldException in case an error is detected while building the field.
 **/
	public byte[] buildField() throws BinaryFieldException {
		
    	int occurrencesNum = 0;
    	List occurrencesList = new ArrayList();
    	
    	this.fieldBOS.reset();
    	
    	// Only if the maximum number of occurrences is "unbounded" or
		// nonezero, loop through the nonempty occurrences
		if ((this.maxOccurrences == -1) || (this.maxOccurrences > 0)) {
	    	ByteArrayOutputStream singleOccurrenceBOS = new ByteArrayOutputStream();
			// Use this variable to notify the outer loop that the current
			// occurrence did not find some required fields, so the loop ends
			boolean fieldNotFound = false;
			// With no ".*" source an unbounded group would never end: it then gets one occurrence
			boolean repeatedFound = false;
			outerLoop:
				do {
		    		singleOccurrenceBOS.reset();
		    		fieldNotFound = false;
					// Run through the field builders, populating the current occurrence
			    	for (Iterator iter = this.fldBuilders.iterator(); iter.hasNext(); ) {
			    		BinarySingleFieldBuilder currBuilder = (BinarySingleFieldBuilder)iter.next();
			
			    		// This part is responsible (in case the field being 
			    		// extracted is declared as repeatable) for the retrieval
			    		// of the field occurrences with name <fieldName>__<occurrenceIdx>,
			    		// which must be decoded and copied in the current binary
			    		// structure occurrence
				    	String srcName = currBuilder.getSourceName();
				    	// Optional fields do not have any source name
				    	if (srcName != null) {
					    	String srcValue = null;
					    	if (srcName.endsWith(REPEATED_FLD_CFG_INDICATOR)) {
					    		repeatedFound = true;
					    		// Indices start at 1. Example: "item.*" becomes "item__1" on the
					    		// first pass.
					    		srcName = srcName.substring(0, srcName.length() - REPEATED_FLD_CFG_INDICATOR.length()) + OCCURRENCE_IDX_SEPARATOR + (occurrencesNum + 1);
					    		srcValue = this.sourceEBData.getField(srcName);
					    		// If the current field has not been found, this could mean that
					    		// we have already parsed all the fields related to the current
					    		// repeated structure.
								if (srcValue == null) {
									// The partially built occurrence is discarded. Occurrences
									// must be contiguous, so if item__2 is missing, item__3 is
									// never read.
									fieldNotFound = true;
									// Break out of the "for" loop
						    		break;
								}
					    	}
					    	else {
					    		// Non-repeatable fields supply the same value to every occurrence.
					    		srcValue = this.sourceEBData.getField(srcName);
					    	}
					    	// Builders with no source name are built with whatever value they
					    	// already hold.
					    	currBuilder.setSourceValue(srcValue);
				    	}
				    	byte[] currField = currBuilder.buildField();
						try {
			    			singleOccurrenceBOS.write(currField);
						}
						catch(IOException exc) {
							throw(new BinaryFieldException("Error while assembling binary structure : " + exc, exc));
						}
			    	}
			    	// If all the fields defined in the current data block have been 
			    	// processed, the current extraction is to be considered complete.  
					if (fieldNotFound) {
						// This means that we've already run all over available
						// occurrences, so stop looping
						break outerLoop;
					}
					else {
						// Check for the maximum number of repetitions of the group
						boolean addOccurrence = true;
						// The extra occurrence is built and then dropped. Example: with max 2, the
						// third pass ends the loop and 2 occurrences are kept.
						if ((this.maxOccurrences != -1) && (occurrencesNum + 1 > this.maxOccurrences)) {
							addOccurrence = false;
						}
						if (addOccurrence) {
				    		// Add current single data block to the whole structure list
				    		occurrencesList.add(singleOccurrenceBOS.toByteArray());
				    		occurrencesNum++;
				    		if (!repeatedFound && this.maxOccurrences == -1) break outerLoop;
						}
						else {
							// Exit if the maximum number of occurrences has been reached
							break outerLoop;
						}
					}
				} 
				// The loop is left only through the breaks above
				while (true);
		}
		
		byte[] cardinalityField = null;
		
		if (this.cardinalityBuilder != null) {
			// Set the calculated cardinality value in the builder
			this.cardinalityBuilder.setSourceValue(Integer.toString(occurrencesNum));
			// And build the binary cardinality field
			cardinalityField = this.cardinalityBuilder.buildField();
		}
		
		try {
			
			// Write cardinality field
			if (this.cardinalityBuilder != null) {
				// The cardinality field is written before all occurrences.
				this.fieldBOS.write(cardinalityField);
			}
			
			// Assemble all the single blocks into the resulting BOS
			for (Iterator iter = occurrencesList.iterator(); iter.hasNext(); ) {
				this.fieldBOS.write((byte[])iter.next());
			}

			fieldBOS.flush();
		}
		catch(IOException exc) {
			throw(new BinaryFieldException("Error while assembling binary structure : " + exc, exc));
		}
		return(this.fieldBOS.toByteArray());
	}
	
	public void setEBData(EBData srcData) {
		this.sourceEBData = srcData;
	}
}
