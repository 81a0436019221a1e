package it.reply.sytel.exist.virtual;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.data.EBException;

/**
 * Identifies an operation and gives its configuration. Two keys are equal when getKey is.
 */
public abstract class OperationKey {

  /** @return the string identifying the operation */
  public abstract String getKey();

  /** @return the configuration file of the operation */
  public abstract String getFile();

  /** @return the operation type: call, enqueue or dequeue */
  public abstract String getType();

  /** @return the configuration element of the operation */
  public abstract Configuration getConfiguration() throws EBException;

  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof OperationKey)) return false;
    String key = getKey();
    String other = ((OperationKey) obj).getKey();
    return key == null ? other == null : key.equals(other);
  }

  public int hashCode() {
    String key = getKey();
    return key == null ? 0 : key.hashCode();
  }
}
