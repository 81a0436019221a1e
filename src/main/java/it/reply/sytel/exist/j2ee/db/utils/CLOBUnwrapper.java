package it.reply.sytel.exist.j2ee.db.utils;

import java.sql.Clob;
import java.sql.SQLException;

/**
 * Gives the driver's native clob behind the Clob a statement returns (e.g. an oracle.sql.CLOB
 * wrapped by a connection pool). Implementations are named by class in the formatter's
 * configuration (ClobUnwrapper/@Class) and need a public no-argument constructor.
 */
public interface CLOBUnwrapper {

	Object getNativeClob(Clob clob) throws SQLException;
}
