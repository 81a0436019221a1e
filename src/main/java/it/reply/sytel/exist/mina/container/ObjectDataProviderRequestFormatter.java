package it.reply.sytel.exist.mina.container;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.providers.EBDataInputDataProvider;
import it.reply.sytel.exist.data.providers.EBDataOutputDataProvider;
import it.reply.sytel.exist.data.providers.InputDataProvider;
import it.reply.sytel.exist.data.providers.ObjectDataProvider;
import it.reply.sytel.exist.data.providers.OutputDataProvider;
import it.reply.sytel.exist.data.providers.mina.MinaExceptionInputDataProvider;
import it.reply.sytel.exist.data.providers.mina.MinaIoBufferInputDataProvider;
import it.reply.sytel.exist.data.providers.mina.MinaIoBufferOutputDataProvider;
import it.reply.sytel.exist.log.EAILogger;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;

/**
 * All three conversions share one ObjectDataProvider built in init: each call binds providers
 * under fixed names, evaluates, then resets it.
 */
public class ObjectDataProviderRequestFormatter implements MessageFormatter
{
    //the log for this class
    private static Logger logger = EAILogger.getLogger(ObjectDataProviderRequestFormatter.class);

    /**
     * Null until init succeeds; conversions called before that fail inside their try blocks.
     */
    ObjectDataProvider odp;

    public void init( Configuration config ) throws InitializationException
    {
        try
        {
            //initializing formatter
            odp = new ObjectDataProvider( config );
        }
        catch( Exception exc )
        {
            logger.error("Can't initialize ODPMessageFormatter", exc);
            throw new InitializationException("Can't initialize ODPMessageFormatter", exc);
        }
    }

    /**
     * Convert a IoBuffer into an EBData object
     * @param buffer the IoBuffer for the conversion
     * @return the data into an EBData
     */
    public EBData ioBuffer2EBData( IoBuffer buffer) throws FormatterException
    {
        EBData ebData = null;

        try
        {
            //set the inputIoBuffer with the given data
            InputDataProvider inputODP = new MinaIoBufferInputDataProvider( buffer );
            // The names inputIoBuffer, outputEBData, inputException, outputIoBuffer and
            // inputEBData must match those used by the provider configuration.
            odp.setInputODP("inputIoBuffer", inputODP );

            //set the ouputEBData with a blank EBData
            ebData = new EBData();
            OutputDataProvider outputODP = new EBDataOutputDataProvider( ebData );
            odp.setOutputODP("outputEBData", outputODP );

            //evaluate the services which wraps the buffer in a EBData
            odp.evaluate();
        }
        catch( Exception exc )
        {
            logger.error("Error converting IoBuffer to EBData", exc);
            throw new FormatterException("Error converting IoBuffer to EBData", exc);
        }
        finally
        {
            try
            {
                // no matter what go wrong reset the odp
                odp.reset();
            }
            catch( Exception exc)
            {
                logger.error("Error resetting the ODP", exc);
                // If reset fails, this exception is thrown in place of any conversion error raised
                // in the try block.
                throw new FormatterException("Error resetting the ODP", exc);
            }
        }

        //return the wrapped EBData
        return ebData;
    }

    /**
     * Convert a IoBuffer and an Exception to an error message
     * @param inBuffer            the original buffer
     * @param throwable           the exception which arised
     * @return the data into an IoBuffer
     */
    public IoBuffer exception2EBData( IoBuffer inBuffer, Throwable throwable) throws FormatterException
    {
        IoBuffer outBuffer;

        try
        {
            //set the inputIoBuffer with the given data
            InputDataProvider inputODP = new MinaIoBufferInputDataProvider( inBuffer );
            odp.setInputODP("inputIoBuffer", inputODP );

            //set the inputException with the given exception
            InputDataProvider exceptionODP = new MinaExceptionInputDataProvider( throwable );
            // The failure is bound alongside the original buffer so the configured services can
            // use both to build the error reply.
            odp.setInputODP("inputException", exceptionODP );

            //set the ouputIoBuffer with a blank IoBuffer
            OutputDataProvider outputODP = new MinaIoBufferOutputDataProvider();
            odp.setOutputODP("outputIoBuffer", outputODP );

            //evaluate the services which wraps the inbuffer in an outbuffer
            odp.evaluate();

            // The cast holds because outputODP was created as a MinaIoBufferOutputDataProvider
            // just above.
            outBuffer = ((MinaIoBufferOutputDataProvider)outputODP).getIoBuffer();
        }
        catch( Exception exc )
        {
            logger.error("Error converting IoBuffer to EBData", exc);
            throw new FormatterException("Error converting IoBuffer to EBData", exc);
        }
        finally
        {
            try
            {
                // no matter what go wrong reset the odp
                odp.reset();
            }
            catch( Exception exc)
            {
                logger.error("Error resetting the ODP", exc);
                throw new FormatterException("Error resetting the ODP", exc);
            }
        }

        //return the built IoBuffer
        return outBuffer;
    }

    /**
     * Convert a EBData object into a IoBuffer
     * @param ebData the EBData for the conversion
     * @return the data into an IoBuffer
     */
    public IoBuffer ebData2IoBuffer( EBData ebData ) throws FormatterException
    {
        IoBuffer outBuffer;

        try
        {
            //set the inputEBData with the given EBData
            InputDataProvider inputODP = new EBDataInputDataProvider( ebData );
            odp.setInputODP("inputEBData", inputODP );

            //set the ouputIoBuffer with a blank IoBuffer
            OutputDataProvider outputODP = new MinaIoBufferOutputDataProvider();
            odp.setOutputODP("outputIoBuffer", outputODP );

            //evaluate the services which write the EBData in a buffer
            odp.evaluate();

            //retrieve the IoBuffer
            outBuffer = ((MinaIoBufferOutputDataProvider)outputODP).getIoBuffer();
        }
        catch( Exception exc )
        {
            logger.error("Error converting IoBuffer to EBData", exc);
            throw new FormatterException("Error converting IoBuffer to EBData", exc);
        }
        finally
        {
            try
            {
                // no matter what go wrong reset the odp
                odp.reset();
            }
            catch( Exception exc)
            {
                logger.error("Error resetting the ODP", exc);
                throw new FormatterException("Error resetting the ODP", exc);
            }
        }

        return outBuffer;
    }
}
