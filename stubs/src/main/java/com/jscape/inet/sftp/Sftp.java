/*
 * Stand-in for the commercial JScape SFTP client API (com.jscape.inet.sftp.Sftp):
 * only the members called by this project, with the work handed to com.github.mwiede:jsch.
 */
package com.jscape.inet.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jscape.inet.ssh.util.SshParameters;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * SFTP client session. Keeps a current remote directory ({@link #setDir}) and a current local
 * directory ({@link #setLocalDir}); relative names are resolved against them.
 */
public class Sftp {

    private final SshParameters params;
    private Session session;
    private ChannelSftp channel;
    private String remoteDir;
    private File localDir = new File(".");

    public Sftp(SshParameters params) {
        this.params = params;
    }

    public void connect() throws SftpException {
        try {
            JSch jsch = new JSch();
            session = jsch.getSession(params.getUsername(), params.getHostname(), params.getPort());
            session.setPassword(params.getPassword());
            session.setConfig("StrictHostKeyChecking", "no");
            session.setConfig("PreferredAuthentications", "password,keyboard-interactive");
            session.connect();
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect();
            remoteDir = channel.pwd();
        } catch (JSchException | com.jcraft.jsch.SftpException e) {
            disconnect();
            throw new SftpException("connect failed: " + e.getMessage(), e);
        }
    }

    public void disconnect() {
        if (channel != null) channel.disconnect();
        if (session != null) session.disconnect();
        channel = null;
        session = null;
    }

    public boolean isConnected() {
        return channel != null && channel.isConnected();
    }

    /** Socket timeout in milliseconds, 0 meaning none. */
    public void setTimeout(int millis) throws SftpException {
        try {
            if (session != null) session.setTimeout(millis);
        } catch (JSchException e) {
            throw new SftpException("setTimeout failed: " + e.getMessage(), e);
        }
    }

    /** SFTP transfers are always binary; kept for callers of the original API. */
    public void setAuto(boolean auto) {
    }

    public void setDir(String dir) throws SftpException {
        String path = remote(dir);
        SftpATTRS attrs = stat(path);
        if (attrs == null || !attrs.isDir()) throw new SftpException("not a remote directory: " + path);
        remoteDir = path;
    }

    public String getDir() {
        return remoteDir;
    }

    public void setLocalDir(File dir) {
        localDir = dir;
    }

    public File getLocalDir() {
        return localDir;
    }

    /** Downloads remote file {@code remoteFile} to local file {@code localFile}. */
    public void download(String localFile, String remoteFile) throws SftpException {
        File target = local(localFile);
        try {
            channel().get(remote(remoteFile), target.getAbsolutePath());
        } catch (com.jcraft.jsch.SftpException e) {
            throw wrap("download " + remoteFile, e);
        }
    }

    /** Uploads local file {@code localFile} to remote file {@code remoteFile}. */
    public void upload(String localFile, String remoteFile) throws SftpException {
        File source = local(localFile);
        if (!source.isFile()) throw new SftpException("no such local file: " + source);
        try {
            channel().put(source.getAbsolutePath(), remote(remoteFile));
        } catch (com.jcraft.jsch.SftpException e) {
            throw wrap("upload " + localFile, e);
        }
    }

    /** Downloads the remote directory, with its contents, into the local directory. */
    public void downloadDir(String remoteDirectory, int maxThreads) throws SftpException {
        // maxThreads is ignored, so files are fetched one at a time in this stub, unlike JScape,
        // which downloads with up to that many threads.
        String path = remote(remoteDirectory);
        File target = new File(localDir, baseName(path));
        downloadTree(path, target);
    }

    private void downloadTree(String remotePath, File target) throws SftpException {
        if (!target.isDirectory() && !target.mkdirs()) throw new SftpException("cannot create " + target);
        for (ChannelSftp.LsEntry e : entries(remotePath)) {
            String child = join(remotePath, e.getFilename());
            if (e.getAttrs().isDir()) {
                downloadTree(child, new File(target, e.getFilename()));
            } else {
                try {
                    channel().get(child, new File(target, e.getFilename()).getAbsolutePath());
                } catch (com.jcraft.jsch.SftpException ex) {
                    throw wrap("download " + child, ex);
                }
            }
        }
    }

    /** Uploads the local directory, with its contents, into the current remote directory. */
    public void uploadDir(File localDirectory, int maxThreads) throws SftpException {
        // maxThreads is ignored here too, so files are uploaded one at a time, unlike JScape's
        // threaded uploadDir.
        File source = localDirectory.isAbsolute() ? localDirectory : new File(localDir, localDirectory.getPath());
        if (!source.isDirectory()) throw new SftpException("no such local directory: " + source);
        uploadTree(source, join(remoteDir, source.getName()));
    }

    private void uploadTree(File source, String remotePath) throws SftpException {
        try {
            if (stat(remotePath) == null) channel().mkdir(remotePath);
            File[] children = source.listFiles();
            if (children == null) return;
            for (File f : children) {
                String child = join(remotePath, f.getName());
                if (f.isDirectory()) uploadTree(f, child);
                else channel().put(f.getAbsolutePath(), child);
            }
        } catch (com.jcraft.jsch.SftpException e) {
            throw wrap("upload " + source, e);
        }
    }

    public void deleteFile(String remoteFile) throws SftpException {
        try {
            channel().rm(remote(remoteFile));
        } catch (com.jcraft.jsch.SftpException e) {
            throw wrap("delete " + remoteFile, e);
        }
    }

    /** Deletes the remote directory together with its contents. */
    public void deleteDir(String remoteDirectory) throws SftpException {
        deleteTree(remote(remoteDirectory));
    }

    private void deleteTree(String path) throws SftpException {
        try {
            for (ChannelSftp.LsEntry e : entries(path)) {
                String child = join(path, e.getFilename());
                if (e.getAttrs().isDir()) deleteTree(child);
                else channel().rm(child);
            }
            channel().rmdir(path);
        } catch (com.jcraft.jsch.SftpException e) {
            throw wrap("delete directory " + path, e);
        }
    }

    public void renameFile(String oldName, String newName) throws SftpException {
        try {
            channel().rename(remote(oldName), remote(newName));
        } catch (com.jcraft.jsch.SftpException e) {
            throw wrap("rename " + oldName, e);
        }
    }

    public void makeDir(String dir) throws SftpException {
        try {
            channel().mkdir(remote(dir));
        } catch (com.jcraft.jsch.SftpException e) {
            throw wrap("mkdir " + dir, e);
        }
    }

    /** Downloads the files of the current remote directory matching the wildcard to the local directory. */
    public void mdownload(String wildcard) throws SftpException {
        Pattern p = glob(wildcard);
        for (ChannelSftp.LsEntry e : entries(remoteDir)) {
            if (!e.getAttrs().isDir() && p.matcher(e.getFilename()).matches()) {
                download(e.getFilename(), e.getFilename());
            }
        }
    }

    /** Uploads the files of the local directory matching the wildcard to the current remote directory. */
    public void mupload(String wildcard) throws SftpException {
        Pattern p = glob(wildcard);
        File[] files = localDir.listFiles();
        if (files == null) throw new SftpException("no such local directory: " + localDir);
        for (File f : files) {
            if (f.isFile() && p.matcher(f.getName()).matches()) upload(f.getName(), f.getName());
        }
    }

    /** Deletes the files of the current remote directory matching the wildcard. */
    public void mdelete(String wildcard) throws SftpException {
        Pattern p = glob(wildcard);
        for (ChannelSftp.LsEntry e : entries(remoteDir)) {
            if (!e.getAttrs().isDir() && p.matcher(e.getFilename()).matches()) deleteFile(e.getFilename());
        }
    }

    /** Entries ({@link SftpFile}) of the current remote directory whose names match the wildcard. */
    public Enumeration getDirListing(String wildcard) throws SftpException {
        Pattern p = glob(wildcard);
        Vector<SftpFile> result = new Vector<SftpFile>();
        for (ChannelSftp.LsEntry e : entries(remoteDir)) {
            if (p.matcher(e.getFilename()).matches()) {
                SftpATTRS a = e.getAttrs();
                result.add(new SftpFile(e.getFilename(), a.getMTime() * 1000L, a.getSize(), a.isDir()));
            }
        }
        return result.elements();
    }

    public Enumeration getDirListing() throws SftpException {
        return getDirListing(null);
    }

    // -- helpers --

    private ChannelSftp channel() throws SftpException {
        if (channel == null) throw new SftpException("not connected");
        return channel;
    }

    private List<ChannelSftp.LsEntry> entries(String path) throws SftpException {
        try {
            List<ChannelSftp.LsEntry> list = new ArrayList<ChannelSftp.LsEntry>();
            for (Object o : channel().ls(path)) {
                ChannelSftp.LsEntry e = (ChannelSftp.LsEntry) o;
                if (!".".equals(e.getFilename()) && !"..".equals(e.getFilename())) list.add(e);
            }
            return list;
        } catch (com.jcraft.jsch.SftpException e) {
            throw wrap("list " + path, e);
        }
    }

    private SftpATTRS stat(String path) throws SftpException {
        try {
            return channel().stat(path);
        } catch (com.jcraft.jsch.SftpException e) {
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) return null;
            throw wrap("stat " + path, e);
        }
    }

    private String remote(String name) {
        if (name == null || name.isEmpty()) return remoteDir;
        if (name.startsWith("/") || remoteDir == null) return name;
        return join(remoteDir, name);
    }

    private File local(String name) {
        File f = new File(name);
        return f.isAbsolute() ? f : new File(localDir, name);
    }

    private static String join(String dir, String name) {
        return dir.endsWith("/") ? dir + name : dir + "/" + name;
    }

    private static String baseName(String path) {
        String p = path;
        while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        int i = p.lastIndexOf('/');
        return i >= 0 ? p.substring(i + 1) : p;
    }

    /** Wildcard with {@code *} and {@code ?}; null or empty matches everything. */
    private static Pattern glob(String wildcard) {
        if (wildcard == null || wildcard.isEmpty()) return Pattern.compile(".*", Pattern.DOTALL);
        StringBuilder sb = new StringBuilder();
        for (char c : wildcard.toCharArray()) {
            if (c == '*') sb.append(".*");
            else if (c == '?') sb.append('.');
            else sb.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(sb.toString());
    }

    private static SftpException wrap(String what, com.jcraft.jsch.SftpException e) {
        return new SftpException(what + " failed: " + e.getMessage(), e);
    }
}
