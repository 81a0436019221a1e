package it.reply.sytel.exist.internal.utils;

import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.internal.InternalEBData;
import it.reply.sytel.exist.utils.EBDataAccess;

/**
 * This class extends <CODE>EBDataAccess</CODE> and adds the support for the
 * Internal Fields of an <CODE>InternalEBData</CODE> object.
 */
public class InternalEBDataAccess extends EBDataAccess
{
  /** The reference to the <CODE>InternalEBData</CODE> object to be accessed. */
	private InternalEBData ebData = null;

  /**
   * Constructor of class <CODE>InternalEBDataAccess</CODE>.
   * @param ebData - The reference to the <CODE>InternalEBData</CODE> object that must be accessed.
   */
  public InternalEBDataAccess(InternalEBData ebData)
  {
    // ebData must not be null: the call to getPublicEBData throws NullPointerException before the
    // field is set.
    super(ebData.getPublicEBData());
    this.ebData = ebData;
  }
  
  /**
   * This method returns the value of the field identified with the name 
   * <CODE>fieldName<CODE> as a <CODE>String</CODE> object; if such field is
   * null an empty string is returned, if its name is not valid the "NoValid" 
   * value is returned.
   * @param fieldName - The <CODE>String</CODE> value representing the name of the
   *                    <CODE>EBData</CODE> field that must be retrieved.
   * @return A <CODE>String</CODE> object containing the value of the required 
   *         field. 
   */
  public final String getFieldAsString(String fieldName)
  {
    // Default return value.
    String retValue = "";
    // Check if fieldName is a valid EBData field name.
    if (isEBDataField(fieldName))
    {
      // Retrieve the field as an Object.
      Object oValue = (Object) getFieldAsObject(fieldName);
      // Check if the field is null.
      if (oValue == null)
      {
        // A valid field that holds null reads as an empty string. Only an invalid name gives
        // "NoValid".
        retValue = "";
      }
      else
      {
        // Convert the field as a String via oValue toString() method
        // (String or acronyms).
        retValue = oValue + "";
      }
    }
    else
    {
      retValue = "NoValid";
    }
    return retValue;
  }

  /**
   * This method returns the value of the field identified with the name 
   * <CODE>fieldName<CODE> as an Object instance; if its name is not valid 
   * the "NoValid" value is returned.
   * @param fieldName - The <CODE>String</CODE> value representing the name of the
   *                    <CODE>EBData</CODE> field that must be retrieved.
   * @return An <CODE>Object</CODE> instance containing the value of the required 
   *         field. 
   */
  @Override
  public final Object getFieldAsObject(String fieldName)
  {
    // Default return value.
    Object retValue = null;
    // Check if fieldName is a validEBData field name.
    if (isEBDataField(fieldName))
    {
      // "EBData.intfields" is a name that lists every internal field, one "name: 'value'" per
      // line, with no trailing newline. A null name array gives an empty string.
      if (fieldName.equals("EBData.intfields"))
      {
        // Internal fields must be printed differently.
        StringBuffer buffer = new StringBuffer();
				
        String[] intFields = ebData.getInternalFieldNames();
        if (intFields != null)
        {
          for (int i = 0; i < intFields.length; ++i)
          {
            String value = ebData.getInternalField(intFields[i]);
            if (i != 0)
            {
              buffer.append("\n");
            }
            buffer.append(fill(intFields[i])).append(": '").append(value).append("'");
          }
        }		
        retValue = buffer.toString();
      }
      else
      {
        // Everything after the first colon is the internal name, e.g. "EBData.internal:a:b" gives
        // "a:b".
        String intField = getInternalFieldName(fieldName);
        if (intField != null)
        {
          retValue = ebData.getInternalField(intField);
        }
        else
        {
          retValue = super.getFieldAsObject(fieldName);
        }
      }
    }
    else
    {
      // An invalid name returns the String "NoValid", not null, so a null result means a valid
      // field that holds null.
      retValue = "NoValid";
    }
    return retValue;
  }
  
  /**
   * This method sets the value of one field of the <CODE>EBData</CODE>  identified with the name 
   * <CODE>fieldName<CODE>.
   * @param fieldName - The <CODE>String</CODE> value representing the name of the
   *                    <CODE>EBData</CODE> field that must be set.
   * @param value     - The <CODE>Object</CODE> value representing the value to be set.
   * @throws EBException If <CODE>value</CODE> passed is not the expected type of the field
   * addressed by fieldName.
   */
  @Override
  public final void setField(String fieldName, Object value) throws EBException
  {
    // Check if fieldName is a validEBData field name.
    if (isEBDataField(fieldName))
    {
      // Check if fieldName is an InternalField 
      if (fieldName.startsWith("EBData.internal:"))
      {
        // Split at the first colon, as in getInternalFieldName. A non-String value fails the cast
        // with ClassCastException, not EBException; null is passed through.
        String intField = fieldName.substring(fieldName.indexOf(":") + 1);
        ebData.setInternalField(intField, (String)value);
      }
      else
      {
      	// Every other valid name, including "EBData.intfields", is left to the parent.
      	super.setField(fieldName, value);
      }
    }
    else
    {
      // The getters return "NoValid" for an invalid name, but setField throws instead.
      throw new IllegalArgumentException("The field name '" + fieldName +
                                         "' passed to InternalEBDataAccess.setField method is not valid.");
    }
  }
  

  /**
   * Check if the <CODE>String</CODE>  given as argument is an Internal EBData field name.
   * @param fieldName - The <CODE>String</CODE> to be checked. 
   */
  public static boolean isInternalField(final String fieldName)
  {
    // For null, getInternalFieldName also returns null, so callers treat it as an ordinary field
    // name.
    if (fieldName == null)
    {
      return false;
    }
    return fieldName.startsWith("EBData.internal:");
  }

  /**
   * Return the internal field name contained in the <CODE>String</CODE> given as
   * argument, or null if it is not an Internal EBData field name.
   * @param fieldName - The <CODE>String</CODE> to be checked. 
   */
  public static String getInternalFieldName(String fieldName)
  {
    String intFieldName = null;
    if (isInternalField(fieldName))
    {
      int idx = fieldName.indexOf(":");
      intFieldName = fieldName.substring(idx + 1);
    }
    return intFieldName;
  }
	
  /**
   * Return a reference to the InternalEBData object included in the <CODE> InternalEBDataAccess</CODE>.
   */
  public final InternalEBData getInternalEbData()
  {
    return ebData;		
  }
}
