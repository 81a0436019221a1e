package it.reply.sytel.exist.util.file;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.log.EAILogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Concrete subclass of {@link LocalDirectoryScanner} that allows to find files
 * matching a specific regular expression (<i>file mask</i>) under a target
 * <i>directory</i>. This class is specially tailored to look for files on
 * <b>remote</b> directories, reachable through the FTP/S protocol.
 * 
 */
public class RemoteDirectoryScanner extends LocalDirectoryScanner implements
		DirectoryScanner {

	/*****************************************************************
	 * Class members.
	 *****************************************************************/

	// Logger
	private static final Logger logger = EAILogger
			.getLogger(RemoteDirectoryScanner.class);

	// Target directory (on remote machine) for this object.
	private String targetDir;

	// Reference to a regex object, which represents the regular expression
	// for this object's file mask.
	private Pattern patternObj;

	// Instance of the FTPAccess class, used by this object to access the FTP/S
	// server and retrieve files from it.
	private FTPAccess ftpAccess;

	/*****************************************************************
	 * Implementation of DirectoryScanner interface.
	 *****************************************************************/

	/**
	 * Initializes this <code>RemoteDirectoryScanner</code> object using the
	 * passed configuration.
	 * 
	 * @param configNode
	 *            configuration tree for this scanner.
	 * @throws DirectoryScannerException
	 *             ...
	 */
	@Override
	public void init(Configuration configNode) throws DirectoryScannerException {
		// Any failure other than a DirectoryScannerException or ConfigurationException ends up as
		// the generic initialization error below. This includes an invalid regular expression in
		// the file mask.
		try {
			// Fetch end-user parameters from the configuration.
			String fmask = configNode.get("TargetDirectory/@filemask");
			// If either value comes back null, the setters below keep the previously set value
			// instead of clearing it.
			String directory = configNode
					.get("TargetDirectory/DirectoryPathname/@Value");

			// ***** Retrieve file type filter ID *****
			fileTypeFilterID = readFileTypeFilterID(configNode);

			// ***** Automatic & uninteractive change detection filters *****
			showExisting = configNode.getSubConfiguration(
					"ShowFilter[@type='existing']") != null;
			// Each flag only records whether a ShowFilter element of that type is present; nothing
			// inside the element is read.
			showCreated = configNode.getSubConfiguration(
					"ShowFilter[@type='created']") != null;
			showModified = configNode.getSubConfiguration(
					"ShowFilter[@type='modified']") != null;
			showDeleted = configNode.getSubConfiguration(
					"ShowFilter[@type='deleted']") != null;
			// Reset all files/directories sets.
			resetFileSets();

			// ***** Retrieve FTP access information *****
			ftpAccess = FTPAccess.createInstance(configNode
					.getSubConfiguration("FTPAccess"));

			// ***** Initialize last poll timestamp by retrieving the remote
			// machine's time
			// *****
			try {
				// The poll timestamp comes from the remote machine's clock, so the first scan's
				// modified-since check compares it with file times from that same clock.
				ftpAccess.connect();
				lastPollTimestamp = ftpAccess.getRemoteMachineTime();
			} catch (FTPAccessException exc) {
				throw new DirectoryScannerException(
						"Error while lastPollTimestamp: " + exc, exc);
			} finally {
				// Runs on success and failure alike, so init never leaves the connection open.
				ftpAccess.disconnect();
			}

			// ***** Set filemask & target directory *****
			setFilemask(fmask);
			setTargetDirectory(directory);

			// ***** Ordering *****
			String entriesOrderingString = configNode.get("OrderBy/@type",
					"name-asc");
			// Mapping passed to FileInfo.getComparator: size-asc 1, size-desc 2, name-asc 3,
			// name-desc 4. A missing OrderBy/@type defaults to name-asc; any other string fails
			// init.
			if (entriesOrderingString.equals("size-asc"))
				entriesOrdering = 1;
			else if (entriesOrderingString.equals("size-desc"))
				entriesOrdering = 2;
			else if (entriesOrderingString.equals("name-asc"))
				entriesOrdering = 3;
			else if (entriesOrderingString.equals("name-desc"))
				entriesOrdering = 4;
			else
				throw new DirectoryScannerException(
						"Unsupported report entries ordering: "
								+ entriesOrderingString);
			// Get the appropriate entry comparator.
			entriesComparator = FileInfo.getComparator(entriesOrdering);
		} catch (DirectoryScannerException exc) {
			// Rethrown as is, so the catch-all below does not wrap it in the generic error.
			throw exc;
		} catch (ConfigurationException exc) {
			throw new DirectoryScannerException(
					"Configuration error during initialization.", exc);
		} catch (Exception exc) {
			throw new DirectoryScannerException(
					"Generic error during initialization.", exc);
		}
	}

	/*****************************************************************
	 * Overriding of non-public methods (declared as protected) in superclass.
	 *****************************************************************/

	/**
	 * Sets the filemask to be used in the init and scanDirectory methods
	 * (overrides LocalDirectoryScanner's method).
	 * 
	 * @param fMask
	 *            file mask (can be <code>null</code>; in that case a
	 *            previously set value will be used)
	 */
	@Override
	protected void setFilemask(String fMask) {
		// A NULL value for fMask argument. means no filemask change.
		if (fMask != null) {
			// Passing the current mask again keeps the compiled pattern and the last known file
			// set. Only a real change resets them and makes the next scan a first scan.
			String oldFMask = fileMaskRegexp;
			fileMaskRegexp = fMask;
			// Check if filemask has REALLY changed.
			if (oldFMask == null
					|| (oldFMask != null
							&& !oldFMask.equals(fileMaskRegexp))) {
				logger.debug("File mask has changed to " + fileMaskRegexp);
				// Clear appropriate file sets and force report generation at
				// next
				// call of scanDirectory method.
				lastKnownFileSet.clear();
				// Create pattern object for target filemask.
				logger.debug("Creating associated file filter");
				// An invalid expression throws PatternSyntaxException here; it is unchecked and
				// passes out of this method.
				patternObj = Pattern.compile(fileMaskRegexp);
				// Next execution of scanDirectory will be the first one using
				// new
				// filemask.
				isFirstScan = true;
			}
		} else
			logger.debug("Passed file mask is NULL, using previous value ["
					+ fileMaskRegexp + "]");
	}

	/**
	 * Sets the target directory where the report will be generated from in the
	 * init and scanDirectory methods (overrides LocalDirectoryScanner's
	 * method).
	 * 
	 * @param directory
	 *            directory pathname (can be <code>null</code>; in that case a
	 *            previously set value will be used)
	 * @throws DirectoryScannerException
	 *             ...
	 */
	@Override
	protected void setTargetDirectory(String directory)
			throws DirectoryScannerException {
		// A NULL value for directory argument means no directory change.
		if (directory != null) {
			// Same rule as for the mask: repeating the current directory changes nothing, while a
			// new one empties the last known file set and forces a first scan. The path itself is
			// not checked until the remote listing.
			String oldTargetDir = targetDir;
			targetDir = directory;
			// Check if directory has REALLY changed.
			if (oldTargetDir == null
					|| (oldTargetDir != null && !oldTargetDir
							.equals(targetDir))) {
				logger.debug("Target directory has changed to " + targetDir);
				// Clear appropriate file sets and force report generation at
				// next
				// call of scanDirectory method.
				lastKnownFileSet.clear();
				// Next execution of scanDirectory will be the first one using
				// new
				// target directory.
				isFirstScan = true;
			}
		} else
			logger.debug("Passed directory pathname is NULL, using previous value ["
					+ targetDir + "]");
	}

	/*****************************************************************
	 * Overriding of public method (declared in LocalDirectoryScanner
	 * class) to return a DirectoryScannerReport object corresponding to the
	 * remote directory.
	 *****************************************************************/

	/**
	 * Scans the <i>target remote directory</i> for files matching the <i>file
	 * mask</i> and generates an appropriate <i>directory report</i>.
	 * Optionally, the <i>target directory</i> and the <i>file mask</i> can be
	 * redefined, overriding the previously set values.
	 * 
	 * @param tDir
	 *            directory pathname (can be <code>null</code>; in that case
	 *            previously set value will be used)
	 * @param fMask
	 *            filemask (can be <code>null</code>; in that case previously
	 *            set value will be used)
	 * @return a <code>DirectoryScannerReport</code> object representing the
	 *         report for the target remote directory
	 * @throws DirectoryScannerException
	 *             ...
	 */
	@Override
	public DirectoryScannerReport scanDirectory(String tDir, String fMask)
			throws DirectoryScannerException {

		/*****************************************************************
		 * Step 1: Set (possibly) new directory/filemask and clear current file
		 * set.
		 *****************************************************************/
		
		setTargetDirectory(tDir);
		// Overrides are applied before the null checks below. A scan with both arguments null
		// therefore relies entirely on values set earlier by init or loadStatusFile.
		setFilemask(fMask);

		// Check if current scanning process is the FIRST ONE using current
		// settings for filemask and target directory.
		if (isFirstScan)
			logger.debug("This is the first scan using current settings for filemask and target directory");

		/*****************************************************************
		 * Step 2: check whether target directory AND filemask is set.
		 *****************************************************************/

		if (targetDir != null)
			if (patternObj != null) {

				/*****************************************************************
				 * Step 3: Generate appropriate directory report: target and
				 * modified file sets are retrieved and then processed by
				 * the generateReport method.
				 *****************************************************************/

				// Connect to FTP server and retrieve target and modified file
				// set for remote directory; then generate directory report
				try {
					// The connection is opened per scan and closed in the finally block on every
					// path, including the return.
					ftpAccess.connect();
					// Retrieve set of all files in target directory which match
					// file
					// mask filter.
					currentFileSet = new TreeSet(entriesComparator);
					// A null date lists every matching entry. The TreeSet orders entries by the
					// configured comparator and keeps only one of any entries it compares as
					// equal.
					currentFileSet.addAll(ftpAccess.listMatchingFiles(
							targetDir, patternObj, null, fileTypeFilterID));

					// Retrieve set of all files in target directory which match
					// file
					// mask filter AND were modified after lastPollTimestamp.
					modifiedFileSet = new TreeSet(entriesComparator);
					// Same listing, restricted to entries modified after lastPollTimestamp; both
					// listings are taken during one connection.
					modifiedFileSet.addAll(ftpAccess.listMatchingFiles(
							targetDir, patternObj, new Date(lastPollTimestamp),
							fileTypeFilterID));

					// Now generate appropriate directory report.
					DirectoryScannerReport result = generateReport();

					// Update lastPollTimestamp with current remote machine
					// time.
					lastPollTimestamp = ftpAccess.getRemoteMachineTime();

					// Last known file set is set equal to the current one.
					lastKnownFileSet = currentFileSet;

					// Set current file and modified file sets to NULL, so that
					// they can be garbage collected.
					currentFileSet = null;
					// Any exception before this point leaves lastPollTimestamp and
					// lastKnownFileSet unchanged, so the next scan compares against the same
					// previous state again.
					modifiedFileSet = null;

					// Now directory scanning definitely belongs to the past:)
					isFirstScan = false;

					return result;
				} catch (DirectoryScannerException exc) {
					// Report errors pass through unchanged; only FTP errors are wrapped.
					throw exc;
				} catch (FTPAccessException exc) {
					throw new DirectoryScannerException(
							"Error while scanning remote directory: " + exc, exc);
				} finally {
					ftpAccess.disconnect();
				}
				// Filemask NOT set --> NO directory report generation
			} else
				throw new DirectoryScannerException(
						"File mask NOT set, cannot perform scan");
		else
			// Directory NOT set --> NO directory report generation
			throw new DirectoryScannerException(
					"Target directory NOT set, cannot perform scan");
	}

	/*****************************************************************
	 * Implementation of generateDirectoryNode method.
	 *****************************************************************/

	/**
	 * Generates the &lt;RemoteDirectory&gt; tag containing both the pathname
	 * attribute and the &lt;FTPAccess&gt; tag allowing to retrieve
	 * files from this remote directory.
	 * 
	 * @param reportDoc
	 *            <code>Document</code> node which will host the newly created
	 *            &lt;RemoteDirectory&gt; tag.
	 * @return a &lt;RemoteDirectory&gt; tag expressed as an
	 *         <code>Element</code>, containing both the pathname attribute and
	 *         the &lt;FTPAccess&gt; tag allowing to retrieve files from
	 *         this remote directory.
	 * 
	 * @see LocalDirectoryScanner#generateDirectoryNode(Document)
	 */
	@Override
	protected Element generateDirectoryNode(Document reportDoc) {
		Element elem = reportDoc.createElement("RemoteDirectory");
		elem.setAttribute("pathname", targetDir);
		Element child = reportDoc.createElement("FTPAccess");
		child.setAttribute("hostname", ftpAccess.getHostname());
		child.setAttribute("hosttype", ftpAccess.getHostType());
		child.setAttribute("username", ftpAccess.getUsername());
		// Username and password must be both stored decrypted (otherwise it's
		// impossible to rebuild an FTP access object from passed directory
		// report!)
		child.setAttribute("password", ftpAccess.getPassword());
		elem.appendChild(child);
		return elem;
	}

	/*****************************************************************
	 * Overriding of loadStatusFile and dumpStatus methods.
	 *****************************************************************/

	/**
	 * Loads status from a backup file generated by a previous execution of a
	 * <code>RemoteDirectoryScanner</code> object.
	 * 
	 * @param file
	 *            the backup file
	 * @throws DirectoryScannerException
	 *             if the passed file is <code>null</code>. Please note that if
	 *             the specified file doesn't exist or can't be read, an
	 *             exception is NOT thrown.
	 * 
	 * @see DirectoryScanner#loadStatusFile(File)
	 */
	@Override
	public void loadStatusFile(File file) throws DirectoryScannerException {
		// Only a null argument is an error. A missing, unreadable, short or mismatching file is
		// logged and skipped.
		if (file != null) {
			if (file.exists())
				try {
					// The whole file is read into memory first; it is expected to follow the
					// layout written by dumpStatus.
					BufferedReader in = new BufferedReader(new FileReader(file));
					// It could happen that dump file has zero number of lines
					// (an empty file).
					// In this case, passed backup file will be ignored, since
					// no information
					// on remote directory target and previous filelist can be
					// found
					List dumpFileLines = new ArrayList();
					String currLine = null;
					while ((currLine = in.readLine()) != null)
						dumpFileLines.add(currLine);
					in.close();
					// dumpStatus always writes six lines before the entries, the sixth one blank.
					// So even a dump of an empty file set has exactly 6 lines, and a shorter file
					// cannot have come from it.
					if (dumpFileLines.size() < 6) {
						// Ignore passed status backup file.
						logger.info("Ignoring passed status backup file "
								+ file.getAbsolutePath()
								+ ": file is MALFORMED");
					} else {
						// First line is the target directory; it is set only
						// if it is not blank.
						String targetDirPath = (String) dumpFileLines.get(0);
						// A blank line stands for a null directory in the dump. Directory and mask
						// are applied before the filter ID and FTP checks, so they stay in effect
						// even when the rest of the file is then ignored.
						if (targetDirPath.trim().length() > 0)
							setTargetDirectory(targetDirPath);
						// Second line is last poll timestamp: it will be
						// updated later.
						// Third line is the filemask; also the filemask is set
						// only if it is not blank.
						String filemask = (String) dumpFileLines.get(2);
						if (filemask.trim().length() > 0)
							setFilemask(filemask);
						// Fourth line is FileTypeFilter id.
						// This must be compared with current FileTypeFilter id:
						// if differ, then ignore passed backup file.
						int ftID = Integer.parseInt((String) dumpFileLines
								.get(3));
						// A non-numeric fourth line raises NumberFormatException, which the
						// IOException handler below does not catch.
						if (ftID != fileTypeFilterID)
							// Ignore passed status backup file.
							logger.info("Ignoring passed status backup file "
									+ file.getAbsolutePath()
									+ ": file refers to another file type filter ID: "
									+ ftID);
						else {
							// Fifth line is ftpAccess String representation.
							// This must be compared with current FTPAccess
							// string
							// representation:
							// if differ, then ignore passed backup file.
							String ftpInfo = (String) dumpFileLines.get(4);
							// The dump is reused only for the same account data, compared through
							// the FTP access object's toString as dumpStatus wrote it.
							if (!ftpInfo.equals(ftpAccess.toString()))
								// Ignore passed status backup file.
								logger.info("Ignoring passed status backup file "
										+ file.getAbsolutePath()
										+ ": inconsistent FTPAccess string = "
										+ ftpInfo);
							else {
								// Sixth line is an empty line.
								// Seventh and following lines are serialized
								// FileInfo objects, needed to create last
								// known file set.
								// Only if previous check went OK, then final
								// operations on this RemoteDirScanner object
								// can be done.
								lastPollTimestamp = Long
										.parseLong((String) dumpFileLines
												.get(1));
								// Re-create last known file set.
								lastKnownFileSet = new HashSet(dumpFileLines
										.size() - 6);
								// Entries start at index 6, after the five header lines and the
								// blank one. For example, a 10-line file yields 4 entries, which
								// is also the initial HashSet capacity. The timestamp above is
								// restored only when both checks passed.
								for (int i = 6; i < dumpFileLines.size(); i++) {
									String currFilename = (String) dumpFileLines
											.get(i);
									FileInfo currFile = FileInfo
											.parse(currFilename);
									lastKnownFileSet.add(currFile);
								}
								isFirstScan = false; // the loaded known set is a valid baseline
							}
						}
					}
				} catch (IOException exc) {
					// Ignore passed status backup file.
					logger.info("Ignoring passed status backup file "
							+ file.getAbsolutePath()
							+ ": I/O error while reading file");
				}
			else
				// Ignore passed status backup file.
				logger.info("Ignoring passed status backup file "
						+ file.getAbsolutePath() + ": file does NOT exist");
		} else
			throw new DirectoryScannerException("Passed File object is NULL");
	}

	/**
	 * Dumps current scanner status to specified file, so that it can be
	 * recovered at next startup.
	 * 
	 * @param file
	 *            the backup file
	 * 
	 * @see DirectoryScanner#dumpStatus(File)
	 */
	@Override
	public void dumpStatus(File file) throws DirectoryScannerException {
		BufferedWriter os = null;
		try {
			// FileWriter replaces any existing content of the file.
			os = new BufferedWriter(new FileWriter(file));
			// First line is the target directory (or empty if NULL);
			if (targetDir != null)
				os.write(targetDir);
			// The line break is written even when the value is null, so every field keeps its
			// fixed line position for loadStatusFile.
			os.newLine();
			// Second line is last polling timestamp.
			os.write("" + lastPollTimestamp);
			// Written as a decimal long and read back with Long.parseLong.
			os.newLine();
			// Third line is the filemask (or empty if NULL).
			if (fileMaskRegexp != null)
				os.write(fileMaskRegexp);
			os.newLine();
			// Fourth line is the file type filter ID.
			os.write("" + fileTypeFilterID);
			os.newLine();
			// Fifth line is ftpAccess string representation.
			os.write(ftpAccess.toString());
			os.newLine();
			// Sixth line is the empty string.
			os.newLine();
			// All other lines contain the serialized representation of previous
			// file set
			Iterator iter = lastKnownFileSet.iterator();
			// After a successful scan this is the set that scan listed. Each serialize() result
			// must fit on one line, since loadStatusFile parses one FileInfo per line.
			while (iter.hasNext()) {
				FileInfo currFile = (FileInfo) iter.next();
				os.write(currFile.serialize());
				os.newLine();
			}
			os.flush();
		} catch (IOException exc) {
			throw new DirectoryScannerException(
					"Error while dumping status: " + exc);
		} finally {
			// os stays null when the FileWriter could not be created, so there is nothing to
			// close.
			if (os != null)
				try {
					os.close();
				} catch (IOException exc) {
					// A close failure is only logged; the method still returns normally.
					logger.warn("Error while closing generated status backup file: "
							+ exc);
				}
		}
	}

	/*****************************************************************
	 * Other public methods.
	 *****************************************************************/

	/**
	 * Returns the <code>FTPAccess</code> object representing FTP access info
	 * for this remote directory scanner.
	 * 
	 * @return the <code>FTPAccess</code> object representing FTP access info
	 *         for this remote directory scanner.
	 */
	public FTPAccess getFTPAccess() {
		// Returns the instance the scanner itself uses, so connecting or disconnecting it affects
		// scans.
		return ftpAccess;
	}
}
