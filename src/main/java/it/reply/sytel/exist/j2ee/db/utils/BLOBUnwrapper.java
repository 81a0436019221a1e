package it.reply.sytel.exist.j2ee.db.utils;

import java.sql.Blob;
import java.sql.SQLException;

/**
 * Gives the driver's native blob behind the Blob a statement returns (e.g. an oracle.sql.BLOB
 * wrapped by a connection pool). Implementations are named by class in the formatter's
 * configuration (BlobUnwrapper/@Class) and need a public no-argument constructor.
 */
public interface BLOBUnwrapper {

	Object getNativeBlob(Blob blob) throws SQLException;
}
