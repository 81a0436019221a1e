package it.reply.sytel.exist.configuration.reloader;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationCache;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.configuration.XMLConfig;
import it.reply.sytel.exist.configuration.XMLConfigException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * This is a little proxy class used to expose configuration system under JMX
 */

public class ConfigurationReloadProxy 
{
    /**
	 * Constants definition
	 */         	
	public static final String JMX_KEY_NAME 	= "Component";
    public static final String JMX_KEY_VALUE 	= "ConfigurationReload";
    public static final String JMX_KEY			= JMX_KEY_NAME + "=" + JMX_KEY_VALUE;
    /**
     * Combined with the domain this gives the pattern "ExistBUS:*,Component=ConfigurationReload",
     * which matches any ExistBUS object name that carries this key among its properties.
     */
    public static final String JMX_FILTER		= "ExistBUS:*" + "," + JMX_KEY;
    
   /**
    * Search all configuration files loaded
    * @return  all configuration files loaded by Configuration and XMLConfig classes
    * @throws Exception if an error occurs
    */
    
    public String[] getLoadedFiles() throws Exception
    {
        // A set, so a file known to both caches is listed once, and the order of the result is not
        // fixed.
        Set ret = new HashSet();
        
        String[] configurationFiles = ConfigurationCache.instance().getLoadedFiles();
        String[] xmlConfigFiles = XMLConfig.getLoadedFiles();
        
        for (int i=0; i<configurationFiles.length; i++) 
        	ret.add(configurationFiles[i]);
        
        for (int i=0; i<xmlConfigFiles.length; i++) 
        	ret.add(xmlConfigFiles[i]);
        
        // Copies the set into an array of exactly its size. For example, {"a.xml","b.xml"} and
        // {"b.xml"} give two entries.
        String[] loadedFiles = (String[]) Arrays.asList(ret.toArray()).toArray(new String[ret.toArray().length]);
        
        return loadedFiles;
    }
   
    /**
     * Force a configuration file to be discarded from the cache
     * @param file - the configuration file name to discard
     * @throws ConfigurationException if an error occurs
     */
    public void discardLocal(String file) throws ConfigurationException
    {
    	// Both caches are handled in turn. If the first call throws, the XMLConfig side is left
    	// untouched.
    	ConfigurationCache.instance().discard(file);
    	XMLConfig.discard(file);  
    }
    
    /**
     * Force all configuration files to be discarded from the cache
     * @throws ConfigurationException if an error occurs
     */
    public void discardAllLocal() throws ConfigurationException
    {
    	ConfigurationCache.instance().discardAll();
    	XMLConfig.discardAll();  
    }
    /**
     * Force a configuration file to be loaded to the cache 
     * @param file - the configuration file name to load
     * @throws ConfigurationException if an error occurs
     */
    public void loadLocal(String file) throws ConfigurationException, XMLConfigException
    {
    	// If the ConfigurationCache load throws, XMLConfig.load is never reached, so the two
    	// caches can disagree.
    	ConfigurationCache.instance().load(file);
    	XMLConfig.load(file);
    }
    /**
     * Discard and load a configuration file from the cache
     * @param file - the configuration file name to reload
     * @throws ConfigurationException if an error occurs
     */
    public void reloadLocal(String file) throws ConfigurationException, XMLConfigException
    {
    	ConfigurationCache.instance().reload(file);
    	XMLConfig.reload(file);
    }
    /**
     * Force all configuration files to be discarded and loaded again to the cache
     * @throws ConfigurationException if an error occurs
     */
    public void reloadAllLocal() throws ConfigurationException, XMLConfigException
    {
    	ConfigurationCache.instance().reloadAll();
    	XMLConfig.reloadAll();  
    }
    
    
    
    
    
//  ------------- Test methods

   
    
    public static void main(String[] args) throws Exception
    {
        // Loads DomainExplorer.xml through both systems, so the printed list shows it only once.
        Configuration conf = new Configuration("DomainExplorer.xml");
        conf.load();
        
        XMLConfig.load("ConfigurationReloader.xml");
        XMLConfig.load("DomainExplorer.xml");
    
        ConfigurationReloadProxy proxy = new ConfigurationReloadProxy();     
        String[] files = proxy.getLoadedFiles();
        for (int i=0; i < files.length; i++) 
            System.out.println("-" + files[i]);        
    }
}
