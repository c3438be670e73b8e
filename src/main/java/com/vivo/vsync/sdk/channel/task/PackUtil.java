/*
 * Prepares a message's sub data for sending. packData finds every ProcessFile the sub data holds,
 * opens each one still lacking a stream, stamps it with the message's seqId and a fresh taskId,
 * and adds it to taskProcessFiles. It then stores the sub data's JSON in data. toJson and fromJson
 * share one Gson setup, so a packed object is rebuilt by class name under the same field rules.
 * packData adds to the list each time it runs.
 */
package com.vivo.vsync.sdk.channel.task;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.vivo.vsync.sdk.ErrorCode;
import com.vivo.vsync.sdk.LinkLogger;
import com.vivo.vsync.sdk.channel.ProcessFile;
import com.vivo.vsync.sdk.channel.annotation.PackField;
import com.vivo.vsync.sdk.data.IParcelData;
import com.vivo.vsync.sdk.data.Message;
import com.vivo.vsync.sdk.util.SeqGeneratorUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Packs a message's sub data for the link: JSON of its fields, and, in a class that marks fields
 * with PackField, of the marked ones only. The ProcessFiles it holds (as fields or in collections)
 * are opened for sending and listed as the files of the task.
 */
public class PackUtil {
    private static final String TAG = "PackUtil";

    private static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getAnnotation(PackField.class) == null && hasPackFields(f.getDeclaringClass());
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    private final Message message;
    private String data;
    private List<ProcessFile> taskProcessFiles = new ArrayList<>();

    public PackUtil(Message message) {
        this.message = message;
    }

    private static boolean hasPackFields(Class<?> clazz) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(PackField.class)) {
                return true;
            }
        }
        return false;
    }

    public static String toJson(IParcelData parcelData) {
        return GSON.toJson(parcelData);
    }

    /**
     * Rebuilds sub data packed by toJson; null when there is none.
     */
    public static IParcelData fromJson(String className, String json) throws ClassNotFoundException {
        // A missing class name or JSON gives null rather than an error; an unknown class name
        // throws ClassNotFoundException to the caller.
        if (className == null || json == null) {
            return null;
        }
        return (IParcelData) GSON.fromJson(json, Class.forName(className));
    }

    /**
     * The ProcessFiles that parcelData holds, in its fields or in collections in them.
     */
    public static List<ProcessFile> findFiles(IParcelData parcelData) throws IllegalAccessException {
        List<ProcessFile> files = new ArrayList<>();
        if (parcelData == null) {
            return files;
        }
        // Walks up to Object but not including it, so inherited fields count too. Only direct
        // fields and one level of Collection are searched, not maps, arrays or nested objects.
        for (Class<?> clazz = parcelData.getClass(); clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                // Needed to read private fields; statics were skipped above because they do not
                // belong to the object.
                field.setAccessible(true);
                Object value = field.get(parcelData);
                if (value instanceof ProcessFile) {
                    files.add((ProcessFile) value);
                } else if (value instanceof Collection) {
                    for (Object item : (Collection<?>) value) {
                        if (item instanceof ProcessFile) {
                            files.add((ProcessFile) item);
                        }
                    }
                }
            }
        }
        return files;
    }

    public ErrorCode packData(IParcelData subData) {
        try {
            List<ProcessFile> opened = new ArrayList<>();
            for (ProcessFile processFile : findFiles(subData)) {
                // A file that already has a stream is used as it is and is never closed here.
                if (processFile.inputStream == null) {
                    File file = processFile.file != null ? processFile.file
                            : processFile.localPath != null ? new File(processFile.localPath) : null;
                    // file wins over localPath. With neither, or with a path that is not a regular
                    // file, streams opened earlier in this call are closed before FILE_NOT_EXIST
                    // is returned.
                    if (file == null || !file.isFile()) {
                        LinkLogger.e(TAG, "packData file not exist:" + processFile);
                        closeOpened(opened);
                        return ErrorCode.FILE_NOT_EXIST;
                    }
                    processFile.file = file;
                    processFile.fileSize = file.length();
                    processFile.inputStream = new FileInputStream(file);
                    opened.add(processFile);
                }
                if (processFile.name == null && processFile.file != null) {
                    processFile.name = processFile.file.getName();
                }
                processFile.seqId = message.getSeqId();
                // Each file gets its own taskId, while all files of the message share its seqId.
                processFile.taskId = SeqGeneratorUtils.getInstance().genSeqId();
                taskProcessFiles.add(processFile);
            }
            // The JSON is taken after the files are stamped, so whatever it packs of each file
            // reflects the stamped state; null sub data gives null data.
            data = subData == null ? null : toJson(subData);
            return ErrorCode.SUCCESS;
        } catch (IOException | IllegalAccessException e) {
            LinkLogger.e(TAG, "packData", e);
            return ErrorCode.LOGIC_ERROR;
        }
    }

    private static void closeOpened(List<ProcessFile> opened) {
        for (ProcessFile processFile : opened) {
            try {
                processFile.inputStream.close();
            } catch (IOException e) {
                LinkLogger.e(TAG, "closeOpened", e);
            }
            processFile.inputStream = null;
        }
    }

    public String getData() {
        return data;
    }

    public List<ProcessFile> getTaskProcessFiles() {
        return taskProcessFiles;
    }
}
