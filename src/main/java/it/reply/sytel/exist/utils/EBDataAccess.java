package it.reply.sytel.exist.utils;

import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.data.TID;

/**
 * Access by name to the fields of an <CODE>EBData</CODE>. Names start with "EBData.":
 * system, service, tid, routing, appretcode, data, length, "extended:NAME" for an extended field
 * and "extfields" for the list of all extended fields. Invalid names read as "NoValid".
 */
public class EBDataAccess implements AccessInterface
{
  private static final String PREFIX = "EBData.";
  private static final String EXTENDED = PREFIX + "extended:";
  /** Width the names are padded to in field lists. */
  private static final int NAME_WIDTH = 20;

  private EBData ebData = null;

  public EBDataAccess(EBData ebData)
  {
    this.ebData = ebData;
  }

  public static boolean isEBDataField(String fieldName)
  {
    return fieldName != null && fieldName.startsWith(PREFIX);
  }

  public String getFieldAsString(String fieldName)
  {
    Object value = getFieldAsObject(fieldName);
    if (value instanceof byte[])
    {
      return new String((byte[])value);
    }
    return value == null ? "" : value.toString();
  }

  public Object getFieldAsObject(String fieldName)
  {
    if (!isEBDataField(fieldName))
    {
      return "NoValid";
    }
    if (fieldName.startsWith(EXTENDED))
    {
      return ebData.getField(fieldName.substring(EXTENDED.length()));
    }
    String name = fieldName.substring(PREFIX.length());
    if (name.equals("system"))
      return ebData.getSystem();
    if (name.equals("service"))
      return ebData.getService();
    if (name.equals("tid"))
      return ebData.getTID();
    if (name.equals("routing"))
      return ebData.getRouting();
    if (name.equals("appretcode"))
      return Integer.valueOf(ebData.getApplicationRetCode());
    if (name.equals("data"))
      return ebData.getData();
    if (name.equals("length"))
      return Integer.valueOf(ebData.getLength());
    if (name.equals("extfields"))
    {
      StringBuffer buffer = new StringBuffer();
      String[] names = ebData.getFieldNames();
      for (int i = 0; i < names.length; ++i)
      {
        if (i != 0)
          buffer.append("\n");
        buffer.append(fill(names[i])).append(": '").append(ebData.getField(names[i])).append("'");
      }
      return buffer.toString();
    }
    return "NoValid";
  }

  /**
   * @throws EBException when the value is not of the field's type, the field is read only or
   * unknown, or the EBData refuses it
   */
  public void setField(String fieldName, Object value) throws EBException
  {
    String name = isEBDataField(fieldName) ? fieldName.substring(PREFIX.length()) : "";
    try
    {
      if (fieldName.startsWith(EXTENDED))
        ebData.setExtendedField(fieldName.substring(EXTENDED.length()), (String)value);
      else if (name.equals("system"))
        ebData.setSystem((String)value);
      else if (name.equals("service"))
        ebData.setService((String)value);
      else if (name.equals("routing"))
        ebData.setRouting((String)value);
      else if (name.equals("tid"))
        ebData.setTID(value instanceof String ? new TID((String)value) : (TID)value);
      else if (name.equals("appretcode"))
        ebData.setApplicationRetCode(value instanceof String ? Integer.parseInt((String)value) : ((Integer)value).intValue());
      else if (name.equals("data"))
        ebData.setData(value instanceof String ? ((String)value).getBytes() : (byte[])value);
      else
        throw new EBException("EB_ERROR_PARAMETER", new String[][] {{"param", fieldName}, {"msg", "not a settable EBData field"}});
    }
    catch (ClassCastException | NumberFormatException exc)
    {
      throw new EBException("EB_ERROR_PARAMETER", new String[][] {{"param", fieldName}, {"msg", "wrong value type: " + exc.getMessage()}});
    }
  }

  /**
   * The name padded with blanks to a fixed width, so listed values line up.
   */
  protected String fill(String name)
  {
    StringBuffer buffer = new StringBuffer(name);
    while (buffer.length() < NAME_WIDTH)
      buffer.append(' ');
    return buffer.toString();
  }
}
