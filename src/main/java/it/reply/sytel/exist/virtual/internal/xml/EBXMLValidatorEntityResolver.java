/*
 * Resolves schema references met during validating parses by mapping each URI to a class-path
 * resource under "xsd/". The policy chooses whether the configured default schema replaces every
 * reference or stands in only when the referenced one is missing. Scheme and authority are wrapped
 * in bracket markers, so different hosts map to separate resource folders.
 */
package it.reply.sytel.exist.virtual.internal.xml;

import it.reply.sytel.exist.log.EAILogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EBXMLValidatorEntityResolver implements
		EntityResolver {

	private static Logger logger = EAILogger
			.getLogger(EBXMLValidatorEntityResolver.class);
	
	private String defaultXSD;
	private String xsdPolicy;
	
	public EBXMLValidatorEntityResolver(String defaultXSD, String xsdPolicy) {
		this.defaultXSD = defaultXSD;
		this.xsdPolicy = xsdPolicy;
	}
	
	@Override
	public InputSource resolveEntity(String publicId,
			String systemId)
			throws SAXException, IOException {
		logger.debug("resolveEntity - systemId = " + systemId + " - publicId = " + publicId);
		
		try {
			// xsdPolicy is read only when defaultXSD is set, so a null policy does no harm when
			// there is no default.
			if (defaultXSD != null && 
					xsdPolicy.equals(XMLValidationCallOperation.FORCE_DEFAULT)) {
				return getInputSource(new URI(defaultXSD),
						true);
			} else {
				URI uri = new URI(systemId);
				InputSource is = getInputSource(uri,
						false);
				
				// With no default or another policy, a missing schema returns null, which tells
				// SAX to fall back to its own resolution.
				if (is == null && defaultXSD != null && xsdPolicy.equals(
						XMLValidationCallOperation.NULL_XSD)) {
					// No XSD found -> use default XSD
					logger.debug("Schema not found: using default");
					return getInputSource(new URI(defaultXSD),
								true);
				} else {
					return is;
				}
			}
		} catch (URISyntaxException ue) {
			logger.error("Bad URI.", ue);
			// resolveEntity may throw only SAXException or IOException, so the syntax error is
			// rewrapped.
			throw new IOException("Bad URI " + ue.toString());
		}
	}
	
	private InputSource getInputSource(URI uri, boolean required) throws IOException 
	{
		String scheme = uri.getScheme();
		logger.debug("Scheme " + scheme);
		if (scheme == null) scheme = "";
		else scheme = "{{" + scheme + "}}";
		
		String authority = uri.getAuthority();
		logger.debug("Authority " + authority);
		if (authority != null) {
			String host = uri.getHost();
			logger.debug("Host " + host);
			authority = "/[[" + host;
			int port = uri.getPort();
			logger.debug("Port " + port);
			if (port != -1)
				authority = authority + "(" + port + ")";
			authority = authority + "]]"; 
		} else
			authority = "";
        
		String path = uri.getPath();
		logger.debug("Path " + path);
		if (path == null) path = "";
			
		logger.debug("looking for xsd/" + scheme + authority + path);
		InputStream is = EBXMLValidatorEntityResolver.class
			.getClassLoader().getResourceAsStream("xsd/"
					+ scheme + authority + path);
		
		InputSource inputSource = null;
		
		// When required, an absent resource fails loudly; otherwise null lets the caller decide.
		if (is == null && required)
			// The XSD could not be found
			throw new IOException("XSD not found");
		else if (is != null)
			// the XSD was found
			inputSource = new InputSource(is);
        
        return inputSource;
	}

}
