/*
 * Checked exception for conversion failures, carrying a message and, optionally, the underlying
 * cause.
 */
package it.reply.sytel.exist.data.conversion;

/**
 * <p>Title: Exist</p>
 * <p>Description: Exception nella conversione</p>
 */
public class ConverterException extends Exception{
        
        public ConverterException(String msg){
                super(msg);
        }
        
        public ConverterException(String msg, Throwable exc){
                super(msg, exc);
        }
        
        /**
         * Renders as ConverterException[message] when there is no cause, or as
         * ConverterException[message, cause] with one; the cause is shown through its own
         * toString.
         */
        public final String toString(){
                Throwable exc = getCause();
                if(exc == null)
                        return "ConverterException[" + getMessage() + "]";
                else
                        return "ConverterException[" + getMessage() + ", " + exc + "]";
        }
        
        
        
}
