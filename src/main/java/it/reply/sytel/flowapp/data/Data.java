package it.reply.sytel.flowapp.data;

import it.reply.sytel.flowapp.util.txt.DateUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;

/**
 * Basic data container modeled on HashMap. Each entry is a pair &lt;name, value&gt; so field values can be retrieved, knowing field name. Generic Java Object values are managed. Data can be single (scalar) or list (vector) container. Scalar types are: Boolean, Short, Integer, Long, Float, Double, Date, byte[], Serializable. Vector types are lists of
 * Boolean, Short, Integer, Long, Float, Double, Date or String
 */
public class Data implements Serializable {
	/**
	 * Serialized instances depend on this value. Changing it makes previously serialized Data
	 * unreadable.
	 */
	private static final long serialVersionUID = 4233246754476387707L;

	/**
	 * Data fields types
	 */
	public enum Types {
		/**
		 * The order of the constants matters: every scalar type must come before BOOLEAN_L and
		 * every list type from BOOLEAN_L on, because isScalarType and isVectorType compare
		 * ordinals against BOOLEAN_L. Placing a new scalar constant after BOOLEAN_L would make it
		 * count as a vector.
		 */
		BOOLEAN, SHORT, INTEGER, LONG, FLOAT, DOUBLE, DATE, BYTES, SOBJECT, STRING, BOOLEAN_L, SHORT_L, INTEGER_L, LONG_L, FLOAT_L, DOUBLE_L, DATE_L, STRING_L
	};

	private Map<String, Object> fieldsMap;
	private Map<String, Types> typesMap;

	/**
	 * Default constructor
	 */
	public Data() {
		// do nothing
	}

	/**
	 * Copy constructor: copies field and type maps, values are shared
	 */
	public Data(Data d) {
		// This is a shallow copy. Both maps are new, but mutable values such as byte arrays, Dates
		// and Lists are shared with d, so changing one of them is visible through both instances.
		this();
		if (d.fieldsMap != null) {
			this.fieldsMap = getFields();
			this.fieldsMap.putAll(d.fieldsMap);
		}
		if (d.typesMap != null) {
			this.typesMap = getTypes();
			this.typesMap.putAll(d.typesMap);
		}
	}

	/**
	 * Retrieve type by field name
	 * 
	 * @param name
	 *            field name
	 * @return field type or null if reference name is wrong
	 */
	public Types getFieldType(String name) {
		// The value map is checked first, so a name with no value gives null even if a stale type
		// were present.
		Types result = null;
		if (internalGetField(name) != null) {
			result = internalGetType(name);
		}
		return result;
	}

	/**
	 * Verify if field type is scalar (not list)
	 * 
	 * @param type
	 *            field type
	 * @return true if scalar, false otherwise
	 */
	public static boolean isScalarType(Types type) {
		// Scalar means any ordinal below BOOLEAN_L, so STRING counts as scalar even though it
		// follows SOBJECT. A null type throws NullPointerException here.
		return type.ordinal() < Types.BOOLEAN_L.ordinal();
	}

	/**
	 * Verify if field by name is scalar (not list)
	 * 
	 * @param name
	 *            field name
	 * @return true if scalar, false otherwise
	 */
	public boolean isScalarType(String name) {
		// An unknown name gives false here and in isVectorType, so a missing field is neither
		// scalar nor vector.
		boolean result = false;
		if (internalGetField(name) != null) {
			Types type = internalGetType(name);
			result = isScalarType(type);
		}
		return result;
	}

	/**
	 * Verify if field type is vector (list)
	 * 
	 * @param type
	 *            field type
	 * @return true if vector, false otherwise
	 */
	public static boolean isVectorType(Types type) {
		// This is the exact complement of isScalarType. Every non-null type is either scalar or
		// vector, never both.
		return type.ordinal() >= Types.BOOLEAN_L.ordinal();
	}

	/**
	 * Verify if field by name is vector (list)
	 * 
	 * @param name
	 *            field name
	 * @return true if vector, false otherwise
	 */
	public boolean isVectorType(String name) {
		boolean result = false;
		if (internalGetField(name) != null) {
			Types type = internalGetType(name);
			result = isVectorType(type);
		}
		return result;
	}

	/**
	 * Retrieve Object field value by name. This DOES NOT clone value: it returns a reference to the contained Object
	 * 
	 * @param name
	 *            field name
	 * @return object instance
	 */
	public Object getField(String name) {
		return internalGetField(name);
	}

	/**
	 * Retrieve String field value by name. This DOES NOT clone value: it returns a reference to the contained String
	 * 
	 * @param name
	 *            field name
	 * @return String instance
	 */
	public String getStringField(String name) {
		// A name whose stored type differs from the requested one gives null rather than an
		// exception. The same holds for every typed getter below. The getNumericFieldAs* methods
		// instead throw on non-numeric types.
		String result = null;
		Object value = internalGetField(name);
		if (value != null) {
			Types type = internalGetType(name);
			if (type != null && type == Types.STRING) {
				result = (String) value;
			}
		}
		return result;
	}

	/**
	 * Retrieve Boolean field value by name. This DOES NOT clone value: it returns a reference to the contained Boolean
	 * 
	 * @param name
	 *            field name
	 * @return Boolean instance
	 */
	public Boolean getBooleanField(String name) {
		Boolean result = null;
		Object value = internalGetField(name);
		if (value != null) {
			Types type = internalGetType(name);
			if (type != null && type == Types.BOOLEAN) {
				result = (Boolean) value;
			}
		}
		return result;
	}

	/**
	 * Retrieve Short field value by name. This DOES NOT clone value: it returns a reference to the contained Short
	 * 
	 * @param name
	 *            field name
	 * @return Short instance
	 */
	public Short getShortField(String name) {
		Short result = null;
		Object value = internalGetField(name);
		if (value != null) {
			Types type = internalGetType(name);
			if (type != null && type == Types.SHORT) {
				result = (Short) value;
			}
		}
		return result;
	}

	/**
	 * Retrieve Integer field value by name. This DOES NOT clone value: it returns a reference to the contained Integer
	 * 
	 * @param name
	 *            field name
	 * @return Integer instance
	 */
	public Integer getIntegerField(String name) {
		Integer result = null;
		Object value = internalGetField(name);
		if (value != null) {
			Types type = internalGetType(name);
			if (type != null && type == Types.INTEGER) {
				result = (Integer) value;
			}
		}
		return result;
	}

	/**
	 * Retrieve Long field value by name. This DOES NOT clone value: it returns a reference to the contained Long
	 * 
	 * @param name
	 *            field name
	 * @return Long instance
	 */
	public Long getLongField(String name) {
		Long result = null;
		Object value = internalGetField(name);
		if (value != null) {
			Types type = internalGetType(name);
			if (type != null && type == Types.LONG) {
				result = (Long) value;
			}
		}
		return result;
	}

	/**
	 * Retrieve Float field value by name. This DOES NOT clone value: it returns a reference to the contained Float
	 * 
	 * @param name
	 *            field name
	 * @return Float instance
	 */
	public Float getFloatField(String name) {
		Float result = null;
		Object value = internalGetField(name);
		if (value != null) {
			Types type = internalGetType(name);
			if (type != null && type == Types.FLOAT) {
				result = (Float) value;
			}
		}
		return result;
	}

	/**
	 * Retrieve Double field value by name. This DOES NOT clone value: it returns a reference to the contained Double
	 * 
	 * @param name
	 *            field name
	 * @return Double instance
	 */
	public Double getDoubleField(String name) {
		Double result = null;
		Object value = internalGetField(name);
		if (value != null) {
			Types type = internalGetType(name);
			if (type != null && type == Types.DOUBLE) {
				result = (Double) value;
			}
		}
		return result;
	}

	/**
	 * Retrieve Date field value by name. This DOES NOT clone value: it returns a reference to the contained Date
	 * 
	 * @param name
	 *            field name
	 * @return Date instance
	 */
	public Date getDateField(String name) {
		Date result = null;
		Object value = internalGetField(name);
		if (value != null) {
			Types type = internalGetType(name);
			if (type != null && type == Types.DATE) {
				result = (Date) value;
			}
		}
		return result;
	}

	/**
	 * Retrieve byte array field value by name. This DOES NOT clone value: it returns a reference to the contained bytes array
	 * 
	 * @param name
	 *            field name
	 * @return byte array instance
	 */
	public byte[] getBytesField(String name) {
		byte[] result = null;
		Object value = internalGetField(name);
		if (value != null) {
			Types type = internalGetType(name);
			if (type != null && type == Types.BYTES) {
				result = (byte[]) value;
			}
		}
		return result;
	}

	/**
	 * Retrieve Serializable field value by name. This DOES NOT clone value: it returns a reference to the contained Object
	 * 
	 * @param name
	 *            field name
	 * @return Serializable instance
	 */
	public Serializable getSerializableField(String name) {
		Serializable result = null;
		Object value = internalGetField(name);
		if (value != null) {
			Types type = internalGetType(name);
			if (type != null && type == Types.SOBJECT) {
				result = (Serializable) value;
			}
		}
		return result;
	}

	/**
	 * Retrieve List&lt;String&gt; field value by name. This DOES NOT clone value: it returns a reference to the contained List
	 * 
	 * @param name
	 *            field name
	 * @return List&lt;String&gt; instance
	 */
	public List<String> getStringListField(String name) {
		List<String> result = null;
		Object value = internalGetField(name);
		if (value != null) {
			Types type = internalGetType(name);
			if (type != null && type == Types.STRING_L) {
				// The list cast is unchecked. The element type is guaranteed only by the itemType
				// given to setListField, and a mismatch would surface later as ClassCastException
				// on element access.
				result = (List<String>) value;
			}
		}
		return result;
	}

	/**
	 * Retrieve List&lt;Boolean&gt; field value by name. This DOES NOT clone value: it returns a reference to the contained List
	 * 
	 * @param name
	 *            field name
	 * @return List&lt;Boolean&gt; instance
	 */
	public List<Boolean> getBooleanListField(String name) {
		List<Boolean> result = null;
		Object value = internalGetField(name);
		if (value != null) {
			Types type = internalGetType(name);
			if (type != null && type == Types.BOOLEAN_L) {
				result = (List<Boolean>) value;
			}
		}
		return result;
	}

	/**
	 * Retrieve List&lt;Short&gt; field value by name. This DOES NOT clone value: it returns a reference to the contained List
	 * 
	 * @param name
	 *            field name
	 * @return List&lt;Short&gt; instance
	 */
	public List<Short> getShortListField(String name) {
		List<Short> result = null;
		Object value = internalGetField(name);
		if (value != null) {
			Types type = internalGetType(name);
			if (type != null && type == Types.SHORT_L) {
				result = (List<Short>) value;
			}
		}
		return result;
	}

	/**
	 * Retrieve List&lt;Integer&gt; field value by name. This DOES NOT clone value: it returns a reference to the contained List
	 * 
	 * @param name
	 *            field name
	 * @return List&lt;Integer&gt; instance
	 */
	public List<Integer> getIntegerListField(String name) {
		List<Integer> result = null;
		Object value = internalGetField(name);
		if (value != null) {
			Types type = internalGetType(name);
			if (type != null && type == Types.INTEGER_L) {
				result = (List<Integer>) value;
			}
		}
		return result;
	}

	/**
	 * Retrieve List&lt;Long&gt; field value by name. This DOES NOT clone value: it returns a reference to the contained List
	 * 
	 * @param name
	 *            field name
	 * @return List&lt;Long&gt; instance
	 */
	public List<Long> getLongListField(String name) {
		List<Long> result = null;
		Object value = internalGetField(name);
		if (value != null) {
			Types type = internalGetType(name);
			if (type != null && type == Types.LONG_L) {
				result = (List<Long>) value;
			}
		}
		return result;
	}

	/**
	 * Retrieve List&lt;Float&gt; field value by name. This DOES NOT clone value: it returns a reference to the contained List
	 * 
	 * @param name
	 *            field name
	 * @return List&lt;Float&gt; instance
	 */
	public List<Float> getFloatListField(String name) {
		List<Float> result = null;
		Object value = internalGetField(name);
		if (value != null) {
			Types type = internalGetType(name);
			if (type != null && type == Types.FLOAT_L) {
				result = (List<Float>) value;
			}
		}
		return result;
	}

	/**
	 * Retrieve List&lt;Double&gt; field value by name. This DOES NOT clone value: it returns a reference to the contained List
	 * 
	 * @param name
	 *            field name
	 * @return List&lt;Double&gt; instance
	 */
	public List<Double> getDoubleListField(String name) {
		List<Double> result = null;
		Object value = internalGetField(name);
		if (value != null) {
			Types type = internalGetType(name);
			if (type != null && type == Types.DOUBLE_L) {
				result = (List<Double>) value;
			}
		}
		return result;
	}

	/**
	 * Retrieve List&lt;Date&gt; field value by name. This DOES NOT clone value: it returns a reference to the contained List
	 * 
	 * @param name
	 *            field name
	 * @return List&lt;Date&gt; instance
	 */
	public List<Date> getDateListField(String name) {
		List<Date> result = null;
		Object value = internalGetField(name);
		if (value != null) {
			Types type = internalGetType(name);
			if (type != null && type == Types.DATE_L) {
				result = (List<Date>) value;
			}
		}
		return result;
	}

	/**
	 * Retrieve generic Number field value by name. Cast is done to Short type, if possible
	 * 
	 * @param name
	 *            field name
	 * @return field value converted to Short
	 */
	public Short getNumericFieldAsShort(String name) {
		// Narrowing keeps only the low 16 bits. For example, Integer 70000 becomes 4464, which is
		// 70000 minus 65536. Float and Double values are truncated toward zero, so 3.9 becomes 3.
		Short result = null;
		Object value = internalGetField(name);
		if (value != null) {
			Types type = internalGetType(name);
			// Types other than the five numeric ones, including lists and STRING, throw
			// IllegalArgumentException. A missing field returns null.
			switch (type) {
			case SHORT:
				result = (Short) value;
				break;
			case INTEGER:
				result = ((Integer) value).shortValue();
				break;
			case LONG:
				result = ((Long) value).shortValue();
				break;
			case FLOAT:
				result = ((Float) value).shortValue();
				break;
			case DOUBLE:
				result = ((Double) value).shortValue();
				break;
			default:
				throw new IllegalArgumentException("Field '" + name + "' is NOT a java.lang.Number [" + type + "]");
			}
		}
		return result;
	}

	/**
	 * Retrieve generic Number field value by name. Cast is done to Integer type, if possible
	 * 
	 * @param name
	 *            field name
	 * @return field value converted to Integer
	 */
	public Integer getNumericFieldAsInteger(String name) {
		Integer result = null;
		Object value = internalGetField(name);
		if (value != null) {
			Types type = internalGetType(name);
			switch (type) {
			case SHORT:
				result = ((Short) value).intValue();
				break;
			case INTEGER:
				result = (Integer) value;
				break;
			case LONG:
				// Long values outside the int range wrap around. Fractional values truncate, and
				// NaN becomes 0.
				result = ((Long) value).intValue();
				break;
			case FLOAT:
				result = ((Float) value).intValue();
				break;
			case DOUBLE:
				result = ((Double) value).intValue();
				break;
			default:
				throw new IllegalArgumentException("Field '" + name + "' is NOT a java.lang.Number [" + type + "]");
			}
		}
		return result;
	}

	/**
	 * Retrieve generic Number field value by name. Cast is done to Long type, if possible
	 * 
	 * @param name
	 *            field name
	 * @return field value converted to Long
	 */
	public Long getNumericFieldAsLong(String name) {
		Long result = null;
		Object value = internalGetField(name);
		if (value != null) {
			Types type = internalGetType(name);
			switch (type) {
			case SHORT:
				result = ((Short) value).longValue();
				break;
			case INTEGER:
				result = ((Integer) value).longValue();
				break;
			case LONG:
				result = (Long) value;
				break;
			case FLOAT:
				result = ((Float) value).longValue();
				break;
			case DOUBLE:
				result = ((Double) value).longValue();
				break;
			default:
				throw new IllegalArgumentException("Field '" + name + "' is NOT a java.lang.Number [" + type + "]");
			}
		}
		return result;
	}

	/**
	 * Retrieve generic Number field value by name. Cast is done to Float type, if possible
	 * 
	 * @param name
	 *            field name
	 * @return field value converted to Float
	 */
	public Float getNumericFieldAsFloat(String name) {
		Float result = null;
		Object value = internalGetField(name);
		if (value != null) {
			Types type = internalGetType(name);
			switch (type) {
			case SHORT:
				result = ((Short) value).floatValue();
				break;
			case INTEGER:
				result = ((Integer) value).floatValue();
				break;
			case LONG:
				// float has a 24-bit mantissa, so Long or Integer values above 16777216 may be
				// rounded. For example, 16777217 becomes 16777216.0.
				result = ((Long) value).floatValue();
				break;
			case FLOAT:
				result = (Float) value;
				break;
			case DOUBLE:
				result = ((Double) value).floatValue();
				break;
			default:
				throw new IllegalArgumentException("Field '" + name + "' is NOT a java.lang.Number [" + type + "]");
			}
		}
		return result;
	}

	/**
	 * Retrieve generic Number field value by name. Cast is done to Double type, if possible
	 * 
	 * @param name
	 *            field name
	 * @return field value converted to Double
	 */
	public Double getNumericFieldAsDouble(String name) {
		Double result = null;
		Object value = internalGetField(name);
		if (value != null) {
			Types type = internalGetType(name);
			switch (type) {
			case SHORT:
				result = ((Short) value).doubleValue();
				break;
			case INTEGER:
				result = ((Integer) value).doubleValue();
				break;
			case LONG:
				result = ((Long) value).doubleValue();
				// A long beyond 2^53 may lose its low digits when widened to double.
				break;
			case FLOAT:
				result = ((Float) value).doubleValue();
				break;
			case DOUBLE:
				result = (Double) value;
				break;
			default:
				throw new IllegalArgumentException("Field '" + name + "' is NOT a java.lang.Number [" + type + "]");
			}
		}
		return result;
	}

	/**
	 * Retrieve Date field value by name formatted with specified layout.
	 * 
	 * @param name
	 *            field name
	 * @param layout
	 *            output format
	 * @return Formatted date as a String
	 */
	public String getDateFieldWithLayout(String name, String layout) {
		String result = null;
		Object value = internalGetField(name);
		if (value != null) {
			Types type = internalGetType(name);
			// Only DATE is accepted. Other types throw, and a missing field returns null.
			switch (type) {
			case DATE:
				result = DateUtils.dateToString((Date) value, layout);
				break;
			default:
				throw new IllegalArgumentException("Field '" + name + "' is NOT a java.util.Date [" + type + "]");
			}
		}
		return result;
	}

	/**
	 * Retrieve byte array field value by name in Base64 format
	 * 
	 * @param name
	 *            field name
	 * @return String instance containing field value in Base64 format
	 */
	public String getBytesFieldAsBase64(String name) {
		String result = null;
		Object value = internalGetField(name);
		if (value != null) {
			Types type = internalGetType(name);
			switch (type) {
			case BYTES:
				try {
					// Base64 output is plain ASCII, so decoding it as UTF-8 is exact. The
					// exception cannot occur because every JVM supports UTF-8.
					result = new String(Base64.encodeBase64((byte[]) value), "UTF-8");
				} catch (UnsupportedEncodingException exc) {
					// this CAN'T happen
					throw new RuntimeException("This should NOT happen", exc);
				}
				break;
			default:
				throw new IllegalArgumentException("Field '" + name + "' is NOT a byte array [" + type + "]");
			}
		}
		return result;
	}

	/**
	 * Retrieve field value as String
	 * 
	 * @param name
	 *            field name
	 * @return String instance containing field value formatted as String (for date: xs:dateTime, bytes: base64)
	 */
	public String getFieldAsString(String name) {
		String result = null;
		Object value = internalGetField(name);
		if (value != null) {
			Types type = internalGetType(name);
			// The switch has no default because every Types constant has a case. A constant added
			// to the enum would otherwise fall through and leave the result null.
			switch (type) {
			case SHORT:
			case INTEGER:
			case LONG:
			case FLOAT:
			case DOUBLE:
			case BOOLEAN:
			case SOBJECT:
				result = value.toString();
				break;
			case DATE:
				// Dates use the fixed layout "xs:dateTime", which DateUtils interprets.
				result = DateUtils.dateToString((Date) value, "xs:dateTime");
				break;
			case BYTES:
				try {
					result = new String(Base64.encodeBase64((byte[]) value), "UTF-8");
				} catch (UnsupportedEncodingException exc) {
					// this CAN'T happen
					throw new RuntimeException("This should NOT happen", exc);
				}
				break;
			case STRING:
				result = (String) value;
				break;
			case STRING_L:
				// Lists are encoded by DataVectorFieldCodec, which receives the type so it can
				// format items of that kind.
				result = DataVectorFieldCodec.encode((List<String>) value, type);
				break;
			case BOOLEAN_L:
				result = DataVectorFieldCodec.encode((List<Boolean>) value, type);
				break;
			case SHORT_L:
				result = DataVectorFieldCodec.encode((List<Short>) value, type);
				break;
			case INTEGER_L:
				result = DataVectorFieldCodec.encode((List<Integer>) value, type);
				break;
			case LONG_L:
				result = DataVectorFieldCodec.encode((List<Long>) value, type);
				break;
			case FLOAT_L:
				result = DataVectorFieldCodec.encode((List<Float>) value, type);
				break;
			case DOUBLE_L:
				result = DataVectorFieldCodec.encode((List<Double>) value, type);
				break;
			case DATE_L:
				result = DataVectorFieldCodec.encode((List<Date>) value, type);
				break;
			}
		}
		return result;
	}

	/**
	 * Set field value as String
	 * 
	 * @param name
	 *            field name
	 * @param value
	 *            field value
	 * @throws IllegalArgumentException
	 *             if value is null
	 */
	public void setField(String name, String value) throws IllegalArgumentException {
		// Only the value is checked. A null name is accepted as a HashMap key. The value and type
		// are written together so that both maps always hold the same names.
		checkNull(name, value);
		getFields().put(name, value);
		getTypes().put(name, Types.STRING);
	}

	/**
	 * Set field value as Boolean
	 * 
	 * @param name
	 *            field name
	 * @param value
	 *            field value
	 * @throws IllegalArgumentException
	 *             if value is null
	 */
	public void setField(String name, Boolean value) throws IllegalArgumentException {
		checkNull(name, value);
		getFields().put(name, value);
		getTypes().put(name, Types.BOOLEAN);
	}

	/**
	 * Set field value as Short
	 * 
	 * @param name
	 *            field name
	 * @param value
	 *            field value
	 * @throws IllegalArgumentException
	 *             if value is null
	 */
	public void setField(String name, Short value) throws IllegalArgumentException {
		checkNull(name, value);
		getFields().put(name, value);
		getTypes().put(name, Types.SHORT);
	}

	/**
	 * Set field value as Integer
	 * 
	 * @param name
	 *            field name
	 * @param value
	 *            field value
	 * @throws IllegalArgumentException
	 *             if value is null
	 */
	public void setField(String name, Integer value) throws IllegalArgumentException {
		checkNull(name, value);
		getFields().put(name, value);
		getTypes().put(name, Types.INTEGER);
	}

	/**
	 * Set field value as Long
	 * 
	 * @param name
	 *            field name
	 * @param value
	 *            field value
	 * @throws IllegalArgumentException
	 *             if value is null
	 */
	public void setField(String name, Long value) throws IllegalArgumentException {
		checkNull(name, value);
		getFields().put(name, value);
		getTypes().put(name, Types.LONG);
	}

	/**
	 * Set field value as Float
	 * 
	 * @param name
	 *            field name
	 * @param value
	 *            field value
	 * @throws IllegalArgumentException
	 *             if value is null
	 */
	public void setField(String name, Float value) throws IllegalArgumentException {
		checkNull(name, value);
		getFields().put(name, value);
		getTypes().put(name, Types.FLOAT);
	}

	/**
	 * Set field value as Double
	 * 
	 * @param name
	 *            field name
	 * @param value
	 *            field value
	 * @throws IllegalArgumentException
	 *             if value is null
	 */
	public void setField(String name, Double value) throws IllegalArgumentException {
		checkNull(name, value);
		getFields().put(name, value);
		getTypes().put(name, Types.DOUBLE);
	}

	/**
	 * Set field value as Date
	 * 
	 * @param name
	 *            field name
	 * @param value
	 *            field value
	 * @throws IllegalArgumentException
	 *             if value is null
	 */
	public void setField(String name, Date value) throws IllegalArgumentException {
		checkNull(name, value);
		getFields().put(name, value);
		getTypes().put(name, Types.DATE);
	}

	/**
	 * Set field value as byte array
	 * 
	 * @param name
	 *            field name
	 * @param value
	 *            field value
	 * @throws IllegalArgumentException
	 *             if value is null
	 */
	public void setField(String name, byte[] value) throws IllegalArgumentException {
		checkNull(name, value);
		getFields().put(name, value);
		getTypes().put(name, Types.BYTES);
	}

	/**
	 * Set field value as Serializable Java Object. Only generic Serializable objects are managed here (not scalar types)
	 * 
	 * @param name
	 *            field name
	 * @param value
	 *            field value
	 * @throws IllegalArgumentException
	 *             if value is null or is subclass of scalar type
	 */
	public void setField(String name, Serializable value) throws IllegalArgumentException {
		// Overloads are chosen by static type at compile time. This one is reached only when the
		// argument is declared Serializable, for example a String held in a Serializable variable.
		checkNull(name, value);
		checkSerializableOnly(name, value);
		getFields().put(name, value);
		getTypes().put(name, Types.SOBJECT);
	}

	/**
	 * Set generic Java Object field value (can be any scalar type or Serializable Java Object). WARNING: List is NOT allowed.
	 * 
	 * @param name
	 *            field name
	 * @param value
	 *            field value
	 * @throws IllegalArgumentException
	 *             if value is null or is a list or is NOT a subclass of scalar type
	 */
	public void setField(String name, Object value) throws IllegalArgumentException {
		checkNull(name, value);
		// Unlike the typed overloads, this one determines the type from the runtime class. Lists,
		// non-Serializable objects and null are rejected.
		Types type = checkValueType(name, value);
		getFields().put(name, value);
		getTypes().put(name, type);
	}

	/**
	 * Set a list field
	 * 
	 * @param name
	 *            field name
	 * @param listValue
	 *            field value
	 * @param itemType
	 *            list item type
	 * @throws IllegalArgumentException
	 *             if value is null or list item type is not allowed
	 */
	public <T> void setListField(String name, List<T> listValue, Class<T> itemType) throws IllegalArgumentException {
		// Only the list reference is checked for null. Null items are stored as they are, and the
		// list is kept by reference, not copied.
		checkNull(name, listValue);
		Types type = checkListItemType(name, itemType);
		getFields().put(name, listValue);
		getTypes().put(name, type);
	}

	/**
	 * Copy all fields contained in another Data overwriting possible duplicates with other's values
	 * 
	 * @param other
	 *            Data to be copied in this
	 */
	public void setAll(Data other) {
		setAll(other, true);
	}

	/**
	 * Copy all fields contained in another Data
	 * 
	 * @param other
	 *            another instance
	 * @param overwrite
	 *            true to overwrite possible same names field values with other's value, false to maintain current field value
	 */
	public void setAll(Data other, boolean overwrite) {
		// A null other is ignored, not rejected.
		if (other != null) {
			if (overwrite) {
				// Types are copied only along with fields. An instance with types but no fields
				// adds nothing.
				if (other.fieldsMap != null) {
					getFields().putAll(other.fieldsMap);
					if (other.typesMap != null) {
						getTypes().putAll(other.typesMap);
					}
				}
			} else {
				// Names already present keep both their value and their type. They are collected
				// here so the type loop below skips them, which keeps fieldsMap and typesMap in
				// step.
				Set<String> toBeMaintained = null;
				if (other.fieldsMap != null) {
					for (String otherKey : other.fieldsMap.keySet()) {
						if (!getFields().containsKey(otherKey)) {
							getFields().put(otherKey, other.fieldsMap.get(otherKey));
						} else {
							if (toBeMaintained == null) {
								toBeMaintained = new HashSet<String>();
							}
							toBeMaintained.add(otherKey);
						}
					}
					if (other.typesMap != null) {
						for (String otherKey : other.typesMap.keySet()) {
							// Without this skip, the other instance's type would overwrite the
							// type of a value that was kept, and the typed getters would then cast
							// the kept value to the wrong class.
							if (toBeMaintained != null && toBeMaintained.contains(otherKey)) {
								continue;
							}
							getTypes().put(otherKey, other.typesMap.get(otherKey));
						}
					}
				}
			}
		}
	}

	/**
	 * Retrieve Iterator of field names
	 * 
	 * @return Iterator of field names
	 */
	public Iterator<String> getFieldNamesIterator() {
		// Asking for names on an empty instance creates the field map as a side effect. The
		// returned iterator refuses remove so that a name cannot leave fieldsMap while staying in
		// typesMap.
		return new DataFieldNamesIterator(getFields().keySet().iterator());
	}

	/**
	 * Retrieve new Set containing fields names
	 * 
	 * @return a Set of fields names
	 */
	public Set<String> getFieldNamesSet() {
		// The result is a copy, so callers may modify it without affecting this instance.
		Set<String> result = new HashSet<String>();
		result.addAll(getFields().keySet());
		return result;
	}

	/**
	 * Retrieve array of field names
	 * 
	 * @return an array of fields names
	 */
	public String[] getFieldNames() {
		// This is a snapshot array in the map's unspecified iteration order.
		Set<String> namesSet = getFields().keySet();
		String[] names = new String[namesSet.size()];
		namesSet.toArray(names);
		return names;
	}

	@Override
	public String toString() {
		// The loop iterates over a copy of the names. Each value is rendered with
		// getFieldAsString, so dates and bytes appear formatted and lists encoded.
		StringBuffer buf = new StringBuffer("[Data: ");
		Set<String> keys = getFieldNamesSet();
		Iterator<String> iter = keys.iterator();
		while (iter.hasNext()) {
			String currFieldName = iter.next();
			String currFieldValue = getFieldAsString(currFieldName);
			Types currFieldType = internalGetType(currFieldName);
			buf.append(currFieldName);
			buf.append("(").append(currFieldType).append(")");
			buf.append("=").append(currFieldValue);
			if (iter.hasNext()) {
				buf.append(", ");
			}
		}
		buf.append("]");
		return buf.toString();
	}

	/** private methods and classes **/

	/**
	 * Verify field value is not null.
	 * 
	 * @param param
	 *            param name
	 * @param value
	 *            param value
	 * @throws IllegalArgumentException
	 *             if value is null
	 */
	private void checkNull(String param, Object value) throws IllegalArgumentException {
		// Only null is rejected. Empty strings, empty lists and zero-length arrays are accepted.
		if (value == null) {
			throw new IllegalArgumentException("Data field '" + param + "' cannot be null");
		}
	}

	/**
	 * Verify currently set "setField" method received a Serializable. Don't accept other scalar types
	 * 
	 * @param param
	 *            param name
	 * @param value
	 *            param value
	 * @throws IllegalArgumentException
	 *             if is wrong type
	 */
	private void checkSerializableOnly(String param, Serializable value) {
		// The value starts as SOBJECT and is downgraded to a concrete type if it matches one. Any
		// such match is an error, so a String whose static type is Serializable is refused here
		// instead of being stored as STRING.
		Types actualType = Types.SOBJECT;
		if (value instanceof String) {
			actualType = Types.STRING;
		} else if (value instanceof Boolean) {
			actualType = Types.BOOLEAN;
		} else if (value instanceof Short) {
			actualType = Types.SHORT;
		} else if (value instanceof Integer) {
			actualType = Types.INTEGER;
		} else if (value instanceof Long) {
			actualType = Types.LONG;
		} else if (value instanceof Float) {
			actualType = Types.FLOAT;
		} else if (value instanceof Double) {
			actualType = Types.DOUBLE;
		} else if (value instanceof Date) {
			actualType = Types.DATE;
		} else if (value instanceof byte[]) {
			actualType = Types.BYTES;
		} else if (value instanceof List) {
			// ArrayList and the other common lists are Serializable, so lists have to be rejected
			// explicitly here. Otherwise a vector would be stored as SOBJECT.
			throw new IllegalArgumentException("SCALAR (" + Types.SOBJECT + ") type expected for Data field '" + param + "', received VECTOR");
		}
		if (actualType != Types.SOBJECT) {
			throw new IllegalArgumentException(Types.SOBJECT + " type expected for Data field '" + param + "', received " + actualType);
		}
	}

	/**
	 * Verify value is of allowed scalar type
	 * 
	 * @param param
	 *            param name
	 * @param value
	 *            param value
	 * @return Types type of allowed param
	 * @throws IllegalArgumentException
	 *             if type is not allowed
	 */
	private Types checkValueType(String param, Object value) throws IllegalArgumentException {
		// The order of the checks matters. byte[] and List both pass "instanceof Serializable", so
		// they must be tested before the final Serializable branch. If they were not, a byte array
		// would become SOBJECT and a List would be accepted.
		Types result = null;
		if (value instanceof String) {
			result = Types.STRING;
		} else if (value instanceof Boolean) {
			result = Types.BOOLEAN;
		} else if (value instanceof Short) {
			result = Types.SHORT;
		} else if (value instanceof Integer) {
			result = Types.INTEGER;
		} else if (value instanceof Long) {
			result = Types.LONG;
		} else if (value instanceof Float) {
			result = Types.FLOAT;
		} else if (value instanceof Double) {
			result = Types.DOUBLE;
		} else if (value instanceof Date) {
			result = Types.DATE;
		} else if (value instanceof byte[]) {
			result = Types.BYTES;
		} else if (value instanceof List) {
			throw new IllegalArgumentException("SCALAR type expected for Data field '" + param + "', received VECTOR");
		} else if (value instanceof Serializable) {
			// A value that is not Serializable leaves the result null and is rejected below with
			// its class name.
			result = Types.SOBJECT;
		}
		if (result == null) {
			throw new IllegalArgumentException("Data field '" + param + "' type NOT allowed: " + value.getClass().getName());
		}
		return result;
	}

	/**
	 * Verify list item is of allowed scalar type
	 * 
	 * @param param
	 *            param name
	 * @param clazz
	 *            param item type
	 * @return Types type of allowed param item
	 * @throws IllegalArgumentException
	 *             if type is not allowed
	 */
	private Types checkListItemType(String param, Class<?> clazz) throws IllegalArgumentException {
		Types result = null;
		// Matching uses equals, not assignability, so a subclass item type such as a Date subclass
		// is rejected. The list items themselves are never inspected.
		if (clazz.equals(String.class)) {
			result = Types.STRING_L;
		} else if (clazz.equals(Boolean.class)) {
			result = Types.BOOLEAN_L;
		} else if (clazz.equals(Short.class)) {
			result = Types.SHORT_L;
		} else if (clazz.equals(Integer.class)) {
			result = Types.INTEGER_L;
		} else if (clazz.equals(Long.class)) {
			result = Types.LONG_L;
		} else if (clazz.equals(Float.class)) {
			result = Types.FLOAT_L;
		} else if (clazz.equals(Double.class)) {
			result = Types.DOUBLE_L;
		} else if (clazz.equals(Date.class)) {
			result = Types.DATE_L;
		}
		if (result == null) {
			throw new IllegalArgumentException("Item type '" + clazz.getName() + "' NOT allowed for Data VECTOR field '" + param + "'");
		}
		return result;
	}

	/**
	 * Maps are created lazily, on the first write. Read paths go through internalGetField and
	 * internalGetType, which treat a null map as empty so that reading never allocates.
	 */
	private Map<String, Object> getFields() {
		if (fieldsMap == null) {
			fieldsMap = new HashMap<String, Object>();
		}
		return fieldsMap;
	}

	private Map<String, Types> getTypes() {
		if (typesMap == null) {
			typesMap = new HashMap<String, Types>();
		}
		return typesMap;
	}

	/**
	 * An absent name and a never-created map both give null. Setters reject null values, so null
	 * always means "no such field".
	 */
	private Object internalGetField(String name) {
		return fieldsMap != null ? fieldsMap.get(name) : null;
	}

	private Types internalGetType(String name) {
		return typesMap != null ? typesMap.get(name) : null;
	}

	/**
	 * Simple iterator on String (field names). Note that remove method is NOT supported
	 */
	private static class DataFieldNamesIterator implements Iterator<String> {
		private Iterator<String> fldNamesIter;

		/**
		 * Wraps the key-set iterator of fieldsMap, so changing the fields while iterating fails as
		 * the underlying HashMap iterator does.
		 */
		private DataFieldNamesIterator(Iterator<String> i) {
			fldNamesIter = i;
		}

		@Override
		public boolean hasNext() {
			return fldNamesIter.hasNext();
		}

		@Override
		public String next() {
			return fldNamesIter.next();
		}

		@Override
		public void remove() {
			// Removal is blocked because it would delete a name from fieldsMap only, leaving an
			// orphaned entry in typesMap.
			throw new UnsupportedOperationException("remove NOT supported when iterating on Data field names");
		}
	}
}
