/*
 * Receives the uploaded file's name and whether its upload succeeded.
 */
package com.iqiyi.qilin.trans.upload;

public interface UploadListener {
    void onUploadResult(String fileName, boolean success);
}
