/*
 * Pairs a correlation ID with the address a reply should go to, and cannot be constructed with
 * either value null or empty.
 */
package it.reply.sytel.exist.axis2.replyto;

/**
 * Class holding correlation ID and endpont reference, for replyTo purposes.
 * @see ReplyToStoreManager
 * @see ContainerReplyToGetter
 * @see DataSourceReplyToStoreManager
 * @see VMXPathReplyToGetter
 * @see ContainerXPathEnvelopeReplyToGetter
 * 
 */
public class ReplyToInfo {
	
	private String correlationId = null;
	private String endPointReference = null;
	
	/**
	 * For example, new ReplyToInfo("42", "") throws, so callers get a protocol error rather than
	 * an unusable pair.
	 */
	public ReplyToInfo(String id, String endPointReference) throws ReplyToProtocolException {
		if ((id == null)||(id.equals(""))) {
			throw new ReplyToProtocolException("ReplyTo Correlation ID can't be null");
		}
		if ((endPointReference == null)||(endPointReference.equals(""))) {
			throw new ReplyToProtocolException("ReplyTo Address can't be null");
		}
		this.correlationId = id;
		this.endPointReference = endPointReference;
	}

	public String getCorrelationId() {
		return this.correlationId;
	}
	
	/**
	 * The setters skip the constructor's checks, so a null or empty value can still be set
	 * afterwards.
	 */
	public void setCorrelationId(String id) {
		this.correlationId = id;
	}
	
	public String getEndPointReference() {
		return this.endPointReference;
	}
	
	public void setEndPointReference(String endPointReference) {
		this.endPointReference = endPointReference;
	}
	
    public String toString() {
    	return "ID: '" + this.correlationId + "', EndPointReference: '" + this.endPointReference + "'";
    }
}
