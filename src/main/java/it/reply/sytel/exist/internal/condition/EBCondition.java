package it.reply.sytel.exist.internal.condition;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;

import java.util.HashMap;

/**
 * L'interfaccia EBCondition.
 */
public interface EBCondition {
  /**
   * Inizializza le condizioni.
   *
   * @param configuration la configurazione.
   * @exception InitializationException viene lanciata nel caso in cui venga generata una eccezione.
   */
  public void init(Configuration configuration)
  throws InitializationException;

  /**
   * Verifica la condizione.
   *
   * @param uid identificativo univoco
   * @param ebDataFieldHolderMap mappa dei campi su cui valutare la condizione
   * @return true se la condizione combacia
   * @exception EBConditionException viene lanciata nel caso in cui venga generata una eccezione.
   */
  public boolean check(String uid, HashMap ebDataFieldHolderMap)
  throws EBConditionException;

  /**
   * Pulizia di EBCondition.
   */
  public void cleanUp();
}
