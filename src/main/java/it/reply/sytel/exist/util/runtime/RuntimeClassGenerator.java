/*
 * Compiles Java source text at run time and returns the loaded Class. init must run first, because
 * it sets the temporary directory that every later step uses as both source root and class-path
 * root. generateClass writes the source under a package-shaped path there and compiles it
 * in-process with javac's Main.compile. It then loads the named class, and every other class file
 * beside it, through a fresh URLClassLoader. Finally it deletes the .java and .class files under
 * the directory.
 */
package it.reply.sytel.exist.util.runtime;

import com.sun.tools.javac.Main;

import it.reply.sytel.exist.configuration.XMLConfig;
import it.reply.sytel.exist.log.EAILogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

//============================================================================
public class RuntimeClassGenerator
{
//============================================================================

	//----------------------------------------------------------------------------
	public RuntimeClassGenerator()
	//----------------------------------------------------------------------------
	{}
	
	//----------------------------------------------------------------------------
	public void init(Node configNode)
		throws RuntimeClassGeneratorException
	//----------------------------------------------------------------------------
	{
		try
		{
			tempClassesDirectory = new File( XMLConfig.get(configNode, "@temp-classes-dir") );
			// An absolute path keeps the source path given to javac and the loader URL independent
			// of the working directory.
			if ( !tempClassesDirectory.isAbsolute() )
			{
				throw new RuntimeClassGeneratorException( "Configured temporary classes directory is NOT absolute: " + tempClassesDirectory.getPath() );
			}
			if ( tempClassesDirectory.exists() && !tempClassesDirectory.isDirectory() )
			{
				throw new RuntimeClassGeneratorException( "Configured temporary classes directory exists but it's NOT a directory: " + tempClassesDirectory.getPath() );
			}
			// mkdirs returns false when the directory already exists, so a logged false is not an
			// error.
			boolean status = tempClassesDirectory.mkdirs();
			logger.debug("Directory created: " + String.valueOf(status));
		}
		catch(RuntimeClassGeneratorException exc)
		{
			throw exc;
		}
		catch(Exception exc)
		{
			throw new RuntimeClassGeneratorException( "Configuration error during initialization: " + exc, exc );
		}
	}
	
	//----------------------------------------------------------------------------
	public Class generateClass(String classname, String packageName, String sourceCode, String compileClasspath)
		throws RuntimeClassGeneratorException
	//----------------------------------------------------------------------------
	{
		try
		{
			File sourceFile = writeSourceFile( sourceCode, classname, packageName );
			// A null classpath stays null, which selects the javac call without -classpath below.
			String canonizedClasspath = canonizeClasspath( compileClasspath );
			String fullClassname = getFullClassname( classname, packageName );
			
			int compileReturnCode = -1;
			logger.debug("Compiling source code file...");
			if (canonizedClasspath != null)
			{
				logger.debug("Compile classpath is: " + canonizedClasspath );
				// No -d option is passed, so javac writes each class file next to its source,
				// inside the package path under the temporary directory; the loader below depends
				// on that layout.
				compileReturnCode = Main.compile(new String[] {sourceFile.getAbsolutePath(), "-classpath", canonizedClasspath});
			}
			else
			{
				compileReturnCode = Main.compile(new String[] {sourceFile.getAbsolutePath()});
			}
			
			// Any non-zero code aborts here with no class loaded, and the finally block still
			// removes the written files.
			if ( compileReturnCode != 0 )
			{
				throw new RuntimeClassGeneratorException( "Compilation error during runtime class generation (error code: " + compileReturnCode + ")" );
			}
			
			logger.debug("Loading compiled class file via URLClassloader...");
			// A new loader per call gives each generated class its own defining loader, so
			// regenerating the same name yields a distinct Class. The loader's parent, the system
			// class loader, is asked first, so a same-named class on the application class path
			// would be returned instead.
			ClassLoader loader = new URLClassLoader( new URL[]{tempClassesDirectory.toURL()} );
			Class generatedClass = loader.loadClass( fullClassname );
			// Forces loading of nested and auxiliary classes from the same compile while their
			// files still exist; the cleanup in the finally block deletes them, and the loader
			// could not find them later.
			loadCompiledClasses( loader, packageName );
			
			logger.debug("Returning runtime class object...");
			return generatedClass;
		}
		catch(RuntimeClassGeneratorException exc)
		{
			throw exc;
		}
		catch(IOException exc)
		{
			throw new RuntimeClassGeneratorException( "I/O error while writing generated class' temporary source file: " + exc );
		}
		catch(ClassNotFoundException exc)
		{
			throw new RuntimeClassGeneratorException( "Error while loading generated class: " + exc );
		}
		finally
		{
			// Runs on success and failure alike and deletes the generated .java and .class files.
			// The returned Class and the classes compiled with it have already been defined by then.
			cleanupTempDir();
		}
	}
	
	//----------------------------------------------------------------------------
	protected File writeSourceFile(String sourceCode, String classname, String packageName)
		throws IOException
	//----------------------------------------------------------------------------
	{
		File result = null;
		// With package "com.acme.gen" and class "Foo", the file becomes
		// <temp>/com/acme/gen/Foo.java. The source text must declare that same package for the
		// later load by full name to find it.
		if ( packageName != null )
		{
			String packPathname = packageName.replace('.', File.separatorChar);
			File packPath = new File( tempClassesDirectory, packPathname );
			boolean status = packPath.mkdirs();
			logger.debug("Directory created: " + String.valueOf(status));
			result = new File( packPath, classname + ".java" );
		}
		else
		{
			result = new File( tempClassesDirectory, classname + ".java" );
		}
		
		FileWriter fw = null;
		try
		{
			logger.debug("Writing source code file...");
			// FileWriter encodes the source with the platform default charset.
			fw = new FileWriter( result );
			fw.write( sourceCode );
		}
		finally
		{
			if ( fw != null )
			{
				try
				{
					fw.close();
				}
				catch(IOException exc)
				{
					logger.error( "Error while closing FileWriter to generated class' temporary source file: " + exc );
				}
			}
		}
		
		return result;
	}
	
	//----------------------------------------------------------------------------
	private void loadCompiledClasses(ClassLoader loader, String packageName)
		throws ClassNotFoundException
	//----------------------------------------------------------------------------
	{
		File dir = ( packageName != null ) ? new File( tempClassesDirectory, packageName.replace('.', File.separatorChar) ) : tempClassesDirectory;
		// Scans only the package directory, not its subdirectories. Each .class name minus its
		// suffix, e.g. "Foo$1.class" giving "Foo$1", is loaded under the same package.
		File[] contents = dir.listFiles();
		for ( int i = 0; i < contents.length; i++ )
		{
			String filename = contents[i].getName();
			if ( contents[i].isFile() && filename.endsWith(".class") )
			{
				loader.loadClass( getFullClassname( filename.substring(0, filename.length() - ".class".length()), packageName ) );
			}
		}
	}
	
	//----------------------------------------------------------------------------
	protected String canonizeClasspath(String compileClasspath)
	//----------------------------------------------------------------------------
	{
		// Each entry is made absolute against the working directory. With working directory /app
		// and ':' as separator, "lib/a.jar:/opt/b.jar" becomes "/app/lib/a.jar:/opt/b.jar".
		// StringTokenizer skips empty entries, and an empty string yields an empty result rather
		// than null.
		if ( compileClasspath != null )
		{
			StringBuffer result = new StringBuffer();
			StringTokenizer st = new StringTokenizer( compileClasspath, File.pathSeparator );
			while ( st.hasMoreTokens() )
			{
				String currToken = st.nextToken();
				result.append( new File(currToken).getAbsolutePath() );
				if ( st.hasMoreTokens() )
				{
					result.append( File.pathSeparator );
				}
			}
			return result.toString();
		}
		else
		{
			return compileClasspath;
		}
	}
	
	//----------------------------------------------------------------------------
	protected String getFullClassname(String classname, String packageName)
	//----------------------------------------------------------------------------
	{
		if ( packageName != null )
		{
			// ("Foo", "com.acme") gives "com.acme.Foo"; a null package gives the bare name.
			return packageName + "." + classname;
		}
		else
		{
			return classname;
		}
	}

	//----------------------------------------------------------------------------
	protected void cleanupTempDir()
	//----------------------------------------------------------------------------
	{
		// Both passes walk the whole temporary directory, so files left there by any other
		// generation are removed too.
		if ( CLEANUP_TMP_JAVA_FILES )
		{
			_cleanupTempDir( tempClassesDirectory, "java" );
		}
		if ( CLEANUP_TMP_CLASS_FILES )
		{
			_cleanupTempDir( tempClassesDirectory, "class" );
		}
	}
	
	//----------------------------------------------------------------------------
	private void _cleanupTempDir(File dir, String extension)
	//----------------------------------------------------------------------------
	{
		File[] contents = dir.listFiles();
		for ( int i = 0; i < contents.length; i++ )
		{
			File currContent = contents[i];
			if ( currContent.isFile() )
			{
				String filename = currContent.getName();
				if ( filename.endsWith("." + extension) )
				{
					currContent.delete();
				}
			}
			else if ( currContent.isDirectory() )
			{
				_cleanupTempDir( currContent, extension );
				// File.delete fails on a non-empty directory. During the .java pass the package
				// directories therefore survive, because their .class files remain; the .class
				// pass empties and then removes them.
				currContent.delete();
			}
		}
	}
	
	/**
	 * Both flags are final and true, so both cleanup passes always run.
	 */
	protected final boolean CLEANUP_TMP_JAVA_FILES = true;
	protected final boolean CLEANUP_TMP_CLASS_FILES = true;
	
	/**
	 * Set by init and null until then; writeSourceFile, loadCompiledClasses and cleanup all
	 * resolve paths against it.
	 */
	private File tempClassesDirectory = null;
	
	private static final Logger logger = EAILogger.getLogger( RuntimeClassGenerator.class );
	
	
//============================================================================
}
//============================================================================
