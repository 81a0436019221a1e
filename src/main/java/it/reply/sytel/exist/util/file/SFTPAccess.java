package it.reply.sytel.exist.util.file;

import com.jscape.inet.sftp.Sftp;
import com.jscape.inet.sftp.SftpException;
import com.jscape.inet.sftp.SftpFile;
import com.jscape.inet.ssh.util.SshParameters;

import it.reply.sytel.exist.configuration.XMLConfig;
import it.reply.sytel.exist.configuration.XMLConfigException;
import it.reply.sytel.exist.log.EAILogger;

import java.io.File;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * SFTPAccess is an abstract class which represents uniform access to a
 * SFTP server. Apart from stating the primitives supported by SFTPAccess
 * objects, this class contains a set of instance / static methods which
 * implements services for the generic SFTPAccess object and the factory method
 * for creating concrete instances of the SFTPAccess class. Network
 * connectivity and file transfer services are based on the JScape
 * Sftp API.
 * 
 * @see FileInfo
 */

public abstract class SFTPAccess {

	// -- Class members --

	// Host address (domain name or IP address) of the SFTP server
	protected String hostname;

	// SFTP user used to login to the remote server
	protected String username;

	// Password for SFTP account
	protected String password;

	// Connection timeout
	protected int connectTimeout;

	// Data timeout
	protected int dataTimeout;

	// Logger
	private static final Logger logger = EAILogger.getLogger(SFTPAccess.class);

	// -- Factory Methods --

	/**
	 * Creates and initializes an instance of the SFTPAccess class.
	 * 
	 * @param configNode
	 *            the &lt;SFTPAccess&gt; tag that contains information about the
	 *            remote server to be accessed; must contain the following
	 *            attributes:
	 *            <p>
	 *            <li><code>hostname</code> (String): IP address or domain name
	 *            of the SFTP server.
	 *            <li><code>username</code> (String): encrypted username to log
	 *            in the SFTP server.
	 *            <li><code>password</code> (String): encrypted password for the
	 *            user account to log in the SFTP server.
	 *            <li><code>connectTimeout</code> (int): connection timeout
	 *            (optional).
	 *            <li><code>dataTimeout</code> (int): data timeout (optional).
	 * @return a reference to an SFTPAccess object instance.
	 * @throws SFTPAccessException
	 *             if the configuration is missing or invalid
	 */
	public static SFTPAccess createInstance(Node configNode)
			throws SFTPAccessException {
		// Always an SFTPAccessImpl. The SFTPAccess constructor is private, so only classes nested
		// in this file can extend it.
		SFTPAccess instance = new SFTPAccessImpl(configNode);
		return instance;
	}

	/*****************************************************************
	 * SFTPAccess interface.
	 *****************************************************************/

	/**
	 * Opens a connection to SFTPAccess server.
	 * 
	 * @throws SFTPAccessException
	 */
	public abstract void connect() throws SFTPAccessException;

	/**
	 * Closes the open connection with SFTPAccess server.
	 */
	public abstract void disconnect();

	/**
	 * Downloads a file from the remote server (SFTPAccess server) to the local
	 * machine.
	 * 
	 * @param remoteDirectory
	 *            absolute pathname of the directory where the file to be
	 *            downloaded is located
	 * @param remoteFilename
	 *            name of the file
	 * @param localDirectory
	 *            absolute pathname of the local directory where the file will
	 *            be saved
	 * @param localFilename
	 *            name by which the file will be saved
	 * @return a boolean value indicating whether downloaded file already exists
	 *         on the local machine (<code>true</code>) or not
	 *         (<code>false</code>). In the former case, this method allows the
	 *         caller to know that file has not been actually downloaded.
	 * @throws SFTPAccessException
	 *             ...
	 */
	public abstract boolean downloadFile(String remoteDirectory,
			String remoteFilename, String localDirectory, String localFilename)
			throws SFTPAccessException;

	/**
	 * Downloads a bunch of files from the remote server (SFTPAccess server) to
	 * the local machine matching a wildcard expression.
	 * 
	 * @param remoteDirectory
	 *            absolute pathname of the directory where the file to be
	 *            downloaded is located
	 * @param matchingExpression
	 *            in the form *.jpg , for example match hundreds of file of
	 *            jpeg file types.
	 * @param localDirectory
	 *            absolute pathname of the local directory where the files will
	 *            be saved
	 * @return a boolean value indicating whether downloaded file is successfull
	 * @throws SFTPAccessException
	 *             ...
	 */

	public abstract boolean downloadMultiFile(String remoteDirectory,
			String matchingExpression, String localDirectory)
			throws SFTPAccessException;

	/**
	 * Downloads a directory structure from the remote server (downstairs)
	 * beginning from the named directory specified
	 * 
	 * @param remoteDirectory
	 *            absolute pathname of the directory chosen as the root node of
	 *            the directory structure tree copied
	 * @param localParentDirectory
	 *            parent directory destination
	 * @return a boolean value indicating whether downloaded file already exists
	 *         on the local filesystem
	 * @throws SFTPAccessException
	 *             ...
	 */

	public abstract boolean downloadDirectory(String remoteDirectory,
			String localParentDirectory) throws SFTPAccessException;

	/**
	 * Uploads a file from the local filesystem to the remote server.
	 * 
	 * @param localDirectory
	 *            absolute pathname of the local directory where the file to be
	 *            uploaded is located
	 * @param localFilename
	 *            name of the file
	 * @param remoteDirectory
	 *            absolute pathname of the remote directory where the file will
	 *            be be saved on the remote server
	 * @param remoteFilename
	 *            name by which the file will be saved
	 * @return a boolean value indicating whether uploaded or not already exists
	 *         on the remote filesystem
	 * @throws SFTPAccessException
	 *             ...
	 */
	public abstract boolean uploadFile(String localDirectory,
			String localFilename, String remoteDirectory, String remoteFilename)
			throws SFTPAccessException;

	/**
	 * Upload a bunch of files from the local machine to the remote server
	 * SFTPAccess) using wildcards to select the set of files to be uploaded.
	 * 
	 * @param localDirectory
	 *            absolute pathname of the directory where the files to be
	 *            uploaded are
	 * @param matchingExpression
	 *            in the form *.jpg , for example match hundreds of file of
	 *            jpeg file types.
	 * @param remoteDirectory
	 *            absolute pathname of the remote directory where the file will
	 *            be uploaded
	 * @return a boolean value indicating whether uploaded file is successfull
	 * @throws SFTPAccessException
	 *             ...
	 */

	public abstract boolean uploadMultiFile(String localDirectory,
			String matchingExpression, String remoteDirectory)
			throws SFTPAccessException;

	/**
	 * Uploads a directory structure from the local filesystem to remote server
	 * beginning from the named directory specified
	 * 
	 * @param localDirectory
	 *            absolute pathname of the directory chosen as the root node of
	 *            the directory structure tree copied
	 * @param remoteParentDirectory
	 *            parent directory destination on the remote filesystem.
	 * @return a boolean value indicating whether uploaded file already exists
	 *         on the local filesystem
	 * @throws SFTPAccessException
	 *             ...
	 */
	public abstract boolean uploadDirectory(String localDirectory,
			String remoteParentDirectory) throws SFTPAccessException;

	/**
	 * Removes a file from the remote server.
	 * 
	 * @param remoteDirectory
	 *            absolute pathname of the directory where the file to be
	 *            removed is located
	 * @param remoteFilename
	 *            name of the file
	 * @return a boolean value indicating whether removing file process was
	 *         successfull
	 * @throws SFTPAccessException
	 *             ...
	 */
	public abstract boolean removeFile(String remoteDirectory,
			String remoteFilename) throws SFTPAccessException;

	/**
	 * Removes a bunch of files from the remote server (SFTPAccess server)
	 * matching a wildcard expression.
	 * 
	 * @param remoteDirectory
	 *            absolute pathname of the directory where the files to be
	 *            removed are located
	 * @param matchingExpression
	 *            in the form *.jpg, for example match hundreds of file of jpeg
	 *            file types.
	 * @return a boolean value indicating whether removing files was successfull
	 * @throws SFTPAccessException
	 *             ...
	 */

	public abstract boolean removeMultiFile(String remoteDirectory,
			String matchingExpression) throws SFTPAccessException;

	/**
	 * Removes a directory from the remote server and its contents
	 * 
	 * @param remoteDirectory
	 *            absolute pathname of the remote directory
	 * @return a boolean value indicating whether removing directory process was
	 *         successfull
	 * @throws SFTPAccessException
	 *             ...
	 */
	public abstract boolean removeDirectory(String remoteDirectory)
			throws SFTPAccessException;

	/**
	 * Renames a file (oldRemoteFilename) to a new one (newRemoteFilename) in
	 * remoteDirectory
	 * 
	 * @param remoteDirectory
	 *            absolute pathname of the directory where the file is located
	 * @param oldRemoteFilename
	 *            old name of the file
	 * @param newRemoteFilename
	 *            new name of the file to be renamed
	 * @return a boolean value indicating whether rename process was successfull
	 * @throws SFTPAccessException
	 *             ...
	 */
	public abstract boolean renameFile(String remoteDirectory,
			String oldRemoteFilename, String newRemoteFilename)
			throws SFTPAccessException;

	/**
	 * Creates a new directory (directoryTobecreated) in remoteParentDirectory
	 * 
	 * @param remoteParentDirectory
	 *            absolute pathname of the directory where the receiver is
	 *            located
	 * @param directoryTobecreated
	 *            name of the directory to be created
	 * @return a boolean value indicating whether creation of the directory
	 *         process was successfull
	 * @throws SFTPAccessException
	 */
	public abstract boolean createDirectory(String remoteParentDirectory,
			String directoryTobecreated) throws SFTPAccessException;

	/**
	 * Returns the set of files on the remote SFTPAccess server which match the
	 * given filename pattern.
	 * 
	 * @param remoteDirectory
	 *            directory of SFTPAccess server which contains target files.
	 * @param filenamePattern
	 *            pattern specifying which files are to be retrieved.
	 * @return a <code>Set</code> of <code>FileInfo</code> objects representing
	 *         the set of files on the SFTPAccess server which match the
	 *         pattern.
	 * 
	 * @throws SFTPAccessException
	 *             ...
	 * 
	 * @see FileInfo
	 */
	public abstract Set listMatchingFiles(String remoteDirectory,
			String filenamePattern) throws SFTPAccessException;

	// --------------------------------------------------------------------
	// Other methods
	// --------------------------------------------------------------------

	/**
	 * Returns SFTP server host address.
	 * 
	 * @return SFTP server host address.
	 */
	public String getHostname() {
		return hostname;
	}

	/**
	 * Returns SFTP server username.
	 * 
	 * @return SFTP server username.
	 */
	public String getUsername() {
		// Holds the decrypted value, taken from the encrypted configuration attribute in the
		// constructor.
		return username;
	}

	/**
	 * Returns SFTP server password.
	 * 
	 * @return SFTP server password.
	 */
	public String getPassword() {
		// As with the username, the password is kept decrypted and returned as such.
		return password;
	}

	/**
	 * Return a string representation of this object in the form
	 * [username]/[password]@[hostname] which can be used as a canonical
	 * identifier for SFTP account data.
	 */
	@Override
	public String toString() {
		// For example, user "op", password "pw" and host "h1" give "op/pw@h1". A change to any of
		// the three yields a different identifier.
		return username + "/" + password + "@" + hostname;
	}

	/**
	 * Creates and initializes an instance of the SFTPAccess class.
	 * 
	 * @param configNode
	 *            the &lt;SFTPAccess&gt; tag that contains information about the
	 *            remote server to be accessed.
	 * @throws SFTPAccessException
	 *             ...
	 */
	private SFTPAccess(Node configNode) throws SFTPAccessException {
		// A missing section gets its own message instead of failing inside XMLConfig. This
		// exception is not an XMLConfigException, so the catch below lets it through unwrapped.
		try {
			if (configNode == null)
				throw new SFTPAccessException(
						"Mandatory configuration section 'SFTPAccess' is MISSING");

			// hostname is read as plain text, while username and password are stored encrypted in
			// the configuration and decrypted here.
			hostname = XMLConfig.get(configNode, "@hostname");
			username = XMLConfig.getDecrypted(configNode, "@username");
			password = XMLConfig.getDecrypted(configNode, "@password");
			// Both timeouts default to 0 when the attribute is absent.
			connectTimeout = XMLConfig.getInteger(configNode,
					"@connectTimeout", 0);
			dataTimeout = XMLConfig.getInteger(configNode, "@dataTimeout", 0);

			logger.debug("hostname\t\t\t: " + hostname);
			logger.debug("username\t\t\t: " + username);
			// The password is masked in the log, unlike the other fields.
			logger.debug("password\t\t\t: ********");
			logger.debug("connectTimeout\t: " + connectTimeout);
			logger.debug("dataTimeout\t\t: " + dataTimeout);

		} catch (XMLConfigException exc) {
			// Configuration errors are wrapped with the original kept as cause.
			throw new SFTPAccessException("Initialization error: " + exc, exc);
		}
	}

	/**
	 * Implementation of the SFTPAccess interface based on the JScape
	 * <code>Sftp</code> client.
	 * 
	 */
	private static class SFTPAccessImpl extends SFTPAccess {

		// -- Class members --
		private boolean isConnected = false;

		/**
		 * Built once in the constructor from the fields read by the superclass; later changes to
		 * those fields do not reach the session.
		 */
		private SshParameters sshParams = null;

		/**
		 * One Sftp session serves all operations. setDir and setLocalDir change its current
		 * directories for later calls as well, so each method sets the directories it relies on
		 * before transferring.
		 */
		private Sftp sftp = null;

		// -- Instance / Static methods --

		/**
		 * Creates and initializes an instance of the SFTPAccessImpl.
		 * 
		 * @param configNode
		 *            ...
		 */
		private SFTPAccessImpl(Node configNode) throws SFTPAccessException {
			// super must run first, so that hostname, username and password are set before
			// SshParameters is built from them.
			super(configNode);
			sshParams = new SshParameters(hostname, username, password);
			// Creating the Sftp object opens no connection; that happens in connect().
			sftp = new Sftp(sshParams);
		}

		/*****************************************************************
		 * Implementation of abstract methods of SFTPAccess class.
		 *****************************************************************/

		@Override
		public void connect() throws SFTPAccessException {
			// Calling connect on an open session does nothing, so callers need not track the
			// connection state.
			if (!isConnected) {
				try {

					sftp.connect();
					// The timeout comes from connectTimeout, which is 0 when not configured, and
					// is applied only once the session is open.
					sftp.setTimeout(connectTimeout);

					// Set only after connect succeeded. A failed attempt leaves the flag false, so
					// a later call tries again.
					isConnected = true;
				} catch (SftpException e) {
					throw new SFTPAccessException("connection error: " + e, e);
				}
			}
		}

		@Override
		public void disconnect() {
			// A no-op when not connected, so it can sit in finally blocks after a connect that may
			// have failed.
			if (isConnected) {
				sftp.disconnect();
				isConnected = false;
			}
		}

		@Override
		public boolean downloadFile(String remoteDirectory,
				String remoteFilename, String localDirectory,
				String localFilename) throws SFTPAccessException {
			// Like the upload operations, this returns false after a successful call, since the
			// file was actually transferred. Failures come out as SFTPAccessException.
			try {
				// First set appropriate transfer type (binary or ASCII).
				sftp.setAuto(true);
				// Set remote source directory.
				sftp.setDir(remoteDirectory);
				// Set local destination directory.
				sftp.setLocalDir(new File(localDirectory));
				// Download file from remote directory to local directory.
				sftp.download(localFilename, remoteFilename);
			} catch (SftpException e) {
				throw new SFTPAccessException("download file error: " + e, e);
			}
			
			return false;
		}

		@Override
		public boolean downloadDirectory(String remoteDirectory,
				String localParentDirectory) throws SFTPAccessException {

			// Boolean variable used to know whether downloaded directory has
			// subdirectories!
			boolean hasSubdirs = false;

			// Only the local directory is set here; remoteDirectory goes to downloadDir as given,
			// and the result is always false.
			try {
				// Set local destination parent directory.
				sftp.setLocalDir(new File(localParentDirectory));
				// Download directory from remote parent directory to local
				// parent directory.
				sftp.downloadDir(remoteDirectory, 1);

				// Sftp doesn't report whether or not downloaded
				// directory
				// contains subdirectories!
				return hasSubdirs;
			} catch (SftpException e) {

				throw new SFTPAccessException("download directory error: " + e,
						e);
			}

		}

		@Override
		public boolean uploadFile(String localDirectory, String localFilename,
				String remoteDirectory, String remoteFilename)
				throws SFTPAccessException {

			boolean alreadyExists = false;
			try {

				// Set transfer type.
				sftp.setAuto(true);
				// Set remote destination directory.
				sftp.setDir(remoteDirectory);
				// Set local source directory
				sftp.setLocalDir(new File(localDirectory));
				// Upload file from local directory to remote directory.
				sftp.upload(localFilename, remoteFilename);

				// Sftp doesn't report whether or not uploaded file
				// already
				// existed on remote directory!
				// Always return false: uploaded file does NOT already exist
				// on the remote directory.
				return alreadyExists;

			} catch (SftpException sftpexc) {
				throw new SFTPAccessException("upload file error: " + sftpexc,
						sftpexc);
			} 

		}

		@Override
		public boolean uploadDirectory(String localDirectory,
				String remoteParentDirectory) throws SFTPAccessException {


			// The remote parent is made current first; the local directory is passed directly to
			// uploadDir.
			try {

				// Set remote destination parent directory.
				sftp.setDir(remoteParentDirectory);
				// Upload directory from local parent directory to remote parent
				// directory.
				sftp.uploadDir(new File(localDirectory), 1);

				// Sftp doesn't report whether or not uploaded directory
				// already
				// existed on remote directory!
				// Always return false: uploaded directory does NOT already
				// exist
				// on the remote directory.
				return false;
			} catch (SftpException e) {
				throw new SFTPAccessException(
						"upload directory error: " + e, e);
			}

		}

		@Override
		public boolean removeFile(String remoteDirectory, String remoteFilename)
				throws SFTPAccessException {

			try {
				// Set remote parent directory of file.
				sftp.setDir(remoteDirectory);
				// Remove file from remote directory.
				sftp.deleteFile(remoteFilename);
				return true;
			} catch (SftpException e) {
				throw new SFTPAccessException("remove file error: " + e, e);
			}

		}

		@Override
		public boolean removeDirectory(String remoteDirectory)
				throws SFTPAccessException {

			// remoteDirectory is passed to deleteDir without changing the current remote directory
			// first.
			try {
				// Remove directory from its parent directory.
				sftp.deleteDir(remoteDirectory);
				return true;
			} catch (SftpException e) {
				throw new SFTPAccessException("remove directory error: " + e, e);
			}

		}

		@Override
		public boolean renameFile(String remoteDirectory,
				String oldRemoteFilename, String newRemoteFilename)
				throws SFTPAccessException {

			// Set remote parent directory of file.
			try {
				sftp.setDir(remoteDirectory);
				sftp.renameFile(oldRemoteFilename, newRemoteFilename);
				return true;
			} catch (SftpException e) {
				throw new SFTPAccessException("renaming file error: " + e, e);
			}

		}

		@Override
		public boolean createDirectory(String remoteParentDirectory,
				String directoryTobecreated) throws SFTPAccessException {

			// Set remote parent directory.
			try {
				sftp.setDir(remoteParentDirectory);
				sftp.makeDir(directoryTobecreated);
				return true;
			} catch (SftpException e) {
				throw new SFTPAccessException("create directory error: " + e, e);
			}

		}

		/**
		 * matchingExpression is a wildcard such as *.jpg, applied within remoteDirectory.
		 */
		@Override
		public boolean downloadMultiFile(String remoteDirectory,
				String matchingExpression, String localDirectory)
				throws SFTPAccessException {

			try {

				// First set appropriate transfer type (binary or ASCII).
				sftp.setAuto(true);

				// Set remote source directory.
				sftp.setDir(remoteDirectory);
				// Set local destination directory.
				sftp.setLocalDir(new File(localDirectory));
				// Download matching files from remote directory to local
				// directory.
				sftp.mdownload(matchingExpression);
			} catch (SftpException e) {
				throw new SFTPAccessException("download multi files error: " + e, e);
			}
			
			return true;

		}

		@Override
		public boolean removeMultiFile(String remoteDirectory,
				String matchingExpression) throws SFTPAccessException {
			try {
				// Set remote parent directory of files.
				sftp.setDir(remoteDirectory);
				// Remove matching files from remote directory.
				sftp.mdelete(matchingExpression);
				return true;
			} catch (SftpException e) {
				throw new SFTPAccessException("remove multi files  error: " + e, e);
			}

		}

		@Override
		public boolean uploadMultiFile(String localDirectory,
				String matchingExpression, String remoteDirectory)
				throws SFTPAccessException {


			try {

				// Set transfer type.
				sftp.setAuto(true);
				// Set local source directory
				sftp.setLocalDir(new File(localDirectory));
				// Set remote destination directory.
				sftp.setDir(remoteDirectory);
				
				// Upload matching files from local directory to remote
				// directory.
				sftp.mupload(matchingExpression);

				return true;

			} catch (SftpException e) {
				throw new SFTPAccessException("upload multi files error: " + e, e);
			}

		}

		@Override
		public Set listMatchingFiles(String remoteDirectory,
				String filenamePattern) throws SFTPAccessException {
			// An empty listing yields an empty set, never null. The HashSet keeps only one of any
			// entries that FileInfo.equals treats as equal.
			Set resultsSet = new HashSet();
			
			try {
				//set remote directory
				sftp.setDir(remoteDirectory);				
				//retrieve matching files
				Enumeration listing=sftp.getDirListing(filenamePattern);
				// getDirListing returns an Enumeration of SftpFile elements, hence the cast below.
				while (listing.hasMoreElements()) {
					SftpFile file=(SftpFile)listing.nextElement();
					// Directories are listed too; the last argument is false for them and true for
					// all other entries. No modification-date or file type filter is applied here.
					FileInfo currFile = new FileInfo(file.getFilename(),file.getModificationTime(),file.getFilesize(),!file.isDirectory());
					resultsSet.add(currFile);
				}
				return resultsSet;
			} catch (SftpException e) {
				throw new SFTPAccessException("listing files error: " + e, e);
			}
		}
	}

}
