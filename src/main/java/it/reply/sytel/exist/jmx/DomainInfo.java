/*
 * Reports a domain's name, its servers' names and its admin server's name.
 */
package it.reply.sytel.exist.jmx;

public interface DomainInfo
{
	String[] getServersNames();
	
	String getAdminServerName();
	
	String getDomainName();
}
