/*
 * Extends the request-side file metadata with a storage type string and storage details for
 * replies.
 */
package com.aliyun.emas.apm.remote.log.internal.protocol.model.reply.base;

import com.aliyun.emas.apm.remote.log.StorageInfo;
import com.aliyun.emas.apm.remote.log.internal.protocol.model.request.base.FileInfo;

public class RemoteFileInfo extends FileInfo {

    public String storageType;
    public StorageInfo storageInfo;

}
