/*
 * Handles the result of a log upload that AppUsageTracker starts.
 */
package com.iqiyi.qilin.trans.lifecycle;

import com.iqiyi.qilin.trans.upload.UploadListener;
import com.iqiyi.qilin.trans.storage.PrefsStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

class LogUploadCallback implements UploadListener {
    LogUploadCallback(AppUsageTracker tracker) {
        this.owner = tracker;
    }

    final AppUsageTracker owner;

    /**
     * On success, it zeroes the tracker's backgroundAccumMs so the next upload waits a full
     * interval. It also stores a new timestamped "qllog" file name and deletes the uploaded file.
     * On failure nothing changes, so a later move to the background can try again.
     */
    @Override
    public void onUploadResult(String filename, boolean success) {
        if (success) {
            try {
                owner.backgroundAccumMs = 0;
                Date curDate = new Date();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                String fileName = "qllog" + formatter.format(curDate) + ".log";
                PrefsStore.getInstance().setLogFileName(fileName);
                File file = new File(filename);
                file.delete();
            } catch (Exception ignored) {
            }
        }
    }
}
