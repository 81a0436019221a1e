package it.reply.sytel.exist.virtual.internal;

import it.reply.sytel.flowapp.util.binary.ByteArrayConverter;

import java.nio.ByteOrder;

abstract class BinarySingleFieldBuilder extends BinaryFieldBuilder {
    
    protected ByteArrayConverter bac;    
    protected String  sourceName;
    protected String  sourceValue;

	protected byte[]    field;

    protected ByteOrder targetBO;

    protected String targetCS;
    protected int    targetVT;

	protected boolean trim;
    protected int     truncateTo;
    protected String  skipLeft;
    protected String  skipRight;
    
    public void setSourceValue(String srcValue) {
    	this.sourceValue = srcValue;    	
    }

    public String getSourceName() {
    	return(this.sourceName);
    }
    
    /**
     * sourceValue must be non-null. trim overrides skipLeft and skipRight. Truncation is applied
     * after either.
     */
    protected void adjustSourceValue() {
    	if (this.trim) {
			this.sourceValue = this.sourceValue.trim();
    	}
    	else {
    		// If given, strip left and/or right the specified sequences
    		int startIdx = 0;
			int endIdx   = this.sourceValue.length();

			boolean doSkipLeft  = (this.skipLeft  != null) && (this.skipLeft.length()  > 0);
			boolean doSkipRight = (this.skipRight != null) && (this.skipRight.length() > 0);
			
			// This is a kind of "ltrim" which works on a delimited charset
			if (doSkipLeft) {
				for (int i = 0; i < this.sourceValue.length(); i++) {
					char c = this.sourceValue.charAt(i);
					if (this.skipLeft.indexOf(c) == -1) {
						break;
					}
					else {
						startIdx++;
					}
				}
			}
			// This is a kind of "rtrim" which works on a delimited charset
			if (doSkipRight) {
				// The right scan stops at startIdx, so a value made entirely of skip characters
				// becomes empty. Example: skipLeft "0" and skipRight " " turn "007 " into "7".
				for (int i = this.sourceValue.length() - 1; i >= startIdx; i--) {
					char c = this.sourceValue.charAt(i);
					if (this.skipRight.indexOf(c) == -1) {
						break;
					}
					else {
						endIdx--;
					}
				}
			}
			if (doSkipLeft || doSkipRight) {
				this.sourceValue = this.sourceValue.substring(startIdx, endIdx);
			}
    	}

    	// If the related target field value is a string, and a truncation length has been
    	// set, truncate the source string to the desired value (this feature makes sense
    	// only for string I/O data types)
    	if ((this.truncateTo > -1) && (this.targetVT == 0) && 
	    	(this.sourceValue.length() > this.truncateTo)) {
			this.sourceValue = this.sourceValue.substring(0, this.truncateTo);
    	}
    }
    
    /**
     * Handles \b, \f, \n, \r and \t. An unknown escape keeps the backslash, and the next character
     * is copied on the following pass. A trailing backslash is kept. Input without a backslash,
     * including null, is returned as is.
     */
    protected String getUnescapedSkipSequence(String skipSequence) {
    	
    	String result = null;
    	if ((skipSequence != null) && (skipSequence.length() > 0) && (skipSequence.indexOf('\\') != -1)) {
    		// Allocate a string buffer to hold the unescaped sequence
    		StringBuffer tmp = new StringBuffer();
    		for (int i = 0; i < skipSequence.length(); i++) {
    			char c = skipSequence.charAt(i);
    			if ((c == '\\') && (i != skipSequence.length() - 1)) {
    				char d = skipSequence.charAt(i + 1);
    				switch (d) {
	    				case 'b': {
	    					tmp.append('\b');
	    					i++;
	    					break;
	    				}
	    				case 'f': {
	    					tmp.append('\f');
	    					i++;
	    					break;
	    				}
	    				case 'n': {
	    					tmp.append('\n');
	    					i++;
	    					break;
	    				}
	    				case 'r': {
	    					tmp.append('\r');
	    					i++;
	    					break;
	    				}
	    				case 't': {
	    					tmp.append('\t');
	    					i++;
	    					break;
	    				}
	    				default: {
	    					tmp.append(c);
							// Unknown escape, the backslash is kept as is
							break;
	    				}
    				}
    			}
    			else {
    				tmp.append(c);
    			}
    		}

    		result = tmp.toString();
    	} 
    	else {
    		result =  skipSequence;
    	}

    	return(result);
    }
}
