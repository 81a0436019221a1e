/*
 * Contract for objects that turn a source object into another form, optionally using a named
 * charset.
 */
package it.reply.sytel.exist.data.conversion;

/**
 * <p>Title: Exist</p>
 * <p>Description: Oggetto convertitore</p>
 */
public interface Converter{
        
        public Object convert(Object srcObj) throws ConverterException;
        
        public Object convert(Object srcObj, String charset) throws ConverterException;
        
}
