/*
 * Fixed set of transport kinds compared by identity. The private constructor allows only the
 * TCP_IP and UDP constants, which toString renders as "TCP-IP" and "UDP".
 */
package it.reply.sytel.exist.socket.transmitter;

/**
 *  TransmitterType
 */
public class TransmitterType {

    public final static TransmitterType TCP_IP = new TransmitterType();
    public final static TransmitterType UDP = new TransmitterType();


    private TransmitterType() {}

    public String toString() {

	String result = null;

	if (this == TCP_IP) {
	    result = "TCP-IP";
	} else if (this == UDP) {
	    result = "UDP";
	}

	return result;

    }

} // TransmitterType
