/*
 * Polls one local directory and reports, as UTF-8 XML bytes plus counts, which matching entries
 * exist and which were created, modified or deleted since the previous poll. init reads the
 * configuration and must run first, because it allocates the known-file set that the setters
 * clear. scanDirectory lists the directory twice through the inner regex filter, then calls
 * generateReport to diff the listing against the baseline kept from the last scan. The baseline,
 * poll timestamp, mask and directory can be written with dumpStatus and restored with
 * loadStatusFile, so a restarted scanner diffs against its last saved state.
 */
package it.reply.sytel.exist.util.file;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.log.StdOutLoggerSwitch;
import it.reply.sytel.exist.util.txt.DateUtils;
import it.reply.sytel.exist.util.xml.XMLUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LocalDirectoryScanner implements DirectoryScanner {
  private static final Logger logger = EAILogger.getLogger(LocalDirectoryScanner.class);
  
  private File targetDir;
  /**
   * Epoch milliseconds of the last poll start; the filter reports a file as modified only when its
   * lastModified is strictly greater. It starts as the time of init or as the value loaded from a
   * status file.
   */
  protected long lastPollTimestamp;
  /**
   * Baseline of FileInfo entries seen at the previous scan; it is diffed against the current
   * listing to find created and deleted entries, and cleared whenever the directory or mask
   * changes.
   */
  protected Set lastKnownFileSet;
  /**
   * This set and modifiedFileSet exist only while scanDirectory runs and are set back to null once
   * the report is built.
   */
  protected Set currentFileSet;
  protected Set modifiedFileSet;
  protected boolean showExisting;
  protected boolean showCreated;
  protected boolean showModified;
  protected boolean showDeleted;
  protected int fileTypeFilterID;
  protected String fileMaskRegexp;
  /**
   * While true, created and deleted events are suppressed because there is no baseline to diff
   * against.
   */
  protected boolean isFirstScan;
  /**
   * Ordering code 1 to 4 passed to FileInfo.getComparator; the resulting comparator orders every
   * set built by buildMatchingFileSet and the report's event lists.
   */
  protected int entriesOrdering;
  protected Comparator entriesComparator;
  
  /**
   * Only ever assigned a RegexpFileFilter, which lets scanDirectory cast it to toggle the
   * modification check.
   */
  private FileFilter fileFilterObj;
  
  public LocalDirectoryScanner() {}
  
  /**
   * Order matters: the file type filter ID is read before setFilemask builds the filter with it,
   * and resetFileSets runs before both setters because they clear lastKnownFileSet.
   */
  public void init(Configuration configNode) throws DirectoryScannerException {
    try {
      String fmask = configNode.get("TargetDirectory/@filemask");
      String directory = configNode.get("TargetDirectory/DirectoryPathname/@Value");
      fileTypeFilterID = readFileTypeFilterID(configNode);
      showExisting = configNode.getSubConfiguration("ShowFilter[@type='existing']") != null;
      showCreated = configNode.getSubConfiguration("ShowFilter[@type='created']") != null;
      showModified = configNode.getSubConfiguration("ShowFilter[@type='modified']") != null;
      showDeleted = configNode.getSubConfiguration("ShowFilter[@type='deleted']") != null;
      
      resetFileSets();
      
      lastPollTimestamp = new Date().getTime();  // set to "now"
      // A null mask or directory in the configuration leaves the filter or target unset until
      // scanDirectory supplies one.
      setFilemask(fmask);
      setTargetDirectory(directory);
      
      // ordering codes as understood by FileInfo.getComparator
      String entriesOrderingString = configNode.get("OrderBy/@type", "name-asc");
      // For example OrderBy type size-desc yields code 2; a missing attribute defaults to
      // name-asc, code 3, and any other string aborts init.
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
              "Unsupported report entries ordering: "+entriesOrderingString);
      entriesComparator = FileInfo.getComparator(entriesOrdering);
      
    } catch (DirectoryScannerException exc) {
      // Rethrown as is, so the ordering error is not rewrapped by the generic catch below.
      throw exc;
    } catch (ConfigurationException exc) {
      throw new DirectoryScannerException("Configuration error during initialization.", exc);
    } catch (Exception exc) {
      throw new DirectoryScannerException("Generic error during initialization.", exc);
    }
  }
  
  /**
   * A null pathname keeps the current directory; a missing path or one naming a regular file is
   * rejected with an exception.
   */
  protected void setTargetDirectory(String directory) throws DirectoryScannerException {
    if (directory != null) {
      File oldTargetDir = targetDir;
      targetDir = new File(directory);
      if (!targetDir.exists()) 
        throw new DirectoryScannerException("Passed target directory "+targetDir+" does NOT exist");
      if (!targetDir.isDirectory())
        throw new DirectoryScannerException("Passed target directory "+targetDir+" is NOT a directory");
      
      // Only a real change invalidates the baseline, so passing the same path on every scan keeps
      // created and deleted detection working. File.equals compares pathnames, so a relative and
      // an absolute spelling of one directory count as a change.
      if ((oldTargetDir == null) || ((oldTargetDir != null) && !oldTargetDir.equals(targetDir))) {
        logger.debug("Target directory has changed to "+targetDir.getAbsolutePath());
        lastKnownFileSet.clear();  // target directory has changed, old status information no longer valid 
        isFirstScan = true;
      }
    } else
      logger.debug("Passed directory pathname is NULL, using previous value ["+targetDir+"]");
  }
  
  /**
   * Same rules as setTargetDirectory: null keeps the old mask, and a different mask clears the
   * baseline, rebuilds the filter with the current fileTypeFilterID and marks the next scan as
   * first. An empty mask is accepted and matches every name.
   */
  protected void setFilemask(String fMask) {
    if (fMask != null) {
      String oldFMask = fileMaskRegexp;
      fileMaskRegexp = fMask;
      if ((oldFMask == null) || 
        (((oldFMask != null) && !oldFMask.equals(fileMaskRegexp)))) {
        logger.debug("File mask has changed to "+fileMaskRegexp);
        lastKnownFileSet.clear();  // filemask has changed, old status information no longer valid
        logger.debug("Creating associated file filter");
        fileFilterObj = new RegexpFileFilter(fileMaskRegexp, fileTypeFilterID);
        isFirstScan = true;
      }
    } else
      logger.debug("Passed file mask is NULL, using previous value ["+fileMaskRegexp+"]");
  }
  
  /**
   * Must run before any setter call, since the setters call clear on lastKnownFileSet.
   */
  protected void resetFileSets() throws DirectoryScannerException {
    lastKnownFileSet = new HashSet();  // no files known at startup
    currentFileSet = null;  // to be rebuilt...
    modifiedFileSet = null;  
  }
  
  /**
   * Null arguments reuse the configured directory and mask. The report is built before the
   * scanner's state advances, because generateReport reads the old baseline and the isFirstScan
   * flag.
   */
  public DirectoryScannerReport scanDirectory(String tDir, String fMask) throws DirectoryScannerException {
    setTargetDirectory(tDir);
    setFilemask(fMask);
    
    if (isFirstScan)
      logger.debug("This is the first scan using current settings for filemask and target directory");
    
    if (targetDir != null) {
      if (fileFilterObj != null) {
        if (targetDir.exists()) {
          if (targetDir.isDirectory()) {
            if (targetDir.canRead()) {
              RegexpFileFilter myFileFilterObj = (RegexpFileFilter)fileFilterObj;
              // The first pass ignores modification times and yields every matching, available
              // entry; the second pass keeps only those changed after lastPollTimestamp.
              myFileFilterObj.setCheckLastModified(false);
              currentFileSet = buildMatchingFileSet(fileFilterObj);
              myFileFilterObj.setCheckLastModified(true);
              // Taking the time before the second listing means a file written while that listing
              // runs has a later timestamp and is reported again on the next poll instead of being
              // skipped.
              long pollStartTimestamp = new Date().getTime();  // taken before listing modified files
              modifiedFileSet = buildMatchingFileSet(fileFilterObj);
              DirectoryScannerReport result = generateReport();
              lastPollTimestamp = pollStartTimestamp;  // new polling timestamp
              // The current listing becomes the next baseline. If the listing or report throws
              // earlier, the baseline, timestamp and isFirstScan flag are left as they were.
              lastKnownFileSet = currentFileSet;  // replaces old one
              currentFileSet = null;  // to be rebuilt...
              modifiedFileSet = null;  
              isFirstScan = false;
              return result;
            } else
              throw new DirectoryScannerException("No read access rights for target directory "+targetDir.getAbsolutePath());
          } else
            throw new DirectoryScannerException("Target file "+targetDir.getAbsolutePath()+" is NOT a directory");
        } else
          throw new DirectoryScannerException("Target directory "+targetDir.getAbsolutePath()+" NOT found");
      } else
        throw new DirectoryScannerException("File mask NOT set, cannot perform scan");
    } else
      throw new DirectoryScannerException("Target directory NOT set, cannot perform scan");
  }

  /*
   * <DirectoryScannerReport generationDate="yyyy-MM-dd'T'HH:mm:ss.SSS">
   * [LocalDirectory]
   * [FileEntries]
   * [FileEvents]
   * </DirectoryScannerReport>
   */
  protected DirectoryScannerReport generateReport() throws DirectoryScannerException {
    // Counts stay -1 for any section not emitted, and xmlReport stays null when no section has
    // content, which the returned report exposes through resultsAvailable.
    byte[] xmlReport = null;
    int numExisting = -1;
    int numCreated = -1;
    int numModified = -1;
    int numDeleted = -1;
    
    final String DATE_LAYOUT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    // On a first scan both sets stay empty. The diff uses HashSets, so it relies on FileInfo
    // equality rather than the comparator, which only sorts the result. Example: baseline {a, b}
    // and current {b, c} give deleted {a} and created {c}.
    Set deletedFiles = new TreeSet(entriesComparator);
    if (!isFirstScan) {
      Set known = new HashSet(lastKnownFileSet);  // all known files (diffed by name, not by ordering)...
      known.removeAll(new HashSet(currentFileSet));  // ...minus current files -> deleted files
      deletedFiles.addAll(known);
    }
    Set createdFiles = new TreeSet(entriesComparator);
    if (!isFirstScan) {
      Set current = new HashSet(currentFileSet);  // all current files...
      current.removeAll(new HashSet(lastKnownFileSet));  // ...minus previously known files -> created files
      createdFiles.addAll(current);
    }
    
    // decides if various tree leafs should be created or not
    boolean generateEntriesNode = showExisting && currentFileSet.size() != 0;
    // A section appears only when its ShowFilter was configured and it has at least one entry; the
    // LocalDirectory node is added whenever any section is present.
    boolean generateCreatedNode = showCreated && createdFiles.size() != 0;
    boolean generateModifiedNode = showModified && modifiedFileSet.size() != 0;
    boolean generateDeletedNode = showDeleted && deletedFiles.size() != 0;
    boolean generateEventsNode = generateCreatedNode ||
                    generateModifiedNode || generateDeletedNode;

    // create XML DOM tree for resulting XML report, notifying its generation date
    boolean generateReport = generateEntriesNode || generateEventsNode;
    if (generateReport) {
      XMLUtils xmlUtils = null;
      try {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        Element root = doc.createElement("DirectoryScannerReport");
        // Uses the same layout as the lastModified attributes written below.
        root.setAttribute("generationDate", DateUtils.nowToString(DATE_LAYOUT));
        doc.appendChild(root);
        
        // create directory node
        Element elem = generateDirectoryNode(doc);
        root.appendChild(elem);
        
        // create entries node
        if (generateEntriesNode) {
          if (currentFileSet.size() > 0)
            numExisting = currentFileSet.size();
            
          Element entries = doc.createElement("FileEntries");
          root.appendChild(entries);
          Iterator iter = currentFileSet.iterator();
          while(iter.hasNext()) {
            FileInfo currFileEntry = (FileInfo)iter.next();
            Element currElem = doc.createElement("FileEntry");
            currElem.setAttribute("filename", currFileEntry.getFilename());
            currElem.setAttribute("isDirectory", ""+currFileEntry.isDirectory());
            // buildMatchingFileSet maps a zero length to -1, so an empty file gets no size
            // attribute.
            if (currFileEntry.getFileSize() != -1)
              currElem.setAttribute("size", ""+currFileEntry.getFileSize());
            entries.appendChild(currElem);
          }
        }

        // create events node
        if (generateEventsNode) {
          Element events = doc.createElement("FileEvents");
          root.appendChild(events);
          Iterator iter = null;
          
          // FILE CREATED
          if (generateCreatedNode) {
            // Created events are handled before modified ones so a new file is removed from
            // modifiedFileSet and not listed twice; this removal happens only when created events
            // are shown.
            if (createdFiles.size() > 0) numCreated = createdFiles.size();
            iter = createdFiles.iterator();
            while(iter.hasNext()) {
              FileInfo currFileEntry = (FileInfo)iter.next();
              Element currElem = doc.createElement("FileEvent");
              currElem.setAttribute("filename", currFileEntry.getFilename());
              currElem.setAttribute("isDirectory", ""+currFileEntry.isDirectory());
              currElem.setAttribute("eventType", "created");
              if (currFileEntry.getFileSize() != -1)
                currElem.setAttribute("size", ""+currFileEntry.getFileSize());
              // modifiedFileSet is a TreeSet, so this removal locates the entry through
              // entriesComparator, not equals.
              modifiedFileSet.remove(currFileEntry);  // file has just been created so cannot be also listed as been modified...
              if (currFileEntry.getLastModified() != -1) {
                Date lastModifiedDate = new Date(currFileEntry.getLastModified());
                String currLastModStr = DateUtils.dateToString(lastModifiedDate, DATE_LAYOUT);
                currElem.setAttribute("lastModified", currLastModStr);
              }
              events.appendChild(currElem);
            }
          }
          
          // FILE MODIFIED
          if (generateModifiedNode) {
            // Counted after the created loop, so the number excludes entries removed there.
            if (modifiedFileSet.size() > 0) numModified = modifiedFileSet.size();
            iter = modifiedFileSet.iterator();
            while(iter.hasNext()) {
              FileInfo currFileEntry = (FileInfo)iter.next();
              Date lastModifiedDate = new Date(currFileEntry.getLastModified());
              String currLastModStr = DateUtils.dateToString(lastModifiedDate, DATE_LAYOUT);
              Element currElem = doc.createElement("FileEvent");
              currElem.setAttribute("filename", currFileEntry.getFilename());
              currElem.setAttribute("isDirectory", ""+currFileEntry.isDirectory());
              currElem.setAttribute("eventType", "modified");
              currElem.setAttribute("lastModified", currLastModStr);
              if (currFileEntry.getFileSize() != -1)
                currElem.setAttribute("size", ""+currFileEntry.getFileSize());
              events.appendChild(currElem);
            }
          }
          
          // FILE DELETED
          if (generateDeletedNode) {
            // Deleted entries carry the size recorded in the baseline, since the file itself is
            // gone; no lastModified is written for them.
            if (deletedFiles.size() > 0) numDeleted = deletedFiles.size();
            iter = deletedFiles.iterator();
            while(iter.hasNext()) {
              FileInfo currFileEntry = (FileInfo)iter.next();
              Element currElem = doc.createElement("FileEvent");
              currElem.setAttribute("filename", currFileEntry.getFilename());
              currElem.setAttribute("isDirectory", ""+currFileEntry.isDirectory());
              currElem.setAttribute("eventType", "deleted");
              if (currFileEntry.getFileSize() != -1)
                currElem.setAttribute("size", ""+currFileEntry.getFileSize());
              events.appendChild(currElem);
            }
          }
        }
        
        // create XML report as byte[] using XML utilities 
        xmlUtils = XMLUtils.getParserInstance();
        // UTF-8 is also the charset toString uses to print these bytes.
        xmlReport = xmlUtils.serializeDOMToByteArray(doc, "UTF-8");
      } catch (Exception exc) {
        throw new DirectoryScannerException("Error while generating directory scan report: "+exc, exc);
      } finally {
        // Runs on every path; if the exception came before getParserInstance, xmlUtils is still
        // null here.
        XMLUtils.releaseParserInstance(xmlUtils);
      }
    }
    
    DirectoryScannerReport objReport = new LocalDirectoryScannerReport(xmlReport, numExisting, numCreated, numModified, numDeleted);
    // toString embeds the full XML, so this debug line holds the whole report.
    logger.debug("GENERATED REPORT:\n"+objReport);
    return objReport;
  }
  
  /**
   * Builds the LocalDirectory element holding the absolute target path; being protected,
   * subclasses may replace it.
   */
  protected Element generateDirectoryNode(Document reportDoc) {
    Element elem = reportDoc.createElement("LocalDirectory");
    elem.setAttribute("pathname", targetDir.getAbsolutePath());
    return elem;
  }
  
  /**
   * Wraps each entry the filter accepts in FileInfo, mapping a zero lastModified or length to -1,
   * the marker the report treats as no value. If entriesComparator ranks two entries equal, the
   * TreeSet keeps only the first.
   */
  private Set buildMatchingFileSet(FileFilter filter) {
    File[] results = targetDir.listFiles(filter);
    Set matchingFileset = new TreeSet(entriesComparator);
    for(int i = 0;i < results.length;i++) {
      long lastMod = results[i].lastModified();
      long fileSize = results[i].length();
      boolean isFile = results[i].isFile();
      FileInfo currFile = 
        new FileInfo(results[i].getName(), lastMod==0?-1:lastMod, fileSize==0?-1:fileSize, isFile);
      matchingFileset.add(currFile);
    }
    return matchingFileset;
  }
  
  /**
   * Reads the layout written by dumpStatus: directory, poll timestamp, mask, file type filter ID,
   * a blank line, then one serialized FileInfo per line. Missing, short or unreadable files are
   * logged and ignored; only a null argument throws.
   */
  public void loadStatusFile(File file) throws DirectoryScannerException {
    if (file != null) {
      if (file.exists()) {
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
          List dumpFileLines = new ArrayList();
          
          String currLine = null;
          while((currLine = in.readLine()) != null) {
            dumpFileLines.add(currLine);
          }
          if (dumpFileLines.size() < 5)
            logger.info("Ignoring passed status backup file "+file.getAbsolutePath()+": file is MALFORMED");
          else {
            String targetDirPath = (String)dumpFileLines.get(0);
            // Blank lines keep the current setting; a changed directory or mask clears the
            // baseline and sets isFirstScan here, before the ID check.
            if (targetDirPath.trim().length() > 0) setTargetDirectory(targetDirPath);
            String filemask = (String)dumpFileLines.get(2);
            if (filemask.trim().length() > 0) setFilemask(filemask);
            int ftID = Integer.parseInt((String)dumpFileLines.get(3));
            // On an ID mismatch the directory and mask just applied stay in effect, but the
            // timestamp and baseline are not loaded. A non-numeric ID or timestamp line throws
            // NumberFormatException, which the IOException handler does not catch.
            if (ftID != fileTypeFilterID)
              logger.info("Ignoring passed status backup file "+file.getAbsolutePath()+": file refers to another file type filter ID: "+ftID);
            else {
              lastPollTimestamp = Long.parseLong((String)dumpFileLines.get(1));
              // Example: a 7-line file gives an initial capacity of 2 and two entries, taken from
              // its sixth and seventh lines.
              lastKnownFileSet = new HashSet(dumpFileLines.size()-5);
              for(int i = 5;i < dumpFileLines.size();i++) {
                String currFilename = (String)dumpFileLines.get(i);
                FileInfo currFile = FileInfo.parse(currFilename);
                lastKnownFileSet.add(currFile);
              }
              isFirstScan = false;  // the loaded known set is a valid baseline
            }
          }
        } catch (IOException exc) {
          logger.info("Ignoring passed status backup file "+file.getAbsolutePath()+": I/O error while reading file");
        }
      } else
        logger.info("Ignoring passed status backup file "+file.getAbsolutePath()+": file does NOT exist");
    } else
      throw new DirectoryScannerException("Passed File object is NULL");
  }

  /**
   * Writes five header lines, then the baseline, one FileInfo.serialize line each. A null
   * directory or mask becomes an empty line, which loadStatusFile treats as keep current. Between
   * scans the working sets are null, so only the baseline from the last completed scan is saved.
   */
  public void dumpStatus(File file) throws DirectoryScannerException {
    BufferedWriter os = null;
    try {
      os = new BufferedWriter(new FileWriter(file));
      if (targetDir != null)
        os.write(targetDir.getAbsolutePath());
      os.newLine();
      os.write(""+lastPollTimestamp);
      os.newLine();
      if (fileMaskRegexp != null)
        os.write(fileMaskRegexp);
      os.newLine();
      os.write(""+fileTypeFilterID);
      os.newLine();
      os.newLine();
      Iterator iter = lastKnownFileSet.iterator();
      while(iter.hasNext()) {
        FileInfo currFile = (FileInfo)iter.next();
        os.write(currFile.serialize());
        os.newLine();
      }
      os.flush();
    } catch (IOException exc) {
      // The IOException appears only in the message text; it is not passed as the cause.
      throw new DirectoryScannerException("Error while dumping status: "+exc);
    } finally {
      if (os != null) {
        try {
          os.close();
        } catch (IOException exc) {
          logger.warn("Error while closing generated status backup file: "+exc);
        }
      }
    }
  }
  
  /**
   * Any value other than the two recognised ones, or a missing attribute, yields files-only.
   */
  protected int readFileTypeFilterID(Configuration configNode) {
    String filterIDString = 
      configNode.get("TargetDirectory/@file-type-filter", "files-only");
    int result = -1;
    
    if (filterIDString.equals("files-and-directories"))
      result = RegexpFileFilter.FILES_AND_DIRECTORIES;
    else if (filterIDString.equals("directories-only"))
      result = RegexpFileFilter.DIRECTORIES_ONLY;
    else  // default
      result = RegexpFileFilter.FILES_ONLY;
    
    return result;
  }
  
  /**
   * An inner, non-static class, so accept compares against the enclosing scanner's current
   * lastPollTimestamp.
   */
  private class RegexpFileFilter implements FileFilter {
    private final Pattern patternObj;
    private boolean checkLastModified;
    private int ftfID;
    
    /**
     * These codes are stored in fileTypeFilterID and persisted as the fourth line of the status
     * file.
     */
    private static final int FILES_AND_DIRECTORIES = 2;
    private static final int DIRECTORIES_ONLY = 1;
    private static final int FILES_ONLY = 0;
    
    private RegexpFileFilter(String regexpStr, int fTypeFilter) {
      if (regexpStr.length() > 0) {
        patternObj = Pattern.compile(regexpStr);
      } else
        patternObj = null;
      ftfID = fTypeFilter;
    }
    
    /**
     * Each test runs only if the previous one passed: type, then name, then modification time,
     * then availability through FileManagerUtils. The entry is accepted only when all four hold.
     */
    public boolean accept(File aFile) {
      boolean fileTypeMatches = false;
      boolean nameMatches = false;
      boolean isModified = false;
      boolean isComplete = false;
      
      boolean isFile = !aFile.isDirectory();
      
      // test current file type if needed
      fileTypeMatches = 
        (ftfID == FILES_AND_DIRECTORIES) ||
        ((ftfID == FILES_ONLY) && isFile) ||
        ((ftfID == DIRECTORIES_ONLY) && !isFile);
      if (fileTypeMatches) {
        // test name (previously normalizing extension) only if current file type matches
        if (patternObj != null) {
          String filename = aFile.getName();
          // Only regular files have their extension lower-cased before matching, so REPORT.TXT is
          // tested as REPORT.txt; directory names are matched unchanged.
          if (isFile) filename = normalizeFileExtension(filename);
          Matcher m = patternObj.matcher(filename);
          // matches() requires the whole name to fit the pattern, not just a substring.
          nameMatches = m.matches();
          StdOutLoggerSwitch.debug(filename+":\t\t\t"+(nameMatches?"":"NO ")+"match");
        } else
          nameMatches = true;
          
        if (nameMatches) {
          // test modification date only if filename matches
          if (checkLastModified) {
            // Strictly later: a file stamped exactly at the poll time is not reported as modified.
            isModified = aFile.lastModified() > lastPollTimestamp;
          } else  // do not check last modified date while filtering when getting known files
            isModified = true;
        }
          
        if (isModified) {
          // check if file can be read and is available only if modification date matches
          isComplete = FileManagerUtils.isFileAvailable(aFile);
        }
      }

      return (fileTypeMatches && nameMatches && isModified && isComplete);
    }

    private void setCheckLastModified(boolean value) {
      this.checkLastModified = value;
    }
    
    // lower-cases the file extension, if any
    private String normalizeFileExtension(String name) {
      String result = name;
      // Uses the last dot: archive.tar.GZ becomes archive.tar.gz, while a name with no dot or
      // ending in a dot is returned unchanged.
      int idx = name.lastIndexOf('.');
      if (idx != -1) {
        String fileext = name.substring(idx);
        if (fileext.length() > 1) {
          fileext = fileext.substring(1);
          result = name.substring(0, idx)+'.'+fileext.toLowerCase();
        }
      }
      return result;
    }
    
  }
  
  /**
   * Value returned by generateReport; the byte array is kept as passed, not copied.
   */
  private static class LocalDirectoryScannerReport implements DirectoryScannerReport {
    private byte[] currentXMLReport;
    private int currentExistingFilesNumber;
    private int currentCreatedFilesNumber;
    private int currentModifiedFilesNumber;
    private int currentDeletedFilesNumber;
    
    private LocalDirectoryScannerReport(byte[] xmlRep, int existing, int created, int modified, int deleted) {
      currentXMLReport = xmlRep;
      currentExistingFilesNumber = existing;
      currentCreatedFilesNumber = created;
      currentModifiedFilesNumber = modified;
      currentDeletedFilesNumber = deleted;
    }
    
    /**
     * False when no section had content, in which case getXMLReport throws.
     */
    public boolean resultsAvailable() {
      return currentXMLReport != null;
    }
    
    public byte[] getXMLReport() throws DirectoryScannerException {
      if (currentXMLReport != null)
        return currentXMLReport;
      else
        throw new DirectoryScannerException("Directory scan report NOT available");
    }
    
    public int getExistingFilesNumber() {
      return currentExistingFilesNumber;
    }
    
    public int getCreatedFilesNumber() {
      return currentCreatedFilesNumber;
    }
    
    public int getModifiedFilesNumber() {
      return currentModifiedFilesNumber;
    }
    
    public int getDeletedFilesNumber() {
      return currentDeletedFilesNumber;
    }
    
    public String toString() {
      if (currentXMLReport == null)
        return "[NO REPORT AVAILABLE]";
      
      StringBuffer buf = 
        new StringBuffer("[START REPORT]\n");
      try {
        buf.append("\tXML Report     = ").append(new String(currentXMLReport, "UTF-8")).append('\n');  
      } catch (UnsupportedEncodingException e) {
        logger.warn("Warning UnsupportedEncodingException");
      }
      // A count of -1 marks a section that was not generated, so it is left out.
      if (currentExistingFilesNumber != -1)
        buf.append("\tExisting files = ").append(currentExistingFilesNumber).append('\n');
      if (currentCreatedFilesNumber != -1)
        buf.append("\tCreated  files = ").append(currentCreatedFilesNumber).append('\n');
      if (currentModifiedFilesNumber != -1)
        buf.append("\tModified files = ").append(currentModifiedFilesNumber).append('\n');
      if (currentDeletedFilesNumber != -1)
        buf.append("\tDeleted  files = ").append(currentDeletedFilesNumber).append('\n');
      buf.append("[END REPORT]\n");
      
      return buf.toString();
    }
  }
  
}
