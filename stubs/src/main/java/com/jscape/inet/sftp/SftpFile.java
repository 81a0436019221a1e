/*
 * Stand-in for the commercial JScape SFTP client API (com.jscape.inet.sftp.SftpFile):
 * only the members called by this project, with the work handed to com.github.mwiede:jsch.
 */
package com.jscape.inet.sftp;

/** One entry of a remote directory listing. */
public class SftpFile {

    private final String filename;
    private final long modificationTime;
    private final long filesize;
    private final boolean directory;

    public SftpFile(String filename, long modificationTime, long filesize, boolean directory) {
        this.filename = filename;
        this.modificationTime = modificationTime;
        this.filesize = filesize;
        this.directory = directory;
    }

    public String getFilename() { return filename; }

    /** Modification time in milliseconds since the epoch. */
    public long getModificationTime() { return modificationTime; }

    public long getFilesize() { return filesize; }

    public boolean isDirectory() { return directory; }

    @Override
    public String toString() { return filename; }
}
