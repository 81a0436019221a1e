package it.reply.sytel.exist.j2ee.web.security;

/**
 * Outcome of UserRegistry.checkRegistry: whether the check ran without errors (statoConsistente)
 * and the IP of the other live session holding the user ("" when the request may proceed).
 */
public class DataFromCheck {

	private boolean statoConsistente;
	private String ip;

	public boolean isStatoConsistente() {
		return statoConsistente;
	}

	public void setStatoConsistente(boolean statoConsistente) {
		this.statoConsistente = statoConsistente;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}
}
