package it.reply.sytel.exist.internal.condition;

import it.reply.sytel.exist.data.EBData;

/**
 * A field reference used in condition checks. It names either one field or, when isGroup is true,
 * a group whose comma-separated names getGroup returns.
 */
public interface EBDataExtField {
  /**
   * Il metodo restituisce true se il campo comprende piu` di un campo.
   * @return true se sono presenti piu` di un campo altrimenti false.
   */
  public boolean isGroup();

  /**
   * Il metodo restituisce una stringa contenente la lista di campi che compongono il gruppo.
   * <p>
   * Esempio: se isGroup() restituisce true il metodo getGroup() restituisce una stringa del tipo "MDN, MSISDN_RB". 
   * </p>
   * 
   * @return null se isGroup() restituisce false altrimenti una stringa contenente i nomi dei campi separati da ','. 
   */
  public String getGroup();

  /**
   * Il metodo restituisce true se il campo esiste.
   * 
   * @param msg EBData con i campi su cui deve essere valutata la condizione
   * @return true se il campo esiste altrimenti false.
   */
  public boolean check(EBData msg);
}
