package it.reply.sytel.exist.util.file;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.log.EAILogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.time.TimeUDPClient;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Allows basic FTP access to a remote host.
 */
public abstract class FTPAccess {
	
	/**
	 * Constant used to indicate that the desired filter will match all VFS 
	 * files.
	 */
	public static final int FILES_ONLY = 0;
	/**
	 * Constant used to indicate that the desired filter will match all VFS 
	 * directories.
	 */
	public static final int DIRECTORIES_ONLY = 1;
	/**
	 * Constant used to indicate that the desired filter will match both all VFS 
	 * files and all VFS directories.
	 */
	public static final int FILES_AND_DIRECTORIES = 2;
	
	// FTP target host parameters
	protected String hostname;
	/**
	 * Must equal one of the *_TARGET names below, ignoring case; FTPAccessImpl rejects any other
	 * value at construction. It selects the parser Commons Net uses for LIST output, so a wrong
	 * value makes listings parse badly.
	 */
	protected String hostType;
	protected String username;
	protected String password;
	/**
	 * Timeouts in milliseconds. connectTimeout becomes the FTPClient default socket timeout, and
	 * dataTimeout the timeout of data connections.
	 */
	protected int connectTimeout;
	protected int dataTimeout;

	// Set of valid FTP host types.
	public static final String MVS_TARGET = "MVS";
	public static final String NT_TARGET = "NT";
	public static final String OS2_TARGET = "OS-2";
	public static final String OS400_TARGET = "OS-400";
	public static final String UNIX_TARGET = "UNIX";
	public static final String VMS_TARGET = "VMS";

	// Logger
	private final static Logger logger = EAILogger.getLogger(FTPAccess.class);
	
	/**
	 * Creates an instance of FTPAccess configured with the specified 
	 * configuration node. 
	 */
	public static FTPAccess createInstance(Configuration configNode) throws FTPAccessException {
		// Always returns a new FTPAccessImpl that is not connected yet; connect() must be called
		// before any remote operation.
		FTPAccess instance = new FTPAccessImpl(configNode);
		return instance;
	}
	
	/**
	 * Connects to the configured target FTP host.
	 * @throws FTPAccessException	if FTP-related errors occur while connecting 
	 * 								to the remote FTP host
	 */
	public abstract void connect() throws FTPAccessException;
	
	/**
	 * Disconnects from the configured target FTP host.
	 */ 
	public abstract void disconnect();
    
    /**
     * Lists all files and directories matching the specified filter 
     * found into the specified remote directory. Matching entries will be
     * inserted into a Set, and files/directories included in that Set will 
     * be accessible through FileInfo objects.
     * @param remoteDirectory	the absolute pathname of the remote remoteDirectory which will be scanned 
     * 							for files/directories matching the specified filter
     * @param filenamePattern	a regular expression used to match only a subset of names of remote files/directories.
     * 							This parameter can be set to <code>null</code>, in order to avoid name filtering
     * @param modifiedSince		indicates that only remote files modified AFTER the date contained into this parameter
     * 							will be taken into consideration. This parameter can be set to <code>null</code>, in order
     * 							to completely avoid modification date filtering 
     * @param fileTypeFilterID	indicates which type of FTP entries have to be listed. The value of this parameter 
     * 							must be one of <code>FILES_ONLY</code>, <code>DIRECTORIES_ONLY</code> and 
     * 							<code>FILES_AND_DIRECTORIES</code>
     * @return					a Set containing those files/directories which match the specified filter.
     * 							Such files/directories are represented through FileInfo objects within the returned Set 
     * @throws FTPAccessException if any errors occur.
     */
    public abstract Set listMatchingFiles(String remoteDirectory, 
                                          final Pattern filenamePattern,
                                          final Date modifiedSince,
                                          final int fileTypeFilterID) throws FTPAccessException;

	/** 
	 * Downloads the specified remote file and saves it to the specified 
	 * output stream.
	 * @param remoteDirectory	the absolute pathname of the remote remoteDirectory which contains the 
	 * 							file which has to be downloaded. This parameter can be set to 
	 * 							<code>null</code>, in order to indicate that <code>remoteFilename</code> 
	 * 							is expressed with a path relative to current working directory on the remote host
	 * @param remoteFilename	the name of the file to download from the remote host (either absolute pathname or
	 * 							relative to <code>remoteDirectory</code>)
	 * @param output			a stream that will be feeded with the contents of the remote file
	 * @return					<code>true</code> iff downloading was successful
	 * @throws FTPAccessException if any errors occur (remote file not found, protocol errors and so on)
	 */
	public abstract boolean downloadFileToBinaryStream(String remoteDirectory, 
                                                       String remoteFilename,
                                                       OutputStream output) throws FTPAccessException;

	/** 
	 * Downloads the specified remote file and saves it to an in-memory buffer.
	 * @param remoteDirectory	the absolute pathname of the remote remoteDirectory which contains the 
	 * 							file which has to be downloaded. This parameter can be set to 
	 * 							<code>null</code>, in order to indicate that <code>remoteFilename</code> 
	 * 							is expressed with a path relative to current working directory on the remote host
	 * @param remoteFilename	the name of the file to download from the remote remoteDirectory (either absolute pathname or
	 * 							relative to <code>remoteDirectory</code>)
	 * @return					the contents of the downloaded file as a byte array
	 * @throws FTPAccessException if any errors occur (remote file not found, protocol errors, failed download and so on)
	 */
	public abstract byte[] downloadFileToBuffer(String remoteDirectory, 
	                                            String remoteFilename) throws FTPAccessException;

    /** 
     * Downloads the specified remote file and saves it to the local file system.
     * @param remoteDirectory    the absolute pathname of the remote remoteDirectory which contains the 
     *                             file which has to be downloaded. This parameter can be set to 
     *                             <code>null</code>, in order to indicate that <code>remoteFilename</code> 
     *                             is expressed with a path relative to current working directory on the remote host
     * @param remoteFilename    the name of the file to download from the remote host (either absolute pathname or
     *                             relative to <code>remoteDirectory</code>)
     * @param localDirectory    the absolute pathname of the local remoteDirectory that will contain the file
     *                             which has been downloaded
     * @param localFilename        the name to assign to the file which has been downloaded (if set to <code>null</code>
     *                             then <code>remoteFilename</code> will be used as local filename)   
     * @return                    <code></code>true</code> iff downloading was successful
     * @throws FTPAccessException if any errors occur (remote file not found, protocol errors and so on)
     */                                              
    public abstract boolean downloadFile(String remoteDirectory, 
								         String remoteFilename, 
								         String localDirectory, 
								         String localFilename) throws FTPAccessException;

    /** 
     * Downloads the specified remote directory and saves it to the local file system.
     * @param remoteDirectory    the absolute pathname of the remote remoteDirectory which has to be downloaded
     * @param localParentDirectory    the absolute pathname of the local remoteDirectory that will contain the remote directory
     * @param localDirectory    the name to assign to the downloaded remoteDirectory (if set to <code>null</code>, <br>
     *                             then <code>remoteDirectory</code>'s name will be used as local remoteDirectory name)    
     * @return                    <code></code>true</code> iff downloading was successful
     * @throws FTPAccessException if any errors occur (remote remoteDirectory not found, protocol errors and so on)
     */ 
    public abstract boolean downloadDirectory(String remoteDirectory, 
									          String localParentDirectory, 
									          String localDirectory) throws FTPAccessException;

    /** 
     * Downloads the specified remote pathname (either file or directory) and saves it 
     * to the local file system.
     * @param remoteParentPath    either the absolute pathname or an absolute path fragment for  
     *                             a remote remoteDirectory which has to be downloaded or a remote
     *                             file's parent directory. This fragment will be joined with the
     *                             <code>remoteFilename</code> parameter to determine the remote target pathname
     * @param remoteFilename    either the name of the remote file to be downloaded or the name of the remote
     *                             remoteDirectory that will be downloaded
     * @param localParentPath    the absolute pathname for the target directory where the downloaded file
     *                             or directory will be saved
     * @param localFilename        the name to assign to the file or directory which has been downloaded (if set to <code>null</code>
     *                             then <code>remoteFilename</code> will be used as local filename) 
     * @return    <code></code>true</code> iff downloading was successful
     * @throws FTPAccessException if any errors occur (remote file or directory not found, protocol errors and so on)
     */ 
    public abstract boolean downloadPathname(String remoteParentPath,
											 String remoteFilename, 
											 String localParentPath, 
											 String localFilename) throws FTPAccessException;

    /** 
     * Downloads <strong>all</strong> the files/directories whose names matches the
     * specified filename pattern from the specified remote directory. 
     * The downloaded files/directories will be saved to the specified 
     * local directory.  
     * @param remoteDirectory    the absolute pathname of the remote remoteDirectory on the remote host
     * @param filenamePattern    a regexp-like pattern which will be matched against remote file/directory names
     * @param localDirectory    the absolute pathname of the local remoteDirectory where files/directories 
     *                             downloaded from the specified remote directory will be saved
     * @param fileTypeFilterID    indicates which type of remote files system entries have to be downloaded. The value 
     *                             of this parameter must be one of <code>FILES_ONLY</code>,
     *                            <code>DIRECTORIES_ONLY</code> and <code>FILES_AND_DIRECTORIES</code>
     * @return                    <code></code>true</code> iff downloading was successful
     * @throws FTPAccessException if any errors occur (remote remoteDirectory not found, protocol errors and so on)
     */                                       
    public abstract boolean downloadMatchingFiles(String remoteDirectory, 
                                                  final Pattern filenamePattern, 
                                                  final String localDirectory, 
                                                  final int fileTypeFilterID) throws FTPAccessException;

	/**
	 * Uploads contents of the specified remote file and saves it to the remote file system.
	 * @param input	a stream which provides the contents of the file which has to be uploaded
	 * @param remoteDirectory	the absolute pathname of the remote remoteDirectory which contains the 
	 * 							file which has to be uploaded. This parameter can be set to 
	 * 							<code>null</code>, in order to indicate that <code>remoteFilename</code> 
	 * 							is expressed with a path relative to current working directory on the remote host
	 * @param remoteFilename	the name of the file to upload from the remote remoteDirectory (either absolute pathname or
	 * 							relative to <code>remoteDirectory</code>)
     * @return                    <code></code>true</code> iff uploading was successful
	 * @throws FTPAccessException if any errors occur (remote remoteDirectory not found, protocol errors and so on)
	 */
	public abstract boolean uploadBinaryStream(InputStream input, 
                                               String remoteDirectory,
                                               String remoteFilename) throws FTPAccessException;

	/**
	 * Uploads contents of the specified remote file and saves it to the remote file system.
	 * @param buffer	the in-memory buffer that contains the file which has to be uploaded
	 * @param remoteDirectory	the absolute pathname of the remote remoteDirectory which contains the 
	 * 							file which has to be uploaded. This parameter can be set to 
	 * 							<code>null</code>, in order to indicate that <code>remoteFilename</code> 
	 * 							is expressed with a path relative to current working directory on the remote host
	 * @param remoteFilename	the name of the file to upload from the remote remoteDirectory (either absolute pathname or
	 * 							relative to <code>remoteDirectory</code>)
     * @return                    <code></code>true</code> iff uploading was successful
	 * @throws FTPAccessException if any errors occur (remote remoteDirectory not found, protocol errors and so on)
	 */
	public abstract boolean uploadBuffer(byte[] buffer, 
                                         String remoteDirectory, 
                                         String remoteFilename) throws FTPAccessException;
	
    /**
     * Uploads a local file to the remote file system.
     * @param localDirectory    the absolute pathname of the local remoteDirectory which contains the file 
     *                             which has to be uploaded to the remote file system
     * @param localFilename        the name of the local file which has to be uploaded
     * @param remoteDirectory    the absolute pathname of the remote remoteDirectory which will contain the uploaded file
     * @param remoteFilename    the name used to store the uploaded file to the remote file system; if set to <code>null</code>, 
     *                             then the local filename <code>localFilename</code> will be used to store the uploaded file
     * @return                    <code></code>true</code> iff uploading was successful
     * @throws FTPAccessException if any errors occur (remote file or remoteDirectory not found, protocol errors and so on)
     */ 
    public abstract boolean uploadFile(String localDirectory, 
								       String localFilename, 
								       String remoteDirectory, 
								       String remoteFilename) throws FTPAccessException;

    /**
	 * Uploads a local remoteDirectory to the remote file system.
	 * @param localDirectory	the absolute pathname of the local remoteDirectory which contains the remoteDirectory 
	 * 							which has to be uploaded to the remote file system
	 * @param remoteParentDirectory	the absolute pathname of the remote remoteDirectory which will contain the uploaded remoteDirectory
	 * @param remoteDirectory	the name used to store the uploaded remoteDirectory to the remote file system; if set to <code>null</code>, 
	 * 							then the local remoteDirectory name will be used as name for the uploaded remoteDirectory
     * @return                    <code></code>true</code> iff uploading was successful
	 * @throws FTPAccessException if any errors occur (remote remoteDirectory not found, protocol errors and so on)
	 */ 
	public abstract boolean uploadDirectory(String localDirectory, 
								            String remoteParentDirectory, 
								            String remoteDirectory) throws FTPAccessException;
    
    /** 
     * Uploads the specified local pathname (either file or directory) to the 
     * remote file system.
     * @param localParentPath    either the absolute pathname or an absolute path fragment for an existing 
     *                             local remoteDirectory which has to be uploaded or an existing local file's 
     *                             parent directory. This fragment will be joined with the <code>localFilename</code> 
     *                             parameter to determine the local source pathname
     * @param localFilename        either the name of the local file to upload or the name of the existing local remoteDirectory 
     *                             that will be uploaded
     * @param remoteParentPath    the absolute pathname for the target remoteDirectory where the file or remoteDirectory which 
     *                             has been uploaded will be saved
     * @param remoteFilename    the name to assign to the file or directory which has been uploaded (if set 
     *                             to <code>null</code> then <code>localFilename</code> will be used as remote filename)                                
     * @return    <code></code>true</code> iff uploading was successful
     * @throws FTPAccessException if any errors occur (remote file or remoteDirectory not found, protocol errors and so on)
     */ 
    public abstract boolean uploadPathname(String localParentPath, 
									       String localFilename, 
									       String remoteParentPath, 
									       String remoteFilename) throws FTPAccessException;
    
    /** 
     * Uploads <strong>all</strong> the files/directories whose names matches the
     * specified filename pattern from the specified local directory. 
     * The uploaded files/directories will be saved to the specified 
     * remote directory.  
     * @param localDirectory    the absolute pathname of the local directory where files/directories to upload have to be searched
     * @param filenamePattern    a regexp-like pattern which will be matched against local file/directory names
     * @param remoteDirectory    the absolute pathname of the remote directory where files/directories                             
     *                             uploaded from the specified local directory will be saved
     * @param fileTypeFilterID    indicates which type of local files system entries have to be uploaded. The value 
     *                             of this parameter must be one of <code>FILES_ONLY</code>,
     *                            <code>DIRECTORIES_ONLY</code> and <code>FILES_AND_DIRECTORIES</code>
     * @return                    <code></code>true</code> iff uploading was successful
     * @throws FTPAccessException if any errors occur (remote remoteDirectory not found, protocol errors and so on)
     */                                       
    public abstract boolean uploadMatchingFiles(String localDirectory, 
                                                final Pattern filenamePattern, 
                                                String remoteDirectory, 
                                                final int fileTypeFilterID) throws FTPAccessException;
    
	/**
	 * Deletes a single file from the remote file system.
	 * @param remoteDirectory	the absolute pathname of the remote remoteDirectory which contains the 
	 * 							file which has to be deleted. This parameter can be set to 
	 * 							<code>null</code>, in order to indicate that <code>remoteFilename</code> 
	 * 							is expressed with a path relative to current working directory on the remote host
	 * @param remoteFilename	the name of the file to delete from the remote remoteDirectory (either absolute pathname or
	 * 							relative to <code>remoteDirectory</code>)
     * @return                    <code></code>true</code> iff removal was successful
	 * @throws FTPAccessException if any errors occur (remote file not found, protocol errors and so on)
	 */
	public abstract boolean removeFile(String remoteDirectory, 
								       String remoteFilename) throws FTPAccessException;
	
	/**
	 * Deletes a whole directory and its contents from the remote file system.
	 * @param remoteDirectory	the absolute pathname of the remote remoteDirectory that 
	 * 							has to be deleted
     * @return                    <code></code>true</code> iff removal was successful
	 * @throws FTPAccessException if any errors occur
	 */
	public abstract boolean removeDirectory(String remoteDirectory) throws FTPAccessException;

    /**
     * Deletes the item associated to a remote pathname. If the remote pathname 
     * points to a file, then only that file will be deleted, otherwise, if 
     * the remote pathname points to a directory, then that directory and its
     * whole contents (recursively) will be deleted from the remote file system.
     * @param remoteParentPath    either the absolute pathname or an absolute path fragment identifying a remote
     *                              file or directory. This fragment will be joined with the <code>remoteFilename</code> 
     *                             parameter
     * @param    remoteFilename    the name of the remote file which has to be removed or the name of
     *                             the remote remoteDirectory which will be removed together with all of its contents             
     * @return    <code></code>true</code> iff removal was successful
     * @throws FTPAccessException if any errors occur
     */ 
	public abstract boolean removePathname(String remoteParentPath, 
									       String remoteFilename) throws FTPAccessException;
    
    /**
     * Deletes <strong>all</strong> the files/directories whose names matches the
     * specified filename pattern from the specified remote directory. 
     * @param remoteDirectory    the absolute pathname of the remote remoteDirectory which will be scanned
     *                             for files/directories to be deleted
     * @param filenamePattern    a regexp-like pattern which will be matched against remote file/directory names
     * @param fileTypeFilterID    indicates which type of remote files system entries have to be removed. The value 
     *                             of this parameter must be one of <code>FILES_ONLY</code>,
     *                            <code>DIRECTORIES_ONLY</code> and <code>FILES_AND_DIRECTORIES</code>
     * @return                    <code></code>true</code> iff removal was successful
     * @throws FTPAccessException if any errors occur (remote remoteDirectory not found, protocol errors and so on)
     */                                
	public abstract boolean removeMatchingFiles(String remoteDirectory, 
                                                final Pattern filenamePattern, 
                                                final int fileTypeFilterID) throws FTPAccessException;
											
	/**
	 * Renames a single file.
	 * @param remoteDirectory	the absolute pathname of the remote remoteDirectory which contains the 
	 * 							file which must be renamed. This parameter can be set to 
	 * 							<code>null</code>, in order to indicate that <code>oldRemoteFilename</code> 
	 * 							is expressed with a path relative to current working directory on the remote host
	 * @param oldRemoteFilename	the existing name of the file to rename (either absolute pathname or
	 * 							relative to <code>remoteDirectory</code>)
	 * @param newRemoteFilename	the new name of the file to rename 
     * @return                    <code></code>true</code> iff renaming was successful
	 * @throws FTPAccessException if any errors occur (remote file not found, protocol errors and so on)
	 */
	public abstract boolean renameFile(String remoteDirectory, 
									   String oldRemoteFilename, 
									   String newRemoteFilename) throws FTPAccessException;	

	/**
	 * Renames a single directory and everything it contains.
	 * @param remoteParentDirectory	the absolute pathname of the remote remoteDirectory which contains the 
	 * 								remoteDirectory which must be renamed
	 * @param oldRemoteDirectoryName	the existing name of the remoteDirectory to rename (either absolute pathname or
	 * 									relative to <code>remoteParentDirectory</code>)
	 * @param newRemoteDirectoryName	the new name of the file to rename (either absolute pathname or
	 * 									relative to <code>remoteParentDirectory</code>)
     * @return                    <code></code>true</code> iff renaming was successful
	 * @throws FTPAccessException if any errors occur
	 */
	public abstract boolean renameDirectory(String remoteParentDirectory, 
                                            String oldRemoteDirectoryName,
                                            String newRemoteDirectoryName) throws FTPAccessException;	
	
	/**
     * Renames a file or an entire directory.
     * @param remoteParentPath    either the absolute pathname or an absolute path fragment for a remote file which has to be
     *                             renamed or a remote file's parent directory. This fragment will be joined with 
     *                             <code>oldRemoteFilename</code>
     * @param oldRemoteFilename    the existing name of the file or directory to rename
     * @param newRemoteFilename    the new name of the file to rename
     * @exception    FTPAccessException    if any errors occur
     * @return    <code></code>true</code> iff renaming was successful
     */
	public abstract boolean renamePathname(String remoteParentPath,
        								   String oldRemoteFilename,
        								   String newRemoteFilename) throws FTPAccessException;	
        
	/**
	 * Creates a single directory onto the remote file system.
	 * @param remoteParentDirectory	the remote remoteDirectory that will contain the directory which has to be created
	 * @param remoteDirectory	the name of the remoteDirectory which has to be created (either absolute pathname or
	 * 							relative to <code>remoteParentDirectorey</code>)
     * @return                    <code></code>true</code> iff the requested directory creation succeed
	 * @throws FTPAccessException if any errors occur
	 */
	public abstract boolean createDirectory(String remoteParentDirectory, 
									        String remoteDirectory) throws FTPAccessException;

    /** 
     * Retrieves current time onto the remote FTP machine (please note that 
     * this time may vary several times even within a single check period).
     * @return    a long value identifying current remote machine time (in milliseconds) 
     */
    public abstract long getRemoteMachineTime();

	/**
	 * Returns the host name of the remote server.
	 */
	public String getHostname() {
		return hostname;
	}

	/**
	 * Returns the host type of the remote server.
	 */
	public String getHostType() {
		return hostType;
	}

	/**
	 * Returns the username for the remote user account.
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Returns the password for the remote user account.
	 */
	public String getPassword() {
		return password;
	}

    /**
     * Returns a String representation for this FTPAccess configuration.
     */
    public String toString() {
        return username + "/********@" + hostname + ":" + hostType;
    }
   
    /** 
     * Converts a file type filter ID to its string representation.
     */
    public static String fileTypeFilterIDToString(int fileTypeFilterID) {
        // The only place where an invalid filter ID is rejected. The listing and transfer methods
        // simply match no entry for an unknown ID.
        String result = null;
        switch (fileTypeFilterID) {
            case FILES_ONLY:
                result = "files-only";
                break;
            case DIRECTORIES_ONLY:
                result = "directories-only";
                break;
            case FILES_AND_DIRECTORIES:
                result = "files-and-directories";
                break;
            default: throw new IllegalArgumentException("Invalid file type filter ID: " + fileTypeFilterID);
        }
        return result;
    } 
    
    /**
     * The only constructor is private, so no class outside this file can extend FTPAccess. The
     * nested FTPAccessImpl is the sole subclass, and createInstance is the only way to get one.
     * All configuration is read here, before the subclass constructor runs, so the subclass can
     * rely on hostType and both timeouts being set.
     */
    private FTPAccess(Configuration configNode) throws FTPAccessException {
    	try {

	        // A missing configuration node is rejected before any attribute is read.
	        if (configNode == null) {
	        	throw new FTPAccessException("Mandatory configuration section 'FTPAccess' is MISSING");
	        }
	
	        hostType = configNode.get("@hosttype");
	        hostname = configNode.get("@hostname");
	        username = configNode.getDecrypted("@username");
	        password = configNode.getDecrypted("@password");
	        // Both timeouts are in milliseconds, with 0 passed as the second argument. When the
	        // value is 0, the socket timeouts set in FTPAccessImpl are 0, which java.net sockets
	        // treat as waiting forever.
	        connectTimeout = configNode.getInteger("@connectTimeout", 0);
	        dataTimeout = configNode.getInteger("@dataTimeout", 0);
	    	
	        logger.debug("hosttype\t\t\t: " + hostType);
	        logger.debug("hostname\t\t\t: " + hostname);
	        logger.debug("username\t\t\t: " + username);
	        // The password value is replaced with asterisks in the debug log, unlike the username.
	        logger.debug("password\t\t\t: ********");
	        logger.debug("connectTimeout\t: " + connectTimeout);
	        logger.debug("dataTimeout\t\t: " + dataTimeout);
	        
    	} catch (ConfigurationException exc) {
    		// A configuration failure is rethrown as FTPAccessException with the cause kept, so
    		// callers handle a single exception type.
    		throw new FTPAccessException("Initialization error: " + exc, exc);
    	}
    }
	    
	/**
	 * Concrete client over Commons Net. FTPClient keeps one control connection and one remote
	 * working directory per session. Neither it nor the SimpleDateFormat below is synchronized, so
	 * an instance must be used by one thread at a time. Most operations change the remote working
	 * directory and restore it afterwards. The i_ methods take a maintainCurrentWD flag that lets
	 * recursive calls skip that restore.
	 */
	private static class FTPAccessImpl extends FTPAccess {
	
		private FTPClient ftpClient;
		private TimeUDPClient timeUdpClient;
		/**
		 * Used only to format times in debug messages. It is held per instance because
		 * SimpleDateFormat keeps mutable state.
		 */
		private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	
		/**
		 * Logical session flag, separate from ftpClient.isConnected(), which tracks the socket. It
		 * becomes true only after connect and login both succeed. Every remote operation checks
		 * both: the flag catches a missing connect() call, and the socket check catches a
		 * connection the server has dropped.
		 */
		private boolean isConnected = false;
		
		private FTPAccessImpl(Configuration configNode) throws FTPAccessException {
			super(configNode);
	        ftpClient = new FTPClient();
	        FTPClientConfig conf = null;
	        // Maps the configured host type to the matching Commons Net system type. The
	        // comparison ignores case, so 'unix' and 'UNIX' both select SYST_UNIX.
	        if (hostType.equalsIgnoreCase(MVS_TARGET)) {
	            conf = new FTPClientConfig(FTPClientConfig.SYST_MVS);
	        } else if (hostType.equalsIgnoreCase(NT_TARGET)) {
	            conf = new FTPClientConfig(FTPClientConfig.SYST_NT); 
	        } else if (hostType.equalsIgnoreCase(OS2_TARGET)) {
	            conf = new FTPClientConfig(FTPClientConfig.SYST_OS2); 
	        } else if (hostType.equalsIgnoreCase(OS400_TARGET)) {
	            conf = new FTPClientConfig(FTPClientConfig.SYST_OS400); 
	        } else if (hostType.equalsIgnoreCase(UNIX_TARGET)) {
	            conf = new FTPClientConfig(FTPClientConfig.SYST_UNIX); 
	        } else if (hostType.equalsIgnoreCase(VMS_TARGET)) {
	            conf = new FTPClientConfig(FTPClientConfig.SYST_VMS); 
	        } else {
	            throw new FTPAccessException("Unknown FTP host type: " + hostType);
	        }
	        // The parser configuration must be in place before connect(), because it decides how
	        // every later LIST reply is turned into FTPFile entries.
	        ftpClient.configure(conf);
	        // The default timeout is applied to the control socket when it is opened, so it has to
	        // be set before connect().
	        ftpClient.setDefaultTimeout(connectTimeout);
	        ftpClient.setDataTimeout(dataTimeout);
		}
		
		/**
		 * Connects to the configured target FTP host.
		 * @throws FTPAccessException	if FTP-related errors occur while connecting 
		 * 								to the remote FTP host
		 */
		public void connect() throws FTPAccessException {
			int reply = 0;
			boolean errorsOccurred = false;
	        // Calling connect() on an instance that is already logged in does nothing and does not
	        // check whether the socket is still open.
	        if (!isConnected) {
		        try {
		            // open FTP connection
		            logger.debug("Connecting to FTP server " + hostname + "...");            
		            ftpClient.connect(hostname);
		            reply = ftpClient.getReplyCode();
		            // Returning from connect() does not mean the server accepted the session; the
		            // greeting reply code must also be positive (2xx).
		            if (!FTPReply.isPositiveCompletion(reply)) {
		                throw new FTPAccessException("FTP server refused connection: " + ftpClient.getReplyString());
		            } else {
		                logger.debug("FTP server reply: " + ftpClient.getReplyString().trim());    
		            }
		            
		            logger.debug("Logging in as FTP user " + username + "...");
		            // login() reports failure through its return value and reply code rather than
		            // an exception, so the reply code is checked explicitly.
		            ftpClient.login(username, password);
		            reply = ftpClient.getReplyCode();
		            if (!FTPReply.isPositiveCompletion(reply)) {
		                throw new FTPAccessException("FTP server refused user login: " + ftpClient.getReplyString());        
		            } else {
		                logger.debug("FTP server reply: " + ftpClient.getReplyString().trim());    
		            }
		            
		            logger.debug("Entering local passive mode...");
		            // Passive mode is a client-side setting and sends no command now. It makes
		            // this client open every later data connection (listings and transfers) toward
		            // the server, the direction most firewalls and NAT routers allow. It must be
		            // set before the first data transfer of the session.
		            ftpClient.enterLocalPassiveMode();
	        
		            logger.info("Connected to FTP server " + hostname + " and logged in as FTP user " + username);
		            logger.info("Current working directory is: " + ftpClient.printWorkingDirectory());
		            logger.info("FTP Server name is: " + ftpClient.getSystemName());
		            // Set only after every step above has succeeded. A failure part-way leaves the
		            // instance disconnected, and connect() can be retried.
		            isConnected = true;
		            
		        } catch (FTPAccessException exc) {
		            errorsOccurred = true;            
		            throw exc;
		        } catch (SocketException exc) {
		            errorsOccurred = true;
		            throw new FTPAccessException("Protocol error: " + exc.toString()); 
		        } catch (IOException exc) {
		            errorsOccurred = true;
		            throw new FTPAccessException("I/O error: " + exc.toString());
		        } catch (Exception exc) {
		            errorsOccurred = true;
		            throw new FTPAccessException("Generic error: " + exc.toString());
		        } finally {
		            // On any failure the socket opened above is closed, so a rejected login does
		            // not leave an open control connection behind. isConnected is still false at
		            // this point.
		            if (errorsOccurred && ftpClient.isConnected()) {
		                try {
		                    logger.debug("Disconnecting from FTP server " + hostname + "...");                    
		                    ftpClient.disconnect();
		                    logger.info("Disconnected from FTP server " + hostname);
		                } catch (IOException ioexc) {
		                    logger.warn("Disconnection from FTP server " + hostname + " failed: " + ioexc.getMessage());
		                }
		            }
		        }
	        }
		}
		
		/**
		 * Disconnects from the configured target FTP host.
		 */ 
		public void disconnect() {
			int reply = 0;
			// Does nothing when connect() has not succeeded, so it can be called more than once or
			// after a failed connect.
			if (isConnected) {
		        try {
		            if(ftpClient.isConnected()) { 
		                logger.debug("Logging out FTP user " + username + "...");
		                // A refused logout is only logged. disconnect() never throws, so it can be
		                // called from cleanup code.
		                ftpClient.logout();
		                reply = ftpClient.getReplyCode();
		                if (!FTPReply.isPositiveCompletion(reply)) {
		                    logger.warn("FTP server refused user logout : " + ftpClient.getReplyString());
		                } else {
		                    logger.debug("FTP server reply: " + ftpClient.getReplyString().trim());    
		                }
		                logger.info("FTP user " + username + " logged out");
		            }
		        } catch (IOException exc) {
		            logger.warn("I/O error while logging out from FTP server: " + exc.toString());
		        } catch (Exception exc) {
		            logger.warn("Generic error while logging out from FTP server: " + exc.toString());
		        } finally {
		            // The socket is closed even if logout failed or threw, and isConnected is
		            // cleared in every case. Any later operation requires a new connect().
		            if (ftpClient.isConnected()) {
		                try {
		                    logger.info("Disconnecting from FTP server " + hostname + "...");                    
		                    ftpClient.disconnect();
		                    logger.debug("Disconnected from FTP server " + hostname);
		                } catch (IOException ioexc) {
		                    logger.warn("Disconnection from FTP server " + hostname + " failed: " + ioexc.getMessage());
		                }
		            }
		            isConnected = false;
		        }
			}
		}

	    /** 
	     * Lists the files/directories matching the specified filter.
	     * @param remoteDirectory    the absolute pathname of the remote directory which has to be scanned 
	     * @param filenamePattern    a regexp-like pattern which will be matched against FTP entries' names
	     * @param fileTypeFilterID    indicates which type of FTP entries have to be listed. The value 
	     *                             of this parameter must be one of <code>FILES_ONLY</code>,
	     *                            <code>DIRECTORIES_ONLY</code> and <code>FILES_AND_DIRECTORIES</code>
	     * @return                    a set of FileInfo objects representing remote file system entries which match with the specified filter
	     * @throws FTPAccessException if any errors occur 
	     */
	    public Set listMatchingFiles(String remoteDirectory, 
                                     final Pattern filenamePattern, 
                                     final Date modifiedSince, 
                                     final int fileTypeFilterID) throws FTPAccessException {
	        
	        // Each remote operation starts with the same two checks. There is no automatic
	        // reconnect: once the server drops the link, the flag is cleared here and the caller
	        // has to call connect() again.
	        if (!isConnected) {
	            throw new FTPAccessException("NOT connected to FTP server.");
	        }
	        if (!ftpClient.isConnected()) {
	            // if connection expired, then
	            //  a) signal it and 
	            //  b) update internal isConnected flag
	            isConnected = false;
	            throw new FTPAccessException("Connection to FTP server expired. Please reconnect");
	        }
	        
	        Set resultsSet = new HashSet();
	        boolean fileTypeMatches = true;
	        boolean nameMatches = false;
	        boolean isModified = false;
	        String originalWD = null;    
	              
	        try {
	                    
	           // The listing is taken inside remoteDirectory, so the starting directory is saved
	           // first and restored in the finally block. With a null remoteDirectory, the current
	           // working directory is listed and left unchanged.
	           if (remoteDirectory != null) {
	               originalWD = ftpClient.printWorkingDirectory();
	               this.changeWorkingDirectory(remoteDirectory);
	           }
	           
	           // Check the number of entries we should detect into current remote directory
	           String[] filenames = ftpClient.listNames();
	           // NLST returns bare names, while LIST returns lines the configured parser must
	           // understand. The two counts differ when some lines could not be parsed, and that
	           // is only logged.
	           int detectedFileEntries = (filenames != null) ? filenames.length : 0;
	           logger.debug(detectedFileEntries + " file entr" + ((detectedFileEntries == 1) ? "y" : "ies") + " DETECTED into current remote working directory");

	           // Try to list remoteDirectory contents with detailed file informations (statuses and so on)
	           FTPFile[] results = ftpClient.listFiles();
	           int parsedFileEntries = (results != null) ? results.length : 0;
	           logger.debug(parsedFileEntries + " file entr" + ((parsedFileEntries == 1) ? "y" : "ies") + " PARSED into current remote working directory");
	
	           // Check list consistency (some FTP directory entries could be neither 
	           // files nor directories; this can occurr for example with links, but in 
	           // this case we don't have the ability to work with them)   
	           if (detectedFileEntries != parsedFileEntries) {
	               // some files could be unparseable: we don't know if they're VFSs or not
	               logger.warn("Some of all of the detected file entries couldn't be parsed: file types " +
	            		       "and last-modification-date for those entries NOT available");
	           }
	
	           // BEGIN FILTERED SCAN
	           if (results != null) {
	               for (int i = 0; i < results.length; i++) {
	                   FTPFile currFTPFile = results[i];
	                   if (currFTPFile != null) {
	                       // Anything that is not a directory counts as a file here, so links and
	                       // entries of unknown type pass a FILES_ONLY filter. An unknown
	                       // fileTypeFilterID matches no entry and yields an empty set.
	                       boolean isFile = (!currFTPFile.isDirectory()); // yes this, in theory, will also consider links as files :(
	                       fileTypeMatches = (
	                           (fileTypeFilterID == FTPAccess.FILES_AND_DIRECTORIES) || 
	                           ((fileTypeFilterID == FTPAccess.FILES_ONLY) && (isFile)) ||
	                           ((fileTypeFilterID == FTPAccess.DIRECTORIES_ONLY) && (!isFile))         
	                       );
	                       if (fileTypeMatches) { 
	                           if (filenamePattern != null) {
	                               // if name-based filtering is desired, then we apply it
	                               Matcher m = filenamePattern.matcher(currFTPFile.getName());
	                               // matches() requires the whole name to match, as in the local
	                               // upload filter: data_.*\\.csv matches data_1.csv but not
	                               // old_data_1.csv.
	                               nameMatches = m.matches();
	                           } else {
	                               // if no name-based filtering is desired, then per definition
	                               // name filter is satisfied
	                               nameMatches = true;
	                           }
	                           if (nameMatches) {
	                                if (modifiedSince != null) {
	                                    // The comparison is strictly greater, so a file whose
	                                    // timestamp equals modifiedSince is not returned. For
	                                    // example, with modifiedSince at 10:00:00.000, a file
	                                    // stamped 10:00:00.000 is skipped and one stamped
	                                    // 10:00:01.000 is returned.
	                                    isModified = (currFTPFile.getTimestamp().getTimeInMillis() > modifiedSince.getTime());                        
	                                    logger.debug(currFTPFile.getName() + ((isModified) ? ": " : ": NOT ") + "MODIFIED");
	                                    logger.debug("last poll time: " + dateFormatter.format(modifiedSince));
	                                } else {
	                                    // if no date filtering is desired, then
	                                    // everything is ALWAYS modified by definition
	                                    isModified = true;
	                                }
	                                logger.debug("last modified : " + dateFormatter.format(currFTPFile.getTimestamp().getTime()));
	                           }
	                       }

	                       // The three flags are declared outside the loop and keep values from
	                       // earlier entries. The test still decides correctly: nameMatches is
	                       // recomputed whenever fileTypeMatches is true, and isModified whenever
	                       // nameMatches is true, so a stale value is never the deciding one.
	                       if (fileTypeMatches && nameMatches && isModified) {
	                           long fileTStamp = currFTPFile.getTimestamp().getTimeInMillis();
	                           long fileSize = currFTPFile.getSize();
	                           // Each result keeps the name without any directory part, the
	                           // timestamp in milliseconds, the size in bytes and the file flag
	                           // computed above.
	                           FileInfo currFile = new FileInfo(
	                               currFTPFile.getName(), 
	                               fileTStamp, 
	                               fileSize,
	                               isFile
	                           );
	                           resultsSet.add(currFile);
	                       }                            
	                   } else {
	                       logger.debug("Remote file entry NULL");
	                   }
	               }
	           }
	           // END FILTERED SCAN
	           
	        } catch (Exception exc) {
	            // Every failure, including a refused directory change, is reported as a scan error
	            // with the cause attached.
	            throw new FTPAccessException("FTP directory scan error: " + exc, exc);
	        } finally {
	            // Restores the directory even after an exception, so the caller's working
	            // directory is unchanged by the call.
	            if (originalWD != null) {
	                this.changeWorkingDirectory(originalWD);
	            }
	        }
	
	        return resultsSet;
	
	    }
	
		/** 
	     * Retrieves current time onto the remote FTP machine (please note that this 
	     * time could vary several time even within a single check period).
	     * @return    a long value identifying current remote machine time (in milliseconds);
	     *             if it's not possible to retrieve the remote machine time, then 
	     *             current local system time will be returned as default value     
	     */
	    public long getRemoteMachineTime() {
	        // The remote time is requested through the Time protocol over UDP to the FTP host
	        // itself, not over the FTP connection. This works without connect(), but the host must
	        // answer Time requests within the one-second timeout.
	        long result = -1;
	        boolean remoteTimeRetrieved = false;
	        // Offset between the 1900 epoch used by the Time protocol and the Unix 1970 epoch. 70
	        // years of 365 days is 25,550 days, and the 17 leap days from 1904 through 1968 bring
	        // it to 25,567 days. At 86,400 seconds per day that is 2,208,988,800 seconds.
	        final long SECONDS_FROM_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;
	        try {
	            // The UDP client is created once and reused across calls; it is opened on each
	            // call.
	            if (timeUdpClient == null) {
	                timeUdpClient = new TimeUDPClient();
	            }
	            // Set the default timeout of the socket to 1 second.
	            timeUdpClient.setDefaultTimeout(1000);
	            // Open the socket on the local host
	            timeUdpClient.open();
	            // 1) Get the time
	            long currRemoteTime = timeUdpClient.getTime(InetAddress.getByName(hostname)) - SECONDS_FROM_1900_TO_1970;
	            timeUdpClient.close();
	            // 2) Convert it from seconds to milliseconds
	            result = currRemoteTime * 1000L;
	            // The result has whole-second precision. The protocol returns seconds, which are
	            // multiplied by 1000, so the last three digits are always zero.
	            remoteTimeRetrieved = true;
	        } catch (Exception exc) {
	            logger.warn("Could not detect server time: " + exc);
	            logger.warn("Using local time...");
	            // Any failure, including an unreachable host or a timeout, falls back to the local
	            // clock. Callers cannot tell the two cases apart from the return value, only from
	            // the log.
	            result = System.currentTimeMillis();
	        } finally {
	            if ((timeUdpClient != null) && timeUdpClient.isOpen()) {
	                timeUdpClient.close();
	            }
	            logger.debug(((remoteTimeRetrieved) ? "REMOTE" : "LOCAL") + " machine time: " + new Date(result).getTime());
	        }
	        return result; 
	    }
	
		/** 
		 * Downloads the specified remote file and saves it to the specified 
		 * output stream.
		 * @param remoteDirectory	the absolute pathname of the remote remoteDirectory which contains the 
		 * 							file which has to be downloaded. This parameter can be set to 
		 * 							<code>null</code>, in order to indicate that <code>remoteFilename</code> 
		 * 							is expressed with a path relative to current working directory on the remote host
		 * @param remoteFilename	the name of the file to download from the remote host (either absolute pathname or
		 * 							relative to <code>remoteDirectory</code>)
		 * @param output			a stream that will be feeded with the contents of the remote file
		 * @return					<code>true</code> iff downloading was successful
		 * @throws FTPAccessException if any errors occur (remote file not found, protocol errors and so on)
		 */
		public boolean downloadFileToBinaryStream(String remoteDirectory, 
												  String remoteFilename, 
												  OutputStream output) throws FTPAccessException {
			// The working directory is restored after the download. The output stream is not
			// closed here and stays owned by the caller.
			return i_downloadFileToBinaryStream(
				remoteDirectory, 
				remoteFilename, 
				output,
				false // don't maintain current working directory if set
			);
		}
	
		/** 
		 * Downloads the specified remote file and saves it to an in-memory buffer.
		 * @param remoteDirectory	the absolute pathname of the remote remoteDirectory which contains the 
		 * 							file which has to be downloaded. This parameter can be set to 
		 * 							<code>null</code>, in order to indicate that <code>remoteFilename</code> 
		 * 							is expressed with a path relative to current working directory on the remote host
		 * @param remoteFilename	the name of the file to download from the remote remoteDirectory (either absolute pathname or
		 * 							relative to <code>remoteDirectory</code>)
		 * @return					the contents of the downloaded file as a byte array
		 * @throws FTPAccessException if any errors occur (remote file not found, protocol errors, failed download and so on)
		 */
		public byte[] downloadFileToBuffer(String remoteDirectory, 
                                           String remoteFilename) throws FTPAccessException {
            boolean noErrors = true;
			ByteArrayOutputStream output = null;
			try {
				output = new ByteArrayOutputStream();
				// The whole remote file is held in memory, so this method suits only files that
				// fit in the heap.
				boolean result = this.downloadFileToBinaryStream(
					remoteDirectory, 
					remoteFilename, 
					output
				);
	            // A negative server reply becomes an exception here, so a partially received
	            // buffer is discarded rather than returned.
	            if (!result) {
	                throw new FTPAccessException("Remote file " + remoteFilename + " download FAILED");
	            }
				return output.toByteArray();
	        } catch (FTPAccessException exc) {
				noErrors = false;
				throw exc;
	        } catch (Exception exc) {
				noErrors = false;
				throw new FTPAccessException("Generic error: " + exc.toString());
	        } finally {
				if (noErrors) {
					logger.debug("Remote file " + remoteFilename + " saved to in-memory buffer");
				}
	            if (output != null) {
	            	try {
	            		// Closing a ByteArrayOutputStream has no effect; the bytes were already
	            		// copied by toByteArray().
	            		output.close();
	            	} catch (IOException exc) {
	            		logger.warn("Error while closing local output stream");
	            	}
	            }
	        }
		}
	
	    /** 
	     * Downloads the specified remote file and saves it to the local file system.
	     * @param remoteDirectory    the absolute pathname of the remote remoteDirectory which contains the 
	     *                             file which has to be downloaded. This parameter can be set to 
	     *                             <code>null</code>, in order to indicate that <code>remoteFilename</code> 
	     *                             is expressed with a path relative to current working directory on the remote host
	     * @param remoteFilename    the name of the file to download from the remote host (either absolute pathname or
	     *                             relative to <code>remoteDirectory</code>)
	     * @param localDirectory    the absolute pathname of the local remoteDirectory that will contain the file
	     *                             which has been downloaded
	     * @param localFilename        the name to assign to the file which has been downloaded (if set to <code>null</code>
	     *                             then <code>remoteFilename</code> will be used as local filename)   
	     * @return                    <code></code>true</code> iff downloading was successful
	     * @throws FTPAccessException if any errors occur (remote file not found, protocol errors and so on)
	     */                                              
	    public boolean downloadFile(String remoteDirectory, 
								    String remoteFilename, 
								    String localDirectory, 
								    String localFilename) throws FTPAccessException {
	        return i_downloadFile(
	            remoteDirectory, 
	            remoteFilename, 
	            localDirectory, 
	            localFilename, 
	            false // don't maintain current working directory if set
	        );
	    }
	
	    /** 
	     * Downloads the specified remote directory and saves it to the local file system.
	     * @param remoteDirectory    the absolute pathname of the remote remoteDirectory which has to be downloaded
	     * @param localParentDirectory    the absolute pathname of the local remoteDirectory that will contain the remote directory
	     * @param localDirectory    the name to assign to the downloaded remoteDirectory (if set to <code>null</code>, <br>
	     *                             then <code>remoteDirectory</code>'s name will be used as local remoteDirectory name)    
	     * @return                    <code></code>true</code> iff downloading was successful
	     * @throws FTPAccessException if any errors occur (remote remoteDirectory not found, protocol errors and so on)
	     */ 
	    public boolean downloadDirectory(String remoteDirectory, 
  								         String localParentDirectory, 
 								         String localDirectory) throws FTPAccessException {
	        return i_downloadDirectory(
	            remoteDirectory, 
	            localParentDirectory, 
	            localDirectory, 
	            false // don't maintain current working directory if set
	        );
	    }
	
	    /** 
	     * Downloads the specified remote pathname (either file or directory) and saves it 
	     * to the local file system.
	     * @param remoteParentPath    either the absolute pathname or an absolute path fragment for  
	     *                             a remote remoteDirectory which has to be downloaded or a remote
	     *                             file's parent directory. This fragment will be joined with the
	     *                             <code>remoteFilename</code> parameter to determine the remote target pathname
	     * @param remoteFilename    either the name of the remote file to be downloaded or the name of the remote
	     *                             remoteDirectory that will be downloaded
	     * @param localParentPath    the absolute pathname for the target directory where the downloaded file
	     *                             or directory will be saved
	     * @param localFilename        the name to assign to the file or directory which has been downloaded (if set to <code>null</code>
	     *                             then <code>remoteFilename</code> will be used as local filename) 
	     * @return    <code></code>true</code> iff downloading was successful
	     * @throws FTPAccessException if any errors occur (remote file or directory not found, protocol errors and so on)
	     */ 
	    public boolean downloadPathname(String remoteParentPath, 
									    String remoteFilename, 
									    String localParentPath, 
									    String localFilename) throws FTPAccessException {
	        if (!isConnected) {
	            throw new FTPAccessException("NOT connected to FTP server.");
	        }
	        if (!ftpClient.isConnected()) {
	            // if connection expired, then
	            //  a) signal it and 
	            //  b) update internal isConnected flag
	            isConnected = false;
	            throw new FTPAccessException("Connection to FTP server expired. Please reconnect");
	        }
	        
	        boolean result = false;
	        try {
	    
	            String[] filenames = null;
	            FTPFile[] results = null; 
	            // java.io.File is used only to join and split the remote path, so the local
	            // platform's separator rules apply. For example, remoteParentPath /data/in and
	            // remoteFilename a.txt give /data/in/a.txt, and its parent /data/in is listed.
	            // With a null remoteParentPath the name stands alone and the current working
	            // directory is listed instead.
	            File remotePathname = new File(remoteParentPath, remoteFilename);
	            
	            if (remoteParentPath != null) {
	                filenames = ftpClient.listNames(remotePathname.getParentFile().getPath());
	                results = ftpClient.listFiles(remotePathname.getParentFile().getPath());
	            } else {
	                filenames = ftpClient.listNames();
	                results = ftpClient.listFiles();
	            }
	         
	            // Check list consistency (some FTP directory entries could be neither 
	            // files nor directories; this can occurr for example with links, but in 
	            // this case we don't have the ability to work with them)  
	            int detectedFileEntries = (filenames != null) ? filenames.length : 0;
	            int parsedFileEntries = (results != null) ? results.length : 0;
	            if (detectedFileEntries != parsedFileEntries) {
	                // some files could be unparseable: we don't know if they're VFSs or not
	                logger.warn("Some of all of the detected file entries couldn't be parsed: file types for those entries might NOT be available");
	            }
	            
	            // An empty parent directory is reported as 'cannot retrieve' rather than 'not
	            // found', because there are no listing entries to compare against.
	            if ((results != null) && (results.length > 0)) {
	                
	                FTPFile matchingFTPFile = null;
	                for (int i = 0; i < results.length; i++) { 
	                    if (results[i] != null) {
	                        // Entries are compared with remoteFilename exactly as given,
	                        // case-sensitively, so it must be a bare name. A value such as
	                        // sub/a.txt never matches a listing entry and ends in the 'not found'
	                        // exception.
	                        if (results[i].getName().equals(remoteFilename)) {
	                            matchingFTPFile = results[i];
	                            break; // exit for
	                        }
	                    }
	                }
	                
	                if (matchingFTPFile != null) {
	                    
	                    // FTPFile.isFile() is strict here, unlike the isFile flag in the filtering
	                    // methods. Links and unknown types fall to the last branch and are
	                    // rejected.
	                    if (matchingFTPFile.isFile()) {
	                        logger.debug("Remote pathname " + remotePathname.getPath() + " points to a FILE");
	                        // The parent path and name are passed separately, so downloadFile
	                        // changes into the parent directory and restores it afterwards.
	                        result = this.downloadFile(remoteParentPath, remoteFilename, localParentPath, localFilename);
	                    } else if (matchingFTPFile.isDirectory()) {
	                        logger.debug("Remote pathname " + remotePathname.getPath() + " points to a DIRECTORY");
	                        // A directory is downloaded by its full joined path. localFilename
	                        // becomes the local directory name, or the remote name when it is
	                        // null.
	                        result = this.downloadDirectory(remotePathname.getPath(), localParentPath, localFilename);
	                    } else {
	                        throw new FTPAccessException("Remote pathname " + remotePathname.getPath() + " points to an item which is NEITHER a file NOR a directory");
	                    }    
	                    
	                } else {
	                    throw new FTPAccessException("Target item for pathname " + remotePathname.getPath() + " not found on the remote FTP filesystem");
	                }
	                
	            } else {
	                throw new FTPAccessException("Cannot retrieve FTP informations for remote pathname " + remotePathname.getPath());
	            }
	            
	        } catch (FTPAccessException exc) {
	            // FTPAccessException passes through unchanged so its message is not prefixed
	            // twice. Anything else is wrapped with the cause kept.
	            throw exc;
	        } catch (Exception exc) {
	            throw new FTPAccessException("Remote pathname download error: " + exc, exc);
	        }
	        
	        return result;
	    }
	    
	    /** 
	     * Downloads <strong>all</strong> the files/directories whose names matches the
	     * specified filename pattern from the specified remote directory. 
	     * The downloaded files/directories will be saved to the specified 
	     * local directory.  
	     * @param remoteDirectory    the absolute pathname of the remote remoteDirectory on the remote host
	     * @param filenamePattern    a regexp-like pattern which will be matched against remote file/directory names
	     * @param localDirectory    the absolute pathname of the local remoteDirectory where files/directories 
	     *                             downloaded from the specified remote directory will be saved
	     * @param fileTypeFilterID    indicates which type of remote files system entries have to be downloaded. The value 
	     *                             of this parameter must be one of <code>FILES_ONLY</code>,
	     *                            <code>DIRECTORIES_ONLY</code> and <code>FILES_AND_DIRECTORIES</code>
	     * @return                    <code></code>true</code> iff downloading was successful
	     * @throws FTPAccessException if any errors occur (remote remoteDirectory not found, protocol errors and so on)
	     */                                       
	    public boolean downloadMatchingFiles(String remoteDirectory, 
									         final Pattern filenamePattern, 
									         final String localDirectory, 
									         final int fileTypeFilterID) throws FTPAccessException {
	        
	        if (!isConnected) {
	            throw new FTPAccessException("NOT connected to FTP server.");
	        }
	        if (!ftpClient.isConnected()) {
	            // if connection expired, then
	            //  a) signal it and 
	            //  b) update internal isConnected flag
	            isConnected = false;
	            throw new FTPAccessException("Connection to FTP server expired. Please reconnect");
	        }
	        
	        // Starts true, so a directory whose entries all fail the filter reports success.
	        boolean result = true;
	        try {
	    
	            String[] filenames = null;
	            FTPFile[] results = null; 
	            
	            // Listing uses the path argument and does not change the working directory. Only
	            // the per-entry downloads below change it, and they restore it.
	            if (remoteDirectory != null) {
	                filenames = ftpClient.listNames(remoteDirectory);
	                results = ftpClient.listFiles(remoteDirectory);
	            } else {
	                filenames = ftpClient.listNames();
	                results = ftpClient.listFiles();
	            }
	        
	            // Check list consistency (some FTP directory entries could be neither 
	            // files nor directories; this can occurr for example with links, but in 
	            // this case we don't have the ability to work with them)  
	            int detectedFileEntries = (filenames != null) ? filenames.length : 0;
	            int parsedFileEntries = (results != null) ? results.length : 0;
	            if (detectedFileEntries != parsedFileEntries) {
	                // some files could be unparseable: we don't know if they're VFSs or not
	                logger.warn("Some of all of the detected file entries couldn't be parsed: file types for those entries might NOT be available");
	            }
	
	            // An empty remote directory, or a listing that cannot be read, is an error here
	            // rather than a successful download of nothing.
	            if ((results == null) || (results.length <= 0)) {
	                throw new FTPAccessException("Cannot retrieve FTP informations for " + ((remoteDirectory != null) 
	                    ? "remote pathname " + remoteDirectory : "current working directory"));
	            }
	                
	            for (int i = 0; i < results.length; i++) { 
	                FTPFile currFTPFile = results[i];
	                // The match flags are reset for each entry, so a null entry never matches.
	                boolean fileTypeMatches = false;
	                boolean nameMatches = false;
	                
	                if (currFTPFile != null) {
	                    boolean isFile = (!currFTPFile.isDirectory()); // yes this, in theory, will also consider links as files :(
	                    fileTypeMatches = (
	                        (fileTypeFilterID == FTPAccess.FILES_AND_DIRECTORIES) || 
	                        ((fileTypeFilterID == FTPAccess.FILES_ONLY) && (isFile)) ||
	                        ((fileTypeFilterID == FTPAccess.DIRECTORIES_ONLY) && (!isFile))         
	                    );
	                    if (fileTypeMatches) { 
	                        if (filenamePattern != null) {
	                            // if name-based filtering is desired, then we apply it
	                            Matcher m = filenamePattern.matcher(currFTPFile.getName());
	                            nameMatches = m.matches();
	                        } else {
	                            // if no name-based filtering is desired, then per definition
	                            // name filter is satisfied
	                            nameMatches = true;
	                        }
	                    }
	                }
	                
	                if (fileTypeMatches && nameMatches) {
	                    // Names such as '.', '..' or ones holding a path separator would be joined
	                    // onto localDirectory and could write outside it or recurse into the same
	                    // directory, so they are skipped.
	                    if (!isPlainEntryName(currFTPFile.getName())) {
	                        logger.warn("Skipping remote file entry with unusable name: " + currFTPFile.getName());
	                        continue;
	                    }
	                    boolean partialResult = true;
	                    // Entries that passed the filter as files but are neither FTPFile files
	                    // nor directories, such as links, take neither branch. They are skipped
	                    // and count as success.
	                    if (currFTPFile.isFile()) {
	                        partialResult = this.downloadFile(remoteDirectory, currFTPFile.getName(), localDirectory, null);
	                    } else if (currFTPFile.isDirectory()) {
	                        // With a null remoteDirectory the name is used alone and resolved
	                        // against the current working directory.
	                        File fullPathname = new File(remoteDirectory, currFTPFile.getName());
	                        partialResult = this.downloadDirectory(fullPathname.getPath(), localDirectory, null);
	                    }
	                    // A failed entry does not stop the loop. The remaining entries are still
	                    // processed, and the method returns false at the end. An exception, by
	                    // contrast, aborts the whole call.
	                    result = (result && partialResult);
	                }
	            } // for i
	            
	        } catch (FTPAccessException exc) {
	            throw exc;
	        } catch (Exception exc) {
	            throw new FTPAccessException("FTP directory scan error: " + exc, exc);
	        }
	        
	        return result;
	        
	    }
	
		/**
		 * Uploads contents of the specified remote file and saves it to the remote file system.
		 * @param input	a stream which provides the contents of the file which has to be uploaded
		 * @param remoteDirectory	the absolute pathname of the remote remoteDirectory which contains the 
		 * 							file which has to be uploaded. This parameter can be set to 
		 * 							<code>null</code>, in order to indicate that <code>remoteFilename</code> 
		 * 							is expressed with a path relative to current working directory on the remote host
		 * @param remoteFilename	the name of the file to upload from the remote remoteDirectory (either absolute pathname or
		 * 							relative to <code>remoteDirectory</code>)
	     * @return                    <code></code>true</code> iff uploading was successful
		 * @throws FTPAccessException if any errors occur (remote remoteDirectory not found, protocol errors and so on)
		 */
		public boolean uploadBinaryStream(InputStream input, 
										  String remoteDirectory, 
										  String remoteFilename) throws FTPAccessException {
	    	// Unlike the other public operations, this one leaves the client in remoteDirectory
	    	// after the upload. Later calls that pass a null directory are then resolved relative
	    	// to remoteDirectory, not to the directory in use before. The input stream is not
	    	// closed here and stays owned by the caller.
	    	return i_uploadBinaryStream(
				input,
				remoteDirectory,
				remoteFilename,
				true // stay in the remote directory after the upload
			);
		}
	
		/**
		 * Uploads contents of the specified remote file and saves it to the remote file system.
		 * @param buffer	the in-memory buffer that contains the file which has to be uploaded
		 * @param remoteDirectory	the absolute pathname of the remote remoteDirectory which contains the 
		 * 							file which has to be uploaded. This parameter can be set to 
		 * 							<code>null</code>, in order to indicate that <code>remoteFilename</code> 
		 * 							is expressed with a path relative to current working directory on the remote host
		 * @param remoteFilename	the name of the file to upload from the remote remoteDirectory (either absolute pathname or
		 * 							relative to <code>remoteDirectory</code>)
	     * @return                    <code></code>true</code> iff uploading was successful
		 * @throws FTPAccessException if any errors occur (remote remoteDirectory not found, protocol errors and so on)
		 */
		public boolean uploadBuffer(byte[] buffer, 
                                    String remoteDirectory, 
                                    String remoteFilename) throws FTPAccessException {
	    	InputStream input = null;
	    	try {
	    		input = new ByteArrayInputStream(buffer);
	    		// The upload goes through uploadBinaryStream, so the working directory is likewise
	    		// left in remoteDirectory.
	    		return this.uploadBinaryStream(input, remoteDirectory, remoteFilename);
	        } catch (FTPAccessException exc) {
				throw exc;
	        } catch (Exception exc) {
				throw new FTPAccessException("Generic error: " + exc.toString());
	        } finally {
	            if (input != null) {
	            	try {
						input.close();
					} catch (IOException exc) {
						logger.warn("Error while closing local input stream");
					}
	            }
	        }
		}
	
		/**
	     * Uploads a local file to the remote file system.
	     * @param localDirectory    the absolute pathname of the local remoteDirectory which contains the file 
	     *                             which has to be uploaded to the remote file system
	     * @param localFilename        the name of the local file which has to be uploaded
	     * @param remoteDirectory    the absolute pathname of the remote remoteDirectory which will contain the uploaded file
	     * @param remoteFilename    the name used to store the uploaded file to the remote file system; if set to <code>null</code>, 
	     *                             then the local filename <code>localFilename</code> will be used to store the uploaded file
	     * @return                    <code></code>true</code> iff uploading was successful
	     * @throws FTPAccessException if any errors occur (remote file or remoteDirectory not found, protocol errors and so on)
	     */ 
	    public boolean uploadFile(String localDirectory, 
						          String localFilename, 
						          String remoteDirectory, 
						          String remoteFilename) throws FTPAccessException {
	        return i_uploadFile(
	            localDirectory, 
	            localFilename, 
	            remoteDirectory, 
	            remoteFilename,
	            false // don't maintain current working directory if set
	        );
	    }
	
	    /**
		 * Uploads a local remoteDirectory to the remote file system.
		 * @param localDirectory	the absolute pathname of the local remoteDirectory which contains the remoteDirectory 
		 * 							which has to be uploaded to the remote file system
		 * @param remoteParentDirectory	the absolute pathname of the remote remoteDirectory which will contain the uploaded remoteDirectory
		 * @param remoteDirectory	the name used to store the uploaded remoteDirectory to the remote file system; if set to <code>null</code>, 
		 * 							then the local remoteDirectory name will be used as name for the uploaded remoteDirectory
	     * @return                    <code></code>true</code> iff uploading was successful
		 * @throws FTPAccessException if any errors occur (remote remoteDirectory not found, protocol errors and so on)
		 */ 
		public boolean uploadDirectory(String localDirectory, 
								       String remoteParentDirectory, 
								       String remoteDirectory) throws FTPAccessException {
	    	return i_uploadDirectory(
				localDirectory,
				remoteParentDirectory,
				remoteDirectory,
				false // don't maintain current working directory if set
			);
		}
	    
	    /** 
	     * Uploads the specified local pathname (either file or directory) to the 
	     * remote file system.
	     * @param localParentPath    either the absolute pathname or an absolute path fragment for an existing 
	     *                             local remoteDirectory which has to be uploaded or an existing local file's 
	     *                             parent directory. This fragment will be joined with the <code>localFilename</code> 
	     *                             parameter to determine the local source pathname
	     * @param localFilename        either the name of the local file to upload or the name of the existing local remoteDirectory 
	     *                             that will be uploaded
	     * @param remoteParentPath    the absolute pathname for the target remoteDirectory where the file or remoteDirectory which 
	     *                             has been uploaded will be saved
	     * @param remoteFilename    the name to assign to the file or directory which has been uploaded (if set 
	     *                             to <code>null</code> then <code>localFilename</code> will be used as remote filename)                                
	     * @return    <code></code>true</code> iff uploading was successful
	     * @throws FTPAccessException if any errors occur (remote file or remoteDirectory not found, protocol errors and so on)
	     */ 
		public boolean uploadPathname(String localParentPath, 
									  String localFilename, 
									  String remoteParentPath, 
									  String remoteFilename) throws FTPAccessException {
	        // There is no connection check here. It happens in uploadFile or uploadDirectory,
	        // after the local type has been determined.
	        try {
	            
	            boolean result = false;
	            
	            File localPathname = new File(localParentPath, localFilename);
	            // The local item must exist. A missing path is neither a file nor a directory and
	            // ends in the exception below.
	            if (localPathname.isFile()) {
	                logger.debug("Local pathname " + localPathname.getPath() + " points to a FILE");                    
	                // getAbsolutePath() resolves a relative localParentPath against the JVM's
	                // working directory. This method therefore accepts relative local paths that
	                // uploadFile alone would reject.
	                result = this.uploadFile(
	                    localPathname.getParentFile().getAbsolutePath(),
	                    localPathname.getName(), 
	                    remoteParentPath, 
	                    remoteFilename
	                );
	            } else {
	                if (localPathname.isDirectory()) {
	                    logger.debug("Local pathname " + localPathname.getPath() + " points to a DIRECTORY");                    
	                    result = this.uploadDirectory(
	                        localPathname.getAbsolutePath(),
	                        remoteParentPath,
	                        remoteFilename
	                    );
	                } else {
	                    throw new FTPAccessException("Local pathname " + localPathname.getAbsolutePath() + " points to an item which is NEITHER a file NOR a directory");
	                }
	            }
	            
	            return result;
	        } catch (FTPAccessException exc) {
				throw exc;
	        } catch (Exception exc) {
				throw new FTPAccessException("Generic error: " + exc.toString());
	        }
	    }
	    
	    /** 
	     * Uploads <strong>all</strong> the files/directories whose names matches the
	     * specified filename pattern from the specified local directory. 
	     * The uploaded files/directories will be saved to the specified 
	     * remote directory.  
	     * @param localDirectory    the absolute pathname of the local directory where files/directories to upload have to be searched
	     * @param filenamePattern    a regexp-like pattern which will be matched against local file/directory names
	     * @param remoteDirectory    the absolute pathname of the remote directory where files/directories                             
	     *                             uploaded from the specified local directory will be saved
	     * @param fileTypeFilterID    indicates which type of local files system entries have to be uploaded. The value 
	     *                             of this parameter must be one of <code>FILES_ONLY</code>,
	     *                            <code>DIRECTORIES_ONLY</code> and <code>FILES_AND_DIRECTORIES</code>
	     * @return                    <code></code>true</code> iff uploading was successful
	     * @throws FTPAccessException if any errors occur (remote remoteDirectory not found, protocol errors and so on)
	     */                                       
	    public boolean uploadMatchingFiles(String localDirectory, 
										   final Pattern filenamePattern, 
										   String remoteDirectory, 
										   final int fileTypeFilterID) throws FTPAccessException {
	        // Starts true, so a local directory with no matching entries reports success.
	        boolean result = true;
	        try {
	            File[] matchingFiles = null;
	            File localPathname = new File(localDirectory);
	            if (filenamePattern != null) {
	                // Name filtering happens in the local listing; type filtering follows in the
	                // loop.
	                matchingFiles = localPathname.listFiles(new FileFilter() {
	                    public boolean accept(File pathname) {
	                        // matches() requires the whole name to match. For example, the pattern
	                        // data_.*\\.csv matches data_1.csv but not old_data_1.csv.
	                        return filenamePattern.matcher(pathname.getName()).matches();
	                    }
	                });    
	            } else {
	                matchingFiles = localPathname.listFiles();
	            }
	
	            boolean partialResult;
	            for (int i = 0; i < matchingFiles.length; i++) { 
	                File currMatchingFile = matchingFiles[i];
	                boolean isFile = currMatchingFile.isFile();
	                boolean isDir = currMatchingFile.isDirectory();
	                // On the local side, an entry that is neither a regular file nor a directory
	                // matches no filter, not even FILES_AND_DIRECTORIES. The remote methods count
	                // such an entry as a file.
	                boolean fileTypeMatches = (
	                    ((fileTypeFilterID == FTPAccess.FILES_AND_DIRECTORIES) && (isFile || isDir)) ||
	                    ((fileTypeFilterID == FTPAccess.FILES_ONLY) && (isFile)) ||
	                    ((fileTypeFilterID == FTPAccess.DIRECTORIES_ONLY) && (isDir))         
	                );
	                if (fileTypeMatches) {
	                    partialResult = true;
	                    if (isFile) {
	                        // Each file goes to remoteDirectory under its own name, since the
	                        // remote name argument is null.
	                        partialResult = this.uploadFile(
	                            currMatchingFile.getParentFile().getAbsolutePath(),
	                            currMatchingFile.getName(),
	                            remoteDirectory,
	                            null
	                        );     
	                    } else if (isDir) {
	                        partialResult = this.uploadDirectory(
	                            currMatchingFile.getAbsolutePath(),
	                            remoteDirectory,
	                            null
	                        );
	                    }
	                    // A failed entry does not stop the loop. The method returns false if any
	                    // entry failed; an exception aborts the whole call.
	                    result = (result && partialResult);
	                }
	            }
	        } catch (FTPAccessException exc) {
				throw exc;
	        } catch (Exception exc) {
				throw new FTPAccessException("Generic error: " + exc.toString());
	        }
	        return result;
	    }
	    
		/**
		 * Deletes a single file from the remote file system.
		 * @param remoteDirectory	the absolute pathname of the remote remoteDirectory which contains the 
		 * 							file which has to be deleted. This parameter can be set to 
		 * 							<code>null</code>, in order to indicate that <code>remoteFilename</code> 
		 * 							is expressed with a path relative to current working directory on the remote host
		 * @param remoteFilename	the name of the file to delete from the remote remoteDirectory (either absolute pathname or
		 * 							relative to <code>remoteDirectory</code>)
	     * @return                    <code></code>true</code> iff removal was successful
		 * @throws FTPAccessException if any errors occur (remote file not found, protocol errors and so on)
		 */
		public boolean removeFile(String remoteDirectory, 
								  String remoteFilename) throws FTPAccessException {
	    	return i_removeFile(
				remoteDirectory,
				remoteFilename,
				false // don't maintain current working directory if set
			);
		}
	
		/**
		 * Deletes a whole directory and its contents from the remote file system.
		 * @param remoteDirectory	the absolute pathname of the remote remoteDirectory that
		 * 							has to be deleted
	     * @return                    <code></code>true</code> iff removal was successful
		 * @throws FTPAccessException if any errors occur
		 */
		public boolean removeDirectory(String remoteDirectory) throws FTPAccessException {
	    	return i_removeDirectory(
				remoteDirectory,
				false // don't maintain current working directory if set
			);
	    }
	
	    /**
	     * Deletes the item associated to a remote pathname. If the remote pathname 
	     * points to a file, then only that file will be deleted, otherwise, if 
	     * the remote pathname points to a directory, then that directory and its
	     * whole contents (recursively) will be deleted from the remote file system.
	     * @param remoteParentPath    either the absolute pathname or an absolute path fragment identifying a remote
	     *                              file or directory. This fragment will be joined with the <code>remoteFilename</code> 
	     *                             parameter
	     * @param    remoteFilename    the name of the remote file which has to be removed or the name of
	     *                             the remote remoteDirectory which will be removed together with all of its contents             
	     * @return    <code></code>true</code> iff removal was successful
	     * @throws FTPAccessException if any errors occur
	     */
		public boolean removePathname(String remoteParentPath,
									  String remoteFilename) throws FTPAccessException {
	        
	        if (!isConnected) {
	            throw new FTPAccessException("NOT connected to FTP server.");
	        }
	        if (!ftpClient.isConnected()) {
	            // if connection expired, then
	            //  a) signal it and 
	            //  b) update internal isConnected flag
	            isConnected = false;
	            throw new FTPAccessException("Connection to FTP server expired. Please reconnect");
	        }
	        
	        boolean result = false;
	        try {
	    
	            String[] filenames = null;
	            FTPFile[] results = null; 
	            File remotePathname = new File(remoteParentPath, remoteFilename);
	            
	            if (remoteParentPath != null) {
	                filenames = ftpClient.listNames(remotePathname.getParentFile().getPath());
	                results = ftpClient.listFiles(remotePathname.getParentFile().getPath());
	            } else {
	                filenames = ftpClient.listNames();
	                results = ftpClient.listFiles();
	            }
	         
	            // Check list consistency (some FTP directory entries could be neither 
	            // files nor directories; this can occurr for example with links, but in 
	            // this case we don't have the ability to work with them)  
	            int detectedFileEntries = (filenames != null) ? filenames.length : 0;
	            int parsedFileEntries = (results != null) ? results.length : 0;
	            if (detectedFileEntries != parsedFileEntries) {
	                // some files could be unparseable: we don't know if they're VFSs or not
	                logger.warn("Some of all of the detected file entries couldn't be parsed: file types for those entries might NOT be available");
	            }
	            
	            // The lookup works as in downloadPathname: remoteFilename must be a bare name, and
	            // an empty parent listing is reported as 'cannot retrieve'.
	            if ((results != null) && (results.length > 0)) {
	                
	                FTPFile matchingFTPFile = null;
	                for (int i = 0; i < results.length; i++) { 
	                    if (results[i] != null) {
	                        if (results[i].getName().equals(remoteFilename)) {
	                            matchingFTPFile = results[i];
	                            break; // exit for
	                        }
	                    }
	                }
	                
	                if (matchingFTPFile != null) {
	                    
	                    if (matchingFTPFile.isFile()) {
	                        logger.debug("Remote pathname " + remotePathname.getPath() + " points to a FILE");
	                        result = this.removeFile(remoteParentPath, remoteFilename);
	                    } else if (matchingFTPFile.isDirectory()) {
	                        logger.debug("Remote pathname " + remotePathname.getPath() + " points to a DIRECTORY");
	                        // A directory is removed together with all its contents, recursively.
	                        result = this.removeDirectory(remotePathname.getPath());
	                    } else {
	                        throw new FTPAccessException("Remote pathname " + remotePathname.getPath() + " points to an item which is NEITHER a file NOR a directory");
	                    }    
	                    
	                } else {
	                    throw new FTPAccessException("Target item for pathname " + remotePathname.getPath() + " not found on the remote FTP filesystem");
	                }
	                
	            } else {
	                throw new FTPAccessException("Cannot retrieve FTP informations for remote pathname " + remotePathname.getPath());
	            }
	            
	        } catch (FTPAccessException exc) {
	            throw exc;
	        } catch (Exception exc) {
	            throw new FTPAccessException("Remote pathname delete error: " + exc, exc);
	        }
	        
	        return result;
	    }
	    
	    /**
	     * Deletes <strong>all</strong> the files/directories whose names matches the
	     * specified filename pattern from the specified remote directory. 
	     * @param remoteDirectory    the absolute pathname of the remote remoteDirectory which will be scanned
	     *                             for files/directories to be deleted
	     * @param filenamePattern    a regexp-like pattern which will be matched against remote file/directory names
	     * @param fileTypeFilterID    indicates which type of remote files system entries have to be removed. The value 
	     *                             of this parameter must be one of <code>FILES_ONLY</code>,
	     *                            <code>DIRECTORIES_ONLY</code> and <code>FILES_AND_DIRECTORIES</code>
	     * @return                    <code></code>true</code> iff removal was successful
	     * @throws FTPAccessException if any errors occur (remote remoteDirectory not found, protocol errors and so on)
	     */                                
		public boolean removeMatchingFiles(String remoteDirectory, 
                                           final Pattern filenamePattern, 
                                           final int fileTypeFilterID) throws FTPAccessException {
	        
	        if (!isConnected) {
	            throw new FTPAccessException("NOT connected to FTP server.");
	        }
	        if (!ftpClient.isConnected()) {
	            // if connection expired, then
	            //  a) signal it and 
	            //  b) update internal isConnected flag
	            isConnected = false;
	            throw new FTPAccessException("Connection to FTP server expired. Please reconnect");
	        }
	        
	        // Starts true, so a directory whose entries all fail the filter reports success.
	        boolean result = true;
	        try {
	    
	            String[] filenames = null;
	            FTPFile[] results = null; 
	            
	            if (remoteDirectory != null) {
	                filenames = ftpClient.listNames(remoteDirectory);
	                results = ftpClient.listFiles(remoteDirectory);
	            } else {
	                filenames = ftpClient.listNames();
	                results = ftpClient.listFiles();
	            }
	        
	            // Check list consistency (some FTP directory entries could be neither 
	            // files nor directories; this can occurr for example with links, but in 
	            // this case we don't have the ability to work with them)  
	            int detectedFileEntries = (filenames != null) ? filenames.length : 0;
	            int parsedFileEntries = (results != null) ? results.length : 0;
	            if (detectedFileEntries != parsedFileEntries) {
	                // some files could be unparseable: we don't know if they're VFSs or not
	                logger.warn("Some of all of the detected file entries couldn't be parsed: file types for those entries might NOT be available");
	            }
	
	            if ((results == null) || (results.length <= 0)) {
	                throw new FTPAccessException("Cannot retrieve FTP informations for " + ((remoteDirectory != null) 
	                    ? "remote pathname " + remoteDirectory : "current working directory"));
	            }
	                
	            for (int i = 0; i < results.length; i++) { 
	                FTPFile currFTPFile = results[i];
	                boolean fileTypeMatches = false;
	                boolean nameMatches = false;
	                
	                if (currFTPFile != null) {
	                    boolean isFile = (!currFTPFile.isDirectory()); // yes this, in theory, will also consider links as files :(
	                    fileTypeMatches = (
	                        (fileTypeFilterID == FTPAccess.FILES_AND_DIRECTORIES) || 
	                        ((fileTypeFilterID == FTPAccess.FILES_ONLY) && (isFile)) ||
	                        ((fileTypeFilterID == FTPAccess.DIRECTORIES_ONLY) && (!isFile))         
	                    );
	                    if (fileTypeMatches) { 
	                        if (filenamePattern != null) {
	                            // if name-based filtering is desired, then we apply it
	                            Matcher m = filenamePattern.matcher(currFTPFile.getName());
	                            nameMatches = m.matches();
	                        } else {
	                            // if no name-based filtering is desired, then per definition
	                            // name filter is satisfied
	                            nameMatches = true;
	                        }
	                    }
	                }
	                
	                // A matching directory is removed recursively with all its contents. The
	                // pattern is applied only to names directly in remoteDirectory, not to
	                // anything below them.
	                if (fileTypeMatches && nameMatches) {
	                    if (!isPlainEntryName(currFTPFile.getName())) {
	                        logger.warn("Skipping remote file entry with unusable name: " + currFTPFile.getName());
	                        continue;
	                    }
	                    boolean partialResult = true;
	                    // Links and other entries that are neither files nor directories are
	                    // skipped and count as success.
	                    if (currFTPFile.isFile()) {
	                        partialResult = this.removeFile(remoteDirectory, currFTPFile.getName());
	                    } else if (currFTPFile.isDirectory()) {
	                        File fullPathname = new File(remoteDirectory, currFTPFile.getName());
	                        partialResult = this.removeDirectory(fullPathname.getPath());
	                    }
	                    // A failed removal does not stop the loop; the remaining matches are still
	                    // removed.
	                    result = (result && partialResult);
	                }
	            } // for i
	            
	        } catch (FTPAccessException exc) {
	            throw exc;
	        } catch (Exception exc) {
	            throw new FTPAccessException("FTP directory scan error: " + exc, exc);
	        }
	        
	        return result;
	        
	    }
	    
	    /**
		 * Renames a single file.
		 * @param remoteDirectory	the absolute pathname of the remote remoteDirectory which contains the 
		 * 							file which must be renamed. This parameter can be set to 
		 * 							<code>null</code>, in order to indicate that <code>oldRemoteFilename</code> 
		 * 							is expressed with a path relative to current working directory on the remote host
		 * @param oldRemoteFilename	the existing name of the file to rename (either absolute pathname or
		 * 							relative to <code>remoteDirectory</code>)
		 * @param newRemoteFilename	the new name of the file to rename 
	     * @return                    <code></code>true</code> iff renaming was successful
		 * @throws FTPAccessException if any errors occur (remote file not found, protocol errors and so on)
		 */
		public boolean renameFile(String remoteDirectory, 
							      String oldRemoteFilename, 
							      String newRemoteFilename) throws FTPAccessException {
	        
	        if (!isConnected) {
	            throw new FTPAccessException("NOT connected to FTP server.");
	        }
	        if (!ftpClient.isConnected()) {
	            // if connection expired, then
	            //  a) signal it and 
	            //  b) update internal isConnected flag
	            isConnected = false;
	            throw new FTPAccessException("Connection to FTP server expired. Please reconnect");
	        }
	
	        int reply = 0;
	        boolean result = false;
	        String originalWD = null;
	        
	        try {
	            logger.debug("Renaming remote file " + oldRemoteFilename + 
	                ((remoteDirectory != null) ? " in remote directory " + remoteDirectory : " in current remote working directory") + 
	                " to " + newRemoteFilename + "...");
	            
	            if (remoteDirectory != null) {
	                originalWD = ftpClient.printWorkingDirectory();
	                this.changeWorkingDirectory(remoteDirectory);
	            }
	        
	            // The server resolves both names relative to the directory changed to above.
	            ftpClient.rename(oldRemoteFilename, newRemoteFilename);
	            reply = ftpClient.getReplyCode();
	            // The reply code belongs to the last rename command sent. A refusal returns false
	            // instead of throwing; I/O errors throw.
	            if (FTPReply.isPositiveCompletion(reply)) {
	                logger.debug("Remote file " + oldRemoteFilename + " renamed to " + newRemoteFilename + ".");
	                result = true;    
	            } else {
	                logger.warn("FTP Server NEGATIVE response: ");
	                this.logServerReply(Priority.WARN);
	            }
	        } catch (IOException exc) {
	            throw new FTPAccessException("I/O error: " + exc.toString());
	        } catch (Exception exc) {
	            // This handler also catches an FTPAccessException from the directory change and
	            // rethrows it with a 'Generic error' prefix.
	            throw new FTPAccessException("Generic error: " + exc.toString());
	        } finally {
	            if (originalWD != null) {
	                this.changeWorkingDirectory(originalWD);
	            }
	        }
	        
	        return result;
	    }
	    
	    /**
		 * Renames a single directory and everything it contains.
		 * @param remoteParentDirectory	the absolute pathname of the remote remoteDirectory which contains the 
		 * 								remoteDirectory which must be renamed
		 * @param oldRemoteDirectoryName	the existing name of the remoteDirectory to rename (either absolute pathname or
		 * 									relative to <code>remoteParentDirectory</code>)
		 * @param newRemoteDirectoryName	the new name of the file to rename (either absolute pathname or
		 * 									relative to <code>remoteParentDirectory</code>)
	     * @return                    <code></code>true</code> iff renaming was successful
		 * @throws FTPAccessException if any errors occur
		 */
		public boolean renameDirectory(String remoteParentDirectory, 
								       String oldRemoteDirectoryName,
								       String newRemoteDirectoryName) throws FTPAccessException {
	        
	        if (!isConnected) {
	            throw new FTPAccessException("NOT connected to FTP server.");
	        }
	        if (!ftpClient.isConnected()) {
	            // if connection expired, then
	            //  a) signal it and 
	            //  b) update internal isConnected flag
	            isConnected = false;
	            throw new FTPAccessException("Connection to FTP server expired. Please reconnect");
	        }
	
	        int reply = 0;
	        boolean result = false;
	        String originalWD = null;
	        
	        try {
	            if (remoteParentDirectory != null) {
	                originalWD = ftpClient.printWorkingDirectory();
	                this.changeWorkingDirectory(remoteParentDirectory);
	            }
	        
	            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
	            ftpClient.rename(oldRemoteDirectoryName, newRemoteDirectoryName);
	
	            reply = ftpClient.getReplyCode();
	            if (FTPReply.isPositiveCompletion(reply)) {
	                logger.debug("Remote directory " + oldRemoteDirectoryName + " renamed to " + newRemoteDirectoryName + ".");
	                result = true;    
	            } else {
	                logger.warn("FTP Server NEGATIVE response: ");
	                this.logServerReply(Priority.WARN);
	            }
	        } catch (IOException exc) {
	            throw new FTPAccessException("I/O error: " + exc.toString());
	        } catch (Exception exc) {
	            throw new FTPAccessException("Generic error: " + exc.toString());
	        } finally {
	            if (originalWD != null) {
	                this.changeWorkingDirectory(originalWD);
	            }
	        }
	        
	        return result;
	    }
	    
	    /**
	     * Renames a file or an entire directory.
	     * @param remoteParentPath    either the absolute pathname or an absolute path fragment for a remote file which has to be
	     *                             renamed or a remote file's parent directory. This fragment will be joined with 
	     *                             <code>oldRemoteFilename</code>
	     * @param oldRemoteFilename    the existing name of the file or directory to rename
	     * @param newRemoteFilename    the new name of the file to rename
	     * @exception    FTPAccessException    if any errors occur
	     * @return    <code></code>true</code> iff renaming was successful
	     */
		public boolean renamePathname(String remoteParentPath,
	        						  String oldRemoteFilename,
	        						  String newRemoteFilename) throws FTPAccessException {
	        
	        if (!isConnected) {
	            throw new FTPAccessException("NOT connected to FTP server.");
	        }
	        if (!ftpClient.isConnected()) {
	            // if connection expired, then
	            //  a) signal it and 
	            //  b) update internal isConnected flag
	            isConnected = false;
	            throw new FTPAccessException("Connection to FTP server expired. Please reconnect");
	        }
	
	        boolean result = false;
	
	        try {
	    
	            String[] filenames = null;
	            FTPFile[] results = null; 
	            File remotePathname = new File(remoteParentPath, oldRemoteFilename);
	            
	            if (remoteParentPath != null) {
	                filenames = ftpClient.listNames(remotePathname.getParentFile().getPath());
	                results = ftpClient.listFiles(remotePathname.getParentFile().getPath());
	            } else {
	                filenames = ftpClient.listNames();
	                results = ftpClient.listFiles();
	            }
	         
	            // Check list consistency (some FTP directory entries could be neither 
	            // files nor directories; this can occurr for example with links, but in 
	            // this case we don't have the ability to work with them)  
	            int detectedFileEntries = (filenames != null) ? filenames.length : 0;
	            int parsedFileEntries = (results != null) ? results.length : 0;
	            if (detectedFileEntries != parsedFileEntries) {
	                // some files could be unparseable: we don't know if they're VFSs or not
	                logger.warn("Some of all of the detected file entries couldn't be parsed: file types for those entries might NOT be available");
	            }
	            
	            if ((results != null) && (results.length > 0)) {
	                
	                FTPFile matchingFTPFile = null;
	                for (int i = 0; i < results.length; i++) { 
	                    if (results[i] != null) {
	                        if (results[i].getName().equals(oldRemoteFilename)) {
	                            matchingFTPFile = results[i];
	                            break; // exit for
	                        }
	                    }
	                }
	                
	                if (matchingFTPFile != null) {
	                    
	                    if (matchingFTPFile.isFile()) {
	                        logger.debug("Remote pathname " + remotePathname.getPath() + " points to a FILE");
	                        result = this.renameFile(remoteParentPath, oldRemoteFilename, newRemoteFilename);
	                    } else if (matchingFTPFile.isDirectory()) {
	                        logger.debug("Remote pathname " + remotePathname.getPath() + " points to a DIRECTORY");
	                        // Directories are also renamed by parent and name, so both branches
	                        // resolve names relative to remoteParentPath.
	                        result = this.renameDirectory(remoteParentPath, oldRemoteFilename, newRemoteFilename);
	                    } else {
	                        throw new FTPAccessException("Remote pathname " + remotePathname.getPath() + " points to an item which is NEITHER a file NOR a directory");
	                    }    
	                    
	                } else {
	                    throw new FTPAccessException("Target item for pathname " + remotePathname.getPath() + " not found on the remote FTP filesystem");
	                }
	                
	            } else {
	                throw new FTPAccessException("Cannot retrieve FTP informations for remote pathname " + remotePathname.getPath());
	            }
	
	        } catch (FTPAccessException exc) {
	            throw exc;
	        } catch (Exception exc) {
	            throw new FTPAccessException("Remote pathname delete error: " + exc, exc);
	        }
	        
	        return result;
	    }
		
		/**
		 * Creates a single directory onto the remote file system.
		 * @param remoteParentDirectory	the remote remoteDirectory that will contain the directory which has to be created
		 * @param remoteDirectory	the name of the remoteDirectory which has to be created (either absolute pathname or
		 * 							relative to <code>remoteParentDirectorey</code>)
	     * @return                    <code></code>true</code> iff the requested directory creation succeed
		 * @throws FTPAccessException if any errors occur
		 */
		public boolean createDirectory(String remoteParentDirectory, 
								       String remoteDirectory) throws FTPAccessException {
			
	        if (!isConnected) {
	            throw new FTPAccessException("NOT connected to FTP server.");
	        }
	        if (!ftpClient.isConnected()) {
	            // if connection expired, then
	            //  a) signal it and 
	            //  b) update internal isConnected flag
	            isConnected = false;
	            throw new FTPAccessException("Connection to FTP server expired. Please reconnect");
	        }
	    
	        int reply = 0;
	        boolean result = false;
	        String originalWD = null;

	        try {
	        	if (remoteParentDirectory != null) {
	        		originalWD = ftpClient.printWorkingDirectory();
		        	this.changeWorkingDirectory(remoteParentDirectory);
	        	}
	        	// A refused MKD, for example for a name that already exists, returns false rather
	        	// than throwing.
	        	ftpClient.makeDirectory(remoteDirectory);
                logger.debug("Remote directory " + remoteDirectory + " created into " + ftpClient.printWorkingDirectory());
                reply = ftpClient.getReplyCode();
                if (FTPReply.isPositiveCompletion(reply)) {
                    logger.debug("Remote directory " + remoteDirectory + " created");
                    result = true;
                } else {
                    logger.warn("Could not create remote directory " + remoteDirectory + " (FTP Server NEGATIVE response):");
                    this.logServerReply(Priority.WARN);
                }
            } catch (IOException exc) {
    			throw new FTPAccessException("I/O error: " + exc.toString());
    		} catch (Exception exc) {
    			throw new FTPAccessException("Generic error: " + exc.toString());
            } finally {
                if (originalWD != null) {
                    this.changeWorkingDirectory(originalWD);
                }
            }
            
            return result;
	    }
	
	    /**
	     * Core of every download; the caller owns output and must close it. With maintainCurrentWD
	     * true and a non-null remoteDirectory, the client stays in remoteDirectory afterwards. The
	     * recursive directory download passes a null directory for files, so it never changes
	     * directory here.
	     */
	    protected boolean i_downloadFileToBinaryStream(String remoteDirectory, 
													   String remoteFilename, 
													   OutputStream output,
													   boolean maintainCurrentWD) throws FTPAccessException {
	        
	        if (!isConnected) {
	            throw new FTPAccessException("NOT connected to FTP server.");
	        }
	        if (!ftpClient.isConnected()) {
	            // if connection expired, then
	            //  a) signal it and 
	            //  b) update internal isConnected flag
	            isConnected = false;
	            throw new FTPAccessException("Connection to FTP server expired. Please reconnect");
	        }
	
	        boolean result = false;
	        String originalWD = null;
	        
	        try {
	            logger.debug("Downloading remote file " + remoteFilename + " from " + 
	                ((remoteDirectory != null) ? "remote directory " + remoteDirectory : "current remote working directory") + "...");
	            
	            if (remoteDirectory != null) {
	                originalWD = ftpClient.printWorkingDirectory();
	                this.changeWorkingDirectory(remoteDirectory);
	            }
	        
	            // The transfer type is session state and is ASCII by default in FTP. Setting
	            // binary before every transfer keeps the bytes unchanged instead of translating
	            // line endings.
	            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
	            // The stream is written but not closed. The reply code checked below tells whether
	            // the server completed the transfer.
	            ftpClient.retrieveFile(remoteFilename, output);
	            
	            int reply = ftpClient.getReplyCode();
	            if (FTPReply.isPositiveCompletion(reply)) {
	                logger.debug("Download successful");
	                result = true;
	            } else {
	                logger.warn("FTP Server NEGATIVE response: ");
	                this.logServerReply(Priority.WARN);
	            }
	        } catch (FTPAccessException exc) {
	            throw exc;
	        } catch (IOException exc) {
	            throw new FTPAccessException("I/O error: " + exc.toString());
	        } catch (Exception exc) {
	            throw new FTPAccessException("Generic error: " + exc.toString());
	        } finally {
	            if (originalWD != null) {
	                // With maintainCurrentWD true, the client is left in remoteDirectory on
	                // success and on failure alike.
	                if (!maintainCurrentWD) {
	                    this.changeWorkingDirectory(originalWD);
	                }
	            }
	        }
	        
	        return result;
	    }
	
	    protected boolean i_downloadFile(String remoteDirectory, 
										 String remoteFilename, 
										 String localDirectory, 
										 String localFilename,
										 boolean maintainCurrentWD) throws FTPAccessException {
	        
	    	boolean noErrors = true;
	        OutputStream output = null;
	        File localPathname = null;
	        try {
	            // A null localFilename keeps the remote name. For example, localDirectory /tmp/in
	            // and remoteFilename a.txt give /tmp/in/a.txt.
	            localPathname = new File(localDirectory, (localFilename != null) ? localFilename : remoteFilename);
	            // The joined path must be absolute, so a null or relative localDirectory is
	            // rejected before any local file is created.
	            if (!localPathname.isAbsolute()) {
	                throw new FTPAccessException("Local pathname (" + localPathname + ") is NOT absolute.");
	            }
	            logger.debug("Saving to " + localPathname);
	            
	            // Opening the stream creates or truncates the local file before the download
	            // starts. A failed download therefore leaves an empty or partial file at that
	            // path.
	            output = new FileOutputStream(localPathname);
	            return this.i_downloadFileToBinaryStream(
					remoteDirectory, 
					remoteFilename,
					output, 
					maintainCurrentWD
				);
	            
	        } catch (FTPAccessException exc) {
				noErrors = false;
				throw exc; 
	        } catch (IOException exc) {
				noErrors = false;
				throw new FTPAccessException("I/O error: " + exc.toString());
	        } catch (Exception exc) {
				noErrors = false;
				throw new FTPAccessException("Generic error: " + exc.toString());
	        } finally {
				if (noErrors) {
					logger.debug("Remote file " + remoteFilename + " saved to " + localPathname);
				}
	            // The local file is closed here whether the download succeeded, returned false or
	            // threw.
	            if (output != null) {
	            	try {
	            		output.close();
	            	} catch (IOException exc) {
	            		logger.warn("Error while closing local file output stream");
	            	}
	            }
	        }
	    }
	
	    /**
	     * Downloads the tree under remoteDirectory depth first. Each call changes into its
	     * directory on entry and sends CDUP on the normal exit path. A recursive call therefore
	     * returns with the client back in the parent directory, and the parent loop can keep using
	     * bare entry names.
	     */
	    protected boolean i_downloadDirectory(String remoteDirectory, 
									          String localParentDirectory, 
									          String localDirectory,
									          boolean maintainCurrentWD) throws FTPAccessException {
		
	        if (!isConnected) {
	            throw new FTPAccessException("NOT connected to FTP server.");
	        }
	        if (!ftpClient.isConnected()) {
	            // if connection expired, then
	            //  a) signal it and 
	            //  b) update internal isConnected flag
	            isConnected = false;
	            throw new FTPAccessException("Connection to FTP server expired. Please reconnect");
	        }
	
	        boolean result = false;
	        String originalWD = null;
		
	        try {
				boolean entriesOk = true;
				// The starting directory is recorded in every call. A top-level call
				// (maintainCurrentWD false) therefore restores it even after a failure deep in the
				// recursion, when the CDUP steps were skipped.
				originalWD = ftpClient.printWorkingDirectory();
				this.changeWorkingDirectory(remoteDirectory);
				
	            // The absolute name reported by the server is kept for log messages, since
	            // remoteDirectory may be a bare name in recursive calls.
	            String currentlyDownloading = ftpClient.printWorkingDirectory();
	            
	            // With no local name, the last component of the remote path is used. For example,
	            // /data/in becomes in, created under localParentDirectory.
	            if (localDirectory == null) {
	                File remoteDirectoryObj = new File(remoteDirectory);
	                localDirectory = remoteDirectoryObj.getName();
	            }
	            File localDirectoryObj = new File(localParentDirectory, localDirectory);
	            if (!localDirectoryObj.exists()) {
	                // mkdir creates one level only, so localParentDirectory must already exist. An
	                // existing local directory is reused, and files in it with the same names are
	                // overwritten.
	                if (!localDirectoryObj.mkdir()) {
	                    throw new FTPAccessException("Cannot create local directory " + localDirectoryObj.getAbsolutePath());
	                } else {
	                    logger.debug("Local directory " + localDirectoryObj.getAbsolutePath() + " created");
	                }
	            }
	
	            // Check the number of entries we should detect into current remote directory
	            String[] filenames = ftpClient.listNames();
	            int detectedFileEntries = (filenames != null) ? filenames.length : 0;
	            logger.debug(detectedFileEntries + " file entr" + ((detectedFileEntries == 1) ? "y" : "ies") + " DETECTED into current remote working directory");
	            
	            // Try to list remoteDirectory contents with detailed file informations (statuses and so on)
	            FTPFile[] results = ftpClient.listFiles();
	            int parsedFileEntries = (results != null) ? results.length : 0;
	            logger.debug(parsedFileEntries + " file entr" + ((parsedFileEntries == 1) ? "y" : "ies") + " PARSED into current remote working directory");
	            
	            // Check list consistency (some FTP directory entries could be neither 
	            // files nor directories; this can occurr for example with links, but in 
	            // this case we don't have the ability to work with them)  
	            if (detectedFileEntries != parsedFileEntries) {
	                // some files could be unparseable: we don't know if they're VFSs or not
	                logger.warn("Some of all of the detected file entries couldn't be parsed, recursive delete may fail");
	            }
	
	            if (results != null) {
	                boolean partialResult = true;
	                for (int i = 0; i < results.length; i++) {
	                    FTPFile currFTPFile = results[i];
	                    if (currFTPFile != null) {
	                        // Names such as '.' or '..', which some servers list, would make the
	                        // recursion revisit the same or the parent directory. Names holding
	                        // separators could place files outside localDirectoryObj. Such entries
	                        // are skipped with a warning.
	                        if (!isPlainEntryName(currFTPFile.getName())) {
	                            logger.warn("Skipping remote file entry with unusable name: " + currFTPFile.getName());
	                            continue;
	                        }
	                        partialResult = true;
	                        if (currFTPFile.isDirectory()) {                
	                            // A child directory is entered by its bare name, relative to the
	                            // directory entered above. Its own CDUP brings the client back
	                            // here.
	                            partialResult = this.i_downloadDirectory(
	                                currFTPFile.getName(), 
	                                localDirectoryObj.getAbsolutePath(), 
	                                null,
	                                true // don't restore the working directory
	                            );    
	                        } else {
	                            // A null remote directory means no directory change. The file is
	                            // read from the current working directory, which is this
	                            // directory.
	                            partialResult = this.i_downloadFile(
	                                null, 
	                                currFTPFile.getName(), 
	                                localDirectoryObj.getAbsolutePath(), 
	                                null,
	                                true // don't restore the working directory
	                            );
	                        }
	                        // The first failed entry stops the loop; the remaining entries of this
	                        // directory are not downloaded.
	                        if (!partialResult) {
	                            entriesOk = false;
	                            break; // exit for
	                        }
	                    } else {
	                        logger.debug("Remote file entry NULL");
	                    }
	                } // end for i
	            } // end if results
	            
				// go back to the parent remote directory
				ftpClient.changeToParentDirectory();
	            
	            // The result is decided by the entries above and the reply to the CDUP.
	            int reply = ftpClient.getReplyCode();
	            if (FTPReply.isPositiveCompletion(reply)) {
	                logger.debug("Remote directory " + currentlyDownloading + " downloaded");
					result = entriesOk;
				} else {
	                logger.warn("Could not download remote directory " + currentlyDownloading + " (FTP Server NEGATIVE response):");
	                this.logServerReply(Priority.WARN);
	            }
				
			} catch (FTPAccessException exc) {
				throw exc;	
	        } catch (IOException exc) {
				throw new FTPAccessException("I/O error: " + exc.toString());
	        } catch (Exception exc) {
				throw new FTPAccessException("Generic error: " + exc.toString());
	        } finally {
	            if (originalWD != null) {
	                if (!maintainCurrentWD) {
	                    this.changeWorkingDirectory(originalWD);
	                }
	            }    
	        }
	        
	        return result;
	    }
	
	    /**
	     * Core of every upload; the caller owns input and must close it. With maintainCurrentWD
	     * true and a non-null remoteDirectory, the client stays in remoteDirectory afterwards.
	     */
	    protected boolean i_uploadBinaryStream(InputStream input, 
											   String remoteDirectory, 
											   String remoteFilename, 
											   boolean maintainCurrentWD) throws FTPAccessException {
	        
	        if (!isConnected) {
	            throw new FTPAccessException("NOT connected to FTP server.");
	        }
	        if (!ftpClient.isConnected()) {
	            // if connection expired, then
	            //  a) signal it and 
	            //  b) update internal isConnected flag
	            isConnected = false;
	            throw new FTPAccessException("Connection to FTP server expired. Please reconnect");
	        }
	        
	        boolean result = false;
	        String originalWD = null;
	        
	        try {
	            
	            logger.debug("Creating remote file " + remoteFilename + ((remoteDirectory != null) ? 
					" within remote directory " + remoteDirectory : " within current remote working directory") + "...");
	            
	            if (remoteDirectory != null) {
	                originalWD = ftpClient.printWorkingDirectory();
	                this.changeWorkingDirectory(remoteDirectory);
	            }
	        
	            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
	            // STOR replaces a remote file of the same name. The stream is read but not closed
	            // here.
	            ftpClient.storeFile(remoteFilename, input);
	            
	            int reply = ftpClient.getReplyCode();
	            if (FTPReply.isPositiveCompletion(reply)) {
					logger.debug("Upload successful");
					result = true;
				} else {
	                logger.warn("FTP Server NEGATIVE response: ");
	                this.logServerReply(Priority.WARN);
	            }
	        } catch (FTPAccessException exc) {
	            throw exc;
	        } catch (IOException exc) {
	            throw new FTPAccessException("I/O error: " + exc.toString());
	        } catch (Exception exc) {
	            throw new FTPAccessException("Generic error: " + exc.toString());
	        } finally {
	            if (originalWD != null) {
	                if (!maintainCurrentWD) {
	                    this.changeWorkingDirectory(originalWD);
	                }    
	            }    
	        }
	        
	        return result;
	    }
	
	    protected boolean i_uploadFile(String localDirectory, 
									   String localFilename, 
									   String remoteDirectory, 
									   String remoteFilename,
									   boolean maintainCurrentWD) throws FTPAccessException {
	        
	        FileInputStream input = null;
	        try {
	            File localPathname = new File(localDirectory, localFilename);
	            // The joined path must be absolute. A relative or null localDirectory is rejected
	            // before any remote command is sent.
	            if (!localPathname.isAbsolute()) {
	                throw new FTPAccessException("Local pathname (" + localPathname + ") is NOT absolute.");
	            }
	            logger.debug("Uploading local file " + localPathname + "...");
	            
	            // The local file is opened before the connection checks in i_uploadBinaryStream. A
	            // missing local file therefore fails with an I/O error even when not connected.
	            input = new FileInputStream(localPathname);
	            if (remoteFilename != null) {
	                logger.debug("Renaming remote file to " + remoteFilename);
	            }
	            // A null remoteFilename keeps the local name on the server.
	            return this.i_uploadBinaryStream(
			    	input, 
			    	remoteDirectory, 
			    	(remoteFilename != null) ? remoteFilename : localFilename,
					maintainCurrentWD
				);
	            
	        } catch (FTPAccessException exc) {
				throw exc;
	        } catch (IOException exc) {
				throw new FTPAccessException("I/O error: " + exc.toString());
	        } catch (Exception exc) {
				throw new FTPAccessException("Generic error: " + exc.toString());
	        } finally {
	            if (input != null) {
	            	try {
	            		input.close();
	            	} catch (IOException exc) {
	            		logger.warn("Error while closing local file input stream");
	            	}
	            }
	        }
	    }
	
	    /**
	     * Uploads the tree under localDirectory depth first. Each call creates its remote
	     * directory, enters it and sends CDUP at the end, so recursive calls return to the parent
	     * directory. Recursive calls pass null for both remote arguments: the child is created
	     * under the current directory, named after the local directory, and no starting directory
	     * is recorded for it.
	     */
	    protected boolean i_uploadDirectory(String localDirectory, 
									        String remoteParentDirectory, 
									        String remoteDirectory,
									        boolean maintainCurrentWD) throws FTPAccessException {
	        
	        if (!isConnected) {
	            throw new FTPAccessException("NOT connected to FTP server.");
	        }
	        if (!ftpClient.isConnected()) {
	            // if connection expired, then
	            //  a) signal it and 
	            //  b) update internal isConnected flag
	            isConnected = false;
	            throw new FTPAccessException("Connection to FTP server expired. Please reconnect");
	        }
	    
	        boolean result = false;
	        String originalWD = null;
	        
	        try {
	            boolean entriesOk = true;
	            File localDirectoryObj = new File(localDirectory);
	            // Only a top-level call with a parent directory records the starting directory.
	            // With a null parent the method relies on its CDUP alone to return.
	            if (remoteParentDirectory != null) {
	                originalWD = ftpClient.printWorkingDirectory();
					this.changeWorkingDirectory(remoteParentDirectory);
	            }
            	// With no remote name, the local directory's last path component is used; for
            	// example, /tmp/out/batch becomes batch.
            	if (remoteDirectory == null) {
            	    remoteDirectory = localDirectoryObj.getName();
            	}
            	
	            // The MKD reply is not checked, so an existing remote directory of that name is
	            // entered and reused. If the directory neither existed nor could be created, the
	            // directory change below throws.
	            ftpClient.makeDirectory(remoteDirectory);
	            logger.debug("Remote directory " + remoteDirectory + " created into " + ftpClient.printWorkingDirectory());
	            this.changeWorkingDirectory(remoteDirectory);
	            
	            boolean partialResult;
	            // Both files and subdirectories are uploaded; no filter applies below the top
	            // level.
	            File[] localFiles = localDirectoryObj.listFiles();
	            for (int i = 0; i < localFiles.length; i++) { 
	                File currLocalFile = localFiles[i];
	                partialResult = true;
	                if (currLocalFile.isDirectory()) {
	                    partialResult = this.i_uploadDirectory(
	                        currLocalFile.getAbsolutePath(), 
	                        null, 
	                        null,
							true // don't restore the working directory
	                    );    
	                } else {
	                    partialResult = this.i_uploadFile(
	                        localDirectoryObj.getAbsolutePath(), 
	                        currLocalFile.getName(), 
	                        null, 
	                        null,
							true // don't restore the working directory
	                    );
	                }
	                // The first failed entry stops the loop; the remaining local entries are not
	                // uploaded.
	                if (!partialResult) {
	                    entriesOk = false;
	                    break; // exit for
	                }
	            } // end for i
	            
				// go back to the parent remote directory
				ftpClient.changeToParentDirectory();

	            // The result is decided by the entries above and the reply to the CDUP.
	            int reply = ftpClient.getReplyCode();
                if (FTPReply.isPositiveCompletion(reply)) {
                    logger.debug("Local directory " + localDirectory + " uploaded"); 
                    result = entriesOk;
                } else {
                    logger.warn("Could not upload local directory " + localDirectory + " (FTP Server NEGATIVE response):");
                    this.logServerReply(Priority.WARN);
                }
            } catch (IOException exc) {
    			throw new FTPAccessException("I/O error: " + exc.toString());
    		} catch (Exception exc) {
    			throw new FTPAccessException("Generic error: " + exc.toString());
            } finally {
                if (originalWD != null) {
                    if (!maintainCurrentWD) {
                        this.changeWorkingDirectory(originalWD);
                    }
                }    
            }
            
            return result;
	    }
	
		/**
		 * Deletes one file. With maintainCurrentWD true and a non-null remoteDirectory, the client
		 * stays in remoteDirectory afterwards.
		 */
		protected boolean i_removeFile(String remoteDirectory, 
								       String remoteFilename,
									   boolean maintainCurrentWD) throws FTPAccessException {
	        
	        if (!isConnected) {
	            throw new FTPAccessException("NOT connected to FTP server.");
	        }
	        if (!ftpClient.isConnected()) {
	            // if connection expired, then
	            //  a) signal it and 
	            //  b) update internal isConnected flag
	            isConnected = false;
	            throw new FTPAccessException("Connection to FTP server expired. Please reconnect");
	        }
	        
	        boolean result = false;
	        String originalWD = null;
	        
	        try {
	            logger.debug("Deleting remote file " + remoteFilename + 
					((remoteDirectory != null) ? 
						" from remote directory " + remoteDirectory : 
						" from current remote working directory") + "..."
				);
	            
	            if (remoteDirectory != null) {
	                originalWD = ftpClient.printWorkingDirectory();
	                this.changeWorkingDirectory(remoteDirectory);
	            }
	            // A refused DELE returns false rather than throwing; only I/O and other errors
	            // throw.
	            ftpClient.deleteFile(remoteFilename);            
	            
	            int reply = ftpClient.getReplyCode();
	            if (FTPReply.isPositiveCompletion(reply)) {
	                logger.debug("Remote file " + remoteFilename + " deleted.");
	                result = true;
	            } else {
	                logger.warn("FTP Server NEGATIVE response: ");
	                this.logServerReply(Priority.WARN);
	            }
	        } catch (IOException exc) {
	            throw new FTPAccessException("I/O error: " + exc.toString());
	        } catch (Exception exc) {
	            throw new FTPAccessException("Generic error: " + exc.toString());
	        } finally {
	            if (originalWD != null) {
	                if (!maintainCurrentWD) {
	                    this.changeWorkingDirectory(originalWD);
	                }
	            }    
	        }
	        
	        return result;
	    }
	
	    /**
	     * Removes remoteDirectory with all its contents, depth first. Each call enters the
	     * directory, empties it, goes up with CDUP and then removes it by its last path component.
	     * Recursive calls pass bare names and rely on that CDUP to bring them back to their
	     * parent.
	     */
	    protected boolean i_removeDirectory(String remoteDirectory,
										    boolean maintainCurrentWD) throws FTPAccessException {
	        
	        if (!isConnected) {
	            throw new FTPAccessException("NOT connected to FTP server.");
	        }
	        if (!ftpClient.isConnected()) {
	            // if connection expired, then
	            //  a) signal it and 
	            //  b) update internal isConnected flag
	            isConnected = false;
	            throw new FTPAccessException("Connection to FTP server expired. Please reconnect");
	        }
	
	        boolean result = false;
	        String originalWD = null;
	        
	        try {
	    
	            File remoteDirFile = new File(remoteDirectory);
	            // Only the last path component is kept, because the final RMD is sent from the
	            // parent directory after CDUP. For example, /data/out/old gives old, which is
	            // removed once the client is back in /data/out.
	            String remoteDirectoryName = remoteDirFile.getName();
	
	            // Recorded in every call, but restored only by the top-level call with
	            // maintainCurrentWD false, including after a failure deep in the recursion.
	            originalWD = ftpClient.printWorkingDirectory();
				this.changeWorkingDirectory(remoteDirectory);
	            
	            String currentlyRemoving = ftpClient.printWorkingDirectory();
	            
	            // Check the number of entries we should detect into current remote directory
	            String[] filenames = ftpClient.listNames();
	            int detectedFileEntries = (filenames != null) ? filenames.length : 0;
	            logger.debug(detectedFileEntries + " file entr" + ((detectedFileEntries == 1) ? "y" : "ies") + " DETECTED into current remote working directory");
	            
	            // Try to list remoteDirectory contents with detailed file informations (statuses and so on)
	            FTPFile[] results = ftpClient.listFiles();
	            int parsedFileEntries = (results != null) ? results.length : 0;
	            logger.debug(parsedFileEntries + " file entr" + ((parsedFileEntries == 1) ? "y" : "ies") + " PARSED into current remote working directory");
	            
	            // Check list consistency (some FTP directory entries could be neither 
	            // files nor directories; this can occurr for example with links, but in 
	            // this case we don't have the ability to work with them)  
	            if (detectedFileEntries != parsedFileEntries) {
	                // some files could be unparseable: we don't know if they're VFSs or not
	                logger.warn("Some of all of the detected file entries couldn't be parsed, recursive delete may fail");
	            }
	
	            if (results != null) {
	                boolean partialResult = true;
	                for (int i = 0; i < results.length; i++) {
	                    FTPFile currFTPFile = results[i];
	                    if (currFTPFile != null) {
	                        if (!isPlainEntryName(currFTPFile.getName())) {
	                            logger.warn("Skipping remote file entry with unusable name: " + currFTPFile.getName());
	                            continue;
	                        }
	                        partialResult = true;
	                        if (currFTPFile.isDirectory()) {                
	                            // A subdirectory is entered by its bare name, relative to the
	                            // directory being emptied.
	                            partialResult = this.i_removeDirectory(
									currFTPFile.getName(),
									true // don't restore the working directory
								);    
	                        } else {
	                            partialResult = this.i_removeFile(
									null, 
									currFTPFile.getName(),
									true // don't restore the working directory
								);
	                        }
	                        // The first failed entry stops the loop, and the RMD below is still
	                        // attempted.
	                        if (!partialResult) {
	                            break; // exit for
	                        }
	                    } else {
	                        logger.debug("Remote file entry NULL");
	                    }
	                } // end for i
	            } // end if results
	            
	            // go back to the parent remote directory and remove the emptied directory
	            ftpClient.changeToParentDirectory();
	            // RMD is sent only after the contents have been removed above, since servers
	            // generally refuse to remove a directory that is not empty.
	            ftpClient.removeDirectory(remoteDirectoryName);
	
	            // The result is decided by the reply to the RMD.
	            int reply = ftpClient.getReplyCode();
	            if (FTPReply.isPositiveCompletion(reply)) {
	                logger.debug("Remote directory " + currentlyRemoving + " deleted"); 
	                result = true;
	            } else {
	                logger.warn("Could not delete remote directory " + currentlyRemoving + " (FTP Server NEGATIVE response):");
	                this.logServerReply(Priority.WARN);
	            }
	        } catch (IOException exc) {
	            throw new FTPAccessException("I/O error: " + exc.toString());
	        } catch (Exception exc) {
	            throw new FTPAccessException("Generic error: " + exc.toString());
	        } finally {
	            if (originalWD != null) {
	                if (!maintainCurrentWD) {
	                    this.changeWorkingDirectory(originalWD);
	                }
	            }    
	        }
	        
	        return result;
	    }
	
	    /**
	     * Every directory change in this class goes through here. A refused CWD throws instead of
	     * returning false, so an operation stops before it can read, write or delete in a
	     * directory other than the one requested.
	     */
	    protected void changeWorkingDirectory(String remoteDirectory) throws FTPAccessException {
	        
	        if (!isConnected) {
	            throw new FTPAccessException("NOT connected to FTP server.");
	        }
	        if (!ftpClient.isConnected()) {
	            // if connection expired, then
	            //  a) signal it and 
	            //  b) update internal isConnected flag
	            isConnected = false;
	            throw new FTPAccessException("Connection to FTP server expired. Please reconnect");
	        }
	        
	        logger.debug("Changing remote working directory to " + remoteDirectory + "...");
	        try {
	            ftpClient.changeWorkingDirectory(remoteDirectory);
	            int reply = ftpClient.getReplyCode();
	            if (!FTPReply.isPositiveCompletion(reply)) {
	                throw new FTPAccessException("FTP server refused remote working directory change: " + ftpClient.getReplyString());        
	            }
	            logger.debug("Current working directory is now: " + ftpClient.printWorkingDirectory());
	        } catch (FTPAccessException exc) {
	            throw exc;
	        } catch (IOException exc) {
	            throw new FTPAccessException("I/O error: " + exc.toString());
	        }
	    }
	
	    /**
	     * True only for a non-empty name that is not '.' or '..' and holds no '/', no '\\' and no
	     * local separator character. The download methods check this before joining a remote name
	     * onto a local path.
	     */
	    private static boolean isPlainEntryName(String name) {
	        return (name != null) && (name.length() > 0)
	            && !name.equals(".") && !name.equals("..")
	            && (name.indexOf('/') < 0) && (name.indexOf('\\') < 0)
	            && (name.indexOf(File.separatorChar) < 0);
	    }
	
	    /**
	     * Logs every line of a multi-line server reply at the given priority, each prefixed with
	     * [FTP].
	     */
	    protected void logServerReply(Priority prio) {
	        String[] ftpResponse = ftpClient.getReplyStrings();
	        for (int i = 0; i < ftpResponse.length; i++) {
	            logger.log(prio, "[FTP] " + ftpResponse[i]);
	        }
	    }
	    
	}
	
}
