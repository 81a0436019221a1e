package it.reply.sytel.exist.axis2.replyto;

import it.reply.sytel.exist.config.Configurable;
import it.reply.sytel.exist.data.EBData;

/**
 * Interface of a component able to store and retrieve ReplyToInfo objects in some persistent storage.
 * The request involved in the replyTo protocol can be extracted and stored using a 
 * {@link it.reply.sytel.exist.axis2.in.MessageReceiver}. Implementation classes should be configurable from 
 * Configuration objects, to be plugged in the Factory software.  
 * 
 * @see ContainerReplyToGetter
 * @see ReplyToInfo
 * @see VMReplyToIDGetter
 * @see it.reply.sytel.exist.axis2.out.EndPointReplyToStoreManager
 * 
 */
public interface ReplyToStoreManager extends Configurable {
	
    /**
     * Method storing a correlationID -> EndPointReference association.
     * 
     * @param replyToInfo ReplyToInfo instance to be stored
     * @param ebData an instance of the {@link EBData} class, holding the original message content 
     * @throws ReplyToProtocolException in case of unrecoverable error.
     */
    public void putToStore(ReplyToInfo replyToInfo, EBData ebData) throws ReplyToProtocolException;
    
    /**
     * Method retrieving a EndPointReference using a correlationID.
     * 
     * @param correlationID the correlationID to lookup.
     * @return the unique {@link ReplyToInfo} instance matching with the provided correlationID
     * @throws ReplyToProtocolException in case of unrecoverable error.
     */
    public ReplyToInfo getFromStore(String correlationID) throws ReplyToProtocolException;

    /**
     * Method removing a correlationID -> EndPointReference association.
     * 
     * @param correlationID the correlationID to search and delete in the store.
     * @throws ReplyToProtocolException in case of unrecoverable error.
     */
    public void removeFromStore(String correlationID) throws ReplyToProtocolException;
}
