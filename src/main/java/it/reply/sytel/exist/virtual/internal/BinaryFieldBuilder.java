/*
 * Produces the byte-array fields of an outgoing binary buffer. A factory chooses a concrete
 * builder from the configuration element's name and initializes it before returning it. Three
 * private builders are declared here: fixed-length typed values padded to a set width,
 * terminator-ended strings, and a constant run of one byte. Callers obtain a builder through
 * createBuilder and then call buildField. init must come first, because it allocates the field
 * array or sets the parameters that buildField reads.
 */
package it.reply.sytel.exist.virtual.internal;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.flowapp.util.binary.ByteArrayConverter;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Classe astratta utilizzata come base per la costruzione di campi di un buffer binario.
 * 
 */
public abstract class BinaryFieldBuilder 
{
	/**
	 * Codes for the target value type. In the fixed-length builder's init they are mapped from
	 * names such as "UInt16" or "double"; the variable-string builder always uses the STRING code.
	 */
	protected static final int TARGET_VALUE_TYPE_STRING = 0;
	protected static final int TARGET_VALUE_TYPE_UINT8  = 1;
	protected static final int TARGET_VALUE_TYPE_UINT16  = 2;
	protected static final int TARGET_VALUE_TYPE_UINT32  = 3;
	protected static final int TARGET_VALUE_TYPE_SHORT = 4;
	protected static final int TARGET_VALUE_TYPE_INT   = 5;
	protected static final int TARGET_VALUE_TYPE_LONG  = 6;
	protected static final int TARGET_VALUE_TYPE_FLOAT = 7;
	protected static final int TARGET_VALUE_TYPE_DOUBLE= 8;
	
	
	
	/**
	 * Inizializza il builder.
	 * 
	 * @param node il nodo di configurazione per il campo.
	 */
	public abstract void init(Configuration node) throws BinaryFieldException;
	
	
	/**
	 * Costruisce una rappresentazione binaria in formato array di byte del campo utilizzando l&apos;oggetto sorgente.
	 * 
	 * @return un array di byte contenente la rappresentazione binaria del campo.
	 */
	public abstract byte[] buildField() throws BinaryFieldException;
	
	
	/**
	 * Ritorna un BinaryFieldBuilder in base alle informazioni di configurazione contenute nel nodo passato come parametro.
	 * 
	 * @param node il nodo di configurazione.
	 * @return un oggetto BinaryFieldBuilder correttamente inizializzato.
	 * @throws BinaryFieldException se il tipo di campo non è supportato o l&apos;inizializzazione fallisce.
	 */
	public static BinaryFieldBuilder createBuilder(Configuration node) throws BinaryFieldException
	{
		BinaryFieldBuilder result = null;
		String configNodeName = "N/A";

		
		try {
			configNodeName = node.getName();
		}
		catch(ConfigurationException exc) {
			throw new BinaryFieldException("Error getting configuration node name", exc);
		}
		
		// creazione del builder in base al tipo di campo
		if(configNodeName.equals("FixedLengthField")) {
			result = new BinaryFixedLengthFieldBuilder();
		}
		else if(configNodeName.equals("VariableLengthStringField")) {
			result = new BinaryVariableStringFieldBuilder();
		}
		else if(configNodeName.equals("ByteValue")) {
			result = new BinaryByteFieldBuilder();			
		}
		else if(configNodeName.equals("RepeatedFieldSet")) {
			result = new BinaryRepeatedFieldSetBuilder();
		}
		else {
			throw new BinaryFieldException("Unsupported field type: " + configNodeName);
		}
				
		// inizializzazione dell'oggetto
		result.init(node);
		
		// restituzione dell'oggetto inizializzato
		return result;
	}
	
	
	private static class BinaryFixedLengthFieldBuilder extends BinarySingleFieldBuilder {
		private boolean alignLeft;
		private byte paddingCh;
		
		public void init(Configuration node) throws BinaryFieldException {
			try {
				bac = new ByteArrayConverter();
				sourceName = node.get("@source-ext-fld-name");
				targetCS = node.get("@target-charset");
				trim = node.getBoolean("@trim-source", false);
				truncateTo = node.getInteger("@truncate-to", -1);			
				skipLeft = getUnescapedSkipSequence(node.get("@skip-left", null));
				skipRight = getUnescapedSkipSequence(node.get("@skip-right", null));
				
				// When the attribute is absent, the JVM's native byte order is used, so numeric
				// output then depends on the host.
				String boStr = node.get("@target-byte-order");
				if(boStr != null) {
					if(boStr.equals("BE")) {
						targetBO = ByteOrder.BIG_ENDIAN;
					}
					else if(boStr.equals("LE")) {
						targetBO = ByteOrder.LITTLE_ENDIAN;
					}
					else throw new IllegalArgumentException("Unknown byte order: " + boStr);
				}
				else targetBO = ByteOrder.nativeOrder();
				
				String targetVTStr = node.get("@target-value-type");	    	   
				if(targetVTStr == null) {
					throw new IllegalArgumentException("target value type missing");
				}
				else {
					if(targetVTStr.equals("String")) {targetVT = TARGET_VALUE_TYPE_STRING;}
					else if(targetVTStr.equals("UInt8")) {targetVT = TARGET_VALUE_TYPE_UINT8;}
					else if(targetVTStr.equals("UInt16")) {targetVT = TARGET_VALUE_TYPE_UINT16;}
					else if(targetVTStr.equals("UInt32")) {targetVT = TARGET_VALUE_TYPE_UINT32;}
					else if(targetVTStr.equals("short")) {targetVT = TARGET_VALUE_TYPE_SHORT;}
					else if(targetVTStr.equals("int")) {targetVT = TARGET_VALUE_TYPE_INT;}
					else if(targetVTStr.equals("long")) {targetVT = TARGET_VALUE_TYPE_LONG;}
					else if(targetVTStr.equals("float")) {targetVT = TARGET_VALUE_TYPE_FLOAT;}
					else if(targetVTStr.equals("double")) {targetVT = TARGET_VALUE_TYPE_DOUBLE;}
					else throw new IllegalArgumentException("Unknown value type: " + targetVTStr);
				}

				int fldLen = node.getInteger("@target-length");
				// The padding byte is written in hex, and substring(2) drops the first two
				// characters without checking them. For example, "0x20" gives 0x20, and the
				// default "0x00" gives a zero byte.
				String pcValStr = node.get("@target-padding-byte", "0x00").substring(2);
				paddingCh = (byte)Integer.parseInt(pcValStr, 16);
				alignLeft = node.getBoolean("@target-align-left", false);
				// The array is allocated once and returned by every buildField call. A result kept
				// from an earlier call is overwritten by the next build.
				field = new byte[fldLen];
			}
			catch(Exception exc) {
				throw new BinaryFieldException("Error while initializing BinaryFieldBuilder object: ", exc);
			}												
		}

		public byte[] buildField() throws BinaryFieldException {
			adjustSourceValue();
			// Refilling with padding on each call keeps bytes from a longer earlier value from
			// remaining in the field.
			Arrays.fill(field, paddingCh);
			
			try {
				byte[] tmp = null;
				
				switch(targetVT) {
				case TARGET_VALUE_TYPE_STRING:
					try {
						// An unsupported charset is rethrown and surfaces as the cause of a
						// BinaryFieldException.
						tmp = (targetCS != null ? sourceValue.getBytes(targetCS) : sourceValue.getBytes());
					}
					catch(UnsupportedEncodingException exc) {
						throw exc;
					}
					break;
					
				case TARGET_VALUE_TYPE_UINT8:
					// The value is parsed as a short, so values from 128 to 255 are accepted
					// before they are converted to one octet.
					byte tmpb = ByteArrayConverter.convertUint8ToOctet(Short.parseShort(sourceValue));
					tmp = new byte[] {tmpb};
					break;
					
				case TARGET_VALUE_TYPE_UINT16:
					tmp = ByteArrayConverter.convertUint16ToWord(Integer.parseInt(sourceValue), targetBO);
					break;
					
				case TARGET_VALUE_TYPE_UINT32:
					tmp = ByteArrayConverter.convertUint32ToDWord(Long.parseLong(sourceValue), targetBO);
					break;
					
				case TARGET_VALUE_TYPE_SHORT:
					tmp = bac.convertJavaShortToWord(Short.parseShort(sourceValue), targetBO);
					break;
					
				case TARGET_VALUE_TYPE_INT:
					tmp = bac.convertJavaIntToDWord(Integer.parseInt(sourceValue), targetBO);
					break;
					
				case TARGET_VALUE_TYPE_LONG:
					tmp = bac.convertJavaLongToQWord(Long.parseLong(sourceValue), targetBO);
					break;
					
				case TARGET_VALUE_TYPE_FLOAT:
					tmp = bac.convertJavaFloatToDWord(Float.parseFloat(sourceValue), targetBO);
					break;
					
				case TARGET_VALUE_TYPE_DOUBLE:
					tmp = bac.convertJavaDoubleToQWord(Double.parseDouble(sourceValue), targetBO);
					break;
				}

				int valueLen = tmp.length;
				// A value that is too long is rejected, not truncated. For example, a 5-byte
				// string in a 4-byte field fails, and the catch below wraps the error.
				if(valueLen > field.length) {
					throw new ArrayIndexOutOfBoundsException("Generated field length (" + valueLen + ") is greater than expected fixed length (" + field.length + ")");
				}
				else {
					int startOffset = 0;
					if(!alignLeft) {
						// With right alignment, a 2-byte value in a 6-byte field starts at offset
						// 4, and bytes 0 to 3 keep the padding.
						startOffset = field.length - valueLen;
					}
					System.arraycopy(tmp, 0, field, startOffset, valueLen);
				}
			}
			catch(Exception exc) {
				throw new BinaryFieldException("Error while building Binary Field: ", exc);
			}
			
			return field;
		}
	}
	
	
	/**
	 * Emits the encoded string, optionally shortened, followed by one terminator byte, so the
	 * field length varies with the value.
	 */
	private static class BinaryVariableStringFieldBuilder extends BinarySingleFieldBuilder {
		private byte terminatorCh;
		private int targetMaxLen;
		
		public void init(Configuration node) throws BinaryFieldException {
			try {
				bac = new ByteArrayConverter();
				sourceName = node.get("@source-ext-fld-name");
				targetCS = node.get("@target-charset");
				trim = node.getBoolean("@trim-source", false);
				truncateTo = node.getInteger("@truncate-to", -1);			
				skipLeft = getUnescapedSkipSequence(node.get("@skip-left", null));
				skipRight = getUnescapedSkipSequence(node.get("@skip-right", null));
				targetVT = TARGET_VALUE_TYPE_STRING;
				
				targetMaxLen = node.getInteger("@target-max-length", -1);
				String tcValStr = node.get("@target-terminator-byte", "0x00").substring(2);
				terminatorCh = (byte)Integer.parseInt(tcValStr, 16);				
			}
			catch(Exception exc) {
				throw new BinaryFieldException("Error while initializing BinaryFieldBuilder object: ", exc);
			}												
		}

		public byte[] buildField() throws BinaryFieldException {
			adjustSourceValue();
			
			try {
				byte[] tmp = (targetCS != null ? sourceValue.getBytes(targetCS) : sourceValue.getBytes());
				int valueLen = tmp.length;
				
				// riduzione della lunghezza secondo targetMaxLen (se valorizzato)
				if(targetMaxLen != -1 && valueLen > targetMaxLen) {
					valueLen = targetMaxLen;
				}

				// costruzione del buffer risultato
				field = new byte[valueLen+1];
				System.arraycopy(tmp, 0, field, 0, valueLen);
				field[valueLen] = terminatorCh;
			}
			catch(Exception exc) {
				throw new BinaryFieldException("Error while building Binary Field: ", exc);
			}
			
			return field;
		}
	}
	

	private static class BinaryByteFieldBuilder extends BinarySingleFieldBuilder {
		public void init(Configuration node) throws BinaryFieldException {
			try {
				bac = new ByteArrayConverter();
				String valStr = node.get("@value").substring(2);
				int fldLen = node.getInteger("@occurrences");									
				byte val = (byte)Integer.parseInt(valStr, 16);
				
				field = new byte[fldLen];
				Arrays.fill(field, val);
			}
			catch(Exception exc) {
				throw new BinaryFieldException("Error while initializing BinaryFieldBuilder object: ", exc);
			}												
		}

		public byte[] buildField() throws BinaryFieldException {
			return field;
		}
	}
	
	
}
