/*
 * Carries the kind, file name and URL of one cache change. fireEvents sends EVT_FILE_LOADED to
 * configurationLoaded and every other kind to configurationDiscarded.
 */
package it.reply.sytel.exist.config;

import java.net.URL;

public class ConfigurationEvent {

    public static final int EVT_FILE_REMOVED = 1;

    public static final int EVT_FILE_LOADED = 2;

    private int event;
    private String file;
    private URL url;

    public ConfigurationEvent(int event, String file, URL url) {
        this.event = event;
        this.file = file;
        this.url = url;
    }

    public int getEvent() {
        return event;
    }

    public String getFile() {
        return file;
    }

    public URL getURL() {
        return url;
    }

    /**
     * An unknown kind code is printed as its number.
     */
    public String toString() {
        String str = event == EVT_FILE_LOADED ? "load" :
                        event == EVT_FILE_REMOVED ? "remove" :
                        event + "";
        return "ConfigurationEvent[event=" + str + ", file=" + file + ", url=" + url + "]";
    }

}
