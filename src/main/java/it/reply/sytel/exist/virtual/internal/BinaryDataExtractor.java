/*
 * Configures an ordered chain of field extractors from a plug-in configuration node, then on each
 * call runs them in sequence over the message's byte payload, each one starting where the previous
 * one ended. Each extracted value becomes an extended field of the message or, in xml output mode,
 * an element of a Buffer XML document that then replaces the payload. init must run before
 * perform, because it builds the extractor list and reads the output format. internalPerform
 * unwraps the internal data object, delegates to perform and stores the result back. Failures are
 * logged and rethrown as the virtual machine's initialization or call exceptions.
 */
package it.reply.sytel.exist.virtual.internal;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.configuration.XMLConfigException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.internal.InternalEBData;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.util.xml.XMLUtils;
import it.reply.sytel.exist.util.xml.XMLUtilsException;
import it.reply.sytel.exist.virtual.CallOperation;
import it.reply.sytel.exist.virtual.EBVMCallException;
import it.reply.sytel.exist.virtual.EBVMConnectionException;
import it.reply.sytel.exist.virtual.EBVMInitializationException;
import it.reply.sytel.exist.virtual.EBVMInvalidDataException;
import it.reply.sytel.exist.virtual.OperationKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class BinaryDataExtractor implements CallOperation
{
	private static Logger logger = EAILogger.getLogger(BinaryDataExtractor.class);
	
	/**
	 * Built by init from the configuration children in document order. That order is also the read
	 * order in the buffer, because each extractor starts at the end offset returned by the
	 * previous one. The same extractor instances are reused on every call and are given the new
	 * source buffer each time.
	 */
	private List extractorList = null;
	private String extractorName = null;
	/**
	 * Either "fields" (the default) or "xml". Any other value passes init and is rejected in
	 * extractFromSourceBinaryBuffer only once the first extractor has produced a value.
	 */
	private String outputFormat = null;
	protected OperationKey key = null;
	
	private static final String OUTPUT_FMT_FIELDS = "fields";
	private static final String OUTPUT_FMT_XML = "xml";
	
	/**
	 * Joins the parts of flattened names for repeated occurrences in fields mode. For example,
	 * target "Rec", sub-field "Amt" and the second occurrence give "Rec__Amt__2".
	 */
	private static final String OCCURRENCE_IDX_SEPARATOR = "__";

	/**
	 * Inizializza l&apos;estrattore a partire dal nodo di configurazione.
	 * 
	 * @param node il nodo di configurazione completo per il plugin.
	 * @throws EBVMInitializationException se l&apos;inizializzazione fallisce.
	 */
	public void init(Configuration node) throws EBVMInitializationException
	{
		try
		{
			// lettura parametri dall'elemento di configurazione
			extractorName = node.get("@name");
			outputFormat = node.get("@output-format", OUTPUT_FMT_FIELDS);
			
			// configurazione dell'elenco di estrattori di campi
			extractorList = initExtractorList(node.getSubConfigurations("*[name() != 'Description']"));
			
			logger.info("BinaryDataExtractor " + extractorName + " configured");
		}
		catch(XMLConfigException exc)
		{
			logger.error("An error occurred while configuring the " + getClass().getName() + " plug-in: ", exc);
			// Configuration errors are caught first only so the log message differs. Both catch
			// blocks raise the same error code and pass the cause's message as its parameter.
			throw new EBVMInitializationException("EB_CONFIGURATION_ERROR",
					new String[][] {{"message", exc.getMessage()}},
					exc);
		}
		catch(Exception exc)
		{
			logger.error("A generic error occurred while initializing the " + getClass().getName() + " plug-in: ", exc);
			throw new EBVMInitializationException("EB_CONFIGURATION_ERROR",
					new String[][] {{"message", exc.getMessage()}},
					exc);
		}
	}

	/**
	 * Estrae i campi dal messaggio d'ingresso e li inserisce all'interno di EBData.
	 * 
	 * @param data messaggio in ingresso.
	 * @return messaggio attuale.
	 * @throws EBVMConnectionException se si verifica un errore di connessione.
	 * @throws EBVMCallException se si verifica un errore nella chiamata.
	 * @throws EBVMInvalidDataException se vengono rilevati problemi sui dati.
	 */
	public EBData perform(EBData data) throws EBVMConnectionException, EBVMCallException, EBVMInvalidDataException
	{
		// The message is modified in place. If an extractor fails partway, the fields set before
		// the failure stay on the data object.
		try
		{
			// estrazione dei campi dal buffer binario
			extractFromSourceBinaryBuffer(data);
			
			return data;			
		}
		catch(Exception exc)
		{
			logger.error("An error occurred while performing business logic for the " + getClass().getName() + " plug-in: ", exc);
			// Every failure, including a BinaryFieldException from an extractor, becomes an
			// EBVMCallException tagged with the message's service, system and transaction id.
			throw new EBVMCallException("EB_CALL_SERVICE_ERROR",
				new String[][] {{"service", data.getService()},
					{"system", data.getSystem()},
					{"tid", data.getTID().toString()},
					{"message", exc.getMessage()}},
				exc);
		}	
	}


	/**
	 * Metodo necessario per l&apos;int&eacute;rfaccia interna della virtualmachine. 
	 * E' equivalente al metodo perform invocato sul public data object contenuto nell&apos;internal data object.
	 */
	public InternalEBData internalPerform(InternalEBData data) throws EBVMConnectionException, EBVMCallException, EBVMInvalidDataException {
		// A null wrapper passes through as null, and perform is not invoked.
		if(data == null) { return null;}
		else {
			EBData result = perform(data.getPublicEBData());
			try {
				// Storing the result back can raise EBException. It is rethrown with the wrapper's
				// own service, system and transaction id.
				data.setPublicEBData(result);
			} catch (EBException exc) {
				logger.error("An error occurred while performing internal business logic for the " + getClass().getName() + " plug-in: ", exc);
				throw new EBVMCallException("EB_CALL_SERVICE_ERROR",
						new String[][] {
					{"service", data.getService()},
					{"system", data.getSystem()},
					{"tid", data.getTID().toString()},
					{"message", exc.getMessage()}},
						exc);
			}
			return data;
		}
	}	
	

	/**
	 * esegue il clean-up dell'oggetto (nessuna operazione).
	 */
	public void cleanUp()
	{
		logger.debug("Cleanup performed on " + getClass().getName() + " plug-in...");
	}



	/**
	 * rilascia le risorse gestite dall'oggetto (nessuna operazione).
	 */
	public void destroy()
	{
		try
		{
			logger.debug("Performing destroy on " + getClass().getName() + " plug-in...");

		}
		catch(Exception exc)
		{
			logger.warn("Error while performing destroy on " + getClass().getName() + " plug-in: " + exc);
		}
	}
	
	public void setKey(OperationKey key) {
		this.key = key;
	}
	
	public String getServiceAlias(EBData data) {		
		return data.getService();
	}	



	/**
	 * Inizializza la lista di estrattori 
	 */
	private List initExtractorList(Configuration[] nodeList) throws Exception
	{		
		// createExtractor both chooses and initializes each extractor. An exception from any child
		// aborts the whole init and is wrapped there.
		List result = new ArrayList(nodeList.length);

		for(int i = 0; i < nodeList.length; i++)
		{			
			BinaryFieldExtractor currExtractor = BinaryFieldExtractor.createExtractor(nodeList[i]);
			result.add(currExtractor);
		}		

		return result;
	}


	/**
	 * Estrae i campi dal buffer binario di input
	 */
	private void extractFromSourceBinaryBuffer(EBData data)  throws BinaryFieldException, EBException
	{
		XMLUtils xmlUtils = null;
		Document doc = null;
		Element rootnode = null;
		
		try {			
			// The XML document is prepared only in xml mode. In fields mode, doc, rootnode and
			// xmlUtils stay null and the XML branches are never reached.
			if(outputFormat.equals(OUTPUT_FMT_XML))
			{
				xmlUtils = XMLUtils.getParserInstance();
				// Starts from an empty Buffer root element. Each extractor target is appended to
				// it as a child, in extraction order.
				doc = xmlUtils.parseDOM("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Buffer/>");
				rootnode = doc.getDocumentElement();
			}
			
			// Every extractor receives the whole payload; only the start offset moves forward.
			byte[] sourceBuffer = data.getData();
			int currStartOffset = 0;
			
			for(Iterator iter = extractorList.iterator(); iter.hasNext();)
			{
				BinaryFieldExtractor currExtractor = (BinaryFieldExtractor)iter.next();
				currExtractor.setSourceBuffer(sourceBuffer);
				// extractField returns the offset just past the field it read. For example, if the
				// first extractor reads bytes 0 to 3 and returns 4, the next one starts at 4.
				int currEndOffset = currExtractor.extractField(currStartOffset);
				currStartOffset = currEndOffset;
				
				String currTargetName = currExtractor.getTargetName();
				Object currTargetValue = currExtractor.getTargetValue();
				
				// impostazione campo estratto nel buffer dati
				if(outputFormat.equals(OUTPUT_FMT_FIELDS)) {
					// Two result shapes are accepted: a String for a single field, or a List of
					// Maps for a repeated set, with one Map per occurrence. Any other type aborts
					// the call.
					if(currTargetValue instanceof String) {
						data.setExtendedField(currTargetName, (String)currTargetValue);
					}
					else if(currTargetValue instanceof List) {
						// Occurrence numbering starts at 1, so the first occurrence's fields end
						// in "__1".
						int idx = 1;
						List occurrences = (List)currTargetValue;
						for(Iterator iter1 = occurrences.iterator(); iter1.hasNext();) {
							Object currItem = (Object)iter1.next();
							if(currItem instanceof Map) {
								Map currOccurrence = (Map)currItem;								
								for(Iterator iter2 = currOccurrence.keySet().iterator(); iter2.hasNext();) {
									String currSubTargetName = (String)iter2.next();
									String currSubTargetValue = (String)currOccurrence.get(currSubTargetName);									
									String fullSubTargetName = currTargetName + OCCURRENCE_IDX_SEPARATOR + currSubTargetName + OCCURRENCE_IDX_SEPARATOR + idx;
									data.setExtendedField(fullSubTargetName, currSubTargetValue);
								}
							}
							else {
								throw new BinaryFieldException("Invalid type for an item of an extractor target list: " + currItem.getClass().getName());
							}
							idx++;
						}						
					}
					else {
						throw new BinaryFieldException("Invalid type for extractor target value: " + currTargetValue.getClass().getName());
					}
				}
				else if(outputFormat.equals(OUTPUT_FMT_XML)) {
					if(currTargetValue instanceof String) {
						Element fieldelem = doc.createElement(currTargetName);
						Text fieldvalue = doc.createTextNode((String)currTargetValue);
						fieldelem.appendChild(fieldvalue);
						rootnode.appendChild(fieldelem);
					}
					else if(currTargetValue instanceof List) {
						// In xml mode a list becomes one element named after the target, with one
						// Occurrence child per map. Each map key is used as an element name, so
						// keys must be valid XML names.
						Element fieldelem = doc.createElement(currTargetName);
						List occurrences = (List)currTargetValue;
						for(Iterator iter1 = occurrences.iterator(); iter1.hasNext();) {
							Object currItem = (Object)iter1.next();
							if(currItem instanceof Map) {
								Element currOccurrenceElem = doc.createElement("Occurrence");
								Map currOccurrence = (Map)currItem;								
								for(Iterator iter2 = currOccurrence.keySet().iterator(); iter2.hasNext();) {
									String currSubTargetName = (String)iter2.next();
									String currSubTargetValue = (String)currOccurrence.get(currSubTargetName);
									
									Element subfieldelem = doc.createElement(currSubTargetName);
									Text subfieldvalue = doc.createTextNode(currSubTargetValue);
									subfieldelem.appendChild(subfieldvalue);
									currOccurrenceElem.appendChild(subfieldelem);
								}
								fieldelem.appendChild(currOccurrenceElem);
							}
							else {
								throw new BinaryFieldException("Invalid type for an item of an extractor target list: " + currItem.getClass().getName());
							}
						}
						rootnode.appendChild(fieldelem);
					}
					else {
						throw new BinaryFieldException("Invalid type for extractor target value: " + currTargetValue.getClass().getName());
					}
				}
				else {
					// Reached only after an extractor has run. With an empty extractor list, an
					// unknown format passes silently.
					throw new BinaryFieldException("Invalid output format: " + outputFormat);				
				}
			}
			
			// The payload is replaced only after every extractor has succeeded. In fields mode the
			// original bytes are left unchanged.
			if(outputFormat.equals(OUTPUT_FMT_XML))
			{
				byte[] output = xmlUtils.serializeDOMToByteArray(doc, "UTF-8");
				data.setData(output);
			}
		}
		catch(XMLUtilsException exc) {
			throw new BinaryFieldException("Error while building output XML format: " + exc, exc);				
		}
		finally
		{
			// Runs on both success and failure, so the parser instance taken in xml mode is handed
			// back. In fields mode xmlUtils is still null here.
			XMLUtils.releaseParserInstance(xmlUtils);
		}
	}
}
