/*
 * Holds a named group of servers and renders it as multi-line text listing each member's name,
 * listen port and status.
 */
package it.reply.sytel.exist.domain;

import java.util.Vector;

public class Cluster {

	private String name;

	private Vector<Server> servers;

	public Cluster(String name, Vector<Server> servers) {
		this.name = name;
		this.servers = servers;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Vector<Server> getServers() {
		return servers;
	}

	public void setServers(Vector<Server> servers) {
		this.servers = servers;
	}

	public String toString() {
		String string = "";
		string = "Name : '" + name + "'\n\n\tServers\n\n";
		// Requires a non-null server list; an empty one leaves only the name and the Servers
		// header.
		for (int i=0; i<servers.size(); i++) {
			string += "\tName : '" + servers.get(i).getName() +
				"' - ListenPort : '" + servers.get(i).getListenPort() +
				"' - Status : '" + servers.get(i).getStatus() + "'\n";
		}
		return string;
	}
}
