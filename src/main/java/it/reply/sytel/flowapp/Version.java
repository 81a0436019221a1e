package it.reply.sytel.flowapp;

/**
 * This class contains build time version information.
 */
public class Version {

  /**
   * Returned as-is; ConfigFilenameManager inserts this into configuration file names.
   */
  private static final String VERSION = "2.0";

  private static final String BUILDTIME = "2012-06-29 10:16:41 +0200";

  /** Gets the framework version. */
  public static String getVersion() {
    return VERSION;
  }

  /** Gets the framework build time. */
  public static String getBuildTime() {
    return BUILDTIME;
  }

}
