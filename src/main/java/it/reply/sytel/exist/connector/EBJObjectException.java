package it.reply.sytel.exist.connector;

import it.reply.sytel.exist.internal.EBInternalException;

/**
 * This exception is thrown when an error has occurred in managing the
 * objects of the EBJConnector.
 * 
 */

public class EBJObjectException extends  EBInternalException
{


private static final long serialVersionUID = 6134605648263883049L;

/**
* Creates an Internal Exception with 
* an arbitrary error and detail message parameters.
* @param errorId    -- the identifier of the error to be thrown;
*/
public EBJObjectException(String errorId)
{
    super(errorId);
}

/**
* Creates an Internal Exception with 
* an arbitrary error and detail message parameters.
* @param errorId    -- the identifier of the error to be thrown;
* @param params     -- parameters
*/
public EBJObjectException(String errorId, String[][] params)
{
    // params holds name/value rows such as {"className", name} and {"cause", message}; every
    // caller in this package builds them in that shape.
    super(errorId, params);
}

/**
* Creates an Internal Exception with 
* an arbitrary error and detail message parameters.
* @param errorId    -- the identifier of the error to be thrown;
* @param exc        -- the original exception
*/
public EBJObjectException(String errorId, Throwable exc)
{
    super(errorId, exc);
}

/**
* Creates an Internal Exception with 
* an arbitrary error and detail message parameters.
* @param errorId    -- the identifier of the error to be thrown;
* @param params     -- parameters
* @param exc        -- the original exception;
*/
public EBJObjectException(String errorId, String[][] params, Throwable exc)
{
    // EBJObjectFactory uses this form to wrap any failure to load, instantiate or initialise an
    // object, keeping the original exception.
    super(errorId, params, exc);
}

}
