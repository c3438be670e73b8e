package com.vivo.connect.transfer;

import android.os.ParcelFileDescriptor;

import com.vivo.connect.logger.EasyLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Data sent to or received from a device, in one of three forms: bytes (type 1), a file (type 2)
 * or a stream (type 3). It travels to and from the service as JSON; a stream's data goes through
 * a pipe the service reads while the client flushes the stream into it.
 */
public class Payload {

    public static final int TYPE_BYTES = 1;
    public static final int TYPE_FILE = 2;
    public static final int TYPE_STREAM = 3;

    private static final String TAG = "Payload";

    private long id;
    private int type;
    private byte[] bytes;
    private File file;
    private Stream stream;
    private String extraInfo;
    private String serviceId;
    private String targetId;

    private Payload(int type) {
        this.id = UUID.randomUUID().getLeastSignificantBits();
        this.type = type;
    }

    public static Payload fromBytes(byte[] bytes) {
        Payload payload = new Payload(TYPE_BYTES);
        payload.bytes = bytes;
        return payload;
    }

    public static Payload fromFile(java.io.File javaFile, long size) throws FileNotFoundException {
        if (javaFile == null || !javaFile.isFile()) {
            throw new FileNotFoundException("No file: " + javaFile);
        }
        Payload payload = new Payload(TYPE_FILE);
        payload.file = new File(javaFile.getAbsolutePath(), 0, size);
        return payload;
    }

    public static Payload fromStream(InputStream inputStream, String fileName, long size) {
        Payload payload = new Payload(TYPE_STREAM);
        payload.stream = new Stream(inputStream, fileName, size);
        return payload;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public byte[] asBytes() {
        return bytes;
    }

    public File asFile() {
        return file;
    }

    public Stream asStream() {
        return stream;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    @Override
    public String toString() {
        return "Payload{id=" + id + ", type=" + type + ", serviceId=" + serviceId + ", targetId=" + targetId + "}";
    }

    /**
     * A file payload: the file, and the part of it (offset, size) that is sent.
     */
    public static class File {
        private final String path;
        private final long offset;
        private final long size;

        File(String path, long offset, long size) {
            this.path = path;
            this.offset = offset;
            this.size = size;
        }

        public java.io.File asJavaFile() {
            return path == null ? null : new java.io.File(path);
        }

        public long getOffset() {
            return offset;
        }

        public long getSize() {
            return size;
        }
    }

    /**
     * A stream payload. On the sending side the client hands the read end of a pipe to the
     * service and copies the input stream into the write end (flush) until it ends or stopFlush
     * is called.
     */
    public static class Stream {
        private final String fileName;
        private final long size;
        private final transient InputStream inputStream;
        private transient ParcelFileDescriptor[] pipe;
        private transient volatile boolean stopped;

        Stream(InputStream inputStream, String fileName, long size) {
            this.inputStream = inputStream;
            this.fileName = fileName;
            this.size = size;
        }

        public String getFileName() {
            return fileName;
        }

        public long getSize() {
            return size;
        }

        /**
         * The descriptors handed to the service: the read end of the pipe the stream is flushed
         * into.
         */
        public synchronized ParcelFileDescriptor[] getParcelFileDescriptors() throws IOException {
            if (pipe == null) {
                pipe = ParcelFileDescriptor.createPipe();
            }
            return new ParcelFileDescriptor[]{pipe[0]};
        }

        /**
         * Copies the input stream into the pipe, then closes both.
         */
        public void flush() throws IOException {
            getParcelFileDescriptors();
            try (InputStream in = inputStream;
                 OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])) {
                byte[] buffer = new byte[8192];
                int read;
                while (!stopped && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            EasyLog.i(TAG, "flush end, stopped:" + stopped);
        }

        public void stopFlush() {
            stopped = true;
        }
    }
}
