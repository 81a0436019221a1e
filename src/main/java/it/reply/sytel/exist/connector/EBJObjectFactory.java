/*
 * Creates an EBJObject by reflection from a class name, then calls its init with the owning
 * manager and configuration before returning it. The class needs a public no-argument constructor
 * and must implement EBJObject. Any failure, including a failing init, is rethrown as
 * ERROR_OBJECT_CREATION with the cause message.
 */
package it.reply.sytel.exist.connector;

import it.reply.sytel.exist.config.Configuration;

/**
*
* This class is factory method for the creation of the EBJObjects of the EBJonnector.
*
*/
public class EBJObjectFactory
{

public static EBJObject getObject(EBJObjectManager objManager, String className,
                                  Configuration configuration) throws EBJObjectException
{
    try
    {
        Class objEx = Class.forName(className);
    
        EBJObject ebjObj = (EBJObject)objEx.newInstance();
        
        ebjObj.init(objManager, configuration);
    
        return(ebjObj);
    }
    catch(Exception exc)
    {
		throw new EBJObjectException("ERROR_OBJECT_CREATION", new String[][] {{"className", "EBJObjectFactory"},
										                                     { "method", "getObject(EBJObjectManager objManager, String className, Configuration configuration)" },
																			 { "cause", exc.getMessage()} }, exc);
    }
}

}
