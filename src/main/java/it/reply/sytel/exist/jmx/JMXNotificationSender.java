/*
 * Sends a JMX Notification on behalf of the given MBean name.
 */
package it.reply.sytel.exist.jmx;

import javax.management.Notification;
import javax.management.ObjectName;

public interface JMXNotificationSender
{
	void sendJMXNotification(Notification notification, ObjectName mbean)
	throws Exception;
}
