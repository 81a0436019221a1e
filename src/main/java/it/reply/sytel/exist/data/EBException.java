package it.reply.sytel.exist.data;

/**
 * The bus's checked exception: a message id (such as "EB_ERROR_PARAMETER") with name/value
 * parameters. There is no message catalogue: the message shows the id and its parameters.
 */
public class EBException extends Exception {
  private static final long serialVersionUID = 1L;

  private final String idMessage;
  private final String[][] params;

  public EBException(String idMessage) {
    this(idMessage, null);
  }

  public EBException(String idMessage, String[][] params) {
    super(idMessage);
    this.idMessage = idMessage;
    this.params = params;
  }

  /** -1: no catalogue assigns numeric codes to the ids. */
  public int getErrorCode() {
    return -1;
  }

  /** The parameters as "name=value" pairs, comma separated. */
  public String getDescription() {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; params != null && i < params.length; i++) {
      if (i > 0) {
        buf.append(", ");
      }
      buf.append(params[i][0]).append('=').append(params[i].length > 1 ? params[i][1] : null);
    }
    return buf.toString();
  }

  public String getMessage() {
    String description = getDescription();
    return description.length() == 0 ? idMessage : idMessage + " [" + description + "]";
  }
}
