package it.reply.sytel.exist.connector;

/**
 * This exception is thrown when an error has occurred in managing the
 * objects.
 *
 */

public class EBJException extends EBJObjectException
{

private static final long serialVersionUID = -8517691595419978787L;

public EBJException(String errorId)
{
    super(errorId);
}

public EBJException(String errorId, String[][] params)
{
    super(errorId, params);
}

public EBJException(String errorId, Throwable exc)
{
    super(errorId, exc);
}

/**
 * The params rows are name/value pairs, passed up unchanged together with the cause.
 */
public EBJException(String errorId, String[][] params, Throwable exc)
{
    super(errorId, params, exc);
}

}
