/*
 * String keys naming timing categories; INTERNAL is the checkIn default.
 */
package it.reply.sytel.exist.log.times;

public class OpCategoryIds
{
	public static final String CONNECTIONS = "ConnectionsTime";
	public static final String REMOTECALLS = "RemoteCallsTime";
	public static final String INTERNAL = "InternalTime";
	
	public OpCategoryIds()
	{
	}
}
