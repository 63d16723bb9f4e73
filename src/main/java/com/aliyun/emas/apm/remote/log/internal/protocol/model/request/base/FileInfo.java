/*
 * Plain public-field holder for one file's path, name, content type, length, encoding, MD5 digest
 * and modification date.
 */
package com.aliyun.emas.apm.remote.log.internal.protocol.model.request.base;

import java.util.Date;

public class FileInfo {
    public String absolutePath;
    public String fileName;
    public String contentType;
    public Long contentLength;
    public String contentEncoding;
    public String contentMD5;
    public Date lastModified;
}
