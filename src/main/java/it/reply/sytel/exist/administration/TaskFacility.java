/*
 * Describes one task definition from the configuration: its id, label and description, plus the
 * element itself, which serves as a template. getParametrizedNode copies that template and fills
 * in the value attribute of matching param elements from a map. The static helpers locate a task's
 * taskConfiguration block and the param elements beneath it.
 */
package it.reply.sytel.exist.administration;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.PrivilegedConfigurationAccess;
import it.reply.sytel.exist.util.xpath.search.XPath;
import it.reply.sytel.exist.util.xpath.search.XPathAPI;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TaskFacility {
	
	private Node node = null;
	private String id;
	private String label;
	private String description;
	
	public TaskFacility(Node node) throws ConfigurationException{
		// The node is first wrapped in a Configuration so both constructors share the same field
		// extraction.
		this(PrivilegedConfigurationAccess.createConfiguration(node));
	}
	
	public TaskFacility(Configuration conf) throws ConfigurationException{
		id = conf.get("@id");
		label = conf.get("@label");
		description = conf.get("Description");
		PrivilegedConfigurationAccess privilegedAccess = new PrivilegedConfigurationAccess(conf);
		this.node = privilegedAccess.getContextNode();
	}
	
	public String getId(){
		return id;
	}
	
	public String getLabel(){
		return label;
	}
	
	public String getDescription(){
		return description;
	}
	
	public Node getNode(){
		return this.node;
	}
	
	public Node getParametrizedNode(Map params) throws AdministrationException{
		try{
			// Each call works on a deep copy, so the stored template keeps its default values and
			// later calls start from them again.
			Node taskNode = this.node.cloneNode(true);
			Set keySet = params.keySet();
			Iterator keyIterator = keySet.iterator();
			Configuration configuration = PrivilegedConfigurationAccess.createConfiguration(taskNode);
			while(keyIterator.hasNext()){
				String key = (String)keyIterator.next();
				Object objValue = params.get(key);
				String value = null;
				// A String[] contributes its first element, as with multi-valued request
				// parameters. For example, {"count": ["5","7"]} sets count's value to "5". An
				// empty array or a non-String key throws an exception, which is wrapped below. Any
				// other value type leaves value null.
				if (objValue instanceof String[]){
					value = ((String[])(String[])objValue)[0]; 	
				}
				else if(objValue instanceof String){
					value = (String)objValue;
				}
				// The XPath variable is rebound before each query so that $paramName names the
				// current key.
				configuration.setVariable(null,"paramName",key);
				System.out.println("key = '"+ key +"'");
				Configuration attribute = configuration.getSubConfiguration( ".//*[@type='param' and @id=$paramName]/@value");
				// A key with no matching param element is skipped without error.
				if (attribute != null) {
					PrivilegedConfigurationAccess privilegedAccess = new PrivilegedConfigurationAccess(attribute);
					privilegedAccess.getContextNode().setNodeValue(value);
				}
			}
			return taskNode;
		}catch (Exception exc){
			throw new AdministrationException("Error building the task node with parameters",exc);
		}
	}
	
	public static Node getTaskParams(Node taskNode) throws AdministrationException{
		try {
			XPathAPI xpathAPI = new XPathAPI();
			// The search covers only the direct children of taskNode and returns the first match.
			Node paramsEntries = xpathAPI.selectSingleNode(taskNode,new XPath("*[@type='taskConfiguration']"));
			return paramsEntries;
		} catch (Exception exc) {
			throw new AdministrationException("Error getting the params entries for the task node", exc);
		}
	}
	
	public static NodeList getParamNodes(Node paramsNode) throws AdministrationException{
		try {
			XPathAPI xpathAPI = new XPathAPI();
			// The ".//" here reaches params at any depth below paramsNode.
			NodeList paramsEntries = xpathAPI.selectNodeList(paramsNode,new XPath(".//*[@type='param']"));
			return paramsEntries;
		} catch (Exception exc) {
			throw new AdministrationException("Error getting the params entries for the task node", exc);
		}	
	}
}
