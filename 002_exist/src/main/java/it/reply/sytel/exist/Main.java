package it.reply.sytel.exist;

import it.reply.sytel.exist.jmx.JMXEntryPoint;
import it.reply.sytel.exist.mina.container.MinaContainer;

/**
 * Starts the server: brings up the JMXEntryPoint, and so its initializers, then waits until the
 * JVM is stopped. The shutdown hook then delivers the ShutdownEvent to its listeners.
 */
public final class Main {

	public static void main(String[] args) throws Exception {
		JMXEntryPoint.instance();
		new MinaContainer(); // binds the sockets of MinaContainer.xml
		System.out.println("ExistBUS started");
		Thread.currentThread().join();
	}
}
