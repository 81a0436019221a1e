package it.reply.sytel.exist.virtual.internal;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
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

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <b>Description</b>:<br>
 * Builds a List of {@link XMLDataExtractor.ValueExtractor ValuesExtractors} and
 * {@link XMLDataExtractor.ContextValueExtractor ContextExtractors}
 * to configure data extraction from an (XML-based) source extended field in input,
 * or from the entire input buffer.
 * Extracted values are placed in target extended fields, according to the extractors's configuration.<br>
 */
public class XMLDataExtractor implements CallOperation
{
  private static Logger logger = EAILogger.getLogger(XMLDataExtractor.class);

  private String extractorName = null;
  private String sourceExtField = null;
  private List  extractorList = null;

  protected OperationKey key = null;

  /**
   * Init method.
   *
   * Extractors must be specified as value-extractor or context-value-extractor contained
   * into this plug-in config-section.
   *
   * Extraction of multiple extractors can be used to extract data from the same document.
   *
   * Extractors must be sorted appropriately if later data extraction
   * relies upon earlier data extraction, as in successive filtering of similar nodes.
   *
   *  @see XMLDataExtractor.ValueExtractor#init(Configuration)
   */
  @Override
  public void init(Configuration node) throws EBVMInitializationException
  {
    try
    {
      extractorName = node.get("@name");
      sourceExtField = node.get("@source-ext-fld-name");

      // Config of extractors: *Lists*
      extractorList = initExtractorList(node. getSubConfigurations ("*[name()='value-extractor' or name()='context-value-extractor']" ));

      logger.info("XMLDataExtractor "+extractorName+" configured") ;
    }
    catch(ConfigurationException exc)
    {
      logger.error("An error occurred while configuring the " + this.getClass().getName() + " plug-in: ", exc);
      // Both configuration and generic failures map to the same EB_CONFIGURATION_ERROR code. Only
      // the log message differs.
      throw new EBVMInitializationException("EB_CONFIGURATION_ERROR",new String[][]{{"message", exc.getMessage()}},exc);
    }
    catch(Exception exc)
    {
      logger.error("A generic error occurred while initializing the " + this.getClass().getName() + " plug-in: ", exc);
      throw new EBVMInitializationException("EB_CONFIGURATION_ERROR",new String[][]{{"message", exc.getMessage()}},exc);
    }
  }


  @Override
  public EBData perform(EBData data) throws EBVMConnectionException, EBVMCallException, EBVMInvalidDataException
  {
    try
    {
      extractFromSourceXML(data);

      return data;
    }
    catch(Exception exc)
    {
      logger.error("An error occurred while performing business logic for the " + this.getClass().getName() + " plug-in: ", exc);
      // Any failure during extraction, configuration-related or not, surfaces as
      // EB_CALL_SERVICE_ERROR with the service, system and TID of the call.
      throw new EBVMCallException("EB_CALL_SERVICE_ERROR",new String[][]{{"service", data.getService()},{"system", data.getSystem()}, {"tid", data.getTID().toString()},{"message", exc.getMessage()}},exc);
    }
  }


  @Override
  public InternalEBData internalPerform(InternalEBData data) throws EBVMConnectionException,
                                                           EBVMCallException, EBVMInvalidDataException
  {
    // A null internal wrapper is passed through as null without touching the extractors.
    if(data == null)
    {
      return null;
    }

    // Extraction runs on the public data, and the result is stored back into the same wrapper.
    EBData result = perform(data.getPublicEBData());

    try
    {
      data.setPublicEBData(result);

      return data;
    }
    catch(EBException exc)
    {
      logger.error("An error occurred while performing internal business logic for the " + this.getClass().getName() + " plug-in: ", exc);
      throw new EBVMCallException("EB_CALL_SERVICE_ERROR",new String[][]{{"service", data.getService()},{"system", data.getSystem()}, {"tid", data.getTID().toString()},{"message", exc.getMessage()}},exc);
    }
  }


  @Override
  public void cleanUp()
  {
    logger.debug("Cleanup performed on " + this.getClass().getName() + " plug-in...");
  }


  @Override
  public void destroy()
  {
    try
    {
      logger.debug("Performing destroy on " + this.getClass().getName() + " plug-in...");
    }
    catch(Exception exc)
    {
      logger.warn("Error while performing destroy on " + this.getClass().getName() + " plug-in: " + exc);
    }
  }


  @Override
  public void setKey(OperationKey key)
  {
    this.key = key;
  }

  @Override
  public String getServiceAlias(EBData data)
  {
    // The service alias is the service name of the data, unchanged.
    return data.getService();
  }

  private List initExtractorList(Configuration[] nl) throws ValueExtractorException
  {
    XMLValueExtractor currVE = null;
    try
    {
      List result = new ArrayList();
      for(int i = 0; i < nl.length; ++i)
      {
        currVE = null;
        Configuration currnode = nl[i];

        if(currnode.getName().equals("value-extractor"))
        {
          // Each configuration node gets its own extractor instance. The list is built once in
          // init and reused on every perform call.
          currVE = new ValueExtractor();
        }
        else if(currnode.getName().equals("context-value-extractor"))
        {
          currVE = new ContextValueExtractor();
        }
        else
        { throw new ValueExtractorException("Invalid extractor configuration node: "+currnode.getName());        }

        currVE.init(currnode);
        result.add(currVE);
      }
      return result;
    }
    catch(Exception exc)
    { throw new ValueExtractorException("Unexpected error initializing Extractor list", exc); }
  }

  /**
   * All values are written into the given EBData itself. Nothing is copied.
   */
  private void extractFromSourceXML(EBData data) throws Exception
  {
    XMLUtils xmlUtils = null;
    Document doc = null;
    try
    {
    xmlUtils = XMLUtils.getParserInstance();

    // With a source field set, the XML is read from that extended field. Otherwise the whole data
    // buffer is parsed.
    if (sourceExtField != null) {
      String xmlString = data.getField(sourceExtField);
      doc = xmlUtils.parseDOM(xmlString);
    } else {
      doc = xmlUtils.parseDOM(new ByteArrayInputStream(data.getData()));
    }

    // ... do data extraction for each Extractor
    for(Iterator iter = extractorList.iterator(); iter.hasNext(); )
    {
      XMLValueExtractor currVE = (XMLValueExtractor)iter.next();
      // Top-level extractors get no field-name prefix. Only nested context extraction passes one.
      currVE.extract(doc, xmlUtils, data, null);
    }
    }
    finally
    {
      // The parser instance is returned in every case, including parse or extraction failures.
      XMLUtils.releaseParserInstance(xmlUtils);
    }
  }


  /* NESTED CLASSES FOR DATA EXTRACTION CONFIGURATION */
  public static class ValueExtractorException extends Exception
  {
    private static final long serialVersionUID = 5474405000463755815L;

  public ValueExtractorException() {
      super();
  }

  public ValueExtractorException(String message) {
    super(message);
  }

  public ValueExtractorException(String message, Throwable cause) {
    super(message, cause);
  }

  public ValueExtractorException(Throwable cause) {
    super(cause);
  }

  }


  /** Extractors must implement this to be used.
   *
   */
  static private interface XMLValueExtractor {
    /**
     * no-match-action codes. Each extractor keeps exactly one of these, chosen in init from the
     * attribute value.
     */
    public final static short NO_MATCH_ACTION_VALUE__NO_FIELD = 1;
    public final static short NO_MATCH_ACTION_VALUE__BLANK_FIELD = 2;
    public final static short NO_MATCH_ACTION_VALUE__ERROR = 3;
    public final static short NO_MATCH_ACTION_VALUE__FATAL = 4;

    /**
     * The extract methods use the same "__" text as a literal when they build indexed field names.
     */
    public final static String OCCURRENCE_IDX_SEPARATOR = "__";
    public final static String STRUCTURE_LEVEL_SEPARATOR = "$";

    public void init(Configuration node) throws ValueExtractorException;
    public void extract(Node ctxNode, XMLUtils xmlUtils, EBData data, String fldnamePrefix)
                                                                   throws ValueExtractorException;
  }


  /**
   * Extracts the text of every node matched by one XPath into one or more extended fields.
   * Matching is relative to the node passed to extract.
   */
  static private class ValueExtractor implements XMLValueExtractor {

    private String sourceXPath;
    private String fldname;
    private boolean trimvalue;

    private String fldValueSeparatorChar;

    private short noMatchAction;

    private int minExtractions;
    private int maxExtractions;

    /**
     * This Extractor needs to be configured providing these parameters:<br>
     *
     * <div><b>MANDATORY attributes</b><br>
     * <ul>
     * <li>source-xpath:<br>
     * Xpath expression matching a node from input XML contents
     * <li>target-ext-fld-name:
     * Name of the output extended field where extracted value must be set.
     * Appropriate occurrence index suffix is appended to the field's name when
     * more than one value is extracted.
     * {@link XMLValueExtractor#OCCURRENCE_IDX_SEPARATOR SeparatorString} is used before the index.
     * </ul>
     * </div>
     * <p>
     * <div> <b>OPTIONAL attributes</b><br>
     * <ul>
     * <li>trim-source:<br>
     * Specify if trimming must be performed on extracted value (default is <b>true</b>);
     *
     * <li>separator-char:
     * If this parameter is specified, its value is INTERPRETED as a CHARACTER to be used
     * as a SEPARATOR to concatenate all the values found as XML-matching result;
     * the final value is written in the field as a SINGLE value whose "internal" structure-separator
     * can be used for further input-data manipulation.
     *
     * <li>max-extractions:
     * Maximum number of values that can be extracted from the source XML buffer.
     * Default value is '-1' (no limit).
     * Number of  extracted values; if larger than 1, occurrence-index (double underscore)
     * suffix is added to the extracted fields' names.<br>
     * The only values allowed are; a) OMITTED (-1 option); b) EQUAL or LARGER than minExtractions
     *
     * <li>min-extractions:
     * Minimum number of values that must be extracted from the source XML buffer.
     * <br>In particular; if the no-match-action is configured as 'blank-field',
     * the number of occured extractions is incremented up to the specified min-extractions
     * AFTER that the final field-value OF THIS EXTRACTOR has been written in the extended
     * fields (as concatenation or as single field for each extraction...).<br>
     * In this case, appropriate suffix is added to the fieldname.
     * Defaults value to '1, if not specified.
     *
     * <li>no-match-action:
     * action to be performed when no match is found on source XML data using XPath evaluation.<br>
     * <ul>
     * <li>no-field ==> Default value: No field is set with <b>any</b> value<br>
     *
     * <li>blank-field ==> The blank field is set as if minExtractions matches occurred.<br>
     *                     The blank-value is used up to min-extractions times either to build the
     *                     concatenation using the separator character, either to build
     *                     the target-extended-field's name using
     *                     {@link XMLValueExtractor#OCCURRENCE_IDX_SEPARATOR OCCURRENCE_IDX_SEPARATOR}
     *                     when min-extractions > 1.<br>
     *
     * <li>error ==> log4j warning 'no match'; no field is set<p>
     *
     * <li>fatal ==> data parsing is blocked; log4j error is produced and a ValueExtractorException
     *               is raised
     * </ul>
     *
     * </ul>
     */
    @Override
    public void init(Configuration node) throws ValueExtractorException
    {
      try
      {
        sourceXPath = node.get("@source-xpath");
        fldname = node.get("@target-ext-fld-name");

        // Trimming is on unless trim-source is explicitly false.
        trimvalue = node.getBoolean("@trim-source", true);

        fldValueSeparatorChar = node.get("@separator-char");

        // Defaults are a minimum of 1 and no maximum.
        minExtractions = node.getInteger("@min-extractions", 1);
        maxExtractions = node.getInteger("@max-extractions", -1);
        // -1 means no upper limit. Any other maximum must not be below the minimum, or the
        // extractor is rejected at init.
        if(maxExtractions != -1 && maxExtractions < minExtractions) { throw new ConfigurationException("maxExtractions must be GREATER or EQUAL to minExtractions"); }

        String nmActionStr = node.get("@no-match-action", "no-field");

        // A separator longer than one character is rejected. Without this attribute each value
        // gets its own field.
        if(fldValueSeparatorChar != null && fldValueSeparatorChar.length() > 1){ throw new ConfigurationException("separator-char value MUST be a single char"); }

        if(nmActionStr.equals("no-field")) { noMatchAction = NO_MATCH_ACTION_VALUE__NO_FIELD; }
        else if(nmActionStr.equals("blank-field")) { noMatchAction = NO_MATCH_ACTION_VALUE__BLANK_FIELD; }
        else if(nmActionStr.equals("error")) { noMatchAction = NO_MATCH_ACTION_VALUE__ERROR; }
        else if(nmActionStr.equals("fatal")) { noMatchAction = NO_MATCH_ACTION_VALUE__FATAL; }
        else { throw new ConfigurationException("Invalid value for 'no-match-action' attribute = "+nmActionStr); }
      }
      catch(ConfigurationException exc)
      {
        logger.error("Error while configuring ValueExtractor: "+exc, exc);
        throw new ValueExtractorException("Error while configuring ValueExtractor", exc);
      }
    }

    @Override
    public void extract(Node ctxNode, XMLUtils xmlUtils, EBData data, String fldnamePrefix) throws ValueExtractorException
    {
      try
      {
        int matches = 0;
        NodeList nl = null;
        // A null context node leaves matches at 0, so the no-match action applies as if the XPath
        // found nothing.
        if(ctxNode != null)
        {
          try
          {
            nl = xmlUtils.selectNodeList(ctxNode, sourceXPath);
          }
          catch(Exception exc)
          {
            // XPath failures are wrapped with the expression text so the failing extractor can be
            // found in the log.
            throw new ValueExtractorException("Extraction error for XPath "+sourceXPath+": "+exc, exc);
          }
          matches = nl.getLength();
        }

        // Clamping happens before the no-match test, so matches beyond max-extractions are dropped
        // silently. With 5 matches and max 3, only the first three nodes in document order are
        // read.
        if(maxExtractions != -1 && matches > maxExtractions) { matches = maxExtractions; }
        if(matches == 0)
        {
          if(noMatchAction == NO_MATCH_ACTION_VALUE__FATAL)
          {
            logger.error("(FATAL - Stop parsing) NO match on input XML for XPath "+sourceXPath);
            // Fatal stops the whole extraction. Extractors later in the list do not run, and
            // fields already set by earlier ones stay in the data.
            throw new ValueExtractorException("(FATAL - Stop parsing) NO match on input XML for XPath "+sourceXPath);
          }
          else if(noMatchAction == NO_MATCH_ACTION_VALUE__ERROR) { logger.warn("(NON-FATAL - Continue parsing) NO match on input XML for XPath "+sourceXPath); }
          else if(noMatchAction == NO_MATCH_ACTION_VALUE__BLANK_FIELD) { /*NOP: handled below*/ }
          else if(noMatchAction == NO_MATCH_ACTION_VALUE__NO_FIELD) { /*NOP*/ }
        }
        else  // At least one match occurred
        {
          StringBuffer buf = null;
          // The buffer exists only in separator mode. In that mode no per-match field is written
          // inside the loop.
          if(fldValueSeparatorChar != null) { buf = new StringBuffer(); }
          String currvalue;
          for(int i = 0; i < matches; ++i)
          {
            try
            { currvalue = xmlUtils.getNodeContent(nl.item(i), trimvalue); }
            catch(XMLUtilsException exc)
            { throw new ValueExtractorException("Node content extraction error for XPath "+sourceXPath+": "+exc, exc); }

            if(fldValueSeparatorChar != null)
            {
              buf.append(currvalue);
              // No separator follows the last value. With values a, b, c and separator ';' the
              // field holds "a;b;c".
              if(i < matches - 1) { buf.append(fldValueSeparatorChar); }
            }
            else
            { data.setExtendedField((fldnamePrefix != null ? fldnamePrefix : "") + fldname + ((matches > 1) ? ("__" + (i + 1)) : ""), currvalue); }
          }
          // With a separator, all kept values go into one field under the unsuffixed name.
          if(fldValueSeparatorChar != null)
          {
            // Blank-field padding up to min-extractions is appended to the same field as empty values.
            if(matches < minExtractions && noMatchAction == NO_MATCH_ACTION_VALUE__BLANK_FIELD)
            { for(int i = matches; i < minExtractions; ++i) { buf.append(fldValueSeparatorChar); } }
            data.setExtendedField((fldnamePrefix != null ? fldnamePrefix : "")+fldname, buf.toString());
          }
        }



        // Padding runs only for blank-field and only when fewer than min-extractions values were
        // written, which includes the case where max-extractions clamped the count below the
        // minimum.
        if(matches < minExtractions && noMatchAction == NO_MATCH_ACTION_VALUE__BLANK_FIELD)
        {
          // With no match and the default minimum of 1, a single blank field is written under the
          // bare name, with no occurrence suffix.
          if((matches == 0) && (minExtractions == 1))
          { data.setExtendedField((fldnamePrefix != null ? fldnamePrefix : "")+fldname, ""); }
          else
          {
            int matchesTodo = minExtractions - matches;
            StringBuffer buf = null;
            if(fldValueSeparatorChar != null) { buf = new StringBuffer(); }

            for(int i = 0; i < matchesTodo; ++i)
            {
              if(fldValueSeparatorChar != null)
              {
                buf.append("");
                if(i < matchesTodo - 1) { buf.append(fldValueSeparatorChar); }
              }
              else
              {
                // Padding indexes continue after the real matches. With min-extractions 4, 2
                // matches and no separator, fields fld__1 and fld__2 hold the values and fld__3
                // and fld__4 are set blank.
                data.setExtendedField((fldnamePrefix != null ? fldnamePrefix : "")+fldname+"__" + (matches + i + 1), "");
              }
            }
            if(fldValueSeparatorChar != null && matches == 0) { data.setExtendedField((fldnamePrefix != null ? fldnamePrefix : "")+fldname, buf.toString()); }
          }
        }
      }
      catch(ValueExtractorException exc)
      { throw exc; }
      catch(EBException exc)
      { throw new ValueExtractorException("NULL EBData value setting error: " + exc, exc); }
    }
  }



  //////////////////////////////////////////////////////////////////////////////////////////////////////
  static private class ContextValueExtractor implements XMLValueExtractor
  {
    private String contextXPath;
    private String fldnamePref;

    private short noMatchAction;

    private int minExtractions;
    private int maxExtractions;

    private List subExtractors;

    /**
     * Sub-extractors are configured from the nested value-extractor and
     * context-value-extractor nodes.
     */
    @Override
    public void init(Configuration node) throws ValueExtractorException
    {
      try
      {
        contextXPath = node.get("@context-xpath");
        fldnamePref = node.get("@target-ext-fld-nameprefix");

        minExtractions = node.getInteger("@min-extractions", 1);
        maxExtractions = node.getInteger("@max-extractions", -1);
        // Same rule as ValueExtractor: -1 means no limit, and any other maximum must be at least
        // the minimum.
        if(maxExtractions != -1 && maxExtractions < minExtractions) { throw new ConfigurationException("maxExtractions must be GREATER or EQUAL to minExtractions"); }

        String nmActionStr = node.get("@no-match-action", "no-field");
        if(nmActionStr.equals("no-field")) { noMatchAction = NO_MATCH_ACTION_VALUE__NO_FIELD; }
        else if(nmActionStr.equals("blank-field")) { noMatchAction = NO_MATCH_ACTION_VALUE__BLANK_FIELD; }
        else if(nmActionStr.equals("error")) { noMatchAction = NO_MATCH_ACTION_VALUE__ERROR; }
        else if(nmActionStr.equals("fatal")) { noMatchAction = NO_MATCH_ACTION_VALUE__FATAL; }
        else { throw new ConfigurationException("Invalid value for 'no-match-action' attribute = "+nmActionStr); }

        // Config of EXTRACTORS
        subExtractors = new ArrayList();
        // Nesting is recursive. A nested context-value-extractor builds its own sub-extractors,
        // and an invalid child fails the whole init.
        Configuration[] nl = node.getSubConfigurations("*[name()='value-extractor' or name()='context-value-extractor']");
        XMLValueExtractor subExtractor = null;
        for(int i = 0; i < nl.length; ++i)
        {
          Configuration subnode = nl[i];
          subExtractor = null;
          if(subnode.getName().equals("value-extractor"))
          { subExtractor = new ValueExtractor(); }
          else if(subnode.getName().equals("context-value-extractor"))
          { subExtractor = new ContextValueExtractor(); }
          else
          { throw new ValueExtractorException("Invalid extractor configuration node: "+subnode.getName()); }

          subExtractor.init(subnode);
          subExtractors.add(subExtractor);
        }
      }
      catch(ConfigurationException exc)
      {
        logger.error("Error while configuring ContextValueExtractor: "+exc, exc);
        throw new ValueExtractorException("Error while configuring ContextValueExtractor", exc);
      }
    }

    @Override
    public void extract(Node ctxnode, XMLUtils xmlUtils, EBData data, String fldnamePrefix) throws ValueExtractorException
    {
      try
      {
        int matches = 0;
        NodeList nl = null;
        if(ctxnode != null)
        {
          try
          {
            nl = xmlUtils.selectNodeList(ctxnode, contextXPath);
          }
          catch(Exception exc)
          {
            throw new ValueExtractorException("Extraction error for XPath "+contextXPath+": "+exc, exc);
          }
          matches = nl.getLength();
        }
        // As in ValueExtractor, the maximum is applied before the no-match test.
        if(maxExtractions != -1 && matches > maxExtractions) { matches = maxExtractions; }

        if(matches == 0)
        {
          if(noMatchAction == NO_MATCH_ACTION_VALUE__FATAL)
          {
            logger.error("(FATAL - Stop parsing) NO match on input XML for XPath "+contextXPath);
            throw new ValueExtractorException("(FATAL - Stop parsing) NO match on input XML for XPath "+contextXPath);
          }
          else if(noMatchAction == NO_MATCH_ACTION_VALUE__ERROR) { logger.warn("(NON-FATAL - Continue parsing) NO match on input XML for XPath "+contextXPath); }
          else if(noMatchAction == NO_MATCH_ACTION_VALUE__BLANK_FIELD) { /*NOP*/ }
          else if(noMatchAction == NO_MATCH_ACTION_VALUE__NO_FIELD) { /*NOP*/ }
        }

        // Each context node runs the sub-extractors under the prefix <pref>[__<idx>]$; with
        // blank-field, missing contexts up to min-extractions run them on a null node, so each
        // sub-extractor applies its own no-match action.
        String prefix = (fldnamePrefix != null ? fldnamePrefix : "") + fldnamePref;
        for(int i = 0; i < matches; ++i)
        { extractAll(nl.item(i), xmlUtils, data, prefix + ((matches > 1) ? ("__" + (i + 1)) : "") + STRUCTURE_LEVEL_SEPARATOR); }
        if(matches < minExtractions && noMatchAction == NO_MATCH_ACTION_VALUE__BLANK_FIELD)
        {
          for(int i = matches; i < minExtractions; ++i)
          { extractAll(null, xmlUtils, data, prefix + ((minExtractions > 1) ? ("__" + (i + 1)) : "") + STRUCTURE_LEVEL_SEPARATOR); }
        }
      }
      catch(ValueExtractorException exc)
      { throw exc; }
    }

    private void extractAll(Node node, XMLUtils xmlUtils, EBData data, String prefix) throws ValueExtractorException
    {
      for(Iterator iter = subExtractors.iterator(); iter.hasNext(); )
      { ((XMLValueExtractor)iter.next()).extract(node, xmlUtils, data, prefix); }
    }
  }

}
