/*
 * A PayloadFile backed by a file on disk; its report form is the file's contents compressed with
 * gzip. toReportFile calls gzipContents, which reads through openStream. A missing file, a
 * directory or an I/O error gives null at each step instead of an exception.
 */
package com.aliyun.emas.apm.crash;

import androidx.annotation.Nullable;

import com.aliyun.emas.apm.crash.internal.model.CrashAnalysisReport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

class GzipFilePayload implements PayloadFile {
    private final String fileName;
    private final String contentType;
    private final File file;

    GzipFilePayload(String fileName, String contentType, File file) {
        this.fileName = fileName;
        this.contentType = contentType;
        this.file = file;
    }

    @Override
    public CrashAnalysisReport.FilesPayload.File toReportFile() {
        // Null bytes mean the file could not be read, and the caller then gets a null report file.
        byte[] bytes = gzipContents();
        if (bytes != null) {
            return CrashAnalysisReport.FilesPayload.File.builder()
                    .setContents(bytes)
                    .setFilename(fileName)
                    .build();
        }
        return null;
    }

    private byte[] gzipContents() {
        byte[] buffer = new byte[8*1024];
        try (InputStream inputStream = openStream()) {
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                // The gzip stream is opened before the null check, so the early return still
                // closes it along with the other resources.
                try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream)) {
                    if (inputStream == null) {
                        return null;
                    }
                    int readBytes;
                    // read returns -1 at end of file; the buffer is never empty, so the loop ends
                    // only there.
                    while ((readBytes = inputStream.read(buffer)) > 0) {
                        gzipOutputStream.write(buffer, 0, readBytes);
                    }
                    // finish writes the remaining compressed data and the gzip trailer into
                    // outputStream; calling toByteArray before it would give an incomplete
                    // archive.
                    gzipOutputStream.finish();
                    return outputStream.toByteArray();
                }
            }
        } catch (IOException exception) {
            return null;
        }
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Nullable
    @Override
    public InputStream openStream() {
        // A null file, a path that does not exist and a directory all give null.
        if (file == null || !file.exists() || !file.isFile()) return null;
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
