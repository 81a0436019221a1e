/*
 * Static helpers for strings, numbers, dates and DOM node lists: case changes, padding,
 * word-wrapping text into fixed-width rows, locale-aware number reformatting, token lookup,
 * percentages and averages. The methods that return node lists create new nodes in one shared
 * static Document and collect them in a NodeListImpl. upperCase(NodeList) first clones each input
 * node into that document and then changes case in the copy, so the caller's nodes are left as
 * they were. Both node-building methods are synchronized on the class, so their uses of the shared
 * document run one at a time. The date helpers only pass layout strings through to DateUtils.
 */
package it.reply.sytel.flowapp.util.xml;

import it.reply.sytel.flowapp.util.txt.DateUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XSLTFunctions {

	/**
	 * Owner document for every node that cloneNode and rowMultiSplit create; it is built once when
	 * the class loads.
	 */
	private static Document document;
	
	static {
			try {
				DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();  
				document = documentBuilder.newDocument();
			}
			catch (Exception exc) {
				// A failure is only printed, so class loading still completes and document keeps
				// whatever value it had.
				exc.printStackTrace();
			}
	}

	/**
	 * Null items are skipped, so the result can be shorter than the input; a node type that
	 * cloneNode does not support throws IllegalArgumentException.
	 */
	public static synchronized NodeList upperCase(NodeList values) {
		NodeListImpl ret = new NodeListImpl();
		for (int i = 0; i < values.getLength(); i++) {
			Node node = values.item(i);
			if (node != null) {
				node = cloneNode(node);
				upperCasePriv(node);
				ret.add(node);
			}
		}
		return ret;
	}
	
	public static synchronized String upperCase(String str) {
    	return str.toUpperCase();
    }

	public static synchronized String lowerCase(String str) {
    	return str.toLowerCase();
    }

    /**
     * An index outside 0..length-1 returns the input unchanged; on an empty string every index is
     * out of range.
     */
    public static synchronized String upperCaseSingleChar(String str, int charIdx) {
    	int len = str.length();
    	if (charIdx < 0 || charIdx > len - 1) {
    		return str;
    	}
        StringBuffer buf = new StringBuffer(str);                       
        char c = str.charAt(charIdx);
        char cToUpper = Character.toUpperCase(c);
        buf.setCharAt(charIdx, cToUpper);
        return buf.toString();
    }

    /**
     * Symbols come from the locale and the pattern from format, so format(1234.5, "#,##0.00",
     * "it_IT") gives "1.234,50"; NaN yields an empty string.
     */
    public static synchronized String format(double number, String format, String localeStr) {
		Locale locale = createLocale(localeStr);
		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(locale);
		DecimalFormat decimalFormat = new DecimalFormat(format); 
		decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
		if (Double.isNaN(number)) {
			return "";
		}
		else {
			return decimalFormat.format(number);
		}
    }

    /**
     * Parses with the input pattern and locale, then reuses the double overload for output; if
     * parsing fails, the original text is returned as is.
     */
    public static synchronized String format(String numberStr, String inFormat, String outFormat, String inLocaleStr, 
    		String outLocaleStr) {
		Locale inLocale = createLocale(inLocaleStr);
		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(inLocale);
		DecimalFormat parser = new DecimalFormat(inFormat); 
		parser.setDecimalFormatSymbols(decimalFormatSymbols);
		Number number;
		try {
			number = parser.parse(numberStr);
		}
		catch (ParseException e) {
			return numberStr;
		}
		return format(number.doubleValue(), outFormat, outLocaleStr);
		
    }

    /**
     * Prepends width padding characters and keeps the last width characters, so leftFill("42", 5,
     * '0') builds "0000042" and returns "00042", and a longer string loses its leading characters.
     */
    public static synchronized String leftFill(String str, int width, char padding) {
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < width; i++) {
            buff.append(padding);
        }
        buff.append(str);
        
        return buff.substring(buff.length() - width);
    }
    
    /**
     * Appends width padding characters and keeps the first width, so rightFill("ab", 4, '-') gives
     * "ab--"; longer input is cut on the right.
     */
    public static synchronized String rightFill(String str, int width, char padding) {
        StringBuffer buff = new StringBuffer(str);
        for (int i = 0; i < width; i++) {
            buff.append(padding);
        }
        return buff.substring(0, width);
    }

    
    /**
     * tokenIdx must be 1 (or 2). If tokenIdx == 1 return first chunk, otherwise return second chunk.
     */
    public static synchronized String rowSplit(String str, int width, int tokenIdx) throws Exception {
        String first = null;
        String second = null;

        // The character at index width is the first one that does not fit; if it is whitespace,
        // the row can be cut there directly.
        int idx = width;

        if (str.length() <= width) {
            // the whole row fits, nothing to split
            first = str.trim();
            second = "";
        }
        else if (Character.isWhitespace( str.charAt(idx) ) == true) {
            first = str.substring(0, idx).trim();
            second = str.substring(idx).trim();

        }
        else {
            // we have to split on space immediately before width char
            for (; idx >= 0 && Character.isWhitespace( str.charAt(idx) ) == false; idx--) {
            }

            // No whitespace at or before width, e.g. "abcdefghij" with width 5, so the first word
            // cannot fit and no split is possible.
            if (idx < 0) {
                throw new Exception("First word in the row is longer than " + width);
            }

            // Example "hello world" with width 7: index 7 is 'o', the scan stops at the space at
            // 5, giving "hello" and "world".
            first = str.substring(0, idx).trim();
            second = str.substring(idx).trim();
        }

        // Leading spaces before the split point can trim the first chunk to nothing; this only
        // prints a warning.
        if (first.length() == 0) {
            System.out.println("[XSLTFunctions::rowSplit][WARN] - First row chunk is an empty string");
        }

        if (second.length() > width) {
            System.out.println("[XSLTFunctions::rowSplit][WARN] - Second row chunk is longer than " + width);
        }

        String result = null;
        switch (tokenIdx) {
            case (1): { result = first; break; }
            case (2): { result = second; break; }
            default: { throw new Exception("Invalid token index: " + tokenIdx); }
        }

        return result;
    }


    /**
     * Greedy word wrap on single spaces: each line takes as many words as fit in width.
     * lastNodeOnly 0 returns every line but the last, 1 returns only the last, and any other value
     * returns an empty list.
     */
    public static synchronized NodeList rowMultiSplit(String str, int width, int lastNodeOnly) throws Exception {

        NodeListImpl ret = new NodeListImpl();

        List<String> result = new ArrayList<String>();
        StringBuffer currline = new StringBuffer(); 
        // Runs of spaces produce no empty tokens, so they collapse to one space in the rebuilt
        // lines.
        StringTokenizer st = new StringTokenizer(str, " ");

        while (st.hasMoreTokens()) {
            String currToken = st.nextToken();

            if (currToken.length() > width) {
                String errmsg = "[XSLTFunctions::rowMultiSplit][ERROR] - Input string contains a single word longer than " +
                    width + " chars";
                System.out.println(errmsg);
                throw new Exception(errmsg);
            }
            else {
                // we have already verified that the single word length is valid
                int expectedlen = -1;

                // Example "aa bb cc dd" with width 5: "aa bb" is 5 and fits, adding "cc" would
                // make 8, so the line closes and the next one becomes "cc dd".
                if (currline.length() > 0) {
                    // add one to account for extra space
                    expectedlen = currline.length() + 1 + currToken.length();
                }
                else {
                    // there is no problem adding current token
                    expectedlen = currToken.length();
                }

                if (expectedlen > width) {

                    // must close current line
                    if (currline.length() > 0) {
                        // we are sure there is no "space" problem here
                        result.add(currline.toString());
                        // and we reset current line 
                        currline.delete(0, currline.length());
                    }

                    // anyway we are sure single word is short enough
                    currline.append(currToken);
                }
                else {
                    if (currline.length() > 0) {
                        currline.append(' ').append(currToken);
                    }
                    else {
                        // no problem adding single token
                        currline.append(currToken);
                    }
                }
            }
        }

        // Flushes the last open line; empty input leaves result empty and the method returns an
        // empty list.
        if (currline.length() > 0) {
            result.add(currline.toString());
        }

        Iterator<String> iter = result.iterator();
        while (iter.hasNext()) {
            String currtoken = iter.next();

            // hasNext tells whether the current line is the last one, which is what lastNodeOnly
            // selects on.
            if (iter.hasNext()) {
                if (lastNodeOnly == 0) {
                    Element tokennode = document.createElement("Token");
                    Text textnode = document.createTextNode(currtoken);
                    tokennode.appendChild(textnode);
                    ret.add(tokennode);
                }
            }
            else {
                if (lastNodeOnly == 1) {
                    Element tokennode = document.createElement("Token");
                    Text textnode = document.createTextNode(currtoken);
                    tokennode.appendChild(textnode);
                    ret.add(tokennode);
                }
            }
        }

        return ret;
    }

    
    public static synchronized String trim(String str) {
    	return str.trim();
    }

    public static String getCurrentXSDateTimeString() {
    	// The layout string is handed unchanged to DateUtils, which decides how it is rendered.
    	return DateUtils.nowToString("xs:dateTime");
    }

    public static String getCurrentISODateTimeString() {
    	return DateUtils.nowToString("yyyyMMddHHmmss");
    }

    public static String getCurrentDateTimeString(String layout) {
    	return DateUtils.nowToString(layout);
    }

	public static String getISODateTimeStringFromJavaTime(long time) {
		return DateUtils.dateToString(new Date(time), "yyyyMMddHHmmss");
	}

	public static String getISODateTimeStringFromFormattedDate(String dateStr, String layout) {
		return DateUtils.convertString(dateStr, layout, "yyyyMMddHHmmss");
	}

    public static String getXSDateTimeStringFromJavaTime(long time) {
    	return DateUtils.dateToString(new Date(time), "xs:dateTime");
    }

	public static String getXSDateTimeStringFromFormattedDate(String dateStr, String layout) {
		return DateUtils.convertString(dateStr, layout, "xs:dateTime");
	}

	public static String getFormattedDateFromFormattedDate(String dateStr, String inLayout, String outLayout) {
		return DateUtils.convertString(dateStr, inLayout, outLayout);
	}

    /**
     * Positions start at 1; returns null when there are fewer tokens than idx. Empty tokens are
     * skipped, so "a;b;;c" with idx 3 and ";" gives "c".
     */
    public static String getTokenByIndex(String str, int idx, String separators) {
    	if (idx < 1) {
    		throw new IllegalArgumentException("Token position must be greater than 1");
    	}
    	String result = null;
    	int count = 0;
    	StringTokenizer st = new StringTokenizer(str, separators);
    	while (st.hasMoreTokens()) {
    		String currToken = st.nextToken();
    		if (++count == idx) {
    			result = currToken;
    			break;
    		}
    	}
    	
    	return result;
    }

    public static int occurrencies(NodeList values) {
    	// A null list counts as zero.
    	return values != null ? values.getLength() : 0;
    }
    
    /**
     * Example 1 over 4 with ',' gives "25,0"; only the '.' in Double.toString output is swapped,
     * so a zero denominator gives "Infinity" or "NaN".
     */
    public static String calculatePercentage(double numerator, double denominator, char fpChar) {
    	double percentage = (numerator * 100.0d)/denominator;
    	return Double.toString(percentage).replace('.', fpChar);
    }

	/**
	 * Sums only non-empty text and CDATA values, accepting ',' as the decimal point, but divides
	 * by the count of all nodes, so "3", "4", "" gives 7 / 3 = 2.33, floored to 2. Non-numeric
	 * text throws NumberFormatException; no usable value gives 0.
	 */
	public static int meanValueAsInteger(NodeList values) {
	int result = 0;
	if (values != null && values.getLength() > 0) {
	int valuesNumber = values.getLength();
	double accumulator = 0.0d;
	boolean valuesFound = false;
	for (int i = 0; i < valuesNumber; i++) {
	Node currnode = values.item(i);
		if (currnode.getNodeType() == Node.TEXT_NODE || currnode.getNodeType() == Node.CDATA_SECTION_NODE) {
		String currValueStr = currnode.getNodeValue();
		if (currValueStr.length() > 0) {
		   valuesFound = true;	
	           accumulator += Double.parseDouble(currValueStr.replace(',','.'));
		}	
	    }
	}
 	if (valuesFound) {	
		double meanValue = accumulator / (valuesNumber * 1.0);
		double floorMeanValue = Math.floor(meanValue);
		result = (new Double(floorMeanValue)).intValue();
	}
	}
	return result;
	}

    /**
     * Literal, non-overlapping replacement from left to right: replace("aaa", "aa", "b") gives
     * "ba".
     */
    public static String replace(String str, String find, String replace) {
        int len = find.length();
        if (len == 0) {
            // an empty search string would never advance
            return str;
        }
        StringBuffer ret = new StringBuffer();
        int start = 0;
        for (int idx = str.indexOf(find); idx != -1; idx = str.indexOf(find, start)) {
            ret.append(str.substring(start, idx));
            ret.append(replace);
            start = idx + len;
        }

        ret.append(str.substring(start));

        return ret.toString();
    }

    /**
     * Maps the accented vowels named in the comments to the plain letter followed by an
     * apostrophe, and the marked space character to a normal space; everything else is copied
     * unchanged.
     */
    public static String replaceLatin1Chars(String str) {
        StringBuffer ret = new StringBuffer();

        for (int i = 0; i < str.length(); i++) {
            char currChar = str.charAt(i);
            // Characters above 0xFF become 0, which matches no case and so falls through to a
            // plain copy.
            byte currbyte = currChar <= 0xFF ? (byte)currChar : 0;

            switch (currbyte) {
                case -32:   { ret.append('a'); ret.append('\''); break; }  // à
                case -24:   { ret.append('e'); ret.append('\''); break; }  // è
                case -23:   { ret.append('e'); ret.append('\''); break; }  // é
                case -20:   { ret.append('i'); ret.append('\''); break; }  // ì
                case -14:   { ret.append('o'); ret.append('\''); break; }  // ò
                case -7:    { ret.append('u'); ret.append('\''); break; }  // ù
                case -64:   { ret.append('A'); ret.append('\''); break; }  // À
                case -56:   { ret.append('E'); ret.append('\''); break; }  // È
                case -55:   { ret.append('E'); ret.append('\''); break; }  // É
                case -52:   { ret.append('I'); ret.append('\''); break; }  // Ì
                case -46:   { ret.append('O'); ret.append('\''); break; }  // Ò
                case -39:   { ret.append('U'); ret.append('\''); break; }  // Ù
                case -96:   { ret.append(' '); break; }  // <NBS>
                default:    { ret.append(currChar);  break; }
            }
        }

        return ret.toString();
    }

	//Private methods
	private static void upperCasePriv(Node node) {
		if (node == null) {
			return;
		}
		try {
			// Only attribute, text and CDATA values are upper-cased; for other nodes the walk goes
			// into child nodes, which in DOM do not include an element's attributes, so those keep
			// their case.
			switch (node.getNodeType()) {
				case Node.ATTRIBUTE_NODE:
				case Node.TEXT_NODE:
				case Node.CDATA_SECTION_NODE:
					String nodeValue = node.getNodeValue();
					if (nodeValue != null) {
						node.setNodeValue(nodeValue.toUpperCase());
					}
					break;
	
				default: 
					for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
						upperCasePriv(child);
					}
					break;
			}
		}
		catch (Throwable exc) {
			// Any error is printed and the walk stops, leaving the node partly upper-cased.
			exc.printStackTrace();
		}
	}

	private static Node cloneNode(Node node) {
		if (node == null) {
			return null;
		}
		
		// Each supported type is rebuilt in the shared document by name and value, so the copy can
		// be attached to nodes that document creates.
		switch (node.getNodeType()) {
			case Node.COMMENT_NODE:
				return document.createComment(node.getNodeValue());

			case Node.ATTRIBUTE_NODE:
				Attr attr = document.createAttribute(node.getNodeName());
				attr.setNodeValue(node.getNodeValue());
				return attr;

			case Node.CDATA_SECTION_NODE:
				return document.createCDATASection(node.getNodeValue());

			case Node.DOCUMENT_FRAGMENT_NODE:
				DocumentFragment fragment = document.createDocumentFragment();
				return cloneChildren(node, fragment);

			case Node.ELEMENT_NODE:
				Element element = document.createElement(node.getNodeName());
				return cloneChildren(node, element);

			case Node.TEXT_NODE:
				return document.createTextNode(node.getNodeValue());

			case Node.ENTITY_REFERENCE_NODE:
			case Node.DOCUMENT_NODE:
			case Node.DOCUMENT_TYPE_NODE:
			case Node.ENTITY_NODE:
			case Node.NOTATION_NODE:
			case Node.PROCESSING_INSTRUCTION_NODE:
			default:
				throw new IllegalArgumentException("Not implemented. Node type: " + node.getNodeType());
		}
	}

	/**
	 * Copies children first and then attributes; a fragment has no attribute map, so the cast to
	 * Element only happens for elements.
	 */
	private static Node cloneChildren(Node original, Node clone) {
		for (Node child = original.getFirstChild(); child != null; child = child.getNextSibling()) {
			clone.appendChild(cloneNode(child));
		}
		
		NamedNodeMap map = original.getAttributes();
		for (int i = 0; map != null && i < map.getLength(); i++) {
			((Element) clone).setAttributeNode((Attr) cloneNode(map.item(i)));
		}
			 
		return clone;
	}

	/**
	 * A null locale string means the JVM default; otherwise the string is split on '_' into
	 * language, country and variant, so "it_IT" gives language "it" and country "IT".
	 */
	private static Locale createLocale(String localeStr) {
        if (localeStr == null) {
            return Locale.getDefault();
        }
		
		String language = null;
		String country = null;
		String variant = null;
		String parts[] = localeStr.split("_");
		if (parts.length > 0) {
			language = parts[0];
		}
		if (parts.length > 1) {
			country = parts[1];
		}
		if (parts.length > 2) {
			variant = parts[2];
		}
		
		if (variant != null) {
			return new Locale(language, country, variant);
		}
		if (country != null) {
			return new Locale(language, country);
		}
		if (language != null) {
			return new Locale(language);
		}
        
		return Locale.getDefault();

	}

}
