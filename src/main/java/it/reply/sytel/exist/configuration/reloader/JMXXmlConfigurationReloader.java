/*
 * Reloads configuration items through JMX by looking up MBeans and invoking operations on them,
 * using eight query descriptors read from configuration. init builds a JMXHelper and then fills
 * the beans map, one MBean descriptor per operation kind, and every public method reads that map.
 * Each operation queries either the helper's local or its global MBean server with the
 * descriptor's query, optionally replacing the ${SERVER} placeholder with a server id. It then
 * invokes the descriptor's method, or reads its attribute, on every matching name. Failures are
 * logged, never thrown: void methods just return, and the name getters return an empty array.
 */
package it.reply.sytel.exist.configuration.reloader;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.CreationException;
import it.reply.sytel.exist.config.Factory;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.jmx.JMXHelper;
import it.reply.sytel.exist.log.EAILogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class JMXXmlConfigurationReloader implements  ConfigurationReloader{

	/**
	 * Built in init from the element typed 'helper' in JMXHelperConfiguration.xml; all queries,
	 * invocations and attribute reads go through it.
	 */
	private JMXHelper helper;
	
	/**
	 * Maps each operation-kind constant below to its descriptor (query, method, attribute). It
	 * stays null until init runs; a call made before then fails with a NullPointerException inside
	 * its try block and is only logged.
	 */
	private HashMap<String, MBean> beans;
	
	/**
	 * Literal token replaced by String.replace in the server-scoped queries; every occurrence in
	 * the query is substituted.
	 */
	private final String SERVER_ID_PLACE_HOLDER = "${SERVER}";
	
	/**
	 * Each of these constants is both the value matched against the mbean-type attribute in
	 * configuration and the key used in the beans map.
	 */
	private final String SINGLE_ITEM_LOCAL_RELOADER = "singleItemLocalReloader";
	private final String ALL_ITEMS_LOCAL_RELOADER = "allItemsLocalReloader";
	
	private final String ALL_ITEMS_CLUSTER_RELOADER = "allItemsClusterReloader";
	private final String SINGLE_ITEM_CLUSTER_RELOADER = "singleItemClusterReloader";
	
	private final String SINGLE_ITEM_CLUSTER_SERVER_RELOADER = "singleItemClusterServerReloader";
	private final String ALL_ITEMS_CLUSTER_SERVER_RELOADER = "allItemsClusterServerReloader";
	
	private final String CONFIGURATION_ITEMS_NAMES = "configurationItemsNames";
	private final String SERVER_CONFIGURATION_ITEMS_NAMES = "serverConfigurationItemsNames";
	
	
	private static Logger log = EAILogger.getLogger(JMXXmlConfigurationReloader.class);
	
	/**
	 * Steps run in order: take the MBeans section, create the helper, then build the descriptors.
	 * Configuration and creation failures are wrapped in InitializationException, so the object
	 * never ends half-initialised without the caller knowing.
	 */
	public void init(Configuration config) throws InitializationException {
		log.info("Initializing WLSJMXXmlConfigurationReloader - START");
		try
		{	
			Configuration beansConfiguration = config.getSubConfiguration(".//MBeans");
			Factory factory = new Factory(log);
		
			helper = (JMXHelper) factory.createObject (
					new Configuration("JMXHelperConfiguration.xml",".//*[@type='helper']"));
		
			initBean(beansConfiguration);
			log.info("Initializing WLSJMXXmlConfigurationReloader - END");
		}
		catch (ConfigurationException ce)
		{
			throw new InitializationException("Error in manage WLSJMXXmlConfigurationReloader configuration", ce);
		}
		catch (CreationException cre)
		{
			throw new InitializationException("Error in creating object", cre);			
		}		
		
	}
	
	private void initBean(Configuration beansConfig) throws ConfigurationException, CreationException
	{
		Factory factory = new Factory(log);
		
		Configuration singleItemLocalReloaderConfig = beansConfig.getSubConfiguration("./*[@mbean-type='" +
				SINGLE_ITEM_LOCAL_RELOADER + "']");
		
		Configuration allItemsLocalReloaderConfig = beansConfig.getSubConfiguration("./*[@mbean-type='" +
				ALL_ITEMS_LOCAL_RELOADER + "']");
		
		Configuration allItemsClusterReloaderConfig = beansConfig.getSubConfiguration("./*[@mbean-type='" +
				ALL_ITEMS_CLUSTER_RELOADER + "']");
		
		Configuration singleItemClusterReloaderConfig = beansConfig.getSubConfiguration("./*[@mbean-type='" +
				SINGLE_ITEM_CLUSTER_RELOADER + "']");
		
		Configuration singleItemClusterServerConfig = beansConfig.getSubConfiguration("./*[@mbean-type='" +
				SINGLE_ITEM_CLUSTER_SERVER_RELOADER + "']");
			
		Configuration allItemsClusterServerConfig = beansConfig.getSubConfiguration("./*[@mbean-type='" +
				ALL_ITEMS_CLUSTER_SERVER_RELOADER + "']");				
			
		Configuration configurationItemsNamesConfig = beansConfig.getSubConfiguration("./*[@mbean-type='" +
				CONFIGURATION_ITEMS_NAMES + "']");				

		Configuration serverConfigurationItemsNamesConfig = beansConfig.getSubConfiguration("./*[@mbean-type='" +
				SERVER_CONFIGURATION_ITEMS_NAMES + "']");	

		
		beans = new HashMap<String, MBean>();
		
		beans.put(SINGLE_ITEM_LOCAL_RELOADER,
				 (MBean) factory.createObject(singleItemLocalReloaderConfig));
		
		beans.put(ALL_ITEMS_LOCAL_RELOADER,
				 (MBean) factory.createObject(allItemsLocalReloaderConfig));
		
		beans.put(ALL_ITEMS_CLUSTER_RELOADER,
				 (MBean) factory.createObject(allItemsClusterReloaderConfig));
		
		beans.put(SINGLE_ITEM_CLUSTER_RELOADER,
				 (MBean) factory.createObject(singleItemClusterReloaderConfig));
	
		beans.put(SINGLE_ITEM_CLUSTER_SERVER_RELOADER,
				 (MBean) factory.createObject(singleItemClusterServerConfig));
		
		beans.put(ALL_ITEMS_CLUSTER_SERVER_RELOADER,
				 (MBean) factory.createObject(allItemsClusterServerConfig));
		
		beans.put(CONFIGURATION_ITEMS_NAMES,
				 (MBean) factory.createObject(configurationItemsNamesConfig));
		
		beans.put(SERVER_CONFIGURATION_ITEMS_NAMES,
				 (MBean) factory.createObject(serverConfigurationItemsNamesConfig));
		
	}

	/**
	 * Sends the same operation, with configurationId as its single argument, to every MBean the
	 * local query matches. An empty match only writes a debug line; any exception ends the loop
	 * and is logged, so MBeans after a failing one are skipped.
	 */
	public void reloadLocalConfiguration(String configurationId)
	{
		try
		{				
			log.debug("Reload local configuration item : '"+ configurationId + "'");
			MBean bean = (MBean)beans.get(SINGLE_ITEM_LOCAL_RELOADER);
			
			log.debug("Getting local configuration MBeans");
			Set<ObjectName> localConfigurationMebeans 	= helper.queryLocalMbeanServer(bean.getQuery()); 
					
			Iterator<ObjectName> iter = (Iterator<ObjectName>)localConfigurationMebeans.iterator();
			
			ObjectName mbeanName = null;
			
			if (!iter.hasNext())
			{
				log.debug("No MBean found for query: '"  + bean.getQuery() + "'");
			}
			else
			{
				while (iter.hasNext())
				{		
					mbeanName = (ObjectName)iter.next();
					log.debug("Manage MBean: '" + mbeanName + "'");
										
					if (mbeanName!=null)
					{
						// params and signature must line up position by position: one String
						// argument declared as java.lang.String.
						Object[] params = { configurationId };
						String[] signature = {"java.lang.String"};
						
						helper.invokeLocalMbeanServer(mbeanName, bean.getMethod(), params, signature);
						
					}
				}
			}			
		}catch (Exception e)
		{
			log.error("Error in Reloading local configuration item : '"+ configurationId + "'",e);
		}
	}

	/**
	 * Same flow as the single-item local reload, but the operation is invoked with null params and
	 * signature, that is, with no arguments.
	 */
	public void reloadLocalConfigurations() {
		try
		{
		
			log.debug("Reload all local configuration items");
			MBean bean = (MBean) beans.get(ALL_ITEMS_LOCAL_RELOADER);				
	
			log.debug("Getting local configuration MBean");
			Set<ObjectName> localConfigurationMebeans 	= helper.queryLocalMbeanServer(bean.getQuery()); 
					
			Iterator<ObjectName> iter = (Iterator<ObjectName>)localConfigurationMebeans.iterator();
			
			ObjectName mbeanName = null;
			
			if (!iter.hasNext())
			{
				log.debug("No MBean found for query: '"  + bean.getQuery() + "'");
			}
			else
			{
				while (iter.hasNext())
				{		
					mbeanName = (ObjectName)iter.next();
					log.debug("Manage MBean: '" + mbeanName + "'");
										
					if (mbeanName!=null)
					{
						helper.invokeLocalMbeanServer(mbeanName, bean.getMethod(), null, null);					
					}
				}
			}					
		}catch (Exception e)
		{
			log.error("Error in reloading all local configuration items",e);
		}
	}


	/**
	 * Scopes the query to one server before running it on the global MBean server. For example, a
	 * query 'ExistBUS:Server=${SERVER},*' with serverId 'node1' becomes 'ExistBUS:Server=node1,*'.
	 * The replacement is redone for the debug line so that the log shows the query actually run.
	 */
	public void reloadGlobalConfiguration(String configurationId, String serverId) {
		try
		{
			
			log.debug("Reload global configuration item : '"+ configurationId
					+ "' on the server : '"+ serverId + "'" );
			
			MBean bean = (MBean)beans.get(SINGLE_ITEM_CLUSTER_SERVER_RELOADER);
			
			log.debug("Getting global configuration MBeans");
			Set<ObjectName> globalConfigurationMebeans 	= helper.queryGlobalMbeanServer(bean.getQuery().replace(SERVER_ID_PLACE_HOLDER
					, serverId)); 
					
			Iterator<ObjectName> iter = (Iterator<ObjectName>)globalConfigurationMebeans.iterator();
			
			ObjectName mbeanName = null;
			
			if (!iter.hasNext())
			{
				log.debug("No MBean found for query: '"  + bean.getQuery().replace(SERVER_ID_PLACE_HOLDER
						, serverId) + "'");
			}
			else
			{
				// Built once outside the loop, because every matched MBean receives the same
				// argument.
				Object[] params = { configurationId };
				String[] signature = {"java.lang.String"};
				
				while (iter.hasNext())
				{		
					mbeanName = (ObjectName)iter.next();
					log.debug("Manage MBean: '" + mbeanName + "'");
										
					if (mbeanName!=null)
					{
						helper.invokeGlobalMbeanServer(mbeanName, bean.getMethod(), params, signature);					
						
					}
				}
			}		

		}catch (Exception e)
		{
			log.error("Error in reload global configuration item : '"+ configurationId
					+ "'  on the server : '"+ serverId + "'",e);
		}
	}
	
	/**
	 * Cluster-wide variant: the descriptor's query is used as written, with no server
	 * substitution, and each match gets configurationId.
	 */
	public void reloadGlobalConfiguration(String configurationId) {
		try
		{
			log.debug("Reload global configuration item : '"+ configurationId + "'");
			MBean bean = (MBean)beans.get(SINGLE_ITEM_CLUSTER_RELOADER);
			
			log.debug("Getting global configuration MBeans");
			Set<ObjectName> globalConfigurationMebeans 	= helper.queryGlobalMbeanServer(bean.getQuery()); 
					
			Iterator<ObjectName> iter = (Iterator<ObjectName>)globalConfigurationMebeans.iterator();
			
			ObjectName mbeanName = null;
			
			if (!iter.hasNext())
			{
				log.debug("No MBean found for query: '"  + bean.getQuery() + "'");
			}
			else
			{
				Object[] params = { configurationId };
				String[] signature = {"java.lang.String"};
				
				while (iter.hasNext())
				{		
					mbeanName = (ObjectName)iter.next();
					log.debug("Manage MBean: '" + mbeanName + "'");
										
					if (mbeanName!=null)
					{
						helper.invokeGlobalMbeanServer(mbeanName, bean.getMethod(), params, signature);					
						
					}
				}
			}		

		}catch (Exception e)
		{
			log.error("Error in reload global configuration item : '"+ configurationId+"'",e);
		}
	}
	
	/**
	 * Reloads every item on one server: the query is narrowed with serverId and the operation is
	 * invoked without arguments.
	 */
	public void  reloadGlobalConfigurations(String serverId) {
		try
		{			
			
			log.debug("Reload all global configuration items on the server '"+ serverId +"'");
			MBean bean = (MBean)beans.get(ALL_ITEMS_CLUSTER_SERVER_RELOADER);
			
			log.debug("Getting global configuration MBeans");
			Set<ObjectName> globalConfigurationMebeans 	= helper.queryGlobalMbeanServer(bean.getQuery().replace(SERVER_ID_PLACE_HOLDER
					, serverId)); 
					
			Iterator<ObjectName> iter = (Iterator<ObjectName>)globalConfigurationMebeans.iterator();
			
			ObjectName mbeanName = null;
			
			if (!iter.hasNext())
			{
				log.debug("No MBean found for query: '"  + bean.getQuery().replace(SERVER_ID_PLACE_HOLDER
						, serverId) + "'");
			}
			else
			{
				while (iter.hasNext())
				{		
					mbeanName = (ObjectName)iter.next();
					log.debug("Manage MBean: '" + mbeanName + "'");
										
					if (mbeanName!=null)
						helper.invokeGlobalMbeanServer(mbeanName, bean.getMethod(),null,null);											
				}
			}		

		}catch (Exception e)
		{
			log.error("Error in reloading all global configuration items",e);
		}
	}
	
	/**
	 * Reloads every item on every server matched by the unmodified cluster query, invoking the
	 * operation without arguments.
	 */
	public void reloadGlobalConfigurations() {
		{
			try
			{
				
				log.debug("Reload all global configuration items");
				MBean bean = (MBean)beans.get(ALL_ITEMS_CLUSTER_RELOADER);
				
				log.debug("Getting global configuration MBeans");
				Set<ObjectName> globalConfigurationMebeans 	= helper.queryGlobalMbeanServer(bean.getQuery()); 
						
				Iterator<ObjectName> iter = (Iterator<ObjectName>)globalConfigurationMebeans.iterator();
				
				ObjectName mbeanName = null;
				
				if (!iter.hasNext())
				{
					log.debug("No MBean found for query: '"  + bean.getQuery() + "'");
				}
				else
				{
					while (iter.hasNext())
					{		
						mbeanName = (ObjectName)iter.next();
						log.debug("Manage MBean: '" + mbeanName + "'");
											
						if (mbeanName!=null)
							helper.invokeGlobalMbeanServer(mbeanName, bean.getMethod(),null,null);
						
					}
				}		
			
			}catch (Exception e)
			{
				log.error("Error in reloading all global configuration items",e);
			}
		}
	}

	/**
	 * Reads the descriptor's attribute from every MBean matched on the global server and unions
	 * the values. For example, ['a.xml','b.xml'] from one server and ['b.xml','c.xml'] from
	 * another give three names. It returns an empty array when nothing matches or on any
	 * exception.
	 */
	public String[] getConfigurationItemsNames()
	{
		try
		{			
			
			log.debug("Get configuration items");
			MBean bean = (MBean)beans.get(CONFIGURATION_ITEMS_NAMES);
			
			log.debug("Getting global configuration MBean");
			Set<ObjectName> globalConfigurationMebeans 	= helper.queryGlobalMbeanServer(bean.getQuery()); 
					
			Iterator<ObjectName> iter = (Iterator<ObjectName>)globalConfigurationMebeans.iterator();
			
			ObjectName mbeanName = null;
			
			if (!iter.hasNext())
			{
				log.debug("No MBean found for query: '"  + bean.getQuery() + "'");
			}
			else
			{
				
				Set ret = new HashSet();
				
				String[] configurationFiles;
				while (iter.hasNext())
				{		
					mbeanName = (ObjectName)iter.next();
					log.debug("Manage MBean: '" + mbeanName + "'");
										
					if (mbeanName!=null)
					{
						// The attribute value is cast to String[]; a value of another type throws
						// here, lands in the catch block, and the method returns an empty array.
						configurationFiles = (String[]) helper.getGlobalAttibute(mbeanName, bean.getAttribute());
						
						for (int i=0; i<configurationFiles.length; i++) 
				        	ret.add(configurationFiles[i]);
				        
					}
				}
				// The set becomes a String[] whose order follows HashSet iteration, so callers get
				// no fixed ordering.
				String[] configurationItemsNames = (String[]) Arrays.asList(ret.toArray()).
				toArray(new String[ret.toArray().length]);
				return configurationItemsNames;
			}		

		}
		catch (Exception e)
			{
				log.error("Error in getting configuration items",e);	
			}
			
		return new String[0];
	}

	/**
	 * Narrows the query to serverId and reads the attribute from only the first matched MBean,
	 * returning its array as received, without de-duplication. It returns an empty array when
	 * there is no match or on error.
	 */
	public String[] getConfigurationItemsNames(String serverId)
	{
		try
		{

			
			log.debug("Get configuration items");
			MBean bean = (MBean)beans.get(SERVER_CONFIGURATION_ITEMS_NAMES);
			
			log.debug("Getting global configuration MBean for the server '" 
					+ serverId + "'");
			Set<ObjectName> globalConfigurationMebeans 	= helper.queryGlobalMbeanServer(bean.getQuery().replace(SERVER_ID_PLACE_HOLDER
																, serverId)); 
					
			Iterator<ObjectName> iter = (Iterator<ObjectName>)globalConfigurationMebeans.iterator();
			
			ObjectName mbeanName = null;
			
			if (!iter.hasNext())
			{
				log.debug("No MBean found for query: '"  + bean.getQuery().replace(SERVER_ID_PLACE_HOLDER
						, serverId) + "'");
			}
			else
			{
				mbeanName = (ObjectName)iter.next();
				log.debug("Manage MBean: '" + mbeanName + "'");
									
				if (mbeanName!=null)
				{
					String[] configurationItemsNames = (String[]) helper.getGlobalAttibute(mbeanName, bean.getAttribute());
								
				
					return configurationItemsNames;
				}				
			}		

		}catch (Exception e)
		{
			log.error("Error in getting configuration items for the server '" 
					+ serverId + "'",e);
		}	
		
		return new String[0];
	}
	

	/**
	 * Creates a reloader through Factory from the element typed 'reloader' in
	 * ConfigurationReloader.xml and starts a cluster-wide reload of all items.
	 */
	public static void main(String[] args)throws Exception
	{
			
	    	Configuration conf = new Configuration("ConfigurationReloader.xml");
		  	Factory factory = new Factory(log);

		  	ConfigurationReloader reloader = (ConfigurationReloader)factory.createObject(conf.getSubConfiguration("//*[@type='reloader']"));
		  	reloader.reloadGlobalConfigurations();
		  			            
	}

}
