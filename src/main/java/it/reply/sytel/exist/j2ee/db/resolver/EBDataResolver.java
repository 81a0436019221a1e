package it.reply.sytel.exist.j2ee.db.resolver;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.TID;
import it.reply.sytel.exist.j2ee.db.EBDBException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.util.txt.DateUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.SQLXML;
import java.sql.Statement;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Class which performs the parameters setting of Statement
 * objects, such as PreparedStatement and CallableStatement objects.
 * <br><br>Values are taken from EBData object's fields, according to the
 * &lt;<i>EBDataParam</i>&gt; entries of the configuration: each one defines
 * the EBData accessor method to read the value from and, if an
 * extendedFldName is provided, the name of the extended field to read.
 */
public class EBDataResolver implements ParamResolver {

    /** Params required for retrieving EBData fields. */	
	private EBDataResolverParam[] ebdataResolverParam=null;
	
	/** Logger instance.*/
	private static final Logger logger=EAILogger.getLogger(EBDataResolver.class);
	
	/** Constants used for EBDataMethod return types */
	private static final int STRING_FIELD	= 0;
    /**
     * Only the distinct values matter. The switches below have no default branch, so a new code
     * needs a case in every switch, or the target's initial value (0 or null) gets bound.
     */
    private static final int INT_FIELD		= 1;
	private static final int TID_FIELD 		= 2;
	private static final int BYTEARRAY_FIELD = 3;
    
   /** Creates a new instance of EBDataResolver. */
    public EBDataResolver() {
        logger.debug("Constructor start");
    }
    
	/**
	 * Inits resolver's parameters.
	 *
	 * @param node The node that contains the resolver's configuration informations.
	 * @throws InitializationException if there's a problem during initialization phase.
	 */
	public void init(Configuration node) throws InitializationException {
		logger.debug("init of EBdataResolver");
		Configuration[] nlParameters=null;
		try {	
			// getting configuration info 
			nlParameters = node.getSubConfigurations("EBDataParam");
			
			// With no <EBDataParam> entries the array is empty and resolve binds nothing. resolve
			// requires init to have run, because the array is null before.
			int iCountParam = nlParameters.length;
			logger.debug("variables to bind " + iCountParam);
			ebdataResolverParam = new EBDataResolverParam[iCountParam];
			// Fields to be read from ebdata
			for (int i=0;i<iCountParam;i++) {
				// Entries are kept in configuration order. The JDBC index comes from each entry's
				// position, not from i.
				ebdataResolverParam[i]= new EBDataResolverParam(nlParameters[i]);
			}
		} catch (ConfigurationException exc) {
			logger.error("init - Error while accessing configuration informations(<EBDataParam>) via XMLConfig: ", exc);
			throw new InitializationException("Error while accessing configuration informations(<EBDataParam>) via XMLConfig:",exc);
		} catch (Throwable exc) {
			// This also wraps the EBDBException thrown by the EBDataResolverParam constructor.
			logger.error("init - Generic Error : ", exc);
			throw new InitializationException("init - Generic Error",exc);
		}
	}
	
    /**
	 * Sets the input parameters (index,value) of the 
	 * <code>PreparedStatement</code> object,
	 * extracting the specified values from <i>EBData</i>, according to given
	 * rules.
	 *
	 *
	 * @param stmt <code>PreparedStatement</code> object
	 * @param ebIn an <code>EBData</code> object providing the needed values to the resolver
     * to take values from for filling input parameters
	 * @throws EBDBException if anything unexpected happens
	 */
	public void resolve(Statement stmt, EBData ebIn) throws EBDBException {
        
        String ebDataMethodName;
        int posiz; 
        Object objParam;

		// For each query input parameter
		for (int paramindex=0;paramindex<ebdataResolverParam.length; paramindex++) {
			// Each parameter has its own try, and the first failure ends the loop. Parameters
			// bound before it stay set on the statement.
			try {
                // Get from config info the parameter position and which EBData
                // method should be called to obtain the value
                posiz=ebdataResolverParam[paramindex].getPosition();
				// The method name drives both the type code and the reflective call in readValue.
				ebDataMethodName= ebdataResolverParam[paramindex].getEBDataMethod();

                logger.debug("resolve - parameter (" +posiz+") EBDataMethod: "+ ebDataMethodName +" Type: "+ebdataResolverParam[paramindex].getType());

                // Getting return type according to EBData accessor method
				int ebDataMethodRetType = detectEBDataAccessorReturnType(ebDataMethodName);

                // Calling the EBData accessor method to obtain values from EBData object
                objParam = readValue( ebIn, paramindex );

                // If the object is null, exception is raised
                if (objParam == null) {
                	logger.error("Value read for parameter at index "+ paramindex + " is NULL");
                	// This check runs before any type branch, so a null value is never bound. The
                	// Date branch's empty string is the only way a parameter becomes SQL NULL.
                	throw new EBDBException("EB_GENERIC_ERROR",
					new String[][]{{"message","Invalid input Parameter"},{"system",ebIn.getSystem()},{"service",ebIn.getService()},{"tid",ebIn.getTID().toString()}}, null);
                }

                logger.debug("objParam "+ objParam);

                // Checking requested Type
                if (ebdataResolverParam[paramindex].getType().trim().equals("int")) {
                    int intValue = 0;
 
                    // Do type conversion only if needed
                    switch (ebDataMethodRetType) {
                    	case EBDataResolver.INT_FIELD:
                    	    // no conversion needed
                    		intValue = ((Integer)objParam).intValue();
                    		break;
                    	case EBDataResolver.STRING_FIELD:
                    		// parseInt does not trim, so " 12" or "" throws NumberFormatException,
                    		// reported via the generic catch.
                    		intValue = Integer.parseInt((String)objParam);
                    		break;
                    	case EBDataResolver.TID_FIELD:
                    		// This is rethrown as a generic error by the Throwable catch.
                    		throw new EBDBException("EB_GENERIC_ERROR", new String[][]{{"message","EBData field 'TID' cannot be converted to 'int'" }});
                    	case EBDataResolver.BYTEARRAY_FIELD:
                    		// readInt takes the first 4 bytes big-endian and ignores the rest. For
                    		// example, 00 00 01 02 gives 258. Fewer than 4 bytes throws
                    		// EOFException.
                    		DataInputStream dis = new DataInputStream(new ByteArrayInputStream((byte[])objParam));
                    		intValue = dis.readInt();
                    		break;
                    }
                    // Setting the parameter for the PreparedStatement
                    ((PreparedStatement)stmt).setInt(posiz,intValue);
                    logger.debug("Value1 : " + objParam);

                } else if (ebdataResolverParam[paramindex].getType().trim().equals("long")) {
                    long longValue = 0;
 
                    // Do type conversion only if needed
                    switch (ebDataMethodRetType) {
                    	case EBDataResolver.INT_FIELD:
                    		// An Integer widens to long without loss, e.g. 258 becomes 258L.
                    		longValue = ((Integer)objParam).intValue();
                    		break;
                    	case EBDataResolver.STRING_FIELD:
                    		longValue = Long.parseLong((String)objParam);
                    		break;
                    	case EBDataResolver.TID_FIELD:
                    		throw new EBDBException("EB_GENERIC_ERROR", new String[][]{{"message","EBData field 'TID' cannot be converted to 'long'" }});
                    	case EBDataResolver.BYTEARRAY_FIELD:
                    		DataInputStream dis = new DataInputStream(new ByteArrayInputStream((byte[])objParam));
                    		// readLong takes the first 8 bytes big-endian. Fewer than 8 throws
                    		// EOFException.
                    		longValue = dis.readLong();
                    		break;
                    }
                    // Setting the parameter for the PreparedStatement
                    ((PreparedStatement)stmt).setLong(posiz,longValue);
                    logger.debug("Value2 : " + objParam);

                } else if (ebdataResolverParam[paramindex].getType().trim().equals("Date")) {
                    // Date Type Management
                    String format = ebdataResolverParam[paramindex].getFormat();
                    Date date=null;
                    // An explicit format takes precedence over xsDateTimeFormat.
                    if(format != null) {
                        // An empty string leaves date null and is bound as SQL NULL below.
                        if (objParam!=null && !objParam.equals(""))          
                            date = DateUtils.stringToDate((String)objParam, format);
                    } else if (ebdataResolverParam[paramindex].isXsDateTimeFormat()) {
                        if (objParam!=null && !objParam.equals(""))          
                            date=DateUtils.stringToDate((String)objParam,"xs:dateTime");
                    } else {
                        // Even an empty value fails here if neither a format nor the xs:dateTime
                        // flag is configured.
                        throw new EBDBException("EB_GENERIC_ERROR",
                        new String[][]{ {"message","DateFormat not specified"},{"system",ebIn.getSystem()},{"service",ebIn.getService()},{"tid",ebIn.getTID().toString()}}, null);
                    }

                    // Setting the parameter for the PreparedStatement
                    if (objParam!=null && !objParam.equals("")) {
                    	((PreparedStatement)stmt).setTimestamp(posiz,new java.sql.Timestamp(date.getTime()));
                    } else {
                        // Reached only for the empty string, since null values were rejected
                        // above.
                        logger.debug( "Parameter type : date -- ParameterValue : null" );
                        ((PreparedStatement)stmt).setTimestamp(posiz ,null);
                    }

                } else if (ebdataResolverParam[paramindex].getType().trim().equals("String")) {
                    String strValue = null;
                    // Do type conversion only if needed
                    switch (ebDataMethodRetType) {
                    	case EBDataResolver.INT_FIELD:
                    		strValue = ((Integer)objParam).toString();
                    		break;
                    	case EBDataResolver.STRING_FIELD:
                    		// no conversion needed
                    		strValue = (String)objParam;
                    		break;
                    	case EBDataResolver.TID_FIELD:
                    		strValue = ((TID)objParam).toString();
                    		break;
                    	case EBDataResolver.BYTEARRAY_FIELD:
                    		// This decodes with the platform default charset, unlike the clob
                    		// branch, which uses UTF-8.
                    		strValue = new String((byte[])objParam);
                    		break;
                    }
                    // Setting the parameter for the PreparedStatement
                    logger.debug("setString Value: "+strValue+" posiz: "+posiz);
                    ((PreparedStatement)stmt).setString(posiz,strValue);
                } else if (ebdataResolverParam[paramindex].getType().trim().equals("binary")) {
                    // Used for getting a byte array
                    byte[] byteArrValue = null;

                    // Do type conversion only if needed
                    switch (ebDataMethodRetType) {

                    	case EBDataResolver.INT_FIELD:
                    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    		DataOutputStream dos = new DataOutputStream(baos);
                    		// writeInt gives 4 bytes big-endian, e.g. 258 becomes 00 00 01 02.
                    		dos.writeInt(((Integer)objParam).intValue());
                    		byteArrValue = baos.toByteArray();
                    		break;
                    	case EBDataResolver.STRING_FIELD:
                    		// getBytes encodes with the platform default charset.
                    		byteArrValue = ((String)objParam).getBytes();
                    		break;
                    	case EBDataResolver.TID_FIELD:
                    		// The TID's toString text is bound as bytes.
                    		byteArrValue = ((TID)objParam).toString().getBytes();
                    		break;
                    	case EBDataResolver.BYTEARRAY_FIELD:
                    		// no conversion needed
                    		byteArrValue = (byte[])objParam;
                    		break;
                    }
                   	// Setting the parameter for the PreparedStatement
                    ByteArrayInputStream bais = new ByteArrayInputStream(byteArrValue);
                    ((PreparedStatement)stmt).setBinaryStream(posiz, bais, byteArrValue.length);
                } else if (ebdataResolverParam[paramindex].getType().trim().equals("blob")) {
                    // Used for getting a byte array
                    byte[] byteArrValue = null;

                    // Do type conversion only if needed
                    switch (ebDataMethodRetType) {

                    	// "blob" is bound exactly like "binary", through setBinaryStream with the
                    	// array's length.
                    	case EBDataResolver.INT_FIELD:
                    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    		DataOutputStream dos = new DataOutputStream(baos);
                    		dos.writeInt(((Integer)objParam).intValue());
                    		byteArrValue = baos.toByteArray();
                    		break;
                    	case EBDataResolver.STRING_FIELD:
                    		byteArrValue = ((String)objParam).getBytes();
                    		break;
                    	case EBDataResolver.TID_FIELD:
                    		byteArrValue = ((TID)objParam).toString().getBytes();
                    		break;
                    	case EBDataResolver.BYTEARRAY_FIELD:
                    		// no conversion needed
                    		byteArrValue = (byte[])objParam;
                    		break;
                    }
                   	// Setting the parameter for the PreparedStatement
                    ByteArrayInputStream bais = new ByteArrayInputStream(byteArrValue);
                    ((PreparedStatement)stmt).setBinaryStream(posiz, bais, byteArrValue.length);
				} else if (ebdataResolverParam[paramindex].getType().trim().equals("clob")) {
                    char[] charArrValue = null;

                    // Do type conversion only if needed
                    switch (ebDataMethodRetType) {
                    	case EBDataResolver.INT_FIELD:
                    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    		DataOutputStream dos = new DataOutputStream(baos);
                    		// The int is bound as decimal text, e.g. 258 becomes "258", not as 4
                    		// raw bytes.
                    		charArrValue = String.valueOf(((Integer)objParam).intValue()).toCharArray();
                    		break;
                    	case EBDataResolver.STRING_FIELD:
                    	    charArrValue = ((String)objParam).toCharArray();
                    		break;
                    	case EBDataResolver.TID_FIELD:
                    	    charArrValue = ((TID)objParam).toString().toCharArray();
                    		break;
                    	case EBDataResolver.BYTEARRAY_FIELD:
                    	    // The bytes are decoded as UTF-8, so invalid sequences become
                    	    // replacement characters.
                    	    String objParameter = new String((byte[])objParam, "UTF-8");
                    	    charArrValue = objParameter.toCharArray();
                    		break;
                    }
                    // The length passed is the char count after decoding. A 2-byte UTF-8 character
                    // counts as 1.
                    CharArrayReader cais = new CharArrayReader(charArrValue);
                    ((PreparedStatement)stmt).setCharacterStream(posiz, cais, charArrValue.length);
                } else if (ebdataResolverParam[paramindex].getType().trim().equals("java_sqlxml")) {
                    // Used for getting a byte array or a String parameter passed to
                    // a java_sqlxml parameter
                    byte[] byteArrValue = null;
                    // Do type conversion only if needed
                    switch (ebDataMethodRetType) {

                    	// As in binary, an int becomes 4 big-endian bytes.
                    	case EBDataResolver.INT_FIELD:
                    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    		DataOutputStream dos = new DataOutputStream(baos);
                    		dos.writeInt(((Integer)objParam).intValue());
                    		byteArrValue = baos.toByteArray();
                    		break;
                    	case EBDataResolver.STRING_FIELD:
                    		byteArrValue = ((String)objParam).getBytes();
                    		break;
                    	case EBDataResolver.TID_FIELD:
                    		byteArrValue = ((TID)objParam).toString().getBytes();
                    		break;
                    	case EBDataResolver.BYTEARRAY_FIELD:
                    		byteArrValue = (byte[])objParam;
                    		break;
                    }
                    // Setting the parameter for the PreparedStatement
                    SQLXML sqlXml = stmt.getConnection().createSQLXML();
                    // The XML is written as raw bytes. The stream is closed before setSQLXML so
                    // the value is complete when bound.
                    OutputStream os = sqlXml.setBinaryStream();
                    os.write(byteArrValue);
                    os.close ();

                    ((PreparedStatement)stmt).setSQLXML (posiz, sqlXml);
                } else {
                    // Type names are matched case-sensitively after trim, so "INT" or "date" ends
                    // up here.
                    logger.error("resolve - Error while setting parameters for CallableStatement: parameter type not supported");
                    throw new EBDBException("EB_GENERIC_ERROR",
                    new String[][]{{"message","Error while setting parameters for CallableStatement: parameter type not supported"},{"system",ebIn.getSystem()},{"service",ebIn.getService()},{"tid",ebIn.getTID().toString()}}, null);
                }

            // Error while setting the statement parameter
			} catch (java.sql.SQLException exc) {
		   		// An SQLException can come from any setXxx call, getConnection or createSQLXML. An
		   		// IOException from the SQLXML stream goes to the generic catch instead.
		   		logger.error("resolve - Error while setting parameters for CallableStatement", exc);
		   		exc.printStackTrace();
				throw new EBDBException("EB_GENERIC_ERROR",
		   		new String[][]{ {"message","Error while setting parameters for CallableStatement"+exc },{"system",ebIn.getSystem()},{"service",ebIn.getService()},{"tid",ebIn.getTID().toString()}},exc);

            // Generic error
			} catch (java.lang.Throwable exc) {
				// This also catches the EBDBExceptions thrown inside this try, including those
				// from readValue. They are wrapped again with system, service and tid.
				logger.error("resolve - Generic Error : ", exc);
				exc.printStackTrace();
				throw new EBDBException("EB_GENERIC_ERROR",new String[][]{{"message",exc.toString()},{"system",ebIn.getSystem()},{"service",ebIn.getService()},{"tid",ebIn.getTID().toString()}},exc);
			}
		}
	}

/**
     * Reads the EBData field for an input parameter.
     *
     * @param ebIn an <code>EBData</code> object providing the needed values to the resolver
     *             to take values from for filling input parameters
     * @param index index of EBDataResolverParam associated to parameter
     * @return Object: object associated to the parameter
     * @throws EBDBException if anything unexpected happens
     */
    private Object readValue(EBData ebIn, int index ) throws EBDBException {

        Method method = null;
        Object[] argumentValue = null;
    
        // Retrieving the EBData method to read
        String methodName= ebdataResolverParam[index].getEBDataMethod();
        
        try {
            // If it's a extended field... 
            String extFldName = ebdataResolverParam[index].getExtendedFldName();
            
            if (extFldName!=null) {
                // accessor taking the extended field name as argument
                Class[] argumentDef = { "".getClass()};
                // getMethod finds only public methods whose single parameter is exactly String,
                // looked up on the runtime class of ebIn.
                method = ebIn.getClass().getMethod( methodName, argumentDef);
                argumentValue = new Object[1];
                argumentValue[0] = extFldName;
                
            } else {
                // No parameters
                method = ebIn.getClass().getMethod( methodName, null );
                
            }
            
            // Performing actual lookup to get returned value
            
            Object retValueObj = method.invoke( ebIn , argumentValue );
            
            // The accessor's return value is passed back as-is, possibly null; resolve rejects
            // null.
            return( retValueObj );
            
        } catch( java.lang.Throwable exc ) {
            
            logger.error("resolve - Generic Error : ", exc);
            exc.printStackTrace();
            
            // NoSuchMethodException and InvocationTargetException (wrapping an exception thrown by
            // the accessor) end up here. resolve wraps this exception again.
            throw new EBDBException("EB_GENERIC_ERROR",new String[][]{{"message",exc.toString()},{"system",ebIn.getSystem()},{"service",ebIn.getService()},{"tid",ebIn.getTID().toString()}},exc);
            
        }
        
    }
	
    /**
     * Detects value's type returned by specified EBData accessor method.
     * Maps actual type to an internal one to be checked within the conversion
     * switch clauses.
     *
     * @param accessorMethodName the name of the EBData accessor method to be invoked
     * @return int internal value associated to the identified return type
     */
	private int detectEBDataAccessorReturnType(String accessorMethodName) {
		// The type code is decided by the accessor name alone, not by its real return type. Any
		// other name, including extended-field accessors, counts as String, so a non-String result
		// fails the String cast and is reported through the generic catch.
		int result = EBDataResolver.STRING_FIELD;	// String values by default
		if (accessorMethodName.equals("getData")) {
			result = EBDataResolver.BYTEARRAY_FIELD;	// EB Data (byte array)
		} else if (accessorMethodName.equals("getTID")) {
			result = EBDataResolver.TID_FIELD;	// TID
		} else if (accessorMethodName.equals("getLength") || 
				   accessorMethodName.equals("getApplicationRetCode")) {
			// These two accessors are treated as returning an Integer, so objParam is cast to
			// Integer.
			result = EBDataResolver.INT_FIELD;	// Int values
		}
		
		return result;
	}
	
	
}
