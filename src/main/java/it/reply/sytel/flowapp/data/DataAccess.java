package it.reply.sytel.flowapp.data;

import it.reply.sytel.flowapp.data.Data.Types;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Application wrapper for a
 * {@link Data}
 * instance that allows read-access for keys prefixed with
 * {@link #DATA_FLD_PREFIX}
 * prefix string.<br/>
 * It acts as a gateway for controlled {@code Data} read access.
 */
public class DataAccess {

	//	----------------------------------------------------------------------------------------------------------------

	/**
	 * The wrapped data object
	 */
	protected Data data;


	//	----------------------------------------------------------------------------------------------------------------

	/*
	 * Constants config
	 */

	/**
	 * Data field prefix string.
	 */
	private static final String DATA_FLD_PREFIX = "Data.";


	//	----------------------------------------------------------------------------------------------------------------
	//	----------------------------------------------------------------------------------------------------------------

	/*
	 * Public API
	 */

	/**
	 * @param d - The wrapped Data object.<br/>
	 *
	 * @throws IllegalArgumentException - If a null reference is passed.
	 */
	public DataAccess (Data d) throws IllegalArgumentException {
		// Rejecting null here means every later data.getField or data.getFieldType call has a
		// non-null receiver.
		if ( d==null ) {
			throw new IllegalArgumentException ("Cannot wrap a DataAccess around a NULL Data");
		} else {
			data = d;
		}
	}

	/**
	 * Getter of {@code Data} wrapped fields.<br/>
	 * The field is returned with its real java type (or object type).<br/>
	 * Vector fields are returned as {@link List}. It is the responsibility of the user level code to check if
	 * the field mode is scalar or vector and act accordingly. Discrimination rests in the field's type.
	 *
	 * @param fieldName - The requested field name.
	 * @return The field with its real Java type. {@code Null} if request field does not exist.
	 *
	 * @see Data#getFieldType(String)
	 * @see Data#isVectorType(String)
	 */
	public Object getField (String fieldName) {
		Object retValue = null;
		if ( isDataField(fieldName) ) {
			// isDataField already rejected leading whitespace, so trim only drops trailing blanks,
			// e.g. "Data.count " becomes "count".
			fieldName = fieldName.trim().substring(DATA_FLD_PREFIX.length());
			retValue = getDataFieldValue(fieldName, false);
		}
		return retValue;
	}

	/**
	 * Like {@link #getField(String)} except than the value is returned as a string.<br/>
	 * Scalar values are converted with {@code toString()}, whole vector fields are encoded
	 * through {@link DataVectorFieldCodec}.
	 *
	 * @param fieldName - The requested field name.
	 * @return The field as a string, {@code null} if the requested field does not exist.
	 */
	public Object getFieldAsString (String fieldName) {
		// The result is always a String or null, despite the Object return type.
		Object retValue = null;
		if ( isDataField(fieldName) ) {
			fieldName = fieldName.trim().substring(DATA_FLD_PREFIX.length());
			retValue = getDataFieldValue(fieldName, true);
		}
		return retValue;
	}

	/**
	 * Check if the passed fieldName string is a {@code Data} field name.
	 *
	 * @param fieldName - Field name to check.
	 * @return {@code true} If fieldName starts with {@link Data} field name prefix.
	 */
	public static boolean isDataField (String fieldName) {
		// The match is case-sensitive and needs the prefix at position 0, so " Data.x" and
		// "data.x" are not data fields.
		return fieldName!=null && fieldName.startsWith(DATA_FLD_PREFIX);
	}

//	----------------------------------------------------------------------------------------------------------------

	/**
	 * Check if the passed {@code Data} field name is an item of composite field (list).
	 *
	 * @param fieldName - Field name to check, with {@link Data} field name prefix.
	 *
	 * @return {@code true} If the item is valid and it is an item of a composite field (list).<br/>
	 * NOTE - Check if the field is effectively a composite field is performed at the time
	 * the value must be retrieved and returns {@code null} if not.
	 */
	public static boolean isDataListFieldItem (String fieldName) {
		boolean result = false;
		boolean dataField = isDataField(fieldName);
		if ( dataField ) {
			// Unlike getField there is no trim, so "Data.list[2] " fails the pattern and yields
			// false.
			fieldName = fieldName.substring(DATA_FLD_PREFIX.length());
			Matcher m = LIST_FIELD_ITEM_NAME_PATTERN.matcher(fieldName);
			if ( m.matches() )
				result = m.group(ITEMINDEX_GROUP_IDX) != null;
		}
		return result;
	}

	/**
	 * Check consistency between field's name, the relative {@link Data} instance
	 * and return the field's type as {@link Types}.
	 *
	 * @return the {@link Data} controlled field type if the field is valid (inconsistencies control
	 * are performed) or {@code null} if not valid (inconsistencies).<br/>
	 */
	public Types getValueType (String fieldName) {
		Types result = null;
		boolean dataField = isDataField(fieldName);
		if ( dataField ) {
			fieldName = fieldName.substring(DATA_FLD_PREFIX.length());
			Matcher m = LIST_FIELD_ITEM_NAME_PATTERN.matcher(fieldName);
			if ( m.matches() ) {
				String dataFldName = m.group(FIELDNAME_GROUP_IDX);
				// An absent field makes the whole check return null, whatever the index.
				Object dataFldValue = data.getField(dataFldName);
				if ( dataFldValue != null ) {
					boolean containsIndex = m.group(ITEMINDEX_GROUP_IDX) != null;
					Types dataFldType = data.getFieldType(dataFldName);

					if ( containsIndex ) {
						// The pattern guarantees digits only, but a value beyond int range, e.g.
						// "[99999999999]", makes parseInt throw NumberFormatException.
						int index = Integer.parseInt(m.group(ITEMINDEX_GROUP_IDX));
						if ( Data.isScalarType(dataFldType) ) {
							/* Check if its a valid scalar request */
							if ( index == 0 )
								result = dataFldType;
						} else {
							/* Check if vector index is between bounds */
							if ( index >= 0 ) {
								@SuppressWarnings("rawtypes")
								List dataFldListValue = (List) dataFldValue;
								if ( index <dataFldListValue.size() ) {
									// Each vector type maps to its item type, so "Data.names[1]"
									// on a STRING_L field reports STRING; any other type leaves
									// result null.
									switch ( dataFldType ) {
										case STRING_L:
											result = Types.STRING;
											break;
										case BOOLEAN_L:
											result = Types.BOOLEAN;
											break;
										case SHORT_L:
											result = Types.SHORT;
											break;
										case INTEGER_L:
											result = Types.INTEGER;
											break;
										case LONG_L:
											result = Types.LONG;
											break;
										case FLOAT_L:
											result = Types.FLOAT;
											break;
										case DOUBLE_L:
											result = Types.DOUBLE;
											break;
										case DATE_L:
											result = Types.DATE;
											break;
									}
								}
							}
						}
					} else {
						// With no index the stored type is returned as is, so a whole vector
						// reports its vector type.
						result = dataFldType;
					}
				}
			}
		}
		return result;
	}

	//	----------------------------------------------------------------------------------------------------------------

	/**
	 *
	 * @param propname - The {@code Data} field name or identifier, WITHOUT {@link Data} field name prefix {@link #DATA_FLD_PREFIX}
	 *
	 * @return The field content
	 *
	 */
	protected Object getDataFieldValue (String propname, boolean asString) {
		Object retvalue = null;

		// The name must contain no brackets and may carry one "[digits]" suffix; "a[1][2]" or
		// "a[-1]" do not match and give null.
		Matcher m = LIST_FIELD_ITEM_NAME_PATTERN.matcher(propname);
		if ( m.matches() ) {
			boolean containsIndex = m.group(ITEMINDEX_GROUP_IDX) != null;
			String dataFldName = m.group(FIELDNAME_GROUP_IDX);
			Object dataFldValue = data.getField(dataFldName);
			if ( dataFldValue != null ) {
				boolean isVector = data.isVectorType(dataFldName);
				if ( isVector ) {
					if ( containsIndex ) {
						/* Request a vector item, check if it is between bounds */
						int index = Integer.parseInt(m.group(ITEMINDEX_GROUP_IDX));
						if ( index >= 0 ) {
							@SuppressWarnings("rawtypes")
							List dataFldListValue = (List) dataFldValue;
							int size = dataFldListValue.size();
							if ( index <size ) {
								// A null item stays null even when asString is set.
								retvalue = dataFldListValue.get(index);
								if ( retvalue != null && asString )
									retvalue = retvalue.toString();
							}
						}
					} else {
						retvalue = dataFldValue;
						if ( asString ) {
							Types vType = data.getFieldType(dataFldName);
							// A whole vector becomes the item type name plus its JSON array, e.g.
							// an INTEGER_L field [1, 2] gives "INTEGER[1,2]".
							retvalue = DataVectorFieldCodec.encode( (List<?>)retvalue, vType );
						}
					}
				} else {
					if ( containsIndex ) {
						/* Requesting item index on a scalar field: allow "0" */
						int index = Integer.parseInt(m.group(ITEMINDEX_GROUP_IDX));
						// On a scalar field "[0]" is treated like the bare name; any other index
						// yields null.
						if ( index == 0 )
							retvalue = dataFldValue;
					} else {
						retvalue = dataFldValue;
					}
					if ( retvalue!=null && asString )
						retvalue = retvalue.toString();
				}
			}
		}
		return retvalue;
	}

//	----------------------------------------------------------------------------------------------------------------

	/**
	 * Parse field or list item name. Used to match decoding.
	 */
	private static final Pattern LIST_FIELD_ITEM_NAME_PATTERN = Pattern.compile("^([^\\[\\]]+)(\\[(\\d+)\\])?$");

	/**
	 * Index used by pattern matchers for extraction of data field name
	 */
	private static final int FIELDNAME_GROUP_IDX = 1;

	/**
	 * Index used by pattern matchers for extraction of data field vector item index
	 */
	private static final int ITEMINDEX_GROUP_IDX = 3;

}
