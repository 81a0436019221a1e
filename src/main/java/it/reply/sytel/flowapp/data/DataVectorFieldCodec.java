package it.reply.sytel.flowapp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import it.reply.sytel.flowapp.Version;
import it.reply.sytel.flowapp.data.Data.Types;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts vector fields to and from a single string: item type name immediately followed by a
 * JSON array, e.g. "LONG[5,7]".
 */
public class DataVectorFieldCodec {

	//****************************************************************************************

	/*
	 * Public API
	 */

	/**
	 * Encoding a vector field as a serialized string.<br/>
	 * The result is the item type name followed by the JSON array of the items.
	 *
	 * @param vField - Vector field content.
	 * @param vType - Must be a valid data vector field type.<br/>
	 *
	 * @return Vector items encoded as JSON string, prefixed with the item type name.
	 *
	 * @throws IllegalArgumentException - If type is not a valid data vector field type or the vector field content is null.
	 */
	public static String encode (List<?> vField, Data.Types vType) throws IllegalArgumentException {
		if ( Data.isVectorType(vType) ) {
			if ( vField != null ) {
				Types itemType = null;
				switch ( vType ) {
					case STRING_L:
						itemType = Types.STRING;
						break;
					case BOOLEAN_L:
						itemType = Types.BOOLEAN;
						break;
					case SHORT_L:
						itemType = Types.SHORT;
						break;
					case INTEGER_L:
						itemType = Types.INTEGER;
						break;
					case LONG_L:
						itemType = Types.LONG;
						break;
					case FLOAT_L:
						itemType = Types.FLOAT;
						break;
					case DOUBLE_L:
						itemType = Types.DOUBLE;
						break;
					case DATE_L:
						itemType = Types.DATE;
						break;
				}
				// serializeNulls keeps null items, so positions survive the round trip, e.g. [1,
				// null, 3] encodes as "INTEGER[1,null,3]".
				String json = sharedGson.toJson(vField);
				// The string form of itemType must be one of the names in
				// JSON_SERIALIZED_VFIELD_PATTERN, or decode rejects the result.
				return itemType + json;
			} else {
				throw new IllegalArgumentException("Passed Data field value is NULL");
			}
		} else {
			throw new IllegalArgumentException("Passed Data field type ["+vType+"] is NOT a vector type");
		}
	}

//	----------------------------------------------------------------------------------------------------------------

	/**
	 * @param serialized - Encoded list contents
	 *
	 * @throws IllegalArgumentException - If serialized string is not correct
	 *
	 * @see #encode(List, Data.Types)
	 */
	public static Decoded decode (String serialized) throws IllegalArgumentException {
		if ( serialized != null ) {
			Matcher m = JSON_SERIALIZED_VFIELD_PATTERN.matcher(serialized);
			if ( m.matches() ) {
				// Group 1 is limited by the pattern to the eight item type names, so valueOf only
				// sees those.
				Types itemType = Types.valueOf( m.group(1) );
				// Group 2 keeps the brackets; the pattern only checks the outer "[...]", and Gson
				// validates the JSON itself.
				String json = m.group(2);
				Type collectionType = null;
				switch ( itemType ) {
					case BOOLEAN:
						collectionType = new TypeToken<List<Boolean>>(){}.getType();
						break;
					case SHORT:
						collectionType = new TypeToken<List<Short>>(){}.getType();
						break;
					case INTEGER:
						collectionType = new TypeToken<List<Integer>>(){}.getType();
						break;
					case LONG:
						collectionType = new TypeToken<List<Long>>(){}.getType();
						break;
					case FLOAT:
						collectionType = new TypeToken<List<Float>>(){}.getType();
						break;
					case DOUBLE:
						collectionType = new TypeToken<List<Double>>(){}.getType();
						break;
					case DATE:
						collectionType = new TypeToken<List<Date>>(){}.getType();
						break;
					case STRING:
						collectionType = new TypeToken<List<String>>(){}.getType();
						break;
				}
				try {
					// Dates are parsed with JSON_DATE_SERIALIZATION_FMT, so encoded dates must use
					// it too; JSON syntax errors are rethrown as IllegalArgumentException to match
					// the other failures.
					Object vField = sharedGson.fromJson(json, collectionType);
					return new DecodedImpl(vField, itemType);
				} catch (JsonSyntaxException exc) {
					throw new IllegalArgumentException("Input contains JSON syntax errors", exc);
				}
			} else {
				throw new IllegalArgumentException("Input is NOT a valid serialized Data vector field value");
			}
		} else {
			throw new IllegalArgumentException("Passed JSON string is NULL");
		}
	}


	//	----------------------------------------------------------------------------------------------------------------
	//	----------------------------------------------------------------------------------------------------------------

	/*
	 * Private data
	 */

	/**
	 * Pattern to verify encoded serialized field contents
	 */
	protected static final Pattern JSON_SERIALIZED_VFIELD_PATTERN = Pattern.compile( "^(STRING|BOOLEAN|SHORT|INTEGER|LONG|FLOAT|DOUBLE|DATE)(\\[.*\\])$" );

	/**
	 * This {@link Gson} instance is used to serialize and deserialize vector data fields as JSON.
	 */
	protected static Gson sharedGson;

	/**
	 * Date serialization format.
	 */
	protected static final String JSON_DATE_SERIALIZATION_FMT = "yyyyMMddHHmmssSSSZ";

	static {
		GsonBuilder gsonBuilder = new GsonBuilder();
		// setVersion drops members whose Gson version annotations fall outside this version;
		// Version.getVersion() must parse as a float, e.g. "1.2", or class initialization fails.
		sharedGson = gsonBuilder.
						setDateFormat(JSON_DATE_SERIALIZATION_FMT).
						serializeNulls().
						setVersion( Float.parseFloat( Version.getVersion() ) ).
						create();
	}

	//	----------------------------------------------------------------------------------------------------------------

	/**
	 * Default implementation for {@link Decoded}.
	 */
	private static class DecodedImpl implements Decoded {
		/**
		 * Holder for one decoded result; values are set once in the constructor.
		 */
		private Object vField;
		private Types itemType;

		private DecodedImpl (Object f, Types t) {
			vField = f;
			itemType = t;
		}

		@Override
		public Object getVField () {
			return vField;
		}

		@Override
		public Types getItemType () {
			return itemType;
		}
	}

	//	----------------------------------------------------------------------------------------------------------------
	//	----------------------------------------------------------------------------------------------------------------

	/**
	 * Data container for {@link DataVectorFieldCodec#decode(String)} method.
	 */
	public interface Decoded {

		/**
		 * Type as from field decoded
		 *
		 * @return The type of the decoded vector items
		 */
		Types getItemType ();

		/**
		 * Vector field decoded content
		 */
		Object getVField ();

	}

}
