/*
 * Holds one bus message as a mutable, serializable value: header strings, a transaction id, a
 * return code, a byte payload and ordered name/value fields. Each setter that takes an object
 * refuses null through checkNull, which throws EBException with id EB_ERROR_PARAMETER. Routing and
 * data start non-null and the setters keep them so, while system and service stay null until set.
 * The copy constructor gives a second message that shares the TID but owns its payload array and
 * field map.
 */
package it.reply.sytel.exist.data;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The message that travels on the bus: system, service, TID, routing, application return code,
 * binary data and the extended fields (name/value strings).
 */
public class EBData implements Serializable {
  private static final long serialVersionUID = 1L;

  private String system;
  private String service;
  /**
   * Defaults to the empty string rather than null, so toString and callers reading it see no null
   * on a new message.
   */
  private String routing = "";
  private TID tid;
  private int applicationRetCode;
  private byte[] data = new byte[0];
  /**
   * LinkedHashMap keeps fields in insertion order, which getFieldNames and toString follow;
   * setting an existing name again replaces its value but keeps its first position.
   */
  private Map extendedFields = new LinkedHashMap();

  /**
   * A new message with a new TID and no data.
   *
   * @exception EBException never thrown by this implementation; kept for its callers.
   */
  public EBData()
  throws EBException {
    tid = new TID();
  }

  /**
   * A copy of the given message: the data buffer and the extended fields are copied.
   */
  public EBData(EBData ebData) {
    system = ebData.system;
    service = ebData.service;
    routing = ebData.routing;
    // The TID object is shared, not copied; its id is final, so neither copy can change the
    // other's id through it.
    tid = ebData.tid;
    applicationRetCode = ebData.applicationRetCode;
    // The clone keeps later writes into either array from showing in the other; the field values
    // are Strings, so copying the map entries is enough.
    data = (byte[])ebData.data.clone();
    extendedFields.putAll(ebData.extendedFields);
  }

  public String getSystem() {
    return system;
  }

  public String getService() {
    return service;
  }

  public String getRouting() {
    return routing;
  }

  public TID getTID() {
    return tid;
  }

  public int getApplicationRetCode() {
    return applicationRetCode;
  }

  /**
   * Returns the internal array itself, so writing into it changes this message.
   */
  public byte[] getData() {
    return data;
  }

  public int getLength() {
    return data.length;
  }

  public String getField(String name) {
    return (String)extendedFields.get(name);
  }

  public Iterator getFieldNamesIterator() {
    return extendedFields.keySet().iterator();
  }

  /**
   * Live key view of the map: removing a name from it removes the field.
   */
  public Set getFieldNamesSet() {
    return extendedFields.keySet();
  }

  public String[] getFieldNames() {
    return (String[])extendedFields.keySet().toArray(new String[extendedFields.size()]);
  }

  public void setSystem(String system)
  throws EBException {
    checkNull("system", system);
    this.system = system;
  }

  public void setService(String service)
  throws EBException {
    checkNull("service", service);
    this.service = service;
  }

  public void setRouting(String routing)
  throws EBException {
    checkNull("routing", routing);
    this.routing = routing;
  }

  public void setTID(TID tid)
  throws EBException {
    checkNull("tid", tid);
    this.tid = tid;
  }

  public void setApplicationRetCode(int applicationRetCode) {
    this.applicationRetCode = applicationRetCode;
  }

  public void setData(byte[] data)
  throws EBException {
    checkNull("data", data);
    // Stores the caller's array without copying it.
    this.data = data;
  }

  public void setExtendedField(String field, String value)
  throws EBException {
    checkNull("extended field '" + field + "'", field);
    // The field name is passed as param so the error names the field whose value was null.
    checkNull(field, value);
    extendedFields.put(field, value);
  }

  private void checkNull(String param, Object value)
  throws EBException {
    if (value == null) {
      throw new EBException("EB_ERROR_PARAMETER",
        new String[][] {{"param", param}, {"msg", "null value is not admitted"},});
    }
  }

  /**
   * Fields whose name starts with "$$SECURITY$$" are left out, as in InternalEBData.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer("[EBData]\n");

    buf.append("\tsystem = ").append(system).append("\n");
    buf.append("\tservice = ").append(service).append("\n");
    buf.append("\ttid = ").append(tid).append("\n");
    buf.append("\tapplicationRetCode = ").append(applicationRetCode).append("\n");
    buf.append("\trouting = ").append(routing).append("\n");
    buf.append("\tlendata = ").append(getLength()).append("\n");
    for (Iterator it = extendedFields.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry)it.next();
      if (!((String)entry.getKey()).startsWith("$$SECURITY$$")) {
        buf.append("\t").append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n");
      }
    }
    // Decodes the payload with the platform default charset.
    buf.append("\tdata = ").append(new String(data)).append("\n");
    buf.append("[EBData]\n");

    return buf.toString();
  }
}
