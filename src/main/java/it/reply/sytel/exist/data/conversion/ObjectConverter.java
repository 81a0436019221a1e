package it.reply.sytel.exist.data.conversion;

import it.reply.sytel.exist.configuration.ConfigurationEvent;
import it.reply.sytel.exist.configuration.ConfigurationListener;
import it.reply.sytel.exist.configuration.XMLConfig;
import it.reply.sytel.exist.log.EAILogger;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Title: Exist</p>
 * <p>Description: Converter di oggetti</p>
 */

public final class ObjectConverter implements ConfigurationListener{
        
		/**
		 * Map key for a (source class, destination type) pair. Equality and hashing use only the
		 * "className::destType" string. For example, String to "byte[]" gives
		 * "java.lang.String::byte[]". The class itself is kept only for isInstance during fallback
		 * lookup.
		 */
		public class ConverterKey{
                private Class clazz = null;
                private String key = null;
                
                /**
                 * Costruttore
                 */
                public ConverterKey(Class clazz, String destType){
                        this.clazz = clazz;
                        key = clazz.getName() + "::" + destType;
                }
                
                public final boolean isInstance(Object obj){
                        return clazz.isInstance(obj);
                }
                
                public final int hashCode(){
                        return key.hashCode();
                }
                
                public final boolean equals(Object obj){
                        if(obj == null) return false;
                        if(obj == this) return true;
                        if(!(obj instanceof ConverterKey)) return false;
                        return key.equals(((ConverterKey)obj).key);
                }
        }
        
        private static final Logger logger = EAILogger.getLogger(ObjectConverter.class);
        
        private static final String CONFIGURATION_FILE = "ObjectConverter.xml";
        
        private HashMap converterMap = null; // Mappa delle coppie (sourceClass, destType) <--> (converter)
        
        private HashMap converterIdMap = null; // Mappa delle coppie (converterId) <--> (converter)
        
        /**
         * Lazily created singleton. It is guarded by the synchronized instance().
         */
        private static ObjectConverter _instance = null;
                
        /**
         * Restituisce l'istanza dell'object converter
         * @return L'istanza dell'object converter
         * @throws ConverterException L'eccezione si ha a aggiungere il listener
         */
        public static synchronized ObjectConverter instance() throws ConverterException{
                // If construction throws, _instance stays null and the next call tries again.
                if(_instance == null)
                        _instance = new ObjectConverter();
                return _instance;
        }
        
        /**
         * Costruttore privato
         * @throws ConverterException L'eccezione si ha a aggiungere il listener
         */
        private ObjectConverter() throws ConverterException {
                logger.info("Starting ObjectConverter");
                converterMap = new HashMap();
                converterIdMap = new HashMap();
                init();
                // The listener is registered only after the first init succeeds. A failing init
                // registers nothing.
                XMLConfig.addConfigurationListener(this, CONFIGURATION_FILE);
                logger.info("End ObjectConverter");
        }
        
        /**
         * Inizializzatore
         */
        private void init() throws ConverterException {
                // Inizializza mappa
                try {
                        // Expected layout: /ObjectConverters/Converter elements with sourceType,
                        // destType, class and id attributes.
                        Node rootNode = XMLConfig.getNode(CONFIGURATION_FILE, "/ObjectConverters");
                        NodeList converterList = XMLConfig.getNodeList(rootNode, "Converter");
                        
                        for(int i = 0; i < converterList.getLength(); i++){
                                Node converterNode = converterList.item(i);
                                
                                String sourceType = XMLConfig.get(converterNode, "@sourceType");
                                String destType = XMLConfig.get(converterNode, "@destType");
                                String clazz = XMLConfig.get(converterNode, "@class");
                                String idConverter = XMLConfig.get(converterNode, "@id");
                                
                                try{
                                        // Two separate instances are created, one per map, so type
                                        // lookup and id lookup never share a converter object. Any
                                        // failure aborts the whole init, including an unknown
                                        // class, a bad sourceType or a class that is not a
                                        // Converter.
                                        Converter converter = (Converter)Class.forName(clazz).newInstance();
                                        // A later entry with the same sourceType/destType, or the
                                        // same id, overwrites the earlier one.
                                        converterMap.put(getKey(getRealClass(sourceType), destType), converter);
                     converterIdMap.put(idConverter, Class.forName(clazz).newInstance());
                                }catch(Exception exc){
                                        throw new ConverterException("Error instantiating Converter: " + clazz, exc);
                                }
                        }
                }catch(ConverterException exc){
                        // Re-thrown as is, so the per-class message is not wrapped a second time.
                        throw exc;
                }catch(Exception exc){
                        throw new ConverterException("Error initializing ObjectConverter", exc);
                }
        }
        
        /**
         * Gestione del cambiamento in configurazione
         * @param evt Configuration event
         */
        public synchronized void configurationChanged(ConfigurationEvent evt){
                // Codice 2: configurazione cambiata
                if(evt.getCode() == 2L){
                        logger.info("Configuration changed signaled");
                        try{
                                // New maps replace the old ones before init fills them. This also
                                // drops entries cached by getConverterInt. If init fails, the maps
                                // keep only what was loaded before the error.
                                converterMap = new HashMap();
                 converterIdMap = new HashMap();
                                init();
                        }catch(Exception exc){
                                logger.error("ObjectConverter - Error reloading configuration", exc);
                        }
                }
        }
        
        /**
         * Conversione statica utilizzando uno specifico converterId
         * Si usa quando si vuole specificare esplicitamente il converter
         * @param srcObj Input object
         * @param converterId ConverterId to use
         * @return Converted object
         * @throws ConverterException Conversion exception
         */
        public static Object convertByName(Object srcObj, String converterId) throws ConverterException{
                // instance() runs before the null check. Even a null source triggers
                // initialization and its exceptions.
                ObjectConverter objConv = instance();
                
                if(srcObj==null){
                        return null;
                }
                
                if(converterId == null)
                        throw new ConverterException("The converterId can't be null");
                        
                // An unknown id throws ConverterException rather than returning null.
                return objConv.getConverter(converterId).convert(srcObj);
        }
        
        /**
         * Conversione statica utilizzando uno specifico converterId
         * Si usa quando si vuole specificare esplicitamente il converter
         * @param srcObj Input object
         * @param encoding encoding
         * @param converterId ConverterId to use
         * @return Converted object
         * @throws ConverterException Conversion exception
         */
        public static Object convertByName(Object srcObj, String encoding, String converterId) throws ConverterException{
                ObjectConverter objConv = instance();
                
                if(srcObj==null){
                        return null;
                }
                
                if(converterId == null)
                        throw new ConverterException("The converterId can't be null");
                        
                return objConv.getConverter(converterId).convert(srcObj, encoding);
        }
        
        /**
         * Conversione statica
         * @param srcObj Input object
         * @param destType Destination type to convert to
         * @return Converted object
         * @throws ConverterException Conversion exception
         */
        public static Object convert(Object srcObj, String destType) throws ConverterException{
                ObjectConverter objConv = instance();
                
                if(srcObj==null){
                        return null;
                }
                
                if(destType == null)
                        throw new ConverterException("The destType can't be null");
                // Lookup uses the runtime class of srcObj, not a declared type.
                return objConv.getConverter(srcObj, destType).convert(srcObj);
        }
        
        /**
         * Conversione statica
         * @param srcObj Input object
         * @param encoding encoding
         * @param destType Destination type to convert to
         * @return Converted object
         * @throws ConverterException Conversion exception
         */
        public static Object convert(Object srcObj, String encoding, String destType) throws ConverterException{
                ObjectConverter objConv = instance();
                
                if(srcObj==null){
                        return null;
                }
                
                if(destType == null)
                        throw new ConverterException("The destType can't be null");
                
                return objConv.getConverter(srcObj, destType).convert(srcObj, encoding);
        }
        
        /**
         * Restituisce un converter per la data coppia sorgente/destinazione
         * @param srcObj Sorgente di cui cercare il converter
         * @param destType Tipo di destinazione
         * @throws ConverterException Eccezione nella conversione
         * @return Converter richiesto
         */
        public Converter getConverter(Object srcObj, String destType) throws ConverterException{
                if(srcObj == null)
                        throw new ConverterException("The source can't be null");
                
                // Starts at the runtime class. srcObj is passed down for isInstance checks and for
                // caching under its own class.
                Converter converter = getConverterInt(srcObj, srcObj.getClass(), destType);
                if(converter == null)
                        throw new ConverterException("Not configured Converter from '" + srcObj.getClass().getName() + "' to '" + destType + "'");
                
                return converter;
        }
        
        /**
         * Restituisce un converter per la data coppia sorgente/destinazione
         * @param srcObj Sorgente di cui cercare il converter
         * @param srcClass Classe sorgente
         * @param destType Tipo di destinazione
         * @throws ConverterException Eccezione nella conversione
         * @return Converter richiesto
         */
        private Converter getConverterInt(Object srcObj, Class srcClass, String destType) throws ConverterException{
                // Reached past the top of the hierarchy, whose superclass is null. There is
                // nothing to find here.
                if(srcClass == null)
                        return null;
                
                Converter converter = null;
                
                // Se la classe ha un converter restituisce questo
                ConverterKey key = getKey(srcClass, destType);
                synchronized(this){ converter = (Converter)converterMap.get(key); }
                
                if(converter == null){
                        // Se non c'e' alcun converter uso il converter della superclasse
                        converter = getConverterInt(srcObj, srcClass.getSuperclass(), destType);
                        
                        if(converter != null){
                                // Se c'e' un converter della superclasse lo set via
                                synchronized(this){
                                        // Caches under the runtime class, not srcClass, so the
                                        // next lookup is a direct hit. Every recursion level
                                        // repeats this put with the same key.
                                        converterMap.put(getKey(srcObj.getClass(), destType), converter);
                                }
                        }else{
                                // Se il converter non e' stato trovato neanche dalla superclasse si cerca 
                                // tra le classi che possono istanziare srcObj
                                synchronized(this){
                                        // On a miss, takes the first stored key whose class srcObj
                                        // is an instance of, for the same destType. With several matches, HashMap
                                        // iteration order decides which one wins.
                                        for(Iterator it = converterMap.keySet().iterator(); it.hasNext() && converter == null;){
                                                key = (ConverterKey)it.next();
                                                if(key.isInstance(srcObj) && key.equals(getKey(key.clazz, destType)))
                                                        converter = (Converter)converterMap.get(key);
                                        }
                                        
                                        if(converter != null)
                                                converterMap.put(getKey(srcObj.getClass(), destType), converter);
                                }
                        }
                }
                
                return converter;
        }
        
        /**
         * Restituisce una chiave per il map dei converters
         * @param srcType Tipo sorgente
         * @param destType Tipo di destinazione
         * @return Chiave
         */
        private ConverterKey getKey(Class srcType, String destType){
                // A fresh key each call works because equality is by the class-name string.
                return new ConverterKey(srcType, destType);
        }
        
        /**
         * Restituisce il converter con l'id dato
         * @param converterId Id del Converter da ritornare
         * @return Converter richiesto
         * @throws ConverterException Eccezione nella conversione
         */
        private Converter getConverter(String converterId) throws ConverterException{
                Converter converter = null;
                // Callers reject a null id before this lookup.
                synchronized(this){ converter = (Converter)converterIdMap.get(converterId); }
                if(converter == null)
                 throw new ConverterException("Not configured Converter for id '" + converterId + "'");
                return converter;
        }
        
        /**
         * Get the real class of an array of 'primitive type' or 'Object'
         * @param clazz the name of the class to convert
         * @return the Class instance
         * @throws Exception on error
         */
        public Class getRealClass( String clazz ) throws Exception {
            // Resolves names with array brackets. For example, "java.lang.String[][]" counts 2
            // brackets, loads String, then builds a 0x0 String[][] to get its class. Names without
            // brackets go straight to Class.forName, so a bare primitive name such as "int" fails
            // there.
            Class cl = null;
            int p = 0, np = 0;
            String classToConvert = clazz;

            // Counts only '[' characters. Everything from the first '[' on is ignored when
            // resolving the element type.
            p = clazz.indexOf("[");
            while(p != -1) {
                np++;
                p = clazz.indexOf("[", p+1);
            }
            
            if(np > 0){
                clazz = clazz.substring(0, clazz.indexOf("["));            
                // Primitive names such as "int" are matched by hand because Class.forName cannot
                // load them.
                if(clazz.equals(new boolean[0].getClass().getComponentType().getName())){
                    cl = new boolean[0].getClass().getComponentType();
                }else if(clazz.equals(new byte[0].getClass().getComponentType().getName())){
                    cl = new byte[0].getClass().getComponentType();
                }else if(clazz.equals(new char[0].getClass().getComponentType().getName())){
                    cl = new char[0].getClass().getComponentType();
                }else if(clazz.equals(new double[0].getClass().getComponentType().getName())){
                    cl = new double[0].getClass().getComponentType();
                }else if(clazz.equals(new float[0].getClass().getComponentType().getName())){
                    cl = new float[0].getClass().getComponentType();
                }else if(clazz.equals(new int[0].getClass().getComponentType().getName())){
                    cl = new int[0].getClass().getComponentType();
                }else if(clazz.equals(new long[0].getClass().getComponentType().getName())){
                    cl = new long[0].getClass().getComponentType();
                }else if(clazz.equals(new short[0].getClass().getComponentType().getName())){
                    cl = new short[0].getClass().getComponentType();
                }else try{
                    cl = Class.forName(clazz);
                }catch(ClassNotFoundException exc){
                    throw new ConverterException("Error instantiating class : " + classToConvert);
                }

                int dim[] = new int[np];
                for(int i = 0; i < np; i++)
                    dim[i] = 0;
                // Zero-length dimensions are enough, since only the resulting array class is
                // needed.
                Object objArr = Array.newInstance(cl, dim);
                cl = objArr.getClass();            
                
            }else{
                try{
                    cl = Class.forName(clazz);
                }catch(ClassNotFoundException exc){
                    throw new ConverterException("Error instantiating class: " + classToConvert);
                }
            }
            return cl;
        }
}
