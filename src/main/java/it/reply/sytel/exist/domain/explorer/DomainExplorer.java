/*
 * Declares a configurable source of servers and clusters: list all or only alive ones, optionally
 * within one named cluster, or fetch one server by name.
 */
package it.reply.sytel.exist.domain.explorer;

import it.reply.sytel.exist.config.Configurable;
import it.reply.sytel.exist.domain.Cluster;
import it.reply.sytel.exist.domain.Server;

import java.util.Vector;

public interface DomainExplorer extends Configurable {

	/**
	 * Interface constant, visible to every implementer.
	 */
	public static final String DomainExplorer = "DomainExplorer.xml";

	public Vector<Server> getAllServers();

	public Vector<Server> getAllAliveServers();

	public Vector<Cluster> getAllClusters();

	public Vector<Cluster> getAliveClusters();

	public Vector<Server> getAllClusterServers(String cluster);

	public Vector<Server> getAliveClusterServers(String cluster);

	public Server getServer(String server);
}
