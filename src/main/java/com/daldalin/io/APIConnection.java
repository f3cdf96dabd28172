package com.daldalin.io;

import com.daldalin.beans.packet.json.CloudFile;
import com.daldalin.beans.packet.json.Invite;
import com.daldalin.beans.packet.json.Report;
import com.daldalin.beans.packet.json.Repository;
import com.daldalin.beans.packet.json.User;
import com.daldalin.beans.packet.json.Version;
import com.daldalin.io.handler.HandlerConfig;
import com.daldalin.io.internal.Context;
import com.daldalin.io.transfer.stream.FileStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Concrete API. Reports, sign-up, version and sign-in go out whether signed in or not. Repository,
 * user and invite calls need a sign-in token. The mount methods only read local files and make no
 * request.
 */
public class APIConnection extends AbstractTransfer {
    
    APIConnection(HandlerConfig config) {
        super(config);
    }

    @Override
    public Report reportError(Throwable t) throws IOException, APIException {
        // These placeholders are replaced below. The catch resets both fields, so the report is
        // still sent if capturing the throwable fails.
        String throwableStackTrace = "not initialized";
        String throwableMessage = "not initialized";
        
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(baos);
            t.printStackTrace(ps);
            ps.flush();
            ps.close();
            byte[] stackTraceBytes = baos.toByteArray();
            // The PrintStream and this String both use the platform default charset, so the text
            // decodes the way it was written.
            throwableStackTrace = new String(stackTraceBytes);
            // A throwable with a null message sends "null" and keeps the stack trace above.
            throwableMessage = String.valueOf(t.getMessage());
        } catch (Throwable th) {
            throwableStackTrace = "internal error";
            throwableMessage = "internal error";
        }
        
        Report request = new Report();
        request.setTotalMemory(Runtime.getRuntime().totalMemory());
        request.setFreeMemory(Runtime.getRuntime().freeMemory());
        request.setMaxMemory(Runtime.getRuntime().maxMemory());
        request.setJavaVersion(System.getProperty("java.version"));
        request.setLocale(Locale.getDefault().toString());
        request.setOsVersion(System.getProperty("os.version"));
        request.setOsName(System.getProperty("os.name"));
        request.setOsArch(System.getProperty("os.arch"));
        request.setStackTrace(throwableStackTrace);
        request.setMessage(throwableMessage);
        // The locally built request is returned, not the server's response. A failed send throws
        // before the return.
        doAnonymous(request, REPORT_ERROR_ADD);
        return request;
    }

    @Override
    public Report reportInfo() throws IOException, APIException {
        Report request = new Report();
        request.setTotalMemory(Runtime.getRuntime().totalMemory());
        request.setFreeMemory(Runtime.getRuntime().freeMemory());
        request.setMaxMemory(Runtime.getRuntime().maxMemory());
        request.setJavaVersion(System.getProperty("java.version"));
        request.setLocale(Locale.getDefault().toString());
        request.setOsVersion(System.getProperty("os.version"));
        request.setOsName(System.getProperty("os.name"));
        request.setOsArch(System.getProperty("os.arch"));
        doAnonymous(request, REPORT_INFO_ADD);
        return request;
    }

    @Override
    public void signUp(User user) throws IOException, APIException {
        doAnonymous(user, USER_SIGNUP);
    }

    @Override
    public void signUpConfirm(User user) throws IOException, APIException {
        doAnonymous(user, USER_CONFIRM);
    }

    @Override
    public void signUpReemail(User user) throws IOException, APIException {
        doAnonymous(user, USER_REEMAIL);
    }

    @Override
    public void signUpRecover(User user) throws IOException, APIException {
        doAnonymous(user, USER_RECOVER);
    }

    @Override
    public Version getVersion() throws IOException, APIException {
        return doAnonymous(new Version(), VERSION_GET);
    }

    @Override
    public Repository getRepository() throws IOException, APIException {
        // When signed out, this throws APIException with NOT_SIGNED_IN and opens no connection.
        return doAuthenticated(new Repository(), REPOSITORY_GET);
    }

    @Override
    public User getUser() throws IOException, APIException {
        return doAuthenticated(new User(), USER_GET);
    }

    @Override
    public void invite(Invite invite) throws IOException, APIException {
        doAuthenticated(invite, INVITE_ADD);
    }

    /**
     * Directories come in depth-first order, kept by the LinkedHashMap, and files keep their
     * listing order within a directory. If the root cannot be listed, the result is an empty list.
     */
    @Override
    public List<CloudFile> mountAll(File common) throws IOException {
        
        Map<File, File[]> map = new LinkedHashMap<File, File[]>();
        List<CloudFile> results = new ArrayList<CloudFile>();
        
        // Puts all files in directories into a map.
        // Hidden directories or files are ignored.
        for (File directory : list(common, map)) {
            File[] filesInDirectory = map.get(directory);
        
            // For each file in each directory, build its
            // local description through "mount".
            for (File file : filesInDirectory) {
                results.add(mount(common, file));
            }
        }
        
        return results;
    }

    /**
     * Splits the file into pieces of Context.getPieceSize(), with any remainder as a smaller first
     * piece. The stream is always closed, even when a getter throws.
     */
    @Override
    public CloudFile mount(File common, File file) throws IOException {
        FileStream stream = new FileStream(file, false);
        try {
            final int pieceSize = Context.getPieceSize();
            final long fileSize = stream.getSize();
            
            final CloudFile cloudFile = new CloudFile();
            // This is set to the local clock at mount time.
            cloudFile.setLastModificationServerTime(new Date());
            cloudFile.setFilepathAbsolute(stream.getFilepath());
            cloudFile.setFileCRC32(stream.getFileCRC32());
            cloudFile.setFilename(stream.getFilename());
            cloudFile.setFileSize(fileSize);
            cloudFile.setMarked(false);
         
            // If any common root, compute the relative
            // filepath and the filename group.
            if (common != null) {
                cloudFile.setFilepathRelative(relative(common, file));
                cloudFile.setFilenameGroup(common.getName());
            }
                  
            // A file not bigger than a piece is sent as a
            // single piece whose size is the file size.
            if (fileSize <= pieceSize) {
                // The casts cannot overflow here because fileSize is at most pieceSize, which is
                // an int.
                cloudFile.setFileNormalPieceSize((int) fileSize);
                cloudFile.setFileFirstPieceSize((int) fileSize);
                cloudFile.setLastFoundPieceStart(0);
                cloudFile.setLastFoundPiecePart(0);
                cloudFile.setFilePieces(1l);
                
            } else {
                // At this point file size is bigger than piece size.
                // The remainder of the division becomes the first piece.
                final long filePieces = (fileSize - 1) / pieceSize;
                // Example with a piece size of 1000: a 2500-byte file gives filePieces 2, a first
                // piece of 500 and 3 pieces in total. A 2000-byte file gives filePieces 1, a first
                // piece of 1000 and 2 pieces.
                final long totalBlockSize = filePieces * pieceSize;
                final long fileFirstPieceSize = fileSize - totalBlockSize;
            
                cloudFile.setFileFirstPieceSize((int) fileFirstPieceSize);
                cloudFile.setFileNormalPieceSize(pieceSize);

                // The first piece, of 1 to pieceSize bytes, is
                // one more piece.
                cloudFile.setFilePieces(filePieces + 1l);
            
                // The start of the last part. In the example above it is 1 * 1000 + 500 = 1500.
                cloudFile.setLastFoundPieceStart((int) ((filePieces - 1) * pieceSize + fileFirstPieceSize));
                // This is the last part, e.g. 1 for 2000 and 2 for 2500 bytes with a piece size
                // of 1000.
                cloudFile.setLastFoundPiecePart((int) filePieces);
            }
            
            return cloudFile;
        } finally {
            stream.close();
        }
    }
    
    /**
     * Recursive. Every call fills the same map, and the returned key set reflects all levels. A
     * directory whose listing returns null is skipped together with its whole subtree.
     */
    private static Collection<File> list(File root, Map<File, File[]> map) {
        
        // Collects files and directories of the root.
        // Hidden files and directories are ignored.
        final File[] directories = getDirectories(root);
        final File[] files = getFiles(root);
        
        // Put it in a map contemplating
        // directories as keys.
        if ((directories != null) && (files != null)) {
            // A directory with no visible files gets no key but is still descended into.
            if (files.length > 0) {
                map.put(root, files);
            }

            // Processes sub-directories recursively.
            for (File file : directories) {
                list(file, map);
            }
        }

        // The returned view is backed by the map, so callers read the file arrays through map.get.
        return map.keySet();
    }
    
    private static File[] getDirectories(File root) {
        return root.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory() && !pathname.isHidden()) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }
    
    private static File[] getFiles(File root) {
        return root.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isFile() && !pathname.isHidden()) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }
    
    /**
     * Example: root C:/Directory and file C:/Directory/relative/path/file.txt give
     * /relative/path/. A file directly under the root yields just the separator. For a file
     * outside the root, only the name is removed.
     */
    private static String relative(File common, File file) {
        String commonpath = common.getAbsolutePath();
        String filepath = file.getAbsolutePath();
        String filename = file.getName();
        // Strips only the leading root and the trailing file name.
        if (filepath.startsWith(commonpath)) {
            filepath = filepath.substring(commonpath.length());
        }
        if (filepath.endsWith(filename)) {
            filepath = filepath.substring(0, filepath.length() - filename.length());
        }
        return filepath;
    }
}
