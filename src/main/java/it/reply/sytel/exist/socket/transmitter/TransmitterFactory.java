/*
 * Creates a new Transmitter for each call by looking up a class name for the given TransmitterType
 * and instantiating that class through reflection with its no-argument constructor. The lookup
 * table is filled on the first call, and the synchronized getTransmitter guards that step.
 */
package it.reply.sytel.exist.socket.transmitter;

import java.util.HashMap;
import java.util.Map;

/**
 *  TransmitterFactory
 */
public class TransmitterFactory {

    private static boolean isInitialized = false;
    private static Map mappings;


    public static synchronized Transmitter getTransmitter(TransmitterType txType)
	throws TransmitterException {

	if (!isInitialized) init();

        // A type with no mapping, including null, yields a null name. Class.forName rejects that
        // with a runtime exception, which is wrapped below.
        String clName = (String)mappings.get(txType);

	try {

	    return (Transmitter)Class.forName(clName).newInstance();

	} catch (RuntimeException exc) {

	    throw new TransmitterException("Runtime error while creating " +
					   "requested Transmitter object.", exc);

	} catch (Exception exc) {

	    throw new TransmitterException("Error while creating requested " +
					   "Transmitter object.", exc);

	}

    }

    private static void init() {

        mappings = new HashMap();
        mappings.put(TransmitterType.TCP_IP,
                     "it.reply.sytel.exist.socket.transmitter.TCPIPSocketTransmitter");
        mappings.put(TransmitterType.UDP,
                     "it.reply.sytel.exist.socket.transmitter.UDPSocketTransmitter");

        isInitialized = true;

    }

} // TransmitterFactory
