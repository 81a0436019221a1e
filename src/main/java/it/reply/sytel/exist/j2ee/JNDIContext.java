/*
 * Holds a table of JNDI environment properties and opens a naming context from it on demand. The
 * configuration constructor fills the table from the basic attributes, an optional Advanced child
 * and any Extended children, and only then builds the specialized helper, which is handed the
 * table. Without a configuration a default helper is used instead. open, getInitialContext and
 * lookup share one cached context that close releases. The two property-name sets split the table
 * into basic, advanced and extended views, and equality and hash code depend only on the table.
 */
package it.reply.sytel.exist.j2ee;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.Factory;
import it.reply.sytel.exist.j2ee.jndi.JNDIDefaultSpecialized;
import it.reply.sytel.exist.j2ee.jndi.JNDISpecialized;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;

public class JNDIContext {
	
	/**
	 * Standard JNDI keys treated as basic: initial factory, provider URL, principal and
	 * credentials. Both sets are read-only once the static block has run.
	 */
	public static final Set BASIC_PROP_NAMES;
	public static final Set ADVANCED_PROP_NAMES;

	/**
	 * Configuration attribute names; the private setProperty reads each one with an "@" prefix and
	 * stores it under the matching java.naming key.
	 */
	private static final String INITIAL_CONTEXT_FACTORY = "initial-context-factory";
	private static final String PROVIDER_URL = "provider-url";
	private static final String SECURITY_PRINCIPAL = "security-principal";
	private static final String SECURITY_CREDENTIALS = "security-credentials";
	private static final String OBJECT_FACTORIES = "object-factories";
	private static final String STATE_FACTORIES = "state-factories";
	private static final String URL_PKG_PREFIXES = "url-pkg-prefixes";
	private static final String DNS_URL = "dns-url";
	private static final String AUTHORITATIVE = "authoritative";
	private static final String BATCHSIZE = "batchsize";
	private static final String REFERRAL = "referral";
	private static final String SECURITY_PROTOCOL = "security-protocol";
	private static final String SECURITY_AUTHENTICATION = "security-authentication";
	private static final String LANGUAGE = "language";


	/**
	 * Environment handed to the specialized helper and used for equality. The configuration
	 * constructor fills it before the helper is built.
	 */
	private Hashtable properties = null;
	/**
	 * Cached context: null until open, and null again after close.
	 */
	private Context context = null;
	/**
	 * Only stored and returned here; the constructors leave it false and removeAdvancedProperties
	 * resets it to false.
	 */
	private boolean advanced = false;
	private JNDISpecialized jndiSpecialized = null;

	static{
		Set properties = new HashSet();
		properties.add("java.naming.factory.initial");
		properties.add("java.naming.provider.url");
		properties.add("java.naming.security.principal");
		properties.add("java.naming.security.credentials");
		BASIC_PROP_NAMES= Collections.unmodifiableSet(properties);
		
		// The local set is replaced rather than cleared, because the first set now backs
		// BASIC_PROP_NAMES.
		properties = new HashSet();
		properties.add("java.naming.factory.object");
		properties.add("java.naming.factory.state");
		properties.add("java.naming.factory.url.pkgs");
		properties.add("java.naming.dns.url");
		properties.add("java.naming.authoritative");
		properties.add("java.naming.batchsize");
		properties.add("java.naming.referral");
		properties.add("java.naming.security.protocol");
		properties.add("java.naming.security.authentication");
		properties.add("java.naming.language");
		ADVANCED_PROP_NAMES = Collections.unmodifiableSet(properties);
	}

	public JNDIContext() {
		properties = new Hashtable();
		
		//seleziono la configurazione JNDI di default
		createDefaultSpecializedJNDI();
	}


	public JNDIContext(Configuration configuration) throws Exception {
		properties = new Hashtable();
		
		// A null configuration behaves like the no-argument constructor.
		if(configuration != null){
			//recupero i parametri di base
			setBasicProperties(configuration);
			//recupero i parametri avanzati
			setAdvancedProperties(configuration);
			//eventuali parametri aggiuntivi non standard
			setExtendedProperties(configuration);
			
			// Runs last so that the helper's init sees the basic, advanced and extended entries
			// already in the table.
			createJNDISpecialized(configuration);
		}
		else{
			//seleziono la configurazione JNDI di default
			createDefaultSpecializedJNDI();
		}
	}


	public boolean isAdvanced() {
	    return advanced;
	}


	public void setAdvanced(boolean advanced) {
	    this.advanced = advanced;
	}


	public void open() throws NamingException {
		// The context is created only once; later calls reuse it until close sets it back to null.
		if(context == null){
			context = jndiSpecialized.getInitialContext();
		}
	}


	public final Context getInitialContext() throws NamingException {
		open();
		return context;
	}


	public final Object lookup(String name) throws NamingException {
		// Called for its side effect of opening the context, so lookup works without an explicit
		// open.
		getInitialContext();
		return context.lookup(name);
	}


	public final void close() throws NamingException {
		if (context != null) {
			// Setting the field to null after closing lets a later open build a fresh context.
			context.close();
			context = null;
		}
	}


	public final String getProviderURL() {
		// Null when neither the configuration nor setProperty supplied a provider URL. The cast
		// fails if a non-String value was stored through setProperty.
		return (String)properties.get("java.naming.provider.url");
	}


	public final void setProperty(String property, Object value)
	{
	    properties.put(property, value);
	}


	public final String toString() {
	    return properties.toString();
	}


	public void setProperties(Hashtable values) {
		Set keys = values.keySet();
		Iterator it = keys.iterator();
		
		while(it.hasNext()){
			String key = (String)it.next();
			String value = (String)values.get(key);

			if(value != null && value.trim().length() != 0){
				properties.put(key, value);
			}	
			else if(properties.containsKey(key)){
				properties.remove(key);
			}
		}
	}

	public Hashtable getBasicProperties() {
	    // Works on a copy: retainAll on the copy's key set removes entries from the copy only, so
	    // the stored table stays intact.
	    Hashtable basicProperties = new Hashtable(properties);
	    Set keySet = basicProperties.keySet();
	    keySet.retainAll(BASIC_PROP_NAMES);
	    return basicProperties;
	}

	public Hashtable getAdvancedProperties() {
	    Hashtable advancedProperties = new Hashtable(properties);
	    Set keySet = advancedProperties.keySet();
	    keySet.retainAll(ADVANCED_PROP_NAMES);
	    return advancedProperties;
	}


	/**
	 * Every key outside both standard sets stays in the result, for example a vendor key added
	 * through an Extended element.
	 */
	public Hashtable getExtendedProperties() {
		Hashtable extended = new Hashtable(properties);
		extended.keySet().removeAll(BASIC_PROP_NAMES);
		extended.keySet().removeAll(ADVANCED_PROP_NAMES);
	    return extended;
	}

	public Hashtable getProperties() {
	    // Returns the live table, not a copy, so callers can change the stored environment and
	    // equality directly; getEnvironment does the same.
	    return properties;
	}


	public void removeAdvancedProperties() {
		// Rebuilds the table from the basic entries only, so extended entries are dropped along
		// with the advanced ones.
		Hashtable basicProperties = getBasicProperties();
		properties = new Hashtable();
		setProperties(basicProperties);
		advanced = false;
	}
	
	public int hashCode(){
		return properties.hashCode();
	}
	
	public boolean equals(Object obj){
		if(obj == null){
			return false;
		}
		else if(obj == this){
			return true;
		}
		else if(!(obj instanceof JNDIContext)){
			return false;
		}
		
		JNDIContext other = (JNDIContext)obj;
		// Two instances are equal when their property tables hold the same entries, whatever their
		// context or helper.
		return properties.equals(other.properties);
	}

	public Hashtable getEnvironment() {
	    return properties;
	}

	private void createDefaultSpecializedJNDI(){
		jndiSpecialized = new JNDIDefaultSpecialized(properties);
	}

	/**
	 * Reads one attribute, decrypting it when asked, and stores it under the JNDI key. A missing
	 * attribute leaves any existing entry untouched.
	 */
	private void setProperty(Configuration configuration,
			String attribute,
			String property,
			boolean encrypted) throws ConfigurationException{
		
		String value = null;
		if(encrypted){
			value = configuration.getDecrypted("@" + attribute);
		}
		else{
			value = configuration.get("@" + attribute);
		}

		if(value != null){
			properties.put(property, value);
		}
	}

	private void setBasicProperties(Configuration configuration) throws ConfigurationException{
		setProperty(configuration, INITIAL_CONTEXT_FACTORY, "java.naming.factory.initial", false);
		setProperty(configuration, PROVIDER_URL, "java.naming.provider.url", false);
		setProperty(configuration, SECURITY_PRINCIPAL, "java.naming.security.principal", false);
		// Credentials are the only value read through getDecrypted.
		setProperty(configuration, SECURITY_CREDENTIALS, "java.naming.security.credentials", true);
	}

	private void setAdvancedProperties(Configuration configuration) throws ConfigurationException{

		// Without an Advanced child, no advanced keys are set.
		Configuration advancedConfiguration = configuration.getSubConfiguration("Advanced");
		if(advancedConfiguration == null){
			return;
		}
		setProperty(advancedConfiguration, OBJECT_FACTORIES, "java.naming.factory.object", false);
		setProperty(advancedConfiguration, STATE_FACTORIES, "java.naming.factory.state", false);
		setProperty(advancedConfiguration, URL_PKG_PREFIXES, "java.naming.factory.url.pkgs", false);
		setProperty(advancedConfiguration, DNS_URL, "java.naming.dns.url", false);
		setProperty(advancedConfiguration, AUTHORITATIVE, "java.naming.authoritative", false);
		setProperty(advancedConfiguration, BATCHSIZE, "java.naming.batchsize", false);
		setProperty(advancedConfiguration, REFERRAL, "java.naming.referral", false);
		setProperty(advancedConfiguration, SECURITY_PROTOCOL, "java.naming.security.protocol", false);
		setProperty(advancedConfiguration, SECURITY_AUTHENTICATION, "java.naming.security.authentication", false);
		setProperty(advancedConfiguration, LANGUAGE, "java.naming.language", false);
	}

	private void setExtendedProperties(Configuration configuration) throws ConfigurationException{
		// Each Extended child adds one arbitrary key, named by its name attribute, with the value
		// from its value attribute. Children without a name are skipped.
		Configuration extendedListConfiguration[] = configuration.getSubConfigurations("Extended");

		if(extendedListConfiguration == null || extendedListConfiguration.length == 0){
			return;
		}

		for(int i=0;i<extendedListConfiguration.length;i++){
			Configuration propertyConfiguration = extendedListConfiguration[i];
			String name = propertyConfiguration.get("@name");
			if(name != null){
				setProperty(propertyConfiguration, "value", name, false);
			}
		}
	}

	private void createJNDISpecialized(Configuration configuration) throws Exception{
		// Selects a child whose type attribute equals jndispecialized. The Factory builds an
		// object from that child, the object is cast to JNDISpecialized, and its init receives the
		// child and the property table. Creation and cast failures propagate out of the
		// constructor.
		Configuration specializedJNDIConfiguration = configuration.getSubConfiguration("*[@type='jndispecialized']");

		if(specializedJNDIConfiguration != null){
			Factory factory = new Factory(null);
			jndiSpecialized = (JNDISpecialized)factory.createObject(specializedJNDIConfiguration);
			jndiSpecialized.init(specializedJNDIConfiguration, properties);
		}
		else{
			createDefaultSpecializedJNDI();
		}
	}

}
