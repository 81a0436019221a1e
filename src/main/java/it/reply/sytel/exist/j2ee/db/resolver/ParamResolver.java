package it.reply.sytel.exist.j2ee.db.resolver;

import it.reply.sytel.exist.config.Configurable;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.j2ee.db.EBDBException;

import java.sql.Statement;

/**
 * Interface for resolvers which set statement parameters from EBData.
 *
 */
public interface ParamResolver extends Configurable {
	
    /**
     * Resolves parameters of a given statement (the type should
     * be CallableStatement or PreparedStatement), by reading
     * values for setting input parameters from EBData object.
     *
     * @param stmt the statement (CallableStatement or PreparedStatement) to set parameters for
     * @param ebData the EBData object
     * @throws EBDBException if something bad happens
     */
    public void resolve(Statement stmt, EBData ebData) throws EBDBException;
}
