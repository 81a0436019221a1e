/*
 * Maps each ReceiverType to a Receiver class name and creates a new instance by reflection on
 * every call. The map is filled on first use inside the synchronized method, so the lazy setup
 * runs once.
 */
package it.reply.sytel.exist.socket.receiver;

import java.util.HashMap;
import java.util.Map;

// Creates Receiver instances by ReceiverType, with lazily initialized mappings
public class ReceiverFactory 
{
	private static boolean isInitialized;
	private static Map mappings;
	
	public static synchronized Receiver getReceiver(ReceiverType rcvType) throws ReceiverException
	{
		if (!isInitialized) {
			init();
		}
	
		String clName = (String) mappings.get(rcvType);
		
		try {
			// Uses the no-argument constructor; a missing class or failed construction is wrapped
			// in ReceiverException.
			return (Receiver) Class.forName(clName).newInstance();
		} catch (RuntimeException exc) {
			throw new ReceiverException("Runtime error while creating requested Receiver object.",exc);
		} catch (Exception exc) {
			throw new ReceiverException("Error while creating requested Receiver object.",exc);
		}
	}

	private static void init()
	{
		mappings = new HashMap();
		
		mappings.put(ReceiverType.TCP_IP,"it.reply.sytel.exist.socket.receiver.TCPIPSocketReceiver");
		mappings.put(ReceiverType.UDP,"it.reply.sytel.exist.socket.receiver.UDPSocketReceiver");
	
		isInitialized = true;
	}
}
