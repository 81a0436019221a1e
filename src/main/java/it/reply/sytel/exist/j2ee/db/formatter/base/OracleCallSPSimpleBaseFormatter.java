package it.reply.sytel.exist.j2ee.db.formatter.base;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.j2ee.db.EBDBException;
import it.reply.sytel.exist.j2ee.db.utils.BLOBUnwrapper;
import it.reply.sytel.exist.j2ee.db.utils.CLOBUnwrapper;
import it.reply.sytel.exist.log.EAILogger;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.apache.log4j.Logger;

/**
 * Classe concreta che implementa un Oracle Call Simple Base Formatter
 * in grado di leggere e restituire il valore di un parametro di una funzione di accesso, di tipo IN-OUT
 * contenuto in un &quot;java.sql.CallableStatement&quot; oppure di una colonna contenuta in un
 * &quot;java.sql.ResultSet&quot;.<br/>
 * Il valore restituito dal metodo getValue dipende dal tipo definito nel campo Type
 * del CallableStatement:<br/>
 * <ul>
 * <li><b>int4:</b> viene restituito un java.lang.Integer con il valore del parametro di tipo intero.<br/></li>
 * <li><b>int8:</b> viene restituito un java.lang.Long con il valore del parametro di tipo intero.<br/></li>
 * <li><b>int2vector:</b> viene restituito un Object che rappresenta l' array di interi contenuto
 *                      nel campo.<br/></li>
 * <li><b>varchar,char,bp-char:</b> viene restituito un java.lang.String con il valore del parametro
 *                                di tipo String.<br/></li>
 * <li><b>bytea:</b> viene restituito un Object che rappresenta l' array di byte contenuto
 *                   nel campo.<br/></li>
 * <li><b>numeric:</b>viene restituito un Object che rappresenta l' array di byte contenuto
 *                  nel campo.<br/></li>
 * <li><b>date:</b> viene restituito un java.util.Date contenente la data contenuta nel field.</li>
 * <li><b>time:</b> viene restituito un java.util.Date contenente l' ora contenuta nel field.</li>
 * <li><b>timestamp:</b> viene restituito un java.util.Date contenente il timestamp contenuto 
 * nel field.</li>
 * </ul>
 * Nel caso in cui sia resituito in ResultSet i tipi restituiti rimangono validi.<br/>
 * 
  * 
 */
public class OracleCallSPSimpleBaseFormatter extends CallSPSimpleBaseFormatter  
{
    
    /** variabili di istanza**/
    private CLOBUnwrapper iCLOBUnwrapper = null;
    /**
     * Both unwrappers stay null unless init finds them in the configuration. Null disables the
     * release of temporary LOBs.
     */
    private BLOBUnwrapper iBLOBUnwrapper = null;
    
 
    /******************************************************************************
     *
     * Logger utilizzato
     *
     ******************************************************************************/
    private static final Logger logger = EAILogger.getLogger(OracleCallSPSimpleBaseFormatter.class);
    
 
    /**
     * <p>
     * Inizializzatore del formatter.
     * </p>
     * <p>
     * <b>Esempi</b>
     * </p>
     * <pre><code>
     * // Esempio 1 - uso il formatter base oracle con formatter dei tipi standard, BLOB e CLOB inclusi
     * <Formatter Class="it.reply.sytel.exist.j2ee.db.formatter.base.OracleCallSPSimpleBaseFormatter" ReturnFormat="input"  OutputParamIndex="1" OutputResourceName="responseParam"> 
     *                       <Encoding>UTF-8</Encoding>
     *                   </Formatter>
     * // Esempio 2 - uso il formatter base oracle inserendo il formatter per il lob del CLOB Unwrapper preso dal connectionDBacquisition
     *  <Formatter Class="it.reply.sytel.exist.j2ee.db.formatter.base.OracleCallSPSimpleBaseFormatter" ReturnFormat="input"  OutputParamIndex="1" OutputResourceName="responseParam">
     *                       <Encoding>UTF-8</Encoding>
                                 <ClobUnwrapper Class="it.reply.sytel.exist.j2ee.db.utils.unwrapper.impl.ClobUnwrapperByConnectionDBacquisition"/>
                    </Formatter>
     * // Esempio 3 - uso il formatter base oracle inserendo il formatter per il lob del CLOB Unwrapper preso dal connectionDB
     *  <Formatter Class="it.reply.sytel.exist.j2ee.db.formatter.base.OracleCallSPSimpleBaseFormatter" ReturnFormat="input"  OutputParamIndex="1" OutputResourceName="responseParam">
     *                       <Encoding>UTF-8</Encoding>
                                 <ClobUnwrapper Class="it.reply.sytel.exist.j2ee.db.utils.unwrapper.impl.ClobUnwrapperByConnectionDB"/>
                    </Formatter>
     * // Esempio 4 - uso il formatter base oracle inserendo sia il formatter per il lob del CLOB Unwrapper preso dal connectionDBacquisition 
     *               sia il formatter per il lob del BLOB Unwrapper preso dal connectionDB
     *  <Formatter Class="it.reply.sytel.exist.j2ee.db.formatter.base.OracleCallSPSimpleBaseFormatter" ReturnFormat="input"  OutputParamIndex="1" OutputResourceName="responseParam">
     *                       <Encoding>UTF-8</Encoding>
                                 <ClobUnwrapper Class="it.reply.sytel.exist.j2ee.db.utils.unwrapper.impl.ClobUnwrapperByConnectionDBacquisition"/>
                                 <BlobUnwrapper Class="it.reply.sytel.exist.j2ee.db.utils.unwrapper.impl.BlobUnwrapperByConnectionDB"/>
                    </Formatter>
     * </code></pre>
     * 
     *
     * @param node: nodo dell' albero della configurazione.
     *
     * @exception InitializationException
     *
     ******************************************************************************/
    @Override
    public void init(final Configuration node)
    throws InitializationException
    {
        //-----------------------------------
        // Istanziamento delle variabili
        //-----------------------------------
        String className = null;
        
        //Invoco il metodo dalla classe padre
        super.init(node);
        
        // super.init runs before this try, so errors from the parent reach the caller unwrapped.
        try
        {
            // utilizzo il modo duplice
            //----------------------------------------------------------------------------
            // Configuro il clob wrapper preso dalla configurazione se presente
            //----------------------------------------------------------------------------
            if (node.exists("ClobUnwrapper/@Class")){
                // className is reused for both unwrappers. The two debug lines print the same
                // text, so only the class name tells them apart.
                className = node.get("ClobUnwrapper/@Class");
                if (logger.isDebugEnabled())
                {
                    logger.debug("value attribute Class:" + className);
                }
                // The class needs a public no-argument constructor. A class that is not a
                // CLOBUnwrapper fails the cast, and the Throwable catch turns that into an
                // InitializationException.
                iCLOBUnwrapper = (CLOBUnwrapper)Class.forName(className).newInstance();
            }
            // istanzio un blob unwrapper
            if (node.exists("BlobUnwrapper/@Class")){
                className = node.get("BlobUnwrapper/@Class");
                if (logger.isDebugEnabled())
                {
                    logger.debug("value attribute Class:" + className);
                }
                // Same rules as the clob unwrapper. Without this element iBLOBUnwrapper stays null
                // and blobs are never freed.
                iBLOBUnwrapper = (BLOBUnwrapper)Class.forName(className).newInstance();
            }
            //----------------------------------------------------------------------------
        }
        catch (ConfigurationException exc)
        {
            // ConfigurationException must be caught before Throwable. Java rejects a catch clause
            // for a type already caught by a broader one above it.
            logger.error("init - Error while accessing configuration informations via XMLConfig", exc);
            throw new InitializationException("Error while accessing configuration informations via XMLConfig",exc);
        }
        catch (Throwable exc)
        {
            // Every other failure, including class loading, instantiation and cast errors, becomes
            // an InitializationException.
            logger.error("init - Error while initializing OracleSPSimpleBaseFormatter",exc);
            throw new InitializationException("init - Error while initializing OracleSPSimpleBaseFormatter", exc);
        }
        
        
    }// init
    
    /*******************************************************************
     *
     * Restituisce il valore di un parametro di una funzione di accesso al db
     * di tipo IN-OUT contenuto in un Callable Statement dati il tipo di formato
     * e l' indice del parametro da restituire<br/>
     * Il valore restituito dal metodo getValue dipende dal tipo definito nel campo Type
     * del CallableStatement:<br/>
     * <ul>
     * <li><b>java_byte_array:</b> viene restituito un byte[] con il valore del parametro.<br/></li>
     * <li><b>java_clob:</b> viene restituito un java.lang.String con il contenuto del clob legato al parametro.<br/></li>
     * </ul>
     *
     * @param callStmt: callable statement contenente il parametro
     * @param type: tipo di dato del parametro
     *
     * @return Object: rappresentante il parametro del Callable Statement
     *
     * @exception EBDBException
     * 
     *******************************************************************/
    @Override
    public Object getValue(final Statement callStmt, String type)
    throws EBDBException
    {
        //------------------------------------------------------------
        // Dichiarazione ed eventuale costruzione degli oggetti
        //------------------------------------------------------------
     
        Object obj = null;
        // Used only by the java_clob branch.
        Clob clobValue = null;
        
        try
        {
            if (type.equals("java_byte_array"))
            {
                //-------------------------------------------------------------------
                // getObject from callableStatement & validate if is BLOB or CLOB
                //-------------------------------------------------------------------
                obj = ((CallableStatement)callStmt).getObject(getOutputParamIndex());
                // A null value, or one that is neither Blob nor Clob, leaves this branch without
                // returning. It then reaches the parent's getValue with the same type.
                if(obj != null){
                    //------------------------------------
                    // Caso blob 
                    //------------------------------------
                    if (Blob.class.isInstance(obj)){
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("Begin Get Value of parameter");
                            logger.debug("Parameter Type:["+ type + "]");
                            logger.debug("classe:"+ obj.getClass().getName());
                            logger.debug("blob...");
                        }
                        // JDBC LOB positions start at 1, so this reads the whole blob from its
                        // first byte. The length is cast to int, so the content must fit in a
                        // single byte array.
                        byte [] stringBlob = ((Blob)obj).getBytes(1,(int)((Blob)obj).length());
                        // The bytes are copied out before the LOB is released. Freeing first would
                        // leave nothing to read.
                        freeTemporary( (Blob)obj);
                        return stringBlob;
                    }
                    //------------------------------------
                    // Caso clob 
                    //------------------------------------
                    else if (Clob.class.isInstance(obj)){
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("Begin Get Value of parameter");
                            logger.debug("Parameter Type:["+ type + "]");
                            logger.debug("classe:"+ obj.getClass().getName());
                            logger.debug("clob...");
                        }
                        // The clob text is turned into bytes with the configured encoding. An
                        // unknown encoding name throws here, and the catch below wraps it as
                        // EB_GENERIC_ERROR.
                        byte [] stringClob = clobToString( (Clob)obj).getBytes(getEncoding());
                        // The byte array is independent of the clob, so freeing afterwards is
                        // harmless to the result.
                        freeTemporary( (Clob)obj);
                        return stringClob;
                    }
                }
                
            }
            else if(type.equals("java_clob"))
            {
                // These debug calls are not guarded by isDebugEnabled, so the strings are built
                // even when debug is off.
                logger.debug("Begin Get Value of parameter");
                logger.debug("Parameter Type:["+ type + "]");
                // java_clob reads the parameter as a Clob directly, with no instanceof check as in
                // java_byte_array. It returns a String, not bytes.
                clobValue = ((CallableStatement)callStmt).getClob(getOutputParamIndex());
                String stringClob = clobToString( clobValue);
                // The string is already built, so releasing the clob here cannot affect the
                // returned value.
                freeTemporary( clobValue);
                return stringClob;
            }
        }
        catch (Throwable exc)
        {
            // Throwable is caught, so runtime errors and Errors from the driver all surface as
            // EBDBException with the message parameter.
            logger.error("getValue - Generic Error",exc);
            throw new EBDBException("EB_GENERIC_ERROR",
                                    new String[][] { {"message", exc.toString()}},
                                    exc);
        }
        
        // Any type other than java_byte_array and java_clob is handled by the parent. This call is
        // outside the try, so its exceptions are not wrapped as EB_GENERIC_ERROR here.
        return super.getValue(callStmt, type);
        
    }// getValue
    
 
    /**
     * <p>
     * Libera il clob se temporaneo, quando e' configurato un CLOB unwrapper.
     * </p>
     *
     * @param clobValue: the clob value read from the statement.
     *
     */
    private void freeTemporary(final Clob clobValue){
        logger.debug("Begin method freeTemporary");
        try{
            //-----------------------------------------
            // Ricavo il clob nativo tramite l'unwrapper configurato
            //-----------------------------------------
            if(null != iCLOBUnwrapper ){
                // isTemporary and freeTemporary exist only on the native Oracle type. The
                // configured unwrapper turns the statement's Clob into that type. If it returns
                // anything else, nothing is freed.
                Object objUnwrapped = iCLOBUnwrapper.getNativeClob(clobValue);
                // validate for clob
                if(CLOB.class.isInstance(objUnwrapped)){
                    final CLOB clob = (CLOB)objUnwrapped; 
                    // Only temporary LOBs are released. A non-temporary one is left untouched.
                    if( clob.isTemporary()){
                        clob.freeTemporary();
                        logger.debug("free Temporary clob executed with success...");
                    }
                }
            }
          //-----------------------------------------
        }
        catch (SQLException sqlEx){
            // Release errors are logged and not rethrown. The value already read is still returned
            // to the caller.
            logger.error("free Temporary - SQLException ", sqlEx);
        }
        catch (Exception ex){
            logger.error("free Temporary - Exception ", ex);
        }
    }// freeTemporary
    
    /**
     * <p>
     * Libera il blob se temporaneo, quando e' configurato un BLOB unwrapper.
     * </p>
     *
     * @param blobValue: the blob value read from the statement.
     *
     */
    private void freeTemporary(final Blob blobValue){
        logger.debug("Begin method freeTemporary");
            try{
                //-----------------------------------------
                // Ricavo il blob nativo tramite l'unwrapper configurato
                //-----------------------------------------
                if(null != iBLOBUnwrapper ){
                    // As for clobs, freeing works only when the unwrapper returns an
                    // oracle.sql.BLOB. Any other result skips the release.
                    Object objUnwrapped = iBLOBUnwrapper.getNativeBlob(blobValue);
                    // validate for blob
                    if(BLOB.class.isInstance(objUnwrapped)){
                        final BLOB blob = (BLOB)objUnwrapped; 
                        if( blob.isTemporary()){
                            blob.freeTemporary();
                            logger.debug("free Temporary blob executed with success...");
                        }
                    }
                }
              //-----------------------------------------
            }
            catch (SQLException sqlEx){
                // Failures here are only logged, so a failed release never discards the bytes
                // already copied.
                logger.error("free Temporary - SQLException ", sqlEx);
            }
            catch (Exception ex){
                logger.error("free Temporary - Exception ", ex);
            }
        }// freeTemporary
 
}
