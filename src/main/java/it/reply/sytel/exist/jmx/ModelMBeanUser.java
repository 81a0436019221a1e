/*
 * Holds ModelMBean instances, which are set and looked up by their ObjectName.
 */
package it.reply.sytel.exist.jmx;

import javax.management.ObjectName;
import javax.management.modelmbean.ModelMBean;

public interface ModelMBeanUser
{
	void setMBean(ModelMBean mbean, ObjectName mbeanName);
	
	ModelMBean getMBean(ObjectName mbeanName);
}
