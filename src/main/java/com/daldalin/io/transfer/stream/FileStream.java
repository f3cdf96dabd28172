/*
 * Random-access reader and writer for one local file, moving data piece by piece at explicit byte
 * offsets, with pieces optionally carried as Base64 text. Every operation on the open file
 * synchronizes on the underlying RandomAccessFile, so a seek and the read or write after it act as
 * one step when threads share the stream. Names are resolved against their directory and refused
 * if they leave it; close or delete releases the handle.
 */
package com.daldalin.io.transfer.stream;

import com.daldalin.beans.packet.json.CloudFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.zip.CRC32;

import org.apache.commons.codec.binary.Base64;

public class FileStream {

    private RandomAccessFile randomAccessFile;
    private FileLock         filelock;
    private File             file;

    public FileStream(final String filepath, final String filename, final boolean write) throws IOException {
        this(resolve(filepath, filename), write);
    }

    public FileStream(final CloudFile cloudFile, final boolean write) throws IOException {
        this(resolve(cloudFile.getFilepathAbsolute(), cloudFile.getFilename()), write);
    }

    private static File resolve(final String filepath, final String filename) throws IOException {
        final File file = new File(filepath, filename);
        if (filepath != null && !filepath.isEmpty()) {
            final File base = new File(filepath).getCanonicalFile();
            final File target = file.getCanonicalFile();
            // Canonical paths collapse "..", "." and symbolic links, so a name such as "../x"
            // under "/data" resolves to "/x", fails the prefix test and is refused; a name that
            // resolves to the directory itself is refused too. With a null or empty filepath no
            // check is made.
            if (!target.toPath().startsWith(base.toPath()) || target.equals(base)) {
                throw new IOException("File is outside of its directory: " + filename);
            }
        }
        return file;
    }

    public FileStream(final File file, final boolean write) throws IOException {

        this.file = file;

        if (write) {
            // Write mode creates missing parent directories first, then "rw" creates the file if
            // absent; "r" fails with FileNotFoundException when the file is missing.
            file.getAbsoluteFile().getParentFile().mkdirs();
            this.randomAccessFile = new RandomAccessFile(file, "rw");
        } else {
            this.randomAccessFile = new RandomAccessFile(file, "r");
        }

    }

    public void write(final long position, final byte[] pieces) throws IOException {
        // Holding the lock across seek and write keeps another thread from moving the file pointer
        // in between.
        synchronized (randomAccessFile) {
            randomAccessFile.seek(position);
            randomAccessFile.write(pieces);
        }
    }

    public void writeString(final long position, final String data) throws IOException {
        // The data is Base64 text, decoded to raw bytes before being written at the offset.
        write(position, Base64.decodeBase64(data));
    }

    public byte[] read(final long position, final int pieceSize) throws IOException {

        final byte[] pieces;

        synchronized (randomAccessFile) {
            pieces = new byte[pieceSize];
            randomAccessFile.seek(position);
            // readFully throws EOFException if fewer than pieceSize bytes remain after position.
            randomAccessFile.readFully(pieces);
        }

        return pieces;
    }

    public String readString(final long position, final int pieceSize) throws IOException {
        return Base64.encodeBase64String(read(position, pieceSize));
    }

    public long getPieceCRC32(final long position, final int pieceSize) throws IOException {
        // The checksum covers the Base64 text of the piece, not its raw bytes, so it is not
        // comparable with getFileCRC32.
        return getPieceCRC32(readString(position, pieceSize));
    }

    public long getPieceCRC32(final String string) throws IOException {
        final CRC32 crc = new CRC32();
        // Base64 text is ASCII, so any ASCII-compatible default charset yields the same bytes.
        crc.update(string.getBytes());
        return crc.getValue();
    }

    public long getFileCRC32() throws IOException {

        synchronized (randomAccessFile) {

            // Rewinds so the whole file is summed regardless of earlier reads; afterwards the
            // pointer is left at end of file.
            randomAccessFile.seek(0);

            final CRC32 crc = new CRC32();
            final byte[] b = new byte[8192];
            int l = 0;

            while ((l = randomAccessFile.read(b)) != -1) {
                crc.update(b, 0, l);
            }

            return crc.getValue();

        }

    }

    public void lock() throws IOException {
        synchronized (randomAccessFile) {
            if (filelock == null) {
                // Takes an exclusive lock over the whole file, held until release; the null check
                // makes repeated calls no-ops. A channel opened read-only cannot take this lock
                // and throws NonWritableChannelException.
                this.filelock = randomAccessFile.getChannel().lock();
            }
        }
    }

    public void release() throws IOException {
        synchronized (randomAccessFile) {
            if (filelock != null) {
                this.filelock.release();
                this.filelock = null;
            }
        }
    }

    public void delete() throws IOException {
        synchronized (randomAccessFile) {
            // Closes before deleting, since an open handle can block deletion on some platforms.
            randomAccessFile.close();
            file.delete();
        }
    }

    public void close() throws IOException {
        synchronized (randomAccessFile) {
            randomAccessFile.close();
        }
    }

    public long getSize() throws IOException {
        synchronized (randomAccessFile) {
            return randomAccessFile.length();
        }
    }

    public void setSize(final long value) throws IOException {
        synchronized (randomAccessFile) {
            // A smaller value truncates the file; a larger one extends it with unspecified
            // contents.
            randomAccessFile.setLength(value);
        }
    }

    public String getFilename() {
        return this.file.getName();
    }

    public String getFilepath() {
        // Null when the file was built without a parent directory.
        return this.file.getParent();
    }

    public boolean exists() {
        return this.file.exists();
    }

}
