package it.reply.sytel.exist.internal.data.validation;

import it.reply.sytel.exist.log.EAILogger;

import org.apache.log4j.Logger;

/**
 * Implementa la chiave della cache privata per ValidatorContext.
 * Racchiude i seguenti attributi: subSystem, service, system, operation,
 * subOperation, direction.
 */
public class ValidatorContextKey  {
  /**
   * Logs the key parts at debug level when a key is built.
   */
  private static Logger logger = EAILogger.getLogger(ValidatorContextKey.class);

  private String key = null;

  /**
   * Crea la classe con quei parametri.
   * @param subSystem      subSystem
   * @param service        service
   * @param system         system
   * @param operation      operation
   * @param subOperation   subOperation
   * @param direction      direction
   * 
   */
  public ValidatorContextKey(String subSystem, String service, String system, 
      String operation, String subOperation, String direction) {
    if (logger.isDebugEnabled()) {
      StringBuffer buffer = new StringBuffer();
      buffer.append("ValidatorContextKey(" + subSystem).append(",");
      buffer.append(service).append(",");
      buffer.append(system).append(",");
      buffer.append(operation).append(",");
      buffer.append(subOperation).append(",");
      buffer.append(direction).append(")");

      logger.debug(buffer.toString());
    }

    StringBuffer stringBuffer = new StringBuffer();
    // Every part is followed by "::", including the last one. Example:
    // ("S1","svc","sys","op","","IN") gives "S1::svc::sys::op::::IN::". Empty fields keep their
    // place, so "" and a missing part stay distinct by position.
    stringBuffer.append(subSystem).append("::");
    stringBuffer.append(service).append("::");
    stringBuffer.append(system).append("::");
    stringBuffer.append(operation).append("::");
    stringBuffer.append(subOperation).append("::");
    stringBuffer.append(direction).append("::");

    this.key = stringBuffer.toString();
  }

  @Override
  public int hashCode() {
    // hashCode and equals both use only the joined string, so keys with the same string are equal.
    return this.key.hashCode();
  }

  @Override
  public boolean equals(Object object) {
    if (object == null) {
      return false;
    }

    if (object == this) {
      return true;
    }

    if (!(object instanceof ValidatorContextKey)) {
      return false;
    }

    return this.key.equals(((ValidatorContextKey) object).key);
  }
  
  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("ValidatorContextKey[");
    buffer.append("key = ").append(this.key);
    buffer.append("]");
    
    return buffer.toString();
  }
  
}
