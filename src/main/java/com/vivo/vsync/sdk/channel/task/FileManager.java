/*
 * Keeps the ProcessFile of each incoming transfer by taskId in one process-wide instance, and
 * writes received streams to disk. A transfer gets its ProcessFile from createProcessFile and
 * sends its bytes through writeFile. writeFile fills in the size and path and then reports to the
 * file's listener. removeProcessFile drops the entry once the caller is done with it.
 */
package com.vivo.vsync.sdk.channel.task;

import com.vivo.vsync.sdk.ErrorCode;
import com.vivo.vsync.sdk.LinkLogger;
import com.vivo.vsync.sdk.channel.ProcessFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The files being received, by taskId, and where they are written: the cache path of the Config.
 */
public class FileManager {
    private static final String TAG = "FileManager";
    private static final FileManager INSTANCE = new FileManager();

    /**
     * Shared across threads; computeIfAbsent gives concurrent asks for the same taskId the same
     * object.
     */
    private final ConcurrentHashMap<String, ProcessFile> processFiles = new ConcurrentHashMap<>();
    /**
     * Read on each writeFile call, so a change applies to the next file written.
     */
    private volatile String cachePath;

    public static FileManager getInstance() {
        return INSTANCE;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    /**
     * The file of taskId, made on first ask.
     */
    public ProcessFile createProcessFile(String taskId) {
        return processFiles.computeIfAbsent(taskId, id -> {
            ProcessFile processFile = new ProcessFile();
            processFile.taskId = id;
            return processFile;
        });
    }

    public void removeProcessFile(String taskId) {
        processFiles.remove(taskId);
    }

    /**
     * Writes the stream into the cache path under the file's own name, then tells the file's
     * listener, if it has one.
     */
    public void writeFile(ProcessFile processFile, InputStream inputStream) {
        // Only the last part of the name is kept, so "a/b/c.txt" is written as c.txt directly in
        // cachePath, and an existing file of that name is overwritten.
        File file = new File(cachePath, new File(processFile.name).getName());
        ErrorCode result = ErrorCode.SUCCESS;
        try (InputStream in = inputStream) {
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("can't make " + dir);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long size = 0;
                // fileSize is set only after the whole stream is copied; a failure midway leaves
                // fileSize, file and localPath as they were.
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    size += read;
                }
                processFile.fileSize = size;
            }
            processFile.file = file;
            processFile.localPath = file.getAbsolutePath();
            LinkLogger.i(TAG, "writeFile done:" + processFile);
        } catch (IOException e) {
            LinkLogger.e(TAG, "writeFile " + file, e);
            result = ErrorCode.FILE_TRANSFER_ERROR;
        }
        // Runs after both streams are closed, on the calling thread, whether or not the write
        // worked.
        OnFileTransferListener listener = processFile.onFileTransferListener;
        if (listener == null) {
            return;
        }
        if (result == ErrorCode.SUCCESS) {
            listener.onSuccess(processFile);
        } else {
            listener.onFail(processFile, result);
        }
    }
}
