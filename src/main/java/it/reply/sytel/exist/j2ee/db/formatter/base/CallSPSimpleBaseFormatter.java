package it.reply.sytel.exist.j2ee.db.formatter.base;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.j2ee.db.EBDBException;
import it.reply.sytel.exist.log.EAILogger;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Base formatter of a stored procedure or function call: reads the OUT parameter at
 * OutputParamIndex of a CallableStatement, or the columns of a ResultSet row, and returns it in the
 * Java type of the given format (int4, int8, int2vector, varchar, char, bp-char, bytea, numeric,
 * date, time, timestamp; see OracleCallSPSimpleBaseFormatter).
 * <p>
 * Configuration: attributes ReturnFormat ("input": the format given to getValue, else the format
 * always used), OutputParamIndex (default 1), OutputResourceName, and the element Encoding (default
 * UTF-8), the charset of the bytes made from text.
 */
public class CallSPSimpleBaseFormatter implements BaseFormatter
{
    private static final Logger logger = EAILogger.getLogger(CallSPSimpleBaseFormatter.class);

    private String returnFormat = "input";
    private int outputParamIndex = 1;
    private String outputResourceName = null;
    private String encoding = "UTF-8";
    private boolean rsEmpty = false;

    public void init(Configuration node) throws InitializationException
    {
        returnFormat = node.get("@ReturnFormat", returnFormat);
        outputParamIndex = node.getInteger("@OutputParamIndex", outputParamIndex);
        outputResourceName = node.get("@OutputResourceName", null);
        encoding = node.get("Encoding", encoding);
        logger.debug("init - ReturnFormat:" + returnFormat + " OutputParamIndex:" + outputParamIndex);
    }

    public Object getValue(Statement callStmt, String type) throws EBDBException
    {
        try
        {
            return format(type, ((CallableStatement)callStmt).getObject(outputParamIndex));
        }
        catch (Exception exc)
        {
            throw error(exc);
        }
    }

    /**
     * Moves to the next row of rs and returns its columns, each in the given format; with no row
     * left, returns null and isRsEmpty() becomes true.
     */
    public Object getValue(Statement callStmt, String type, ResultSet rs) throws EBDBException
    {
        try
        {
            rsEmpty = !rs.next();
            if (rsEmpty)
                return null;
            Object[] row = new Object[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < row.length; i++)
                row[i] = format(type, rs.getObject(i + 1));
            return row;
        }
        catch (Exception exc)
        {
            throw error(exc);
        }
    }

    public boolean isRsEmpty()
    {
        return rsEmpty;
    }

    public int getOutputParamIndex()
    {
        return outputParamIndex;
    }

    public String getOutputResourceName()
    {
        return outputResourceName;
    }

    public String getEncoding()
    {
        return encoding;
    }

    /** The whole text of the clob; null for a null clob. */
    protected String clobToString(Clob clob) throws java.sql.SQLException
    {
        return clob == null ? null : clob.getSubString(1, (int)clob.length());
    }

    private static EBDBException error(Exception exc)
    {
        if (exc instanceof EBDBException)
            return (EBDBException)exc;
        logger.error("getValue - Generic Error", exc);
        return new EBDBException("EB_GENERIC_ERROR", new String[][] { {"message", exc.toString()}}, exc);
    }

    private Object format(String type, Object value) throws Exception
    {
        String fmt = "input".equals(returnFormat) ? type : returnFormat;
        if (value == null)
            return null;
        if (fmt.equals("int4"))
            return Integer.valueOf(((Number)value).intValue());
        if (fmt.equals("int8"))
            return Long.valueOf(((Number)value).longValue());
        if (fmt.equals("varchar") || fmt.equals("char") || fmt.equals("bp-char"))
            return value instanceof Clob ? clobToString((Clob)value) : value.toString();
        if (fmt.equals("bytea"))
            return value instanceof Blob ? ((Blob)value).getBytes(1, (int)((Blob)value).length())
                : value instanceof Clob ? clobToString((Clob)value).getBytes(encoding)
                : value instanceof String ? ((String)value).getBytes(encoding) : (byte[])value;
        if (fmt.equals("int2vector"))
            return value instanceof Array ? ((Array)value).getArray() : value;
        if (fmt.equals("numeric"))
            return value;
        if (fmt.equals("date") || fmt.equals("time") || fmt.equals("timestamp"))
            return (java.util.Date)value;
        throw new EBDBException("EB_GENERIC_ERROR", new String[][] { {"message", "format not supported: " + fmt}});
    }
}
