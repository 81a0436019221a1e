/*
 * Builds a versioned configuration file name by placing the framework version between the base
 * name and the extension.
 */
package it.reply.sytel.flowapp.configuration;

import it.reply.sytel.flowapp.Version;

import org.apache.commons.io.FilenameUtils;

/**
 * Adds the version information to a configuration file name.
 */
public class ConfigFilenameManager {
  public static String getCurrentFilename(String pOriginalFilename) {
    String retVal = null;

    // A null name gives null rather than a versioned name.
    if (pOriginalFilename != null) {
      String fileName = FilenameUtils.getBaseName(pOriginalFilename);
      String fileExt = FilenameUtils.getExtension(pOriginalFilename);
      // Any directory part is dropped, so "conf/app.xml" becomes "app-2.0.xml"; without an
      // extension no dot is added, so "app" becomes "app-2.0".
      retVal = fileName + "-" + Version.getVersion() + (fileExt!=null && fileExt.length()>0?"."+fileExt:"");
    }

    return retVal;
  }
}
