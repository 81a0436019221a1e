package it.reply.sytel.exist.mina.filter.factory;

import it.reply.sytel.exist.config.Configurable;
import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;

import org.apache.log4j.Logger;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;

/**
 * This class, analyse the Configuration and create the correct filter.
 * If the filer is istance of a ProtocolCodecFactory (the factory for the ProtocolEncoder and the ProtocolDecoder), it will return
 * a ProtocolCodecFilter, that implements the IOFilter and is the filter to use in the chain.
 * If the Filter implements the IOFilter interface , it will return the instance.
 */
public class FilterFactory {
	
	
	
	public static IoFilter createFilter(Configuration config, Logger log) throws InitializationException{
		
		 	String className = null;
		 
		 	Object o = null;
		 
		 	try{
		 		
		 		className = config.get("@class");
		 		
		 		Object o1 = Class.forName(className).newInstance();
			
		 		// init runs before wrapping, so a codec factory has its encoder and decoder built
		 		// before ProtocolCodecFilter asks for them.
		 		if (o1 instanceof Configurable){
		 			((Configurable) o1).init(config);
		 		}
                
                          
		 		// ProtocolCodecFactory is tested first, so a class that is also an IoFilter is
		 		// still wrapped.
		 		if (o1 instanceof ProtocolCodecFactory){
                   /*
                    * this condition is executed when the filter is a istance of ProtocolCodecFactory
                    */	 			
		 			
		 			log.debug("Object "+o1+" is istance of ProtocolCodecFactory. Build a new ProtocolCodecFilter");
		 			
                    o = new ProtocolCodecFilter((ProtocolCodecFactory) o1);
		 			
		 		}else if (o1 instanceof IoFilter){
                    /*
                     * this condition is executed when the filter is a istance of IoFilter
                     */	
		 			o = (IoFilter) o1;
	            }
                
		 		
                // If the class is neither type, o stays null and null is returned.
                return (IoFilter) o;
                    
			
		 	}catch (Exception e) {
		 		// Class loading, instantiation and init failures all surface as
		 		// InitializationException.
		 		throw new InitializationException("Error in creating filter.",e);
		 	}
	}
	

}
