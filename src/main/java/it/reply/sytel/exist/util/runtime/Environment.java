/*
 * Gives static, process-wide access to environment variables, kept in one sorted map that is
 * filled on first use and reloaded when a caller passes refresh=true. Both public lookups go
 * through loadVariables. It copies System.getenv() when has15Getenv reports a major Java version
 * of 5 or more; otherwise it runs the platform's env or set command and parses that output. All
 * public methods are static synchronized, so loads and reads share the class lock, and each load
 * replaces the map reference as a whole.
 */
package it.reply.sytel.exist.util.runtime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

//============================================================================
public class Environment
{
//============================================================================

	//----------------------------------------------------------------------------
	public Environment()
	//----------------------------------------------------------------------------
	{}

	
	//----------------------------------------------------------------------------
	public static synchronized String getVariable(String varName)
		throws IOException
	//----------------------------------------------------------------------------
	{
		return getVariable( varName, false );
	}
	
	//----------------------------------------------------------------------------
	public static synchronized String getVariable(String varName, boolean refresh)
		throws IOException
	//----------------------------------------------------------------------------
	{
		String result = null;
	
		// The cache is null only before the first load; after that a lookup reloads only when
		// refresh is requested.
		boolean firstTime = environmentVars == null;
		
		if ( firstTime || refresh )
		{
			loadVariables();
		}
		
		// Returns null for an unknown name; the lookup is exact and case-sensitive because the
		// cache is a TreeMap using the natural String ordering.
		result = (String)environmentVars.get( varName );
		
		return result;
	}
	
	//----------------------------------------------------------------------------
	public static synchronized Set variableNamesSet()
		throws IOException
	//----------------------------------------------------------------------------
	{
		return variableNamesSet( false );
	}
	
	//----------------------------------------------------------------------------
	public static synchronized Set variableNamesSet(boolean refresh)
		throws IOException
	//----------------------------------------------------------------------------
	{
		boolean firstTime = environmentVars == null;
		
		if ( firstTime || refresh )
		{
			loadVariables();
		}
		
		// The key set is a view of the map current at this call; a later refresh builds a new map,
		// so a set obtained earlier keeps showing the old names. Names come out in sorted String
		// order.
		return environmentVars.keySet();
	}
	
	//----------------------------------------------------------------------------
	private static void loadVariables()
		throws IOException
	//----------------------------------------------------------------------------
	{
		// If JDK version is >= 1.5, no external process is started.
		if ( has15Getenv() )
		{
			loadVariables15();
			return;
		}

		Process p = null;

        Properties props = new Properties();
        Runtime r = Runtime.getRuntime();

		String osName = System.getProperty( "os.name" );
		String os = "";
		if ( osName != null && !osName.equals("") )
		{
			os = osName.toLowerCase();
		}

		// Checked before the broader Windows test below, because a name such as "windows 98" would
		// also contain "windows".
		if ( os.indexOf("windows 9") > -1 )
        {
        	// Windows 9x Platform
            p = r.exec( "command.com /c set" );
        }
        else if ( (os.indexOf("nt") > -1)
        	   || (os.indexOf("windows 20") > -1)
               || (os.indexOf("windows xp") > -1)
               || (os.indexOf("windows") > -1) )
        {
        	// Windows NT/2K/XP Platform
            p = r.exec( "cmd.exe /c set" );
        }
        else
        {
        	// Unix (or an unknown OS): hope for the best
            p = r.exec( "env" );
        }

        try
        {
			// The env and set output are parsed line by line; backslashes are kept as they are.
			BufferedReader br = new BufferedReader( new InputStreamReader(p.getInputStream()) );
			String line;
			while ( (line = br.readLine()) != null )
			{
				// Only the first '=' splits the line: "A=b=c" gives key "A" and value "b=c". Lines
				// with no '=' are dropped, and a repeated key keeps its last value.
				int idx = line.indexOf('=');
				if ( idx < 0 )
				{
					continue;
				}
				String key = line.substring(0, idx);
				String value = line.substring(idx+1);
				props.put(key, value);
			}
		}
		finally
		{
			// All three process streams are closed before destroy, so the pipe handles are
			// released even when reading failed.
			try
			{
				p.getInputStream().close();
				p.getOutputStream().close();
				p.getErrorStream().close();
			}
			finally
			{
				p.destroy();
			}
		}
		
		// The field is assigned only after parsing finishes, so a read that throws leaves the
		// previous cache in place.
		environmentVars = new TreeMap( props );
	}
	
	//----------------------------------------------------------------------------
	private static boolean has15Getenv()
	//----------------------------------------------------------------------------
	{
		String javaVersion = System.getProperty( "java.version" );
		String ver = "";
		if ( javaVersion != null && !javaVersion.equals("") )
		{
			// Takes the single character after "1.". For "1.4.2_05" that is "4", so the check is
			// false and an external process is started.
			// "1.x.y_zz" gives x; from Java 9 on the version starts with the major number ("17.0.2")
			ver = javaVersion.startsWith("1.") ? javaVersion.substring(2,3) : javaVersion.replaceAll("^(\\d+).*$", "$1");
		}
		// A result of 5 or more, as for "1.5.0" or "17.0.2", selects System.getenv().
		int jdksubver = Integer.parseInt(ver);
		return jdksubver >= 5;
	}
	
	//----------------------------------------------------------------------------
	private static void loadVariables15()
	//----------------------------------------------------------------------------
	{
		// The getenv contents are copied into a TreeMap, so both load paths leave the same sorted
		// map type in the cache.
		environmentVars = new TreeMap( System.getenv() );
	}
	
	
	/**
	 * Null until the first load; it is read and replaced only from within the synchronized public
	 * methods.
	 */
	private static Map environmentVars = null;
	
//============================================================================
}
//============================================================================
