package it.reply.sytel.exist.internal.data.validation;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.internal.EBInternalException;
import it.reply.sytel.exist.internal.InvocationContext;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.utils.AccessInterface;

import org.apache.log4j.Logger;

/**
 * Codifica i dati necessari per determinare il set di rules da applicare ad una transazione.
 */
public class ValidatorContext implements AccessInterface {
  /**
   * The rule-matching logic below logs its steps at debug level through this logger.
   */
  private static Logger logger = EAILogger.getLogger(ValidatorContext.class);

  public static final String CTX_DIRECTION = "DIRECTION";

  public static final String DIRECTION_IN = "IN";

  public static final String DIRECTION_OUT = "OUT";

  public static final String DIRECTION_IN_OUT = "IN-OUT";

  private String subSystem = "";

  private String service = "";

  private String system = "";

  private String operation = "";

  private String subOperation = "";

  private String direction = "";
  
  private ValidatorContextKey key;

  /**
   * Number of fields that matched in the last match() call on this instance. It is 0 after any
   * mismatch or before any call.
   */
  private int matchCount = 0;

  /**
   * Istanzia un nuovo oggetto.
   */
  public ValidatorContext() {
    init();
  }

  /**
   * Istanzia un nuovo oggetto.
   *
   */
  public ValidatorContext(Configuration validationConf) throws ConfigurationException {
    init("", validationConf);
  }

  /**
   * Istanzia un nuovo oggetto.
   *
   */
  public ValidatorContext(String idSubSystem, Configuration validationConf) 
      throws ConfigurationException {
    init(idSubSystem, validationConf);
  }

  /**
   * Istanzia un nuovo oggetto.
   *
   */
  public ValidatorContext(String direction) throws EBInternalException {
    // Builds the transaction side of a match from the InvocationContext of the current thread. The
    // direction is the only field taken from the caller.
    InvocationContext invocationContext;

    invocationContext = InvocationContext.getInstance();

    if (invocationContext == null) {
      logger.debug("The Invocation Context not found in the ThreadMap");
      throw new EBInternalException("The Invocation Context not found in the ThreadMap");
    }

    if (logger.isDebugEnabled()) {
       logger.debug(invocationContext.toString());
    }
    
    this.service = invocationContext.getService();
    this.system = invocationContext.getSystem();
    this.operation = invocationContext.getOperation();
    this.subSystem = invocationContext.getSubSystem();
    this.direction = direction;
    this.subOperation = invocationContext.getSubOperation();
    // The key is built last, so it reflects every field assigned above.
    this.generateKey();
  }

  /**
   * Istanzia un nuovo oggetto.
   * @param direction direction
   * @return  ValidatorContext
   * @throws EBInternalException eccezione interna
   */
  public static final ValidatorContext createInstance(String direction) 
                                         throws EBInternalException {
    return new ValidatorContext(direction);
  }

  /**
   * Metodo getter
   * @return String
   */
  public String getKey() {
    // The key is built once by the constructors and init(). Later changes to the fields would not
    // be seen here.
    return this.key.toString();
  }

  /**
   * Restituisce il numero di campi che fanno match
   * L'attributo matchCount viene incrementato con il match di ogni campo.
   * In caso di assenza di match viene restituito 0.
   *  
   * @return numero di campi che fanno match
   */
  public int getMatchCount() {
    return this.matchCount;
  }

  /**
   * Il match avviene per ogni campo significativo di ValidatorContext:
   * system         (obbligatorio)
   * service        (facoltativo)
   * operation      (facoltativo)
   * direction      (facoltativo)
   * subOperation   (facoltativo)
   */
  public final boolean match(ValidatorContext context) {
    // Esito restituito
    boolean match = false;

    // Indicatore del numero di campi che fanno match tra rules e context 
    this.matchCount = 0;

    logger.debug("BEGIN match(ValidatorContext context)");
    // VContext.system non matchato, return
    if (!this.system.equals(context.getFieldAsString("VContext.system"))) {
      logger.debug("\tVContext.system not match. Return.");
      return match;
    }
      
    match = true;
    matchCount++;
    
    /**
     * service non condifucato, non ci sono matchati altri attributi,
     * match
     */
    if (this.service.equals("")) {
      logger.debug("\tservice not configured. Return.");
      return match;
    }
    
    // VContext.service non matchato, return
    if (!this.service.equals(context.getFieldAsString("VContext.service"))) {
      logger.debug("\tVContext.service not match. Return.");
      this.matchCount = 0;    
      match = false;
      return match;
    }
    
    matchCount++;
    
    /**
     * operation non condifucato, ci sono già matchati altri attributi,
     * match
     */
    if (this.operation.equals("")) {
      logger.debug("\toperation not configured. Return.");
      return match;
    }

    // VContext.operation non matchato, return
    if (!this.operation.equals(context.getFieldAsString("VContext.operation"))) {
      logger.debug("\tVContext.operation not match. Return.");
      this.matchCount = 0;
      match = false;
      return match;
    }

    matchCount++;
    
    /**
     * direction non condifucato, ci sono già matchati altri attributi,
     * match
     */
    if (this.direction.equals("")) {
      logger.debug("\tdirection not configured. Return.");
      return match;
    }

    /**
     * Una regola con direction configurata come in-out
     * matcha qualunque direction del context
     */
    if (!this.direction.equals(DIRECTION_IN_OUT)
        && !this.direction.equals(context.direction)) {
      logger.debug("\tVContext.direction not match. Return.");
      this.matchCount = 0;
      match = false;
      return match;
    }

    matchCount++;
    
    // subOperation is not a wildcard. An empty rule value matches only an empty context value, and
    // a non-empty context value then fails the next check.
    if ((this.subOperation.equals(""))
        && (context.getFieldAsString("VContext.subOperation").equals(""))) {
      logger.debug("\tBoth parameters, subOperation and VContext.subOperation,"
          + " not configured. Return.");
      return match;
    }

    /**
     * subOperation
     */
    if (!this.subOperation.equals(context.getFieldAsString("VContext.subOperation"))) {
      logger.debug("\tVContext.subOperation not match. Return.");
      this.matchCount = 0;
      match = false;
      return match;
    }
    matchCount++;

    logger.debug("\tmatchCount == " + this.matchCount);
    logger.debug("END match(ValidatorContext context)");
    return match;
  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("ValidatorContext[");

    buffer.append("subSystem = '").append(this.subSystem);
    buffer.append("' - system = '").append(this.system);
    buffer.append("' - service = '").append(this.service);
    buffer.append("' - subOperation = '").append(this.subOperation);
    buffer.append("' - operation = '").append(this.operation);
    buffer.append("' - direction = ").append(this.direction);
    buffer.append("' - matchCount = '").append(this.matchCount);
    buffer.append("' - key = '").append(this.key);
    buffer.append("']");

    return buffer.toString();
  }

  /**
   * Metodo getter
   * @param fieldName String
   * @return String
   */
  public String getFieldAsString(String fieldName) {
    Object oValue = getFieldAsObject(fieldName);
    // A null value turns into the text "null". That happens for an unrecognised "VContext." name.
    String retValue = "" + oValue;
    return retValue;
  }

  /**
   * Restituisce il campo di un oggetto tramite un'espressione
   * 
   * 
   * @param fieldName expression String
   * @return value Object
   */
  public Object getFieldAsObject(String fieldName) {
    Object retValue = null;
    if (ValidatorContext.isValidatorContextField(fieldName)) {
      // subSystem is handled outside the else-if chain. None of the later branches match its name,
      // so its value is kept.
      if (fieldName.equals("VContext.subSystem")) {
        retValue = this.subSystem;
      }

      if (fieldName.equals("VContext.system")) {
        retValue = this.system;
      } else if (fieldName.equals("VContext.service")) {
        retValue = this.service;
      } else if (fieldName.equals("VContext.operation")) { 
        retValue = this.operation;
      } else if (fieldName.equals("VContext.subOperation")) { 
        retValue = this.subOperation;
      } else if (fieldName.equals("VContext.direction")) {
        retValue = this.direction;
      }
    } else {
      // Names without the "VContext." prefix give the marker "NoValid", not null.
      retValue = "NoValid";
    }

    return retValue;
  }

  /**
   * Dice se la stringa rappresenta un nome di campo valido del default context
   * @param fieldName String
   * @return boolean
   */
  public static boolean isValidatorContextField(String fieldName) {

    if (fieldName == null) {
      return false;
    }
    // Only the prefix is checked. Unknown names with this prefix still count as valid.
    return fieldName.startsWith("VContext.");
  }

  /**
   * Inizializza l'oggetto a partire dalla configurazione.
   * @param idSubSystem       idSubSystem
   * @param validationConf    validationConf
   * @throws ConfigurationException eccezione generica di configurazione
   */
  private void init(String idSubSystem, Configuration validationConf) 
      throws ConfigurationException {
    logger.debug("BEGIN init(" + idSubSystem + ", Node node)");

    this.subSystem = idSubSystem;
    // Missing attributes default to "", which match() treats as "not configured".
    this.system = validationConf.get("@system", "");
    this.service = validationConf.get("@service", "");
    this.operation = validationConf.get("@operation", "");
    this.subOperation = validationConf.get("@sub-operation", "");

    this.direction = validationConf.get("@direction", "");

    generateKey();

    logger.debug("END init(String idSubSystem, Node node)");
  }

  /**
   *  Inizializza l'oggetto con valori vuoti.
   */
  private void init() {
    this.subSystem = "";
    this.system = "";
    this.service = "";
    this.operation = "";
    this.subOperation = "";
    this.direction = "";

    generateKey();
  }

  /**
   * Genera una chiave
   */
  private void generateKey() {
    this.key = new ValidatorContextKey(this.subSystem, this.service,
        this.system, this.operation, this.subOperation, this.direction);
  }
}
