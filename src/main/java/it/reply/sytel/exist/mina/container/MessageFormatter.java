/*
 * Declares a configurable converter between Mina IoBuffer and EBData, in both directions, and a
 * builder of an error reply from the incoming buffer and a throwable.
 */
package it.reply.sytel.exist.mina.container;

import it.reply.sytel.exist.config.Configurable;
import it.reply.sytel.exist.data.EBData;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Interface MessageFormatter: a configurable converter between IoBuffer and EBData
 * 
 */
public interface MessageFormatter extends Configurable{
    
    public EBData ioBuffer2EBData( IoBuffer ioBuf) throws FormatterException;
    
    public IoBuffer ebData2IoBuffer( EBData ebData ) throws FormatterException;
    
    /**
     * Returns an IoBuffer, not EBData, built from the original buffer and the failure.
     */
    public IoBuffer exception2EBData(IoBuffer buffer, Throwable throwable) throws FormatterException;
}
