package it.reply.sytel.exist;

import it.reply.sytel.exist.jmx.JMXEntryPoint;
import it.reply.sytel.exist.mina.container.MinaContainer;
import it.reply.sytel.exist.statistics.JMSStatisticsReader;
import it.reply.sytel.stubs.ejb.EmbeddedEJBContainer;

import java.net.InetSocketAddress;

import org.apache.activemq.broker.BrokerService;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the server: brings up the JMXEntryPoint, and so its initializers, then waits until the
 * JVM is stopped. The shutdown hook then delivers the ShutdownEvent to its listeners.
 */
public final class Main {

	public static void main(String[] args) throws Exception {
		// the JMS broker stand-in "exist": jms/ExistCF (jndi.xml) joins it in-process by vm://exist
		BrokerService broker = new BrokerService(); broker.setBrokerName("exist"); broker.setPersistent(false); broker.setUseJmx(false);
		broker.addConnector("tcp://127.0.0.1:" + Integer.getInteger("exist.jms.port", 61616)); broker.start();
		JMXEntryPoint.instance();
		new MinaContainer(); // binds the sockets of MinaContainer.xml
		new JMSStatisticsReader().readMessages(); // statistics sent to the JMS store go on to their target store
		// the web server stand-in: embedded Jetty serving the web application in webapp/
		Server web = new Server(new InetSocketAddress("127.0.0.1", Integer.getInteger("exist.http.port", 8080)));
		web.setHandler(webApplication());
		web.start();
		// the EJB container stand-in: embedded OpenEJB with the beans of META-INF/ejb-jar.xml, ejbd on 127.0.0.1
		EmbeddedEJBContainer.start(Integer.getInteger("exist.ejbd.port", 4201));
		System.out.println("ExistBUS started");
		Thread.currentThread().join();
	}

	/** The web application in webapp/, its JSP pages run by Jasper. */
	static WebAppContext webApplication() {
		WebAppContext webapp = new WebAppContext(Main.class.getResource("/webapp").toExternalForm(), "/");
		webapp.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
		return webapp;
	}
}
