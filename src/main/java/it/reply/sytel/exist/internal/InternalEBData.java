package it.reply.sytel.exist.internal;

import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.data.TID;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Rappresenta i dati che transitano all'interno del sistema.
 * La differenza con la classe EBData e` che la classe InternalEBData, oltre all'EBData pubblico,
 * contiene dei campi interni al sistema.
 */
public class InternalEBData implements Serializable, Cloneable {
  private static final long serialVersionUID = -3317213257496604888L;

  private EBData ebData = null;
  /**
   * Created lazily by getInternalFields; null means no internal field has been read or written
   * yet.
   */
  private Map internalFields = null;

  /**
   * Costruttore di default:
   *
   * @exception EBException viene lanciata nel caso in cui venga generata una eccezione.
   */
  public InternalEBData()
  throws EBException {
    ebData = new EBData();
  }

  /**
   * Costruttore costruisce un oggetto InternalEBData a partire da uno di tipo EBData.
   *
   * @param ebData dati relativi all'EnterpriseBus.
   */
  public InternalEBData(EBData ebData) {
    // The given EBData is stored as is, not copied, so changes through either reference are seen
    // by both. Unlike setPublicEBData, null is not rejected here.
    this.ebData = ebData;
  }

  /**
   * Metodo che clonerà un oggetto InternalEBData.
   *
   * @return Object il risultato del metodo sara un oggetto clonato di tipo Object
   */
  public Object clone() {
    InternalEBData cloneInternalEBData = null;

    // Built with new rather than super.clone, so the copy is always a plain InternalEBData. EBData
    // goes through its copy constructor. Internal fields are copied entry by entry, and the values
    // themselves are shared.
    cloneInternalEBData = new InternalEBData(new EBData(ebData));
    // If this object never created its map, the clone does not create one either.
    if (internalFields != null) {
      cloneInternalEBData.getInternalFields().putAll(internalFields);
    }

    return cloneInternalEBData;
  }

  /**
   * Ritorna il valore del campo SYSTEM.
   *
   * @return String
   */
  public String getSystem() {
    return ebData.getSystem();
  }

  /**
   * Ritorna il valore del campo SERVICE.
   *
   * @return String
   */
  public String getService() {
    return ebData.getService();
  }

  /**
   * Ritorna il valore del campo TID.
   *
   * @return TID
   */
  public TID getTID() {
    return ebData.getTID();
  }

  /**
   * Ritorna il valore del campo APPRETCODE.
   *
   * @return int
   */
  public int getApplicationRetCode() {
    return ebData.getApplicationRetCode();
  }

  /**
   * Ritorna il valore del campo ROUTING.
   *
   * @return String
   */
  public String getRouting() {
    return ebData.getRouting();
  }

  /**
   * Ritorna il valore dei dati binari contenuti nel buffer EBData.
   *
   * @return byte[]
   */
  public byte[] getData() {
    return ebData.getData();
  }

  /**
   * Restituisce la lunghezza dei dati binari del messaggio.
   *
   * @return lunghezza dei dati binari del messaggio
   */
  public int getLength() {
    return ebData.getLength();
  }

  /**
   * Setta il valore del campo SYSTEM.
   *
   * @param system valore del campo SYSTEM.
   * @exception EBException viene lanciata nel caso in cui venga generata una eccezione.
   */
  public void setSystem(String system)
  throws EBException {
    ebData.setSystem(system);
  }

  /**
   * Setta il valore del campo SERVICE.
   *
   * @param service valore del campo SERVICE
   * @exception EBException viene lanciata nel caso in cui venga generata una eccezione.
   */
  public void setService(String service)
  throws EBException {
    ebData.setService(service);
  }

  /**
   * Setta il valore del campo TID.
   *
   * @param tid valore del campo TID
   * @exception EBException viene lanciata nel caso in cui venga generata una eccezione.
   */
  public void setTID(TID tid)
  throws EBException {
    ebData.setTID(tid);
  }

  /**
   * Setta il valore del campo APPRETCODE.
   *
   * @param applicationRetCode valore del campo APPRETCODE
   */
  public void setApplicationRetCode(int applicationRetCode) {
    ebData.setApplicationRetCode(applicationRetCode);
  }

  /**
   * Setta il valore del campo ROUTING.
   *
   * @param routing valore del campo ROUTING
   * @exception EBException viene lanciata nel caso in cui venga generata una eccezione.
   */
  public void setRouting(String routing)
  throws EBException {
    ebData.setRouting(routing);
  }

  /**
   * Setta il valore del campo data.
   *
   * @param data valore del campo data
   * @exception EBException viene lanciata nel caso in cui venga generata una eccezione.
   */
  public void setData(byte[] data)
  throws EBException {
    ebData.setData(data);
  }

  /**
   * Ritorna il valore del campo opzionale passato per riferimento come argomento di questo metodo.
   *
   * @param name nome del campo da ottenere
   * @return String
   */
  public String getField(String name) {
    return ebData.getField(name);
  }

  /**
   * Ritorna un iteratore che permette di scandire i nomi dei campi opzionali.
   *
   * @return Iterator
   */
  public Iterator getFieldNamesIterator() {
    return ebData.getFieldNamesIterator();
  }

  /**
   * Restituisce una vista degli identificativi dei campi estesi come Set.
   *
   * @return Set
   */
  public Set getFieldNamesSet() {
    return ebData.getFieldNamesSet();
  }

  /**
   * Ritorna una vista come array di String degli identificativi dei campi estesi.
   *
   * @return String[]
   */
  public String[] getFieldNames() {
    return ebData.getFieldNames();
  }

  /**
   * Setta il campo opzionale passato per riferimento come argomento di questo metodo.
   *
   * @param field campo esteso
   * @param value valore del campo esteso
   * @exception EBException viene lanciata nel caso in cui venga generata una eccezione.
   */
  public void setExtendedField(String field, String value)
  throws EBException {
    ebData.setExtendedField(field, value);
  }

  /**
   * Ritorna il valore del campo interno passato per riferimento come argomento di questo metodo.
   *
   * @param name nome del campo interno da ottenere
   * @return String
   */
  public String getInternalField(String name) {
    // Values are cast to String. setInternalFields does not check entry types, so a non-String
    // value put there fails here with ClassCastException.
    return (String)getInternalFields().get(name);
  }

  /**
   * Ritorna un iteratore che permette di scandire i nomi dei campi interni.
   *
   * @return Iterator Iterator per scandire i nomi dei campi interni
   */
  public Iterator getInternalFieldNamesIterator() {
    // Iterates the live key set. Adding a field during iteration makes HashMap throw
    // ConcurrentModificationException.
    return getInternalFields().keySet().iterator();
  }

  /**
   * Restituisce una vista degli identificativi dei campi interni come Set.
   *
   * @return Set
   */
  public Set getInternalFieldNamesSet() {
    // This is a live view, so removing a name from it also removes the internal field.
    return getInternalFields().keySet();
  }

  /**
   * Ritorna una vista come array di String degli identificativi dei campi interni.
   *
   * @return Array di String per eventuali campi extended interni.
   */
  public String[] getInternalFieldNames() {
    // The order follows HashMap iteration and is not specified.
    Set namesSet = getInternalFields().keySet();
    String[] names = new String[namesSet.size()];

    namesSet.toArray(names);

    return names;
  }

  /**
   * Restituisce il buffer relativo all'EnterpriseBus.
   *
   * @return EBData l'oggetto EBData relativo all'EnterpriseBus.
   */
  public EBData getPublicEBData() {
    return ebData;
  }

  /**
   * Setta il campo interno.
   *
   * @param field campo interno da settare
   * @param value valore del campo interno
   * @exception EBException viene lanciata nel caso in cui venga generata una eccezione.
   */
  public void setInternalField(String field, String value)
  throws EBException {
    // The name is checked first so its error can quote it. The value's error then uses the field
    // name as the param label.
    checkNull("internal field '" + field + "'", field);
    checkNull(field, value);
    getInternalFields().put(field, value);
  }

  /**
   * Setta i campi interni.
   *
   * @param fields mappa entry(chiave,valore)
   * @exception EBException viene lanciata nel caso in cui venga generata una eccezione.
   */
  public void setInternalFields(Map fields)
  throws EBException {
    // Only the map itself is checked for null. Its keys and values go in unchecked, unlike
    // setInternalField.
    checkNull(fields);
    getInternalFields().putAll(fields);
  }

  /**
   * Rimuove i campi interni.
   *
   * @param fields mappa entry(chiave,valore)
   * @exception EBException viene lanciata nel caso in cui venga generata una eccezione.
   */
  public void removeInternalFieldsSet(Map fields)
  throws EBException {
    checkNull(fields);
    // Only the keys of the argument count. Its values are ignored, and names not present are
    // skipped.
    getInternalFields().keySet().removeAll(fields.keySet());
  }

  /**
   * Setta il valore dell'EnterpriseBus.
   *
   * @param ebData il valore dell'EnterpriseBus
   * @exception EBException viene lanciata nel caso in cui venga generata una eccezione.
   */
  public void setPublicEBData(EBData ebData)
  throws EBException {
    if (ebData == null) {
      throw new EBException("EB_ERROR_PARAMETER",
        new String[][] {{"msg", "null EBData is not admitted into setPublicEBData method"},});
    }

    this.ebData = ebData;
  }

  /**
   * The lazy creation is not synchronized.
   */
  private Map getInternalFields() {
    if (internalFields == null) {
      internalFields = new HashMap();
    }

    return internalFields;
  }

  protected void checkNull(String param, Object value)
  throws EBException {
    if (value == null) {
      throw new EBException("EB_ERROR_PARAMETER",
        new String[][] {{"param", param}, {"msg", "null value is not admitted"},});
    }
  }

  protected void checkNull(Map fields)
  throws EBException {
    if (fields == null) {
      throw new EBException("EB_ERROR_PARAMETER",
        new String[][] {{"param", "Map"}, {"msg", "null value is not admitted"},});
    }
  }

  /**
   * Ritorna una stringa che rappresenta l'oggetto InternalEBData.
   * I campi il cui nome inizia con "$$SECURITY$$" non vengono riportati.
   *
   * @return String stringa che rappresenta l'oggetto InternalEBData
   */
  public String toString() {
    StringBuffer buf = new StringBuffer("[InternalEBData]\n");

    buf.append("\tsystem = ").append(getSystem()).append("\n");
    buf.append("\tservice = ").append(getService()).append("\n");
    buf.append("\ttid = ").append(getTID()).append("\n");
    buf.append("\tapplicationRetCode = ").append(getApplicationRetCode()).append("\n");
    buf.append("\trouting = ").append(getRouting()).append("\n");
    buf.append("\tlendata = ").append("" + getLength()).append("\n");

    if (!getFieldNamesSet().isEmpty()) {
      Iterator extendedIter = getFieldNamesIterator();

      while (extendedIter.hasNext()) {
        String currExtendedFieldName = (String)extendedIter.next();

        // Extended fields whose name starts with "$$SECURITY$$" are left out of the text, and so
        // are null names.
        if ((currExtendedFieldName != null) && !currExtendedFieldName.startsWith("$$SECURITY$$")) {
          String currExtendedFieldValue = getField(currExtendedFieldName);

          buf.append("\t").append(currExtendedFieldName).append(" = ").append(currExtendedFieldValue).append("\n");
        }
      }
    }

    // Reads the field directly so that printing does not create an empty map.
    if (internalFields != null) {
      Iterator internalIter = getInternalFieldNamesIterator();

      while (internalIter.hasNext()) {
        String currInternalFieldName = (String)internalIter.next();

        if ((currInternalFieldName != null) && !currInternalFieldName.startsWith("$$SECURITY$$")) {
          String currInternalFieldValue = getInternalField(currInternalFieldName);

          buf.append("\t").append(currInternalFieldName).append(" = ").append(currInternalFieldValue).append("\n");
        }
      }
    }

    // new String(byte[]) decodes with the platform default charset.
    buf.append("\tdata = ").append(new String(getData())).append("\n");
    buf.append("[InternalEBData]\n");

    return buf.toString();
  }
}
