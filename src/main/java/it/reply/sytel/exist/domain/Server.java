package it.reply.sytel.exist.domain;

/**
 * A server of the domain as a DomainExplorer reports it.
 */
public class Server {

	private String name;

	private int listenPort;

	private String status;

	public Server(String name, int listenPort, String status) {
		this.name = name;
		this.listenPort = listenPort;
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public int getListenPort() {
		return listenPort;
	}

	public String getStatus() {
		return status;
	}
}
