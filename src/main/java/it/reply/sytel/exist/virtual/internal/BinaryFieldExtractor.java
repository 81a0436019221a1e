package it.reply.sytel.exist.virtual.internal;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.configuration.XMLConfigException;
import it.reply.sytel.flowapp.util.binary.ByteArrayConverter;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for extracting an extended binary field from a binary source
 * buffer and mapping its value to a correspondent external field.
 * Several types of extractor are allowed (see below), therefore each BinaryFieldExtractor can be 
 * considered a sort of "constraint" to apply to the binary structure being decoded. 
 * The general usage pattern for this class is:
 * <ol>
 * <li>Get an initialized BinaryFieldExtractor object by a call on the <code>createExtractor</code> method.
 * <li>Set the correct binary source by a call on the <code>setSourceBuffer</code> method.
 * <li>Perform the actual extraction by a call on the <code>extractField</code> method.
 * <li>Obtain the name and value of the extracted field, using the <code>getTargetName</code>
 * 		and <code>getTargetValue</code> methods.
 * </ol> 
 * A BinaryFieldExtractor object serves the double purpose of a) extracting the value from a set
 * of binary structures that share the same binary format and b) mapping the extracted value to 
 * the corresponding external field name.<br><br> 
 * Given that a binary structure can be composed of more than a single field, this translation
 * step is mandatory in order to single out the parts that must be copied in the result 
 * from those that must be left out (i.e. the "not interesting" ones).   
 * Supported extractor types (together with their correspondent XML equivalents) are:
 * <ul>
 * <li><code>FixedLengthProperty</code>: translates a numeric or string binary field 
 * with fixed length;
 * <li><code>VariableLengthStringProperty</code>: translates a non-fixed-length string binary field
 * terminated by a predefined terminator character. 
 * <li><code>RepeatingStructure</code>: translates a binary field that is repeated several times. 
 * The repetition count field can in turn consist of a fixed- or variable-length string field, 
 * according to the XML definition. Each binary field defined in the XML (or better, each extractor
 * built to manage such a field) must be serially chained with the others, in order to accomodate
 * the arrival order of the source elements.      
 * </ul>
 * Singled-out source field values are mapped to their targets according to the following rules:
 * <ul>
 * <li>Numeric values are mapped to their string representation in decimal notation.
 * <li>Strings values are left untouched.
 * </ul> 
 */
@SuppressWarnings("rawtypes")
public abstract class BinaryFieldExtractor {

/**
 * Initialization of the extractor.
 * @param configNode the extractor configuration
 * @throws BinaryFieldException in case of error detected while initializing.
 **/
    public abstract void init(Configuration configNode) throws BinaryFieldException;
/**
 * Performs the actual field extraction logic setting the targetName and targetValue properties
 * @param currStart the starting offset in the binary source buffer
 * @return the offset reached after the extraction, on the next to be processed character
 * @throws BinaryFieldException in case of error detected while extracting.
 **/
    public abstract int extractField(int currStart) throws BinaryFieldException;

/**
 * Synchronizes the source binary buffer reference with the underlying binary structure being
 * converted.
 * @param srcValue the source binary buffer content
 **/
    public void setSourceBuffer(byte[] srcValue) {
    	this.sourceBuffer = srcValue;    	
    }

/**
 * Retrieves the extracted field name.
 * @return the extracted field name
 **/
    public String getTargetName() {
    	return(this.targetName);
    }
    
/**
 * Retrieves the extracted field value.
 * @return the extracted field value
 **/
    
    public Object getTargetValue() {
    	return(this.targetValue);    	
    }
    
    // Common variables
    
    /** source value types */
    protected static final int SOURCE_VALUE_TYPE_STRING  = 0;
    protected static final int SOURCE_VALUE_TYPE_UINT8   = 1;
    protected static final int SOURCE_VALUE_TYPE_UINT16  = 2;
    protected static final int SOURCE_VALUE_TYPE_UINT32  = 3;
    protected static final int SOURCE_VALUE_TYPE_SHORT   = 4;
    protected static final int SOURCE_VALUE_TYPE_INT     = 5;
    protected static final int SOURCE_VALUE_TYPE_LONG    = 6;
    protected static final int SOURCE_VALUE_TYPE_FLOAT   = 7;
    protected static final int SOURCE_VALUE_TYPE_DOUBLE  = 8;
    
    // Value converter used to translate binary values to intermediate string form
    protected ByteArrayConverter bac;    
    
    // Target name for the extended field
    protected String targetName;
    // Target value for the extended field
    protected Object targetValue;
    
    // Reference to the actual source buffer used for previous extractions
    protected byte[] sourceBuffer;
    
    // Buffer byte order, used when numeric values must be parsed 
    protected ByteOrder sourceBO;
    
    // Charset for the (pseudo) binary data. Used only by string
    // typed fields.
    protected String sourceCS;
    
    /**
     * Holds one of the SOURCE_VALUE_TYPE_* constants and selects the decoding branch in
     * extractField.
     */
    protected int sourceVT;
    /**
     * -1 means read from the offset passed to extractField. Any other value is an absolute
     * position that replaces it.
     */
    protected int sourceStartOffset;
    
    /**
     * Factory method used to instantiate a BinaryFieldExtractor
     * of the requested type and perform correct initialization
     * according to the passed configuration.
     * @param configNode the configuration node containing the
     * 		definition for the source binary field.
     * @return the actual BinaryFieldExtractor object  
     **/
    
     
     public static BinaryFieldExtractor createExtractor(final Configuration configNode) throws BinaryFieldException {
    	
    	// Each branch builds an anonymous subclass. Unsupported names throw before init, so result
    	// is never null when init runs.
    	BinaryFieldExtractor result = null;
    	String configNodeName = "N/A";
    	
    	try {
    	
    		configNodeName = configNode.getName();
	    	if (configNodeName.equals("FixedLengthProperty")) {
	
	    		// Fixed length field extractor
	    		// The source field can be in String or numeric form
	    		// (unsigned integers, short, int, long, float, double).
	    		
	    		result = new BinaryFieldExtractor() {
	    			
	    			private int sourceFieldLen;
	    			
	    			public void init(Configuration nodeConf) throws BinaryFieldException {
	    				
	    		    	try {
	    		    		
	    		    		// Initializes all local variables with their correct values,
	    		    		// as defined in the XML configuration
	    		    		
	    		    		this.bac = new ByteArrayConverter();
	    		    		this.targetName = nodeConf.get("@target-ext-fld-name");
	    		    		this.sourceCS = nodeConf.get("@source-charset");
	    		    		this.sourceFieldLen = nodeConf.getInteger("@source-length");
	    		    		String boStr = nodeConf.get("@source-byte-order");
	    		    		if (boStr != null) {
	    		    			if (boStr.equals("BE")) {
	    		    				this.sourceBO = ByteOrder.BIG_ENDIAN;	
	    		    			}
	    		    			else if (boStr.equals("LE")) {
	    		    				this.sourceBO = ByteOrder.LITTLE_ENDIAN;	
	    		    			}
	    		    			else {
	    		    				// This and the XMLConfigException below are caught at the end
	    		    				// of init and rethrown as BinaryFieldException.
	    		    				throw(new IllegalArgumentException("Unknown byte order: " + boStr));	
	    		    			}
	    		    		}
	    		    		else {
	    		    			// Default is "native" byte order
	    		    			this.sourceBO = ByteOrder.nativeOrder();
	    		    		}
	    		    		
	    		    		String sourceVTStr = nodeConf.get("@source-value-type");
	    		    		if (sourceVTStr == null) {
	    		    			throw(new IllegalArgumentException("Source value type missing"));
	    		    		}
	    		    		if (sourceVTStr.equals("String")) {
	    		    			this.sourceVT = SOURCE_VALUE_TYPE_STRING;	
	    		    		}
	    		    		else if (sourceVTStr.equals("UInt8")) {
	    		    			// Every numeric type needs a length equal to its width in bytes.
	    		    			// String accepts any length.
	    		    			if (this.sourceFieldLen != 1) {
	    		    				throw(new XMLConfigException("Invalid UInt8 field's length: " + this.sourceFieldLen +
	    		    				" (correct value is 1)"));
	    		    			}
	    		    			this.sourceVT = SOURCE_VALUE_TYPE_UINT8;
	    		    		}
	    		    		else if (sourceVTStr.equals("UInt16")) {
	    		    			if (this.sourceFieldLen != 2) {
	    		    				throw(new XMLConfigException("Invalid UInt16 field's length: " + this.sourceFieldLen +
	    		    				" (correct value is 2)"));
	    		    			}
	    		    			this.sourceVT = SOURCE_VALUE_TYPE_UINT16;
	    		    		}
	    		    		else if (sourceVTStr.equals("UInt32")) {
	    		    			if (this.sourceFieldLen != 4) {
	    		    				throw(new XMLConfigException("Invalid UInt32 field's length: " + this.sourceFieldLen +
	    		    				" (correct value is 4)"));
	    		    			}
	    		    			this.sourceVT = SOURCE_VALUE_TYPE_UINT32;
	    		    		}
	    		    		else if (sourceVTStr.equals("short")) {
	    		    			if (this.sourceFieldLen != 2) {
	    		    				throw(new XMLConfigException("Invalid Java 'short' field's length: " + this.sourceFieldLen +
	    		    				" (correct value is 2)"));
	    		    			}
	    		    			this.sourceVT = SOURCE_VALUE_TYPE_SHORT;
	    		    		}
	    		    		else if (sourceVTStr.equals("int")) {
	    		    			if (this.sourceFieldLen != 4) {
	    		    				throw(new XMLConfigException("Invalid Java 'int' field's length: " + this.sourceFieldLen +
	    		    				" (correct value is 4)"));
	    		    			}
	    		    			this.sourceVT = SOURCE_VALUE_TYPE_INT;
	    		    		}
	    		    		else if (sourceVTStr.equals("long")) {
	    		    			if (this.sourceFieldLen != 8) {
	    		    				throw(new XMLConfigException("Invalid Java 'long' field's length: " + this.sourceFieldLen +
	    		    				" (correct value is 8)"));
	    		    			}
	    		    			this.sourceVT = SOURCE_VALUE_TYPE_LONG;
	    		    		}
	    		    		else if (sourceVTStr.equals("float")) {
	    		    			if (this.sourceFieldLen != 4) {
	    		    				throw(new XMLConfigException("Invalid Java 'float' field's length: " + this.sourceFieldLen +
	    		    				" (correct value is 4)"));
	    		    			}
	    		    			this.sourceVT = SOURCE_VALUE_TYPE_FLOAT;
	    		    		}
	    		    		else if (sourceVTStr.equals("double")) {
	    		    			if (this.sourceFieldLen != 8) {
	    		    				throw(new XMLConfigException("Invalid Java 'double' field's length: " + this.sourceFieldLen +
	    		    				" (correct value is 8)"));
	    		    			}
	    		    			this.sourceVT = SOURCE_VALUE_TYPE_DOUBLE;
	    		    		}
	    		    		else {
	    		    			throw(new IllegalArgumentException("Unknown value type: " + sourceVTStr));	
	    		    		}
	    		    		
	    		    		// If no start offset has been set, use -1
	    		    		this.sourceStartOffset = nodeConf.getInteger("@source-start-offset", -1);
	    		    	}
	    		    	catch(Exception exc) {
	    		    		// Every failure in init reaches the caller as a BinaryFieldException,
	    		    		// including a missing attribute or a bad number.
	    		    		throw(new BinaryFieldException("Error while initializing BinaryFieldExtractor object: ", exc));
	    		    	}
	    			}
	    			
	    			public int extractField(int currStart) throws BinaryFieldException {
	    				
	    				// If the extractor has been instructed to pick its 
	    				// input from the specified location in the source
	    				// buffer, do it 
	    				
	    				if (this.sourceStartOffset != -1) {
	    					currStart = this.sourceStartOffset;
	    				}
	    				
	    				// The test is written as currStart > length - len so that currStart + len
	    				// cannot overflow. Example: a 10-byte buffer with a 4-byte field accepts
	    				// offsets 0..6. A negative length is rejected.
	    				if ((currStart < 0) || (this.sourceFieldLen < 0) ||
	    					(currStart > this.sourceBuffer.length - this.sourceFieldLen)) {
	    					throw(new BinaryFieldException("Extended field " + this.targetName + " exceeds the source buffer bounds (offset: " +
	    												   currStart + ", length: " + this.sourceFieldLen + ")"));
	    				}
	    				
	    				switch (this.sourceVT) {
	    					
	    					case SOURCE_VALUE_TYPE_STRING:
	    						try {
	    							// With no charset configured, the platform default charset
	    							// decodes the bytes.
	    							this.targetValue = this.sourceCS != null ? new String(this.sourceBuffer, currStart, this.sourceFieldLen, this.sourceCS) :
	    																	   new String(this.sourceBuffer, currStart, this.sourceFieldLen);
	    						}
	    						catch(UnsupportedEncodingException exc) {
	    							// An unsupported charset fails the extraction
	    							throw(new BinaryFieldException("Unsupported charset " + this.sourceCS + " for extended field " + this.targetName, exc));
	    						}
	    						break;
	    					case SOURCE_VALUE_TYPE_UINT8:
	    						// All numeric types are stored as decimal strings, never as boxed
	    						// numbers.
	    						this.targetValue = "" + ByteArrayConverter.convertOctetToUInt8(this.sourceBuffer[currStart]);
	    						break;
	    					case SOURCE_VALUE_TYPE_UINT16: {
	    						// Bytes are copied in buffer order. The converter applies
	    						// sourceBO.
	    						byte[] word = { this.sourceBuffer[currStart], this.sourceBuffer[currStart + 1] };
	    						this.targetValue = "" + ByteArrayConverter.convertWordToUInt16(word, this.sourceBO);
	    						break;
	    					}
	    					case SOURCE_VALUE_TYPE_UINT32: {
	    						byte[] dword = { this.sourceBuffer[currStart], this.sourceBuffer[currStart + 1],
	    										 this.sourceBuffer[currStart + 2], this.sourceBuffer[currStart + 3] };
	    						// Note that since the extracted value must go inside a string type, at this
	    						// moment we do not lose information during conversion
	    						this.targetValue = "" + ByteArrayConverter.convertDWordToUInt32(dword, this.sourceBO);
	    						break;
	    					}
	    					case SOURCE_VALUE_TYPE_SHORT: {
	    						byte[] word = { this.sourceBuffer[currStart], this.sourceBuffer[currStart + 1] };
	    						this.targetValue = "" + this.bac.convertWordToJavaShort(word, this.sourceBO);
	    						break;
	    					}
	    					case SOURCE_VALUE_TYPE_INT: {
	    						byte[] dword = { this.sourceBuffer[currStart], this.sourceBuffer[currStart + 1],
	    										 this.sourceBuffer[currStart + 2], this.sourceBuffer[currStart + 3] };
	    						this.targetValue = "" + this.bac.convertDWordToJavaInt(dword, this.sourceBO);
	    						break;
	    					}
	    					case SOURCE_VALUE_TYPE_LONG: {
	    						byte[] qword = { this.sourceBuffer[currStart], this.sourceBuffer[currStart + 1],
	    										 this.sourceBuffer[currStart + 2], this.sourceBuffer[currStart + 3],
	    										 this.sourceBuffer[currStart + 4], this.sourceBuffer[currStart + 5],
	    										 this.sourceBuffer[currStart + 6], this.sourceBuffer[currStart + 7] };
	    						this.targetValue = "" + this.bac.convertQWordToJavaLong(qword, this.sourceBO);
	    						break;
	    					}
	    					case SOURCE_VALUE_TYPE_FLOAT: {
	    						byte[] dword = { this.sourceBuffer[currStart], this.sourceBuffer[currStart + 1],
	    										 this.sourceBuffer[currStart + 2], this.sourceBuffer[currStart + 3] };
	    						this.targetValue = "" + this.bac.convertDWordToJavaFloat(dword, this.sourceBO);
	    						break;
	    						}
	    					case SOURCE_VALUE_TYPE_DOUBLE: {
	  						byte[] qword = { this.sourceBuffer[currStart], this.sourceBuffer[currStart + 1],
	  								 	   	 this.sourceBuffer[currStart + 2], this.sourceBuffer[currStart + 3],
	  								 	   	 this.sourceBuffer[currStart + 4], this.sourceBuffer[currStart + 5],
	  								 	   	 this.sourceBuffer[currStart + 6], this.sourceBuffer[currStart + 7] };
	  						this.targetValue = "" + this.bac.convertQWordToJavaDouble(qword, this.sourceBO);
	  						break;
	    					}
	    				}

	    				// This is the first byte after the field, counted from the overriding
	    				// start offset when one is configured, so later fields continue from
	    				// there.
	    				return(currStart + this.sourceFieldLen);				
	    			}
	    		};
	    	}
	    	else if (configNodeName.equals("VariableLengthStringProperty")) {
	    		
	    		// Variable length field extractor
				// Picks a binary source and translates it to a string
				// until the occurrence of the terminator character
	    		
	    		result = new BinaryFieldExtractor() {
	    			
	    			private byte terminatorCh;
	    			private int sourceMaxLen;
	    			private boolean canBeEmpty;
	    			
	    			public void init(Configuration nodeConf) throws BinaryFieldException {
	    				
	    		    	try {
	    		    		
	    		    		// Initializes all local variables with their correct values,
	    		    		// as defined in the XML configuration
	    		    		
	    		    		this.bac = new ByteArrayConverter();
	    		    		this.targetName = nodeConf.get("@target-ext-fld-name");
	    		    		this.sourceCS = nodeConf.get("@source-charset");
	    		    		this.sourceVT = SOURCE_VALUE_TYPE_STRING;
	    		    		
	    		    		// If the maximum length for the string field is not
	    		    		// set, then use "-1" as a marker
	    		    		this.sourceMaxLen = nodeConf.getInteger("@source-max-length", -1);
	    		    		
	    		    		// Terminator byte for the string field
	    		    		String tcValStr = nodeConf.get("@source-terminator-byte", "0x00");
	    		    		// The first two characters are dropped unchecked, so the value must
	    		    		// carry a two-character prefix. Example: "0x0A" gives 10. "0x1FF"
	    		    		// parses as 511, and the byte cast gives -1. A value shorter than two
	    		    		// characters fails init.
	    		    		tcValStr = tcValStr.substring(2);
	    		    		this.terminatorCh = (byte)Integer.parseInt(tcValStr, 16);
	    		    		
	    		    		// If no start offset has been set, use -1
	    		    		this.sourceStartOffset = nodeConf.getInteger("@source-start-offset", -1);
	    		    		
	    		    		// If empty string values are not allowed (i.e. the extracted
	    		    		// string value must at least contain a single character), set
	    		    		// flag accordingly
	    		    		this.canBeEmpty = nodeConf.getBoolean("@empty-value-allowed", true);
	    		    	}
	    		    	catch(Exception exc) {
	    		    		throw(new BinaryFieldException("Error while initializing BinaryFieldExtractor object: ", exc));
	    		    	}
	    			}
	    			
	    			public int extractField(int fullCurrStart) throws BinaryFieldException {
	    				
	    				// If the extractor has been instructed to pick its 
	    				// input from the specified location in the source
	    				// buffer, do it 
	    				
	    				if (this.sourceStartOffset != -1) {
	    					fullCurrStart = this.sourceStartOffset;
	    				}
	    				
	    				// A start equal to the buffer length passes this test. The terminator
	    				// check below then rejects it unless sourceMaxLen is 0.
	    				if ((fullCurrStart < 0) || (fullCurrStart > this.sourceBuffer.length)) {
	    					throw(new BinaryFieldException("Extended field " + this.targetName + " starts outside the source buffer (offset: " +
	    												   fullCurrStart + ")"));
	    				}
	    				
	    				// The scan stops at the terminator, at sourceMaxLen bytes, or at the
	    				// buffer end. Example: start 10 and terminator at 13 give value bytes
	    				// 10..12 and return 14.
	    				int endOffset = fullCurrStart;
	    				if (this.sourceMaxLen != -1) {
	    					while ((endOffset < fullCurrStart + this.sourceMaxLen) && (endOffset < this.sourceBuffer.length) &&
	    						   (this.sourceBuffer[endOffset] != this.terminatorCh)) {
	    						endOffset++;
	    					}
	    				}
	    				else {
	    					while ((endOffset < this.sourceBuffer.length) && (this.sourceBuffer[endOffset] != this.terminatorCh)) {
	    						endOffset++;
	    					}
	    				}
	    				// Reaching the buffer end is an error unless exactly sourceMaxLen bytes
	    				// were read. Example: with max 4 and the buffer ending 4 bytes after
	    				// start, the 4 bytes are accepted without a terminator.
	    				if ((endOffset == this.sourceBuffer.length) &&
	    					((this.sourceMaxLen == -1) || (endOffset - fullCurrStart < this.sourceMaxLen))) {
	    					throw(new BinaryFieldException("Terminator for extended field " + this.targetName + " not found in the source buffer"));
	    				}
						try {
							// The terminator byte is not part of the value.
							String strValue = this.sourceCS != null ? new String(this.sourceBuffer, fullCurrStart, (endOffset - fullCurrStart), this.sourceCS) :
																	  new String(this.sourceBuffer, fullCurrStart, (endOffset - fullCurrStart));
							// If empty values are not allowed, throw an exception
							// (matching the condition that the parsed string value is
							// of zero length)
							if (!this.canBeEmpty && (strValue.length() == 0)) {
								throw(new BinaryFieldException("Parsed string value for extended field " + this.targetName + " is empty (NOT allowed)"));
							}
							this.targetValue = strValue;
						}
						catch(UnsupportedEncodingException exc) {
							// An unsupported charset fails the extraction
							throw(new BinaryFieldException("Unsupported charset " + this.sourceCS + " for extended field " + this.targetName, exc));
						}

						// Note that even in case we have found the maximum string length
						// before finding a terminator, the returned offset skips one
						// more byte
						return(endOffset + 1);	
	    			}
	    		};
	    	}
	    	else if (configNodeName.equals("RepeatingStructure")) {
	    		
	    		// Repeating structure field extractor
				// Reads a set of binary source elements and translates
	    		// them to a sequence of external (simple type) fields.
	    		
	    		result = new BinaryFieldExtractor() {
	    			
	    			private BinaryFieldExtractor cardinalityParser;
	    			private List fldExtractors;
	    			    			
	    			public void init(Configuration nodeConf) throws BinaryFieldException {
	    				
	    		    	try {
	    		    		
	    		    		// Initializes all local variables with their correct values,
	    		    		// as defined in the XML configuration
	    		    		this.targetName  = nodeConf.get("@name");
	    		    		// The fixed start offset is taken from the StructureDef child, not
	    		    		// from this node.
	    		    		this.sourceStartOffset = nodeConf.getInteger("StructureDef/@source-start-offset", -1);
	    		    		// Builds an internal extractor to take care of the mandatory repeat count field
	    		    		Configuration crdConf = nodeConf.getSubConfiguration("Cardinality/*[name()='FixedLengthProperty' or name()='VariableLengthStringProperty']");
	    		    		// Both the cardinality field and the structure fields go through
	    		    		// createExtractor, so structure fields may themselves be
	    		    		// RepeatingStructure elements.
	    		    		this.cardinalityParser = createExtractor(crdConf);
	    					// Within an occurrence, fields are extracted in this array's order,
	    					// and each one starts where the previous one ended.
	    					Configuration[] nl = nodeConf.getSubConfigurations("StructureDef/*[name() != 'Description']");
	    					this.fldExtractors = new ArrayList(nl.length);
	    					for (int i = 0; i < nl.length; i++) {
					    		BinaryFieldExtractor currExtractor = createExtractor(nl[i]);
					    		this.fldExtractors.add(currExtractor);
	    					}
	    		    	}
	    		    	catch(Exception exc) {
	    		    		throw(new BinaryFieldException("Error while initializing BinaryFieldExtractor object: ", exc));
	    		    	}
	    			}
	    			
	    			public int extractField(int fullCurrStart) throws BinaryFieldException {
	    				
	    				int cardinality = 0;
	    				int currEndOffset = 0;
	
	    				// Parse cardinality
	    				this.cardinalityParser.setSourceBuffer(this.sourceBuffer);
	    				// The cardinality is read at the current position, or at its own
	    				// configured offset.
	    				currEndOffset = this.cardinalityParser.extractField(fullCurrStart);
	    				fullCurrStart = currEndOffset;
	    				
	    				try {
	    					// Numeric types give decimal strings that parse here. Values like
	    					// "3.0" from float, UInt32 values above Integer.MAX_VALUE and a
	    					// never-set null value all raise NumberFormatException.
	    					cardinality = Integer.parseInt((String)this.cardinalityParser.getTargetValue());
	    				}
	    				catch(NumberFormatException exc) {
	    					throw(new BinaryFieldException("Invalid cardinality field for a RepeatingStructure: " + exc, exc));
	    				}
	    				
	    				// If the extractor has been instructed to pick its 
	    				// input from the specified location in the source
	    				// buffer, do it (only once since it is assumed that
	    				// the physical layout is the same for each occurrence)
	    				
	    				if (this.sourceStartOffset != -1) {
	    					// This is applied after the cardinality is read, so only the first
	    					// occurrence starts at the fixed offset. The following occurrences
	    					// chain on from it.
	    					fullCurrStart = this.sourceStartOffset;
	    				}
	    				// Each occurrence is assumed to take at least one byte. Example: with 20
	    				// bytes left, a cardinality of 21 is rejected. The subtraction avoids
	    				// overflow.
	    				if ((cardinality > 0) &&
	    					((fullCurrStart < 0) || (cardinality > this.sourceBuffer.length - fullCurrStart))) {
	    					throw(new BinaryFieldException("Cardinality " + cardinality + " of RepeatingStructure " + this.targetName +
	    												   " exceeds the source buffer size"));
	    				}
	    				// A zero or negative cardinality yields an empty list. The returned offset
	    				// is then the one after the cardinality field.
	    				List valuesetList = new ArrayList();
	    				for (int i = 0; i < cardinality; i++) {
	    					// Values are keyed by target name, so a duplicate name keeps only the
	    					// later value in an occurrence.
	    					Map currValueset = new HashMap();
	    					for (Iterator iter = this.fldExtractors.iterator(); iter.hasNext(); ) {
	    						BinaryFieldExtractor currExtractor = (BinaryFieldExtractor)iter.next();
	    						// Setup extractor for current extraction
	    						currExtractor.setSourceBuffer(this.sourceBuffer);
	    						// Extract current field
	    						currEndOffset = currExtractor.extractField(fullCurrStart);
	    						// Advance to next position
	    						fullCurrStart = currEndOffset;
	    						// Store the extracted name/value pair in the current value set
	    						String currTargetName = currExtractor.getTargetName();
	    						Object currTargetValue = currExtractor.getTargetValue();
	    						currValueset.put(currTargetName, currTargetValue);
	    					}
	    					valuesetList.add(currValueset);
	    				}
	    				// Setup result value set
	    				this.targetValue = valuesetList;
	    				// Return offset reached after extraction
	    				return(currEndOffset);
	    			}
	    		};
	    	}
	    	else {
	    		// Any other type is not still supported
	    		throw(new BinaryFieldException("Unsupported field type: " + configNodeName));	
	    	}
	   		// A nested createExtractor call from within init is also wrapped by init's own catch.
	   		result.init(configNode);
    	}
    	catch(ConfigurationException exc) {
    		// The ConfigurationException cause is not attached here.
    		throw(new BinaryFieldException("Unsupported field type: " + configNodeName));
    	}
    	
    	return(result);	
    }
}
