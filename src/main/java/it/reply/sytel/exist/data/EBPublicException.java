package it.reply.sytel.exist.data;

/**
 * An EBException meant for the bus's callers, sibling of the internal EBInternalException.
 */
public class EBPublicException extends EBException {
  private static final long serialVersionUID = 1L;

  public EBPublicException(String idMessage, String[][] params) {
    super(idMessage, params);
  }
}
