/*
 * Contract for configurable objects that take a JDBC Statement and fill an EBData response,
 * reporting failures as EBDBException.
 */
package it.reply.sytel.exist.j2ee.db.formatter;

import it.reply.sytel.exist.config.Configurable;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.j2ee.db.EBDBException;

import java.sql.Statement;

public interface ResponseFormatter extends Configurable {

	public void execute(Statement pState, EBData pResponse) throws EBDBException;	
	
}
