/*
 * Fills a text template from the shared field map and stores the result as a new string field.
 * init must run first: it reads the template from the configuration node's text content and the ID
 * of the field to write. evaluate then replaces each placeholder, left to right, with the string
 * form of the map entry of that name, and puts the finished text into the map under the target ID.
 */
package it.reply.sytel.exist.data.providers;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.log.EAILogger;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The template text can hold field names between "${" and "}". Any field name will be replaced by it's value.
 * 
 */
public class TemplateODPOperator implements ODPOperator
{
    private static Logger logger = EAILogger.getLogger( TemplateODPOperator.class );

    /**
     * Raw template read at init; evaluate never changes it, so each call starts again from the
     * unsubstituted text.
     */
    String templateText;
    String targetFieldID;

    /**
     * <b><code><pre>
     *      &lt;XXXXXXXXXXXXXX target-field-id="AAAAAA"&gt;
     *          Template text with ${source-field-id}
     *      &lt;/XXXXXXXXXXXXXX&gt;
     * </pre></code></b>
     */
    public void init( Configuration configNode ) throws InitializationException
    {
        if( logger.isDebugEnabled() )
        {
            logger.debug( "TemplateODPOperator::init" );
        }
        try
        {
            templateText = configNode.get( "./text()" );
            targetFieldID = configNode.get( "@target-field-id" );
        }
        catch( Exception exc )
        {
            logger.error( "Can't initialize TemplateODPOperator", exc );
            throw new InitializationException( "Can't initialize TemplateODPOperator", exc );
        }
        if( logger.isDebugEnabled() )
        {
            logger.debug( "TemplateODPOperator::init. Template-Text: '" + templateText + "', target-field-id: '"
                    + targetFieldID + "'" );
        }
    }

    /**
     * @see it.reply.sytel.exist.data.providers.ODPOperator#evaluate(java.util.Map)
     */
    @Override
    public void evaluate( Map fieldMap )
    {
        String result = templateText;
        // base is the index where the next search for "${" starts; it moves past each inserted
        // value, so text that came from a field is never scanned for placeholders again.
        int base = 0;
        boolean stop = false;
        while( !stop )
        {
            // search only after the text already substituted
            int begin = result.indexOf( "${", base );
            if( begin >= 0 )
            {
                base = begin;
                // The field name runs to the first "}" after "${", so "${a${b}" names the field
                // "a${b"; an opening "${" with no closing brace ends the loop and stays in the
                // output literally.
                int end = result.indexOf( "}", begin );
                if( end >= 0 )
                {
                    base = end;
                    String pre = result.substring( 0, begin );
                    String post = result.substring( end + 1 );
                    
                    String sourceFieldID = result.substring( begin + 2, end );
                    // A name missing from the map, or a field whose asString throws, makes the
                    // placeholder disappear: it is replaced by an empty string rather than kept.
                    String value = "";
                    if( logger.isDebugEnabled()  )
                    {
                        logger.debug("TemplateODPOperator::evaluate: field to replace: '" + sourceFieldID + "'");
                    }

                    Object obj = fieldMap.get( sourceFieldID );
                    if( obj != null )
                    {
                        ODPField field = (ODPField)obj;
                        try
                        {
                            value = field.asString();
                        }
                        catch (Exception exc)
                        {
                            if( logger.isDebugEnabled() )
                            {
                                logger.debug("TemplateODPOperator::evaluate. Can't get input field value for field " + sourceFieldID, exc );
                            }
                        }
                    }
                    result = pre + value + post;
                    // Worked example: "Hi ${name}!" with name = "Bob" gives begin 3, end 9, result
                    // "Hi Bob!" and base 3 + 3 = 6, so the next search starts after "Bob" and
                    // finds nothing.
                    base = begin + value.length();
                }
                else
                {
                    stop = true;
                }
            }
            else
            {
                stop = true;
            }
        }
        ODPField targetField = new StringBasedODPField( result );
        // Any entry already under the target ID is overwritten on each call.
        fieldMap.put( targetFieldID, targetField );
        if( logger.isDebugEnabled()  )
        {
            logger.debug( "TemplateODPOperator::evaluate: substitution: '" + templateText + "' --> '" + result + "'" );
        }
    }
}
