/*
 * Compiles a changer class at run time from Java source found on the classpath and delegates each
 * transformation to it. init reads the class name, an optional library folder and name/value init
 * parameters from the configuration node. The library folder's entries become the compiler
 * classpath, and the class is then compiled, instantiated and handed the parameters. execute only
 * forwards to that instance, so init must have completed first. Failures in init surface as
 * ConfigurationException, and failures in execute as EBInternalException.
 */
package it.reply.sytel.exist.internal.data;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.internal.EBInternalException;
import it.reply.sytel.exist.log.EAILogger;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.codehaus.commons.compiler.jdk.JavaSourceClassLoader;

public class JavaChangeEBData implements ChangeEBData {

	private static Logger logger = EAILogger.getLogger( JavaChangeEBData.class );
	
	String className = null;
	String libraryFolder = null;
	private EBDataChanger ebDataChanger = null;
	
	/**
	 * The compiled source class must implement this. It needs a public no-argument constructor
	 * because it is created with newInstance, and it receives init once with the configured
	 * parameters before any execute call.
	 */
	public interface EBDataChanger {
		void init(Properties initProperties) throws EBException;
		EBData execute(EBData inputEBData, HashMap environmentMap) throws EBException;
	}
	
	/**
	 * Joins every entry of the folder, files and subfolders alike, into a classpath string, each
	 * followed by the path separator. For example, folder /lib holding a.jar and b.jar gives
	 * /lib/a.jar:/lib/b.jar: on Unix, and an empty folder gives an empty string.
	 */
	private static String getAllLibs(String path) throws Exception {
		StringBuffer cp = new StringBuffer();
		
		File libFolder = new File(path);
		if (!libFolder.exists() || !libFolder.isDirectory()) {
			throw new Exception("Error occurred initializing JavaChangeEBData: '"+path+"' must be a folder");
		}
		String[] libs = libFolder.list();
		if (libs != null) {
			for (String lib : libs) {
				cp.append(path).append(File.separator).append(lib).append(File.pathSeparator);
			}
		}
		
		return cp.toString();
	}
	
	@SuppressWarnings("unchecked")
	private void initJavaObject(Properties props) throws Exception {
		// Compile and load the changer class from the source folder on the classpath
		String sourcePath = "changeEBDataClasses";
		ClassLoader parentCL = this.getClass().getClassLoader();
		// The source loader delegates to this class's own loader, so the compiled class sees
		// EBDataChanger and EBData as the same types, and the cast below succeeds.
		JavaSourceClassLoader jscl = new JavaSourceClassLoader(parentCL);
		
		URL sourceURL = parentCL.getResource(sourcePath);
		if (sourceURL == null) {
			throw new ConfigurationException("Error occurred initializing JavaChangeEBData: can't find path '" + sourcePath + "'");
		}
		
		// getFile is used as a filesystem path, so the source folder must be an unpacked directory
		// rather than an entry inside an archive.
		jscl.setSourcePath(new File[] { new File(sourceURL.getFile()) });
		jscl.setDebuggingInfo(true, true, true);

		if (libraryFolder != null) {
			String cp = getAllLibs(libraryFolder);
			// The classpath option is set only when the folder has at least one entry.
			if ((cp != null) && (cp.length() > 0)) {
				jscl.setCompilerOptions(new String[] { "-classpath", cp });
				logger.debug("Compiler Classpath: '"+cp+"'");
			}
		}

		// loadClass compiles the source on demand from the source path, so className must be the
		// fully qualified name matching a source file there.
		Class theClass = jscl.loadClass(className);
		
		ebDataChanger = (EBDataChanger) theClass.newInstance();
		ebDataChanger.init(props);
	}
	
	private Properties readProperties(Configuration nodeConf) throws ConfigurationException {
		Properties props = new Properties();
		
		// Each JavaChangeEBDataInitParameter child contributes one property, and a repeated name
		// keeps the last value.
		Configuration[] paramNodes = nodeConf.getSubConfigurations("JavaChangeEBDataInitParameter");
		if (paramNodes != null) {
			for (int i=0; i<paramNodes.length; i++) {
				String name = paramNodes[i].get("@name");
				String value = paramNodes[i].get("@value");
				
				props.setProperty(name, value);
			}
		}
		
		return props;
	}

	public void init(Configuration nodeConf) throws ConfigurationException {
		try {
			className = nodeConf.get("@className", null);
			logger.debug("JavaChangeEBData init: className='"+className+"'");
			
			if (className == null) throw new ConfigurationException("@className is mandatory for JavaChangeEBData");
			
			libraryFolder = nodeConf.get("@libraryFolder", null);
			
			// $appLib resolves to the folder of the archive holding EBData. For example, getFile
			// gives file:/opt/app/lib/core.jar!/it/reply/sytel/exist/data/EBData.class, the part
			// before ! is file:/opt/app/lib/core.jar, and the library folder becomes /opt/app/lib.
			if ("$appLib".equals(libraryFolder)) {
				ClassLoader cl = JavaChangeEBData.class.getClassLoader();
				URL url = cl.getResource("it/reply/sytel/exist/data/EBData.class");
				
				logger.debug("Resource URL: '"+url.getFile()+"'");
				logger.debug("Resource protocol: '"+url.getProtocol()+"'");
				
				String[] parts = url.getFile().split("!");
				
				// Use the folder holding the archive that contains EBData as library folder
				File jarFile;
				// A path that still carries the file: scheme is parsed as a URI so that escaped
				// characters are decoded; a plain path is used as is.
				if (parts[0].startsWith("file:")) {
					jarFile = new File(new URI(parts[0]));
				} else {
					jarFile = new File(parts[0]);
				}
				File parent = jarFile.getParentFile();
				libraryFolder = parent.getCanonicalPath();
			}
			logger.debug("JavaChangeEBData init: libraryFolder='"+libraryFolder+"'");
			
			Properties props = readProperties(nodeConf);
			initJavaObject(props);
		} catch (ConfigurationException cExc) {
			throw cExc;
		} catch (Exception exc) {
			throw new ConfigurationException("Error occurred initializing JavaChangeEBData: " + exc.getMessage(), exc);
		}
	}

	
	public EBData execute(EBData inputEBData, HashMap environmentMap)
			throws EBException {
		// Any exception from the changer, runtime ones included, is wrapped in EBInternalException
		// with its message.
		try {
			return ebDataChanger.execute(inputEBData, environmentMap);
		} catch (Exception exc) {
			throw new EBInternalException(exc.getMessage(), exc);
		}
	}

	public void cleanUp() {
	}

}
