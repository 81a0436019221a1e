/*
 * Performs local filesystem operations on absolute paths: listing, deleting, renaming, copying,
 * moving, zipping and unzipping files and directory trees, plus a write-lock probe. Public entry
 * points validate their arguments, pick entries in a directory by matching each name in full
 * against a regular expression (file names first go through normalizeFileExtension), and hand each
 * match to private helpers. Copies and moves run through internalTransferFile and
 * internalTransferDirectory. These either stream bytes in Java or build a move or copy shell
 * command, chosen by operating-system flags that the static initializer sets once. Zipping
 * recurses through internalZipFile, and the shell helpers drain the child process output through
 * two started and joined StreamPumper objects before checking stderr.
 */
package it.reply.sytel.exist.util.file;

import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.log.StdOutLoggerSwitch;
import it.reply.sytel.exist.util.shell.StreamPumper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * Holds no instance state, so one instance can serve any number of calls. The static synchronized
 * methods share the class lock, so isFileAvailable and both recursiveDeleteDirectory overloads
 * never run at the same moment in one JVM, even when reached from instance methods.
 */
public class FileManagerUtils {
	private static final Logger logger = EAILogger.getLogger(FileManagerUtils.class);
	
	/**
	 * Filter IDs used by listMatchingFiles and named by fileTypeFilterIDToString. Any other value
	 * matches nothing in the former and throws in the latter.
	 */
	public static final int FILES_ONLY = 0;
	public static final int DIRECTORIES_ONLY = 1;
	public static final int FILES_AND_DIRECTORIES = 2;
	
	/**
	 * Operating-system flags set once by the static initializer, which leaves exactly one of them
	 * true. The OS shell helpers read them to pick the command interpreter and the argument form.
	 */
	private static boolean isWin95 = false;
	private static boolean isWinNT = false;
	private static boolean isWin200x = false;
	private static boolean isWinXP = false;
	private static boolean isUNIX = false;

	static {
		// Lower-cases os.name and tests substrings in order, and the first hit wins. For example,
		// 'Windows 2000' has neither 'windows 9' nor 'nt' but contains 'windows 20', so isWin200x
		// is set. 'Windows 10' falls through to the generic 'windows' test and sets isWinNT.
		// 'Linux', or a missing or empty property, leaves os empty and sets isUNIX.
		String osName = System.getProperty("os.name");
		String os = "";
		
		if (osName != null && !osName.equals("")) {
			os = osName.toLowerCase();
		}
		
		if (os.indexOf("windows 9") > -1) {
			isWin95 = true;
		} else if (os.indexOf("nt") > -1) {
			isWinNT = true;
		} else if (os.indexOf("windows 20") > -1) {
			isWin200x = true;
		} else if (os.indexOf("windows xp") > -1) {
			isWinXP = true;
		} else if (os.indexOf("windows") > -1) {
			isWinNT = true;
		} else {
			isUNIX = true;
		}
	}


	/**
	 * Returns a Set of FileInfo records for the direct children of parentDirectory whose type fits
	 * fileTypeFilterID and whose name matches filenamePattern in full; subdirectories are not
	 * descended into. A relative, missing or non-directory parent throws IllegalArgumentException
	 * before anything is listed.
	 */
	public Set listMatchingFiles(File parentDirectory, final Pattern filenamePattern, final int fileTypeFilterID) throws IOException {
		if (!parentDirectory.isAbsolute()) {
			throw new IllegalArgumentException("The pathname of the parent directory is NOT absolute: " + parentDirectory.getPath());
		}
		if (!parentDirectory.exists()) {
			throw new IllegalArgumentException("Parent directory (" + parentDirectory.getAbsolutePath() + ") NOT found on local filesystem.");
		}
		if (!parentDirectory.isDirectory()) {
			throw new IllegalArgumentException("Parent directory (" + parentDirectory.getAbsolutePath() + ") is NOT a directory.");
		}

		File[] files = parentDirectory.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				String filename = pathname.getName();
				boolean isFile = pathname.isFile();
				boolean isDir = pathname.isDirectory();
				boolean rightType = false;

				// File names are normalized before matching, while directory names are matched as
				// they are. An ID outside the three constants hits no case, leaves rightType false
				// and so yields an empty set.
				switch (fileTypeFilterID) {
					case FILES_ONLY:
						rightType = isFile;
						filename = normalizeFileExtension(filename);
						break;
					case DIRECTORIES_ONLY:
						rightType = isDir;
						break;
					case FILES_AND_DIRECTORIES:
						rightType = isFile || isDir;
						if (isFile) { filename = normalizeFileExtension(filename); }
						break;
				}

				// matches() requires the whole name to fit the pattern; a matching substring is
				// not enough.
				return (rightType && filenamePattern.matcher(filename).matches());
			}
		});

		// Sized to the number of accepted entries, since each one is added once.
		Set matchingFileset = new HashSet(files.length);

		for (int i=0; i < files.length; i++) {
			long lastMod = files[i].lastModified();
			long fileSize = files[i].length();
			boolean isFile = files[i].isFile();

			// A zero from lastModified or length is stored as -1. For instance, an empty file gets
			// size -1, and so does a directory whenever the platform reports its length as 0.
			FileInfo currFile = new FileInfo(files[i].getName(), ((lastMod==0) ? -1 : lastMod), ((fileSize==0) ? -1 : fileSize), isFile);
			matchingFileset.add(currFile);
		}

		return matchingFileset;
	}


	/**
	 * Deletes one absolute, existing path and reports the outcome as a boolean. A failed deletion
	 * is logged and returned as false rather than thrown. A relative or missing path, or one that
	 * is neither a file nor a directory, throws IllegalArgumentException.
	 */
	public boolean deleteFile(File targetFile, boolean recursivelyDeleteDirs) throws IOException {
		boolean result = true;

		if (!targetFile.isAbsolute()) {
			throw new IllegalArgumentException("The passed pathname is NOT absolute: " + targetFile);
		}
		if (!targetFile.exists()) {
			throw new IllegalArgumentException("Passed pathname (" + targetFile + ") NOT found on local filesystem.");
		}

		if (targetFile.isFile()) {
			logger.debug("Deleting file " + targetFile.getAbsolutePath() + "...");
			result = targetFile.delete();
			if (!result) { logger.warn("Could NOT delete file " + targetFile.getAbsolutePath()); }
		} else if (targetFile.isDirectory()) {
			// With recursion off, only an empty directory is removed. A non-empty one is left
			// untouched and the call returns false.
			if (recursivelyDeleteDirs) {
				result = recursiveDeleteDirectory(targetFile);
				if (!result) { logger.warn("Could NOT recursively delete directory " + targetFile.getAbsolutePath()); }
			} else {
				if (targetFile.listFiles().length == 0) {
					logger.debug("Deleting empty directory " + targetFile.getAbsolutePath() + "...");
					result = targetFile.delete();
					if (!result) { logger.warn("Could NOT delete empty directory " + targetFile.getAbsolutePath()); }
				} else {
					logger.warn("Could NOT delete non-empty directory " + targetFile.getAbsolutePath() + "...");
					result = false;
				}
			}
		} else {
			throw new IllegalArgumentException("File " + targetFile.getAbsolutePath() + " is NEITHER a file, NOR a directory.");
		}

		return result;
	}


	/**
	 * Deletes every direct child of parentDirectory whose name matches filenamePattern in full.
	 * Each outcome is ANDed into result and the loop keeps going, so with one undeletable entry
	 * among ten, the other nine are still removed and the method returns false. When nothing
	 * matches, it returns true.
	 */
	public boolean deleteFile(File parentDirectory, final Pattern filenamePattern, boolean recursivelyDeleteDirs) throws IOException {
		boolean result = true;

		if (!parentDirectory.isAbsolute()) {
			throw new IllegalArgumentException("The pathname of the target parent directory is NOT absolute: " + parentDirectory);
		}
		if (!parentDirectory.exists()) {
			throw new IllegalArgumentException("Target parent directory (" + parentDirectory + ") NOT found on local filesystem.");
		}
		if (!parentDirectory.isDirectory()) {
			throw new IllegalArgumentException("Target parent directory (" + parentDirectory + ") is NOT a directory.");
		}

		logger.debug("Deleting file(s) matching the pattern '" + filenamePattern.pattern() + "' within directory " + parentDirectory.getAbsolutePath() + "...");

		// File names are normalized before matching; any other entry is matched by its plain name.
		File[] files = parentDirectory.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				String filename = pathname.getName();

				if (pathname.isFile()) {
					filename = normalizeFileExtension(filename);
				}

				return filenamePattern.matcher(filename).matches();
			}
		});

		for (int i=0; i < files.length; i++) {
			File currFile = files[i];

			if (currFile.isFile()) {
				logger.debug("Deleting file " + currFile.getAbsolutePath() + "...");

				boolean partialResult = currFile.delete();
				if (!partialResult) { logger.warn("Could NOT delete file " + currFile.getAbsolutePath()); }

				result = result && partialResult;
			} else if (currFile.isDirectory()) {
				if (recursivelyDeleteDirs) {
					boolean partialResult = recursiveDeleteDirectory(currFile);
					if (!partialResult) { logger.warn("Could NOT recursively delete directory " + currFile.getAbsolutePath()); }

					result = result && partialResult;
				} else {
					if (currFile.listFiles().length == 0) {
						logger.debug("Deleting empty directory " + currFile.getAbsolutePath() + "...");
						boolean partialResult = currFile.delete();
						if (!partialResult) { logger.warn("Could NOT delete empty directory " + currFile.getAbsolutePath()); }

						result = result && partialResult;
					} else {
						// A non-empty directory without recursion, or an entry of unknown type,
						// counts as a failure but does not stop the loop.
						logger.warn("Could NOT delete non-empty directory " + currFile.getAbsolutePath() + "...");
						result = false;
					}
				}
			} else {
				logger.warn("File " + currFile.getAbsolutePath() + " is NEITHER a file, NOR a directory: skipping it...");
				result = false;
			}
		}

		return result;
	}


	/**
	 * Reports whether a path can be write-locked right now. A directory is available only if every
	 * entry in its tree is; the check runs depth-first and stops at the first unavailable entry,
	 * so an empty directory is available. A plain file must exist and accept an exclusive tryLock;
	 * a null lock, meaning it is held elsewhere, or any IOException gives false.
	 */
	public static synchronized boolean isFileAvailable(File targetFile) {
		boolean result = true;

		if (targetFile.isDirectory()) {
			File[] contents = targetFile.listFiles();
			for (int i=0; i < contents.length; i++) {
				File currentFile = contents[i];
				if (!isFileAvailable(currentFile)) {
					result = false;
					break;
				}
			}
		} else {
			FileOutputStream fos = null;
			FileChannel fc = null;
			FileLock fl = null;
			try {
				if (targetFile.exists()) {
					//try to open the file for writing
					fos = new FileOutputStream(targetFile, true);
					// The stream is opened in append mode so existing content is not truncated,
					// yet the channel is writable, which an exclusive lock requires.
					fc = fos.getChannel();
					fl = fc.tryLock();
					if (fl == null) { result = false; }
				} else {
					result = false;
				}
			} catch (IOException exc) {
				result = false;
			} finally {
				// Releases the lock, then closes the channel, then the stream. Each step has its
				// own try, so a failure is logged and does not skip the next step.
				try {
					if (fl != null) {
						fl.release();
					}
				} catch (IOException exc) {
					logger.warn("Warning release");
				}

				try {
					if (fc != null) {
						fc.close();
					}
				} catch (IOException exc) {
					logger.warn("Warning close");
				}

				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException exc) {
					logger.warn("Warning close");
				}
			}
		}

		return result;
	}


	/**
	 * Deletes a directory tree depth-first and returns whether the directory itself is gone. It
	 * stops at the first child that cannot be deleted and keeps the directory: with children a, b
	 * and c where b fails, a is gone, b and c remain, and the result is false. A relative, missing
	 * or non-directory argument throws IllegalArgumentException.
	 */
	public static synchronized boolean recursiveDeleteDirectory(File ctxDirectory) {
		if (!ctxDirectory.isAbsolute()) {
			throw new IllegalArgumentException("The passed pathname is NOT absolute: " + ctxDirectory);
		}
		if (!ctxDirectory.exists()) {
			throw new IllegalArgumentException("Directory to be recursively deleted (" + ctxDirectory.getAbsolutePath() + ") NOT found on local filesystem.");
		}
		if (!ctxDirectory.isDirectory()) {
			throw new IllegalArgumentException("Directory to be recursively deleted (" + ctxDirectory.getAbsolutePath() + ") is NOT a directory.");
		}

		logger.debug("Recursively deleting directory " + ctxDirectory.getAbsolutePath() + "...");

		boolean result = true;

		File[] contents = ctxDirectory.listFiles();

		for (int i=0; i < contents.length; i++) {
			File currContent = contents[i];
			// Entries that are neither files nor directories are passed over here. If one remains,
			// the final delete of the still non-empty directory fails and the result becomes
			// false.
			if (currContent.isFile()) {
				if (!currContent.delete()) {
					logger.warn("Could NOT delete file " + currContent.getAbsolutePath());
					result = false;
					break;
				}
			} else if (currContent.isDirectory()) {
				result = recursiveDeleteDirectory(currContent);
				if (!result) {
					logger.warn("Could NOT recursively delete directory " + currContent.getAbsolutePath());
					break;
				}
			}
		}

		// The directory is removed last, and only after all of its contents went, because
		// File.delete cannot remove a non-empty directory.
		if (result) {
			if (!ctxDirectory.delete()) {
				logger.warn("Could NOT delete directory " + ctxDirectory.getAbsolutePath());
				result = false;
			}
		}

		return result;
	}


	/**
	 * Takes the path as a string and performs the same steps as the File overload; nested
	 * directories are handed to that overload.
	 */
	public static synchronized boolean recursiveDeleteDirectory(String ctxDirectoryStr) {
		File ctxDirectory = new File(ctxDirectoryStr);

		if (!ctxDirectory.isAbsolute()) {
			throw new IllegalArgumentException("The passed pathname is NOT absolute: " + ctxDirectory);
		}
		if (!ctxDirectory.exists()) {
			throw new IllegalArgumentException("Directory to be recursively deleted (" + ctxDirectory.getAbsolutePath() + ") NOT found on local filesystem.");
		}
		if (!ctxDirectory.isDirectory()) {
			throw new IllegalArgumentException("Directory to be recursively deleted (" + ctxDirectory.getAbsolutePath() + ") is NOT a directory.");
		}

		logger.debug("Recursively deleting directory " + ctxDirectory.getAbsolutePath() + "...");

		boolean result = true;

		File[] contents = ctxDirectory.listFiles();

		for (int i=0; i < contents.length; i++) {
			File currContent = contents[i];
			if (currContent.isFile()) {
				if (!currContent.delete()) {
					logger.warn("Could NOT delete file " + currContent.getAbsolutePath());
					result = false;
					break;
				}
			} else if (currContent.isDirectory()) {
				result = recursiveDeleteDirectory(currContent);
				if (!result) {
					logger.warn("Could NOT recursively delete directory " + currContent.getAbsolutePath());
					break;
				}
			}
		}

		if (result) {
			if (!ctxDirectory.delete()) {
				logger.warn("Could NOT delete directory " + ctxDirectory.getAbsolutePath());
				result = false;
			}
		}

		return result;
	}


	/**
	 * Renames oldFilename to newFilename inside parentDirectory and returns what File.renameTo
	 * returns. An existing target throws IllegalArgumentException unless overwriteExisting is set.
	 * In that case the target is deleted first, recursively for a directory, and a failed deletion
	 * is only logged before the rename is still attempted.
	 */
	public boolean renameFile(File parentDirectory, String oldFilename, String newFilename, boolean overwriteExisting) {
		//Do not deal with pathnames: parentDirectory, oldFilename and newFilename are supposed to be already normalized paths
		File src = new File(parentDirectory, oldFilename);

		// The absolute check runs on the combined path, so a relative parentDirectory is rejected
		// here.
		if (!src.isAbsolute()) {
			throw new IllegalArgumentException("The pathname of the source parent directory is NOT absolute: " + parentDirectory);
		}
		if (!src.exists()) {
			throw new IllegalArgumentException("File to be renamed (" + src.getAbsolutePath() + ") NOT found on local filesystem.");
		}

		File target = new File(parentDirectory, newFilename);

		if (target.exists()) {
			if (!overwriteExisting) {
				throw new IllegalArgumentException("Renaming file " + src.getAbsolutePath() + " to " + target.getAbsolutePath() + " overwrites an existing " + (target.isDirectory() ? "directory" : "file") + " with the same name.");
			} else {
				if (target.isFile()) {
					boolean partialResult = target.delete();
					if (!partialResult) { logger.error("Could NOT delete file " + target.getAbsolutePath()); }
				} else {
					boolean partialResult = recursiveDeleteDirectory(target);
					if (!partialResult) { logger.error("Could NOT recursively delete directory " + target.getAbsolutePath()); }
				}
			}
		}

		logger.debug("Renaming file " + src.getAbsolutePath() + " to " + target.getAbsolutePath() + "...");

		return src.renameTo(target);
	}


	/**
	 * Moves one named entry from srcDirectory into targetDirectory, optionally under
	 * targetFilename; a null targetFilename keeps the original name. Files and directories go to
	 * their own transfer helper with deleteOriginal true and checks enabled. javaStyleMove chooses
	 * Java streams over the OS move command.
	 */
	public void moveFile(File srcDirectory, File targetDirectory, String filename, String targetFilename, boolean overwriteExisting, boolean javaStyleMove) throws IOException {
		//Do not check parameters: they are checked in 'internalTransferFile' and 'internalTransferDirectory'

		File matchingFile = new File(srcDirectory, filename);

		logger.debug("Moving file " + filename + " from directory " + srcDirectory.getAbsolutePath() + " to directory " + targetDirectory.getAbsolutePath());
		if (targetFilename != null) { logger.debug("Moved file's new name will be: " + targetFilename); }

		// The type dispatch happens before any validation, so a missing source matches neither
		// branch and is reported as neither a file nor a directory.
		if (matchingFile.isFile()) {
			internalTransferFile(matchingFile, targetDirectory, targetFilename, overwriteExisting, true, javaStyleMove, false);
		} else if (matchingFile.isDirectory()) {
			internalTransferDirectory(matchingFile, targetDirectory, targetFilename, overwriteExisting, true, javaStyleMove, false);
		} else {
			throw new IllegalArgumentException("File " + matchingFile.getAbsolutePath() + " is NEITHER a file, NOR a directory.");
		}
	}


	/**
	 * Moves every direct child of srcDirectory whose name, normalized for files, matches
	 * filenamePattern in full; each match keeps its own name. An exception from any transfer ends
	 * the loop, so earlier matches stay moved and later ones stay in place. Entries of unknown
	 * type are logged and skipped.
	 */
	public void moveFile(File srcDirectory, File targetDirectory, final Pattern filenamePattern, boolean overwriteExisting, boolean javaStyleMove) throws IOException {
		//Do not check parameters: they are checked in 'internalTransferFile' and 'internalTransferDirectory'

		logger.debug("Moving file(s) matching the pattern '" + filenamePattern.pattern() + "' from directory " + srcDirectory.getAbsolutePath() + " to directory " + targetDirectory.getAbsolutePath());

		File[] files = srcDirectory.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				String filename = pathname.getName();

				if (pathname.isFile()) {
					filename = normalizeFileExtension(filename);
				}

				return filenamePattern.matcher(filename).matches();
			}
		});

		for (int i=0; i < files.length; i++) {
			File currMatchingFile = files[i];
			if (currMatchingFile.isFile()) {
				internalTransferFile(currMatchingFile, targetDirectory, null, overwriteExisting, true, javaStyleMove, false);
			} else if (currMatchingFile.isDirectory()) {
				internalTransferDirectory(currMatchingFile, targetDirectory, null, overwriteExisting, true, javaStyleMove, false);
			} else {
				logger.warn("File " + currMatchingFile.getAbsolutePath() + " is NEITHER a file, NOR a directory: skipping it...");
			}
		}

		return;
	}


	/**
	 * Copies one named entry from srcDirectory into targetDirectory, optionally renamed. It
	 * follows the same steps as the single-entry moveFile, but with deleteOriginal false, so the
	 * source stays; javaStyleCopy picks Java streams or the OS copy command.
	 */
	public void copyFile(File srcDirectory, File targetDirectory, String filename, String targetFilename, boolean overwriteExisting, boolean javaStyleCopy) throws IOException {
		//Do not check parameters: they are checked in 'internalTransferFile' and 'internalTransferDirectory'

		File matchingFile = new File(srcDirectory, filename);

		logger.debug("Copying file " + filename + " from directory " + srcDirectory.getAbsolutePath() + " to directory " + targetDirectory.getAbsolutePath());
		if (targetFilename != null) { logger.debug("Copied file's new name will be: " + targetFilename); }

		if (matchingFile.isFile()) {
			internalTransferFile(matchingFile, targetDirectory, targetFilename, overwriteExisting, false, javaStyleCopy, false);
		} else if (matchingFile.isDirectory()) {
			internalTransferDirectory(matchingFile, targetDirectory, targetFilename, overwriteExisting, false, javaStyleCopy, false);
		} else {
			throw new IllegalArgumentException("File " + matchingFile.getAbsolutePath() + " is NEITHER a file, NOR a directory.");
		}
	}


	//Looks for all matching files. The order of the files is not predictable.
	public void copyFile(File srcDirectory, File targetDirectory, final Pattern filenamePattern, boolean overwriteExisting, boolean javaStyleCopy) throws IOException {
		//Do not check parameters: they are checked in 'internalTransferFile' and 'internalTransferDirectory'

		logger.debug("Copying file(s) matching the pattern '" + filenamePattern.pattern() + "' from directory " + srcDirectory.getAbsolutePath() + " to directory " + targetDirectory.getAbsolutePath());

		// Matching follows the same rule as the pattern moveFile. Each match is copied under its
		// own name, and an exception from any transfer ends the loop, keeping the copies already
		// made.
		File[] files = srcDirectory.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				String filename = pathname.getName();

				if (pathname.isFile()) {
					filename = normalizeFileExtension(filename);
				}

				return filenamePattern.matcher(filename).matches();
			}
		});

		for (int i=0; i < files.length; i++) {
			File currMatchingFile = files[i];
			if (currMatchingFile.isFile()) {
				internalTransferFile(currMatchingFile, targetDirectory, null, overwriteExisting, false, javaStyleCopy, false);
			} else if (currMatchingFile.isDirectory()) {
				internalTransferDirectory(currMatchingFile, targetDirectory, null, overwriteExisting, false, javaStyleCopy, false);
			} else {
				logger.warn("File " + currMatchingFile.getAbsolutePath() + " is NEITHER a file, NOR a directory: skipping it...");
			}
		}

		return;
	}


	/**
	 * Writes a new archive zipFilename into targetDirectory holding the single entry filename from
	 * srcDirectory; a directory is added with its whole tree under its own name. zipFilename must
	 * end in '.zip' and both locations must be absolute and existing. Otherwise
	 * IllegalArgumentException is thrown before the archive file is created.
	 */
	public void zipFile(File srcDirectory, String filename, File targetDirectory, String zipFilename) throws IOException {
		//Parameters check
		File srcfile = new File(srcDirectory, filename);

		if (!srcfile.isAbsolute()) {
			throw new IllegalArgumentException("The pathname of the source file is NOT absolute: " + srcfile);
		}
		if (!srcfile.exists()) {
			throw new IllegalArgumentException("Source file " + srcfile + " NOT found on local filesystem.");
		}
		if (!targetDirectory.isAbsolute()) {
			throw new IllegalArgumentException("The pathname of the target parent directory is NOT absolute: " + targetDirectory);
		}
		if (!targetDirectory.exists()) {
			throw new IllegalArgumentException("Target parent directory " + targetDirectory + " NOT found on local filesystem.");
		}
		if (!targetDirectory.isDirectory()) {
			throw new IllegalArgumentException("Target parent directory " + targetDirectory + " is NOT a directory.");
		}
		if (zipFilename != null) {
			if (!zipFilename.endsWith(".zip")) {
				throw new IllegalArgumentException("Target zip file name MUST have the '.zip' extension.");
			}
		} else {
			throw new IllegalArgumentException("Target zip file name is missing.");
		}

		//Actual work
		ZipOutputStream zos = null;

		try {
			File targetZipFile = new File(targetDirectory, zipFilename);
			// FileOutputStream creates the archive, or truncates an existing file of the same
			// name.
			zos = new ZipOutputStream(new FileOutputStream(targetZipFile));

			logger.debug("Zipping file'" + filename + "' from directory " + srcDirectory.getAbsolutePath() + " into compressed file " + targetZipFile.getAbsolutePath());

			internalZipFile(srcfile, zos, null);
		} finally {
			// Closing the ZipOutputStream finishes the archive. An exception from close is logged,
			// not rethrown.
			try {
				if (zos != null) {
					zos.close();
				}
			} catch (Exception exc) {
				logger.warn("Warning close");
			}
		}

		return;
	}


	//Looks for all matching files. The order of the files is not predictable.
	public void zipFile(File srcDirectory, final Pattern filenamePattern, File targetDirectory, String zipFilename) throws IOException {
		//Parameters check
		if (!srcDirectory.isAbsolute()) {
			throw new IllegalArgumentException("The pathname of the source parent directory is NOT absolute: " + srcDirectory);
		}
		if (!srcDirectory.exists()) {
			throw new IllegalArgumentException("Source parent directory " + srcDirectory + " NOT found on local filesystem.");
		}
		if (!srcDirectory.isDirectory()) {
			throw new IllegalArgumentException("Source parent directory " + srcDirectory + " is NOT a directory.");
		}
		if (!targetDirectory.isAbsolute()) {
			throw new IllegalArgumentException("The pathname of the target parent directory is NOT absolute: " + targetDirectory);
		}
		if (!targetDirectory.exists()) {
			throw new IllegalArgumentException("Target parent directory " + targetDirectory + " NOT found on local filesystem.");
		}
		if (!targetDirectory.isDirectory()) {
			throw new IllegalArgumentException("Target parent directory " + targetDirectory + " is NOT a directory.");
		}
		if (zipFilename != null) {
			if (!zipFilename.endsWith(".zip")) {
				throw new IllegalArgumentException("Target zip file name MUST have the '.zip' extension.");
			}
		} else {
			throw new IllegalArgumentException("Target zip file name is missing.");
		}

		//Actual work
		ZipOutputStream zos = null;

		try {
			// The archive is created before the source directory is listed, so a pattern that
			// matches nothing still leaves an archive with no entries.
			File targetZipFile = new File(targetDirectory, zipFilename);
			zos = new ZipOutputStream(new FileOutputStream(targetZipFile));

			logger.debug("Zipping file(s) matching the pattern '" + filenamePattern.pattern() + "' from directory " + srcDirectory.getAbsolutePath() + " into compressed file " + targetZipFile.getAbsolutePath());

			// Each match becomes a top-level entry under its own name, directories with their
			// trees, all written into one archive. Here the source directory is validated up front
			// because it is listed directly.
			File[] files = srcDirectory.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					String filename = pathname.getName();

					if (pathname.isFile()) {
						filename = normalizeFileExtension(filename);
					}

					return filenamePattern.matcher(filename).matches();
				}
			});

			for (int i=0; i < files.length; i++) {
				internalZipFile(files[i], zos, null);
			}
		} finally {
			try {
				if (zos != null) {
					zos.close();
				}
			} catch (Exception exc) {
				logger.warn("Warning close");
			}
		}

		return;
	}


	//Place all extracted files directly under targetDirectory. Directories hierarchy of the zip file will be recreated.
	public void unzipFile(File srcDirectory, String zipFilename, File targetDirectory) throws IOException {
		//Parameters check
		if (!srcDirectory.isAbsolute()) {
			throw new IllegalArgumentException("The pathname of the source parent directory is NOT absolute: " + srcDirectory);
		}
		if (!srcDirectory.exists()) {
			throw new IllegalArgumentException("Source parent directory " + srcDirectory + " NOT found on local filesystem.");
		}
		if (!srcDirectory.isDirectory()) {
			throw new IllegalArgumentException("Source parent directory " + srcDirectory + " is NOT a directory.");
		}

		//Source zip filename is supposed to be already normalized path
		File srcZipFile = new File(srcDirectory, zipFilename);

		if (!srcZipFile.exists()) {
			throw new IllegalArgumentException("File to be unzipped (" + srcZipFile.getAbsolutePath() + ") NOT found on local filesystem.");
		}

		//Actual work
		ZipFile zipFile = null;

		try {
			// ZipFile reads the archive's central directory, and entries are visited in the order
			// it lists them. The outer finally closes the file whatever happens during extraction.
			zipFile = new ZipFile(srcZipFile);

			//Canonical path of the extraction root, used to reject entries pointing outside of it
			String targetRootPath = ((targetDirectory != null) ? targetDirectory : new File("")).getCanonicalPath();
			// The trailing separator keeps a sibling with a longer name from passing the prefix
			// test. With root /data/out, the entry ../outside resolves to /data/outside/, which
			// does not start with /data/out/, so IOException is thrown; the entry a/b.txt resolves
			// to /data/out/a/b.txt/ and passes. A null targetDirectory makes the current working
			// directory the root.
			if (!targetRootPath.endsWith(File.separator)) { targetRootPath += File.separator; }

			Enumeration entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry currEntry = (ZipEntry)entries.nextElement();

				if (currEntry.isDirectory()) {
					String targetSubdirPathname = currEntry.getName();
					File targetSubdir = new File(targetDirectory, targetSubdirPathname);
					// The separator is appended to the candidate too, so an entry that resolves to
					// the root itself, /data/out/, still passes.
					if (!(targetSubdir.getCanonicalPath() + File.separator).startsWith(targetRootPath)) {
						throw new IOException("Zip entry outside of the target directory: " + currEntry.getName());
					}
					// mkdirs returns false when the directory already exists, so its status is
					// only logged and extraction goes on.
					boolean status = targetSubdir.mkdirs();
					logger.debug("Directory created: " + String.valueOf(status));
				} else {
					File currEntryPath = new File(targetDirectory, currEntry.getName());
					if (!(currEntryPath.getCanonicalPath() + File.separator).startsWith(targetRootPath)) {
						throw new IOException("Zip entry outside of the target directory: " + currEntry.getName());
					}
					File currEntryParentPath = currEntryPath.getParentFile();

					// Parent directories are created for every file entry, since an archive need
					// not list a directory entry before the files inside it.
					if (currEntryParentPath != null) {
						boolean status = currEntryParentPath.mkdirs();
						logger.debug("Directory created: " + String.valueOf(status));
					}

					InputStream is = null;
					OutputStream os = null;
					byte[] readBuffer = new byte[10240];
					int bytesRead = 0;

					try {
						is = zipFile.getInputStream(currEntry);
						// An existing file at the entry path is overwritten by the new
						// FileOutputStream.
						os = new FileOutputStream(currEntryPath);

						while ((bytesRead = is.read(readBuffer)) != -1) {
							os.write(readBuffer, 0, bytesRead);
							os.flush();
						}
					} finally {
						try {
							if (is != null) { is.close(); }
							if (os != null) { os.close(); }
						} catch (IOException exc) {
							logger.warn("IOException on closing the stream.");
						}
					}
				}
			}
		} finally {
			if (zipFile != null) { zipFile.close(); }
		}

		return;
	}


	/**
	 * Maps a filter ID to its label. Any value outside the three constants throws
	 * IllegalArgumentException; null is never returned.
	 */
	public static String fileTypeFilterIDToString(int fileTypeFilterID) {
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
			default:
				throw new IllegalArgumentException("Invalid file type filter ID: " + fileTypeFilterID);
		}

		return result;
	}


	/**
	 * Delegates to FilenameUtils. Every pattern-based method passes file names through it before
	 * matching, and never directory names.
	 */
	public static String normalizeFileExtension(String name) {
		return FilenameUtils.normalizeFileExtension(name);
	}


	//Internal/private utility methods

	private void internalTransferFile(File srcFile, File targetParentDirectory, String targetFilename, boolean overwriteExisting, boolean deleteOriginal, boolean javaStyleTransfer, boolean skipCheck) throws IOException {
		// skipCheck is true only when internalTransferDirectory recurses into a directory it has
		// already validated and created. Public callers pass false, so the source must be an
		// existing absolute regular file and the target an existing absolute directory.
		if (!skipCheck) {
			//Source pathname is supposed to be already normalized
			if (!srcFile.isAbsolute()) {
				throw new IllegalArgumentException("The pathname of the source file is NOT absolute: " + srcFile);
			}
			if (!srcFile.exists()) {
				throw new IllegalArgumentException("File to be " + (deleteOriginal ? "moved" : "copied") + " (" + srcFile.getAbsolutePath() + ") NOT found on local filesystem.");
			}
			if (!srcFile.isFile()) {
				throw new IllegalArgumentException("File to be " + (deleteOriginal ? "moved" : "copied") + " (" + srcFile.getAbsolutePath() + ") is NOT a normal file.");
			}
			if (!targetParentDirectory.isAbsolute()) {
				throw new IllegalArgumentException("The pathname of the target parent directory is NOT absolute: " + targetParentDirectory);
			}
			if (!targetParentDirectory.exists()) {
				throw new IllegalArgumentException("Target parent directory " + targetParentDirectory.getAbsolutePath() + " NOT found on local filesystem.");
			}
			if (!targetParentDirectory.isDirectory()) {
				throw new IllegalArgumentException("Target parent directory " + targetParentDirectory.getAbsolutePath() + " is NOT a directory.");
			}
		}

		logger.debug((deleteOriginal ? "Moving" : "Copying") + " file " + srcFile.getName() + (javaStyleTransfer ? " (using java I/O)" : " (using OS commands)") + " from directory " + srcFile.getParentFile().getAbsolutePath() + " to directory " + targetParentDirectory.getAbsolutePath());
		if (targetFilename != null) { logger.debug((deleteOriginal ? "Moved" : "Copied") + " file's name will be: " + targetFilename); }

		// The target name defaults to the source's own name, so moving /in/a.txt to /out with a
		// null targetFilename writes /out/a.txt.
		File targetFile = new File(targetParentDirectory, ((targetFilename != null) ? targetFilename : srcFile.getName()));
		// An existing target other than the source itself is removed before the transfer when
		// overwriting is allowed; a target that is the source is left as it is. A failed
		// removal is only logged and the transfer still goes ahead.
		if (targetFile.exists()) {
			if (!overwriteExisting) {
				throw new IllegalArgumentException((deleteOriginal ? "Moving" : "Copying") + " file " + srcFile.getAbsolutePath() + " into directory " + targetParentDirectory.getAbsolutePath() + " overwrites an existing " + (targetFile.isDirectory() ? "directory" : "file") + " with the same name.");
			} else {
				// The canonical comparison catches the same file reached through different
				// spellings, such as '..' segments or a symbolic link. Deleting the target in that
				// case would delete the source.
				if (targetFile.getCanonicalFile().equals(srcFile.getCanonicalFile())) {
					return;
				}
				if (targetFile.isFile()) {
					boolean result = targetFile.delete();
					if (!result) { logger.error("Could NOT delete existing file " + targetFile.getAbsolutePath()); }
				} else {
					boolean result = recursiveDeleteDirectory(targetFile);
					if (!result) { logger.error("Could NOT recursively delete existing directory " + targetFile.getAbsolutePath()); }
				}
			}
		}

		// A Java-style move copies first and then deletes the source. If that delete fails, the
		// file is left in both places and only an error is logged.
		if (javaStyleTransfer) {
			internalJavaCopyFile(srcFile, targetFile);

			if (deleteOriginal) {
				boolean result = srcFile.delete();
				if (!result) { logger.error("Could NOT delete source file " + srcFile.getAbsolutePath()); }
			}
		} else {
			// An OS-style transfer hands the whole operation to the move or copy shell command
			// built by the helpers below.
			if (deleteOriginal) {
				internalOSMoveFile(srcFile, targetFile);
			} else {
				internalOSCopyFile(srcFile, targetFile);
			}
		}

		return;
	}


	/**
	 * Recreates srcDirectory under targetParentDirectory and transfers its contents entry by entry
	 * through internalTransferFile and itself, with skipCheck true; a move then removes what is
	 * left of the source tree. An existing target is refused, or with overwriteExisting deleted
	 * first, and a failed deletion is only logged.
	 */
	private void internalTransferDirectory(File srcDirectory, File targetParentDirectory, String targetDirectoryName, boolean overwriteExisting, boolean deleteOriginal, boolean javaStyleTransfer, boolean skipCheck) throws IOException {
		if (!skipCheck) {
			//Source pathname is supposed to be already normalized
			if (!srcDirectory.isAbsolute()) {
				throw new IllegalArgumentException("The pathname of the source directory is NOT absolute: " + srcDirectory);
			}
			if (!srcDirectory.exists()) {
				throw new IllegalArgumentException("Directory to be " + (deleteOriginal ? "moved" : "copied") + " (" + srcDirectory.getAbsolutePath() + ") NOT found on local filesystem.");
			}
			if (!srcDirectory.isDirectory()) {
				throw new IllegalArgumentException("Directory to be " + (deleteOriginal ? "moved" : "copied") + " (" + srcDirectory.getAbsolutePath() + ") is NOT a directory.");
			}
			if (!targetParentDirectory.isAbsolute()) {
				throw new IllegalArgumentException("The pathname of the target parent directory is NOT absolute: " + targetParentDirectory);
			}
			if (!targetParentDirectory.exists()) {
				throw new IllegalArgumentException("Target parent directory " + targetParentDirectory.getAbsolutePath() + " NOT found on local filesystem.");
			}
			if (!targetParentDirectory.isDirectory()) {
				throw new IllegalArgumentException("Target parent directory " + targetParentDirectory.getAbsolutePath() + " is NOT a directory.");
			}
		}

		logger.debug((deleteOriginal ? "Moving" : "Copying") + " directory " + srcDirectory.getName() + " from directory " + srcDirectory.getParentFile().getAbsolutePath() + " to directory " + targetParentDirectory.getAbsolutePath());
		if (targetDirectoryName != null) { logger.debug((deleteOriginal ? "Moved" : "Copied") + " directory's name will be: " + targetDirectoryName); }

		File targetDirectory = new File(targetParentDirectory, ((targetDirectoryName != null) ? targetDirectoryName : srcDirectory.getName()));
		if (targetDirectory.exists()) {
			if (!overwriteExisting) {
				throw new IllegalArgumentException((deleteOriginal ? "Moving" : "Copying") + " file " + srcDirectory.getAbsolutePath() + " into directory " + targetParentDirectory.getAbsolutePath() + " overwrites an existing " + (targetDirectory.isDirectory() ? "directory" : "file") + " with the same name.");
			} else {
				if (targetDirectory.isFile()) {
					boolean result = targetDirectory.delete();
					if (!result) { logger.error("Could NOT delete existing file " + targetDirectory.getAbsolutePath()); }
				} else {
					boolean result = recursiveDeleteDirectory(targetDirectory);
					if (!result) { logger.error("Could NOT recursively delete existing directory " + targetDirectory.getAbsolutePath()); }
				}
			}
		}

		// mkdir creates one level only. That is enough because the parent was validated or was
		// just created by the enclosing call. mkdir fails if the target still exists, for example
		// after an unsuccessful deletion, and that throws IOException.
		if (!targetDirectory.mkdir()) {
			throw new IOException("Could NOT create directory " + targetDirectory.getAbsolutePath());
		}

		File[] srcDirContents = srcDirectory.listFiles();
		for (int i=0; i < srcDirContents.length; i++) {
			File currSrcDirContent = srcDirContents[i];
			if (currSrcDirContent.isFile()) {
				internalTransferFile(currSrcDirContent, targetDirectory, null, overwriteExisting, deleteOriginal, javaStyleTransfer, true);
			} else {
				internalTransferDirectory(currSrcDirContent, targetDirectory, null, overwriteExisting, deleteOriginal, javaStyleTransfer, true);
			}
		}

		// For a move, every child has already been transferred and each nested call removed its
		// own source subtree, so this removes the emptied source directory.
		if (deleteOriginal) {
			recursiveDeleteDirectory(srcDirectory);
		}

		return;
	}


	/**
	 * Streams srcFile into targetFile with a buffer of at most 100 KB, sized to the file when it
	 * is smaller: a 300000-byte file uses 102400 bytes, a 500-byte file uses 500. A zero-length
	 * source skips reading and only creates or truncates the target, which also avoids allocating
	 * an empty buffer.
	 */
	private void internalJavaCopyFile(File srcFile, File targetFile) throws IOException {
		long filesize = srcFile.length();

		if (filesize > 0) {
			final int MAX_BUF_SIZE = 100 * 1024;
			int bufsize = filesize > MAX_BUF_SIZE ? MAX_BUF_SIZE : (int)filesize;

			byte[] buf = new byte[bufsize];
			int bytesRead = 0;
			InputStream is = null;
			OutputStream os = null;

			try {
				is = new FileInputStream(srcFile);
				os = new FileOutputStream(targetFile);

				// read may return fewer bytes than the buffer holds, so only bytesRead bytes are
				// written each time.
				while ((bytesRead = is.read(buf)) != -1) {
					os.write(buf, 0, bytesRead);
					os.flush();
				}
			} finally {
				if (os != null) {
					os.close();
				}

				if (is != null) {
					is.close();
				}
			}
		} else {
			OutputStream os = null;

			try {
				os = new FileOutputStream(targetFile);
			} finally {
				if (os != null) {
					os.close();
				}
			}
		}

		return;
	}


	/**
	 * Moves srcFile through a shell command run in the source's directory, so the bare file name
	 * resolves there. On Windows the command is one string with the name and target directory
	 * wrapped in double quotes, and only the target directory is given. On UNIX the argument array
	 * mv, -f, name, target path needs no quoting and carries the full target name.
	 */
	private void internalOSMoveFile(File srcFile, File targetFile) throws IOException {
		String shellCmd = null;
		String[] shellCmdUx = new String[4];
		String filename = "\"" + srcFile.getName() + "\"";
		String targetDirPath = "\"" + targetFile.getParentFile().getAbsolutePath() + "\"";

		if (isWin95) {
			shellCmd = "command.com /c \"move /y " + filename + " " + targetDirPath + "\"";
		} else if (isWinNT || isWin200x || isWinXP) {
			shellCmd = "cmd.exe /c \"move /y " + filename + " " + targetDirPath + "\"";
		} else if (isUNIX) {
			filename = srcFile.getName();
			targetDirPath = targetFile.getParentFile().getAbsolutePath();

			shellCmdUx[0] = "mv";
			shellCmdUx[1] = "-f";
			shellCmdUx[2] = filename;
			shellCmdUx[3] = targetDirPath + File.separator + targetFile.getName();
		} else {
			// Reached only when no OS flag is set; the error names the lower-cased os.name.
			String osName = System.getProperty("os.name");
			String os = "";
			
			if (osName != null && !osName.equals("")) {
				os = osName.toLowerCase();
			}

			throw new RuntimeException("This API is unsupported on the operating system " + os);
		}

		// The UNIX array goes to the String[] overload, which passes each element as one argument.
		// The Windows string goes to the String overload, where Runtime.exec splits it on
		// whitespace.
		if (isUNIX) {
			executeShellCommand(shellCmdUx, srcFile.getParentFile());
		} else {
			executeShellCommand(shellCmd, srcFile.getParentFile());
		}

		return;
	}


	/**
	 * Built the same way as internalOSMoveFile, with copy and cp in place of move and mv, so the
	 * source stays in place.
	 */
	private void internalOSCopyFile(File srcFile, File targetFile) throws IOException {
		String shellCmd = null;
		String[] shellCmdUx = new String[4];
		String filename = "\"" + srcFile.getName() + "\"";
		String targetDirPath = "\"" + targetFile.getParentFile().getAbsolutePath() + "\"";

		if (isWin95) {
			shellCmd = "command.com /c \"copy /y " + filename + " " + targetDirPath + "\"";
		} else if (isWinNT || isWin200x || isWinXP) {
			shellCmd = "cmd.exe /c \"copy /y " + filename + " " + targetDirPath + "\"";
		} else if (isUNIX) {
			filename = srcFile.getName();
			targetDirPath = targetFile.getParentFile().getAbsolutePath();

			shellCmdUx[0] = "cp";
			shellCmdUx[1] = "-f";
			shellCmdUx[2] = filename;
			shellCmdUx[3] = targetDirPath + File.separator + targetFile.getName();
		} else {
			String osName = System.getProperty("os.name");
			String os = "";
			
			if (osName != null && !osName.equals("")) {
				os = osName.toLowerCase();
			}

			throw new RuntimeException("This API is unsupported on the operating system " + os);
		}

		if (isUNIX) {
			executeShellCommand(shellCmdUx, srcFile.getParentFile());
		} else {
			executeShellCommand(shellCmd, srcFile.getParentFile());
		}

		return;
	}


	/**
	 * Adds srcFile to the archive, recursing into directories; contextPath is the archive path of
	 * the enclosing directory and is null at the top. For a directory logs holding a.txt and
	 * sub/b.txt, the entries written are logs/, logs/a.txt, logs/sub/ and logs/sub/b.txt.
	 * Directory entries end in '/', which is how ZipEntry.isDirectory and unzipFile recognise
	 * them.
	 */
	private void internalZipFile(File srcFile, ZipOutputStream zos, String contextPath) throws IOException {
		if (srcFile.isFile()) {
			String zipEntryName = null;

			if (contextPath == null) {
				zipEntryName = srcFile.getName();
			} else {
				// Nested names are built with File.getPath, with the platform separator turned into "/".
				zipEntryName = new File(contextPath, srcFile.getName()).getPath().replace(File.separatorChar, '/');
			}

			ZipEntry anEntry = new ZipEntry(zipEntryName);
			zos.putNextEntry(anEntry);

			byte[] readBuffer = new byte[1024];
			int bytesRead = 0;
			FileInputStream fis = null;

			try {
				fis = new FileInputStream(srcFile);

				while ((bytesRead = fis.read(readBuffer)) != -1) {
					zos.write(readBuffer, 0, bytesRead);
					// Bytes go into the entry opened by putNextEntry; the next putNextEntry call
					// closes it.
					zos.flush();
				}
			} finally {
				try {
					if (fis != null) { fis.close(); }
				} catch (IOException exc) {
					logger.warn("Warning close");
				}
			}
		} else {
			String zipEntryName = null;

			if (contextPath == null) {
				zipEntryName = srcFile.getName() + "/";
			} else {
				zipEntryName = new File(contextPath, srcFile.getName()).getPath().replace(File.separatorChar, '/') + "/";
			}

			ZipEntry anEntry = new ZipEntry(zipEntryName);
			zos.putNextEntry(anEntry);

			//Recursivley zip all files within srcFile
			String[] dirList = srcFile.list();
			for (int i=0; i < dirList.length; i++) {
				// With a null contextPath, new File(null, name) reduces to the name alone, so the
				// top directory's children get contextPath 'logs'. Deeper levels extend it with
				// the platform separator, which the entry-name code turns into '/'.
				internalZipFile(new File(srcFile, dirList[i]), zos, new File(contextPath, srcFile.getName()).getPath());
			}
		}
	}


	/**
	 * Runs a command string in workingDir with a null environment array, so the child inherits
	 * this process's environment, and waits for it. The exit code is not read: any output on
	 * stderr is treated as failure and thrown as IOException, while stdout is only logged.
	 */
	private void executeShellCommand(String shellCmd, File workingDir) throws IOException {
		Process proc = Runtime.getRuntime().exec(shellCmd, null, workingDir);

		StreamPumper inputPumper = new StreamPumper(proc.getInputStream());
		StreamPumper errorPumper = new StreamPumper(proc.getErrorStream());

		inputPumper.start();
		errorPumper.start();

		// Both output streams are drained on their own threads before and during waitFor, so the
		// child process cannot stall on a full pipe. An interrupt restores the thread's interrupt
		// flag and is reported as an InterruptedIOException.
		try {
			proc.waitFor();
			inputPumper.join();
			errorPumper.join();
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while waiting for the shell command");
		}

		StdOutLoggerSwitch.debug("Shell command execution terminated");

		String stderr = errorPumper.getOutput();
		if (stderr.length() > 0) {
			throw new IOException("An error occurred while executing the shell command: " + stderr);
		}

		StdOutLoggerSwitch.debug(inputPumper.getOutput());

		return;
	}


	/**
	 * Array variant used for UNIX commands: each element reaches the process as one argument, so
	 * names with spaces need no quoting. Waiting, draining and the stderr rule match the string
	 * version, and a null stderr also counts as success.
	 */
	private void executeShellCommand(String[] shellCmd, File workingDir) throws IOException {
		Process proc = Runtime.getRuntime().exec(shellCmd, null, workingDir);

		StreamPumper inputPumper = new StreamPumper(proc.getInputStream());
		StreamPumper errorPumper = new StreamPumper(proc.getErrorStream());

		inputPumper.start();
		errorPumper.start();

		try {
			proc.waitFor();
			inputPumper.join();
			errorPumper.join();
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while waiting for the shell command");
		}

		StdOutLoggerSwitch.debug("Shell command execution terminated");

		String stderr = errorPumper.getOutput();
		if (stderr != null && stderr.length() > 0) {
			throw new IOException("An error occurred while executing the shell command: " + stderr);
		}

		StdOutLoggerSwitch.debug(inputPumper.getOutput());

		return;
	}
}
