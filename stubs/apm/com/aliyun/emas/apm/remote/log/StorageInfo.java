// Stand-in for the EMAS APM SDK's remote log StorageInfo (the SDK's remote log is not available):
// where the remote log server keeps an uploaded file. No upload runs here, so it carries no fields.
package com.aliyun.emas.apm.remote.log;

public class StorageInfo {
}
