/*
 * Process-wide static logger. Each message is filtered by a numeric level, sent to logcat, then
 * passed to writeLog. writeLog forwards it to an optional callback and appends a timestamped line
 * to a primary file and an optional mirror file. File output needs the local flags set here and
 * SdkConfig's file-log flag. When the primary file grows past a size limit, an asynchronous upload
 * starts; on success a new file name is stored and the uploaded file is deleted.
 */
package com.iqiyi.qilin.trans.common;

import android.os.AsyncTask;
import android.util.Log;

import com.iqiyi.qilin.trans.QiLinTrans;
import com.iqiyi.qilin.trans.crypto.Signer;
import com.iqiyi.qilin.trans.upload.LogUploadTask;
import com.iqiyi.qilin.trans.upload.UploadListener;
import com.iqiyi.qilin.trans.storage.PrefsStore;
import com.iqiyi.qilin.trans.util.TransUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Logger {
    /**
     * The value 0 silences everything, and a lower positive level lets more through. Level 1
     * prints debug, warn and error, 2 prints warn and error, 3 prints only error, and 4 or more
     * prints nothing.
     */
    private static int logLevel = 0;
    private static boolean mirrorEnabled = false;
    private static String mirrorPath = null;
    private static String logPath = null;
    private static boolean fileLogEnabled = false;
    /**
     * Receives every message that passes the level filter, even when file logging is off.
     */
    private static QiLinTrans.IQiLinTransCallback logCallback = null;

    public static void setLogCallback(QiLinTrans.IQiLinTransCallback callback) {
        logCallback = callback;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setMirrorEnabled(boolean enabled) {
        mirrorEnabled = enabled;
    }

    public static void setMirrorPath(String path) {
        mirrorPath = path;
    }

    public static void setLogPath(String s) {
        logPath = s;
    }

    public static String getLogPath() {
        return logPath;
    }

    public static void setFileLogEnabled(boolean enabled) {
        fileLogEnabled = enabled;
    }

    public static void debug(String msg) {
        if (msg == null) {
            return;
        }
        if (logLevel < 2 && logLevel > 0) {
            Log.d("QiLinTransLog", msg);
            writeLog(msg, "D");
        }
    }

    public static void warn(String msg) {
        if (msg == null) {
            return;
        }
        if (logLevel < 3 && logLevel > 0) {
            Log.w("QiLinTransLog", msg);
            writeLog(msg, "W");
        }
    }

    public static void error(String msg) {
        if (msg == null) {
            return;
        }
        if (logLevel < 4 && logLevel > 0) {
            Log.e("QiLinTransLog", msg);
            writeLog(msg, "E");
        }
    }

    /**
     * Both the message and the throwable must be non-null, or nothing is logged. The file gets two
     * lines: the message, then err.toString().
     */
    public static void errorWithCause(String msg, Throwable err) {
        if (msg == null || err == null) {
            return;
        }
        if (logLevel < 4 && logLevel > 0) {
            Log.e("QiLinTransLog", msg, err);
            writeLog(msg, "E");
            writeLog(err.toString(), "E");
        }
    }

    private static void writeLog(String msg, String level) {
        if (logCallback != null) {
            logCallback.showInfo(msg);
        }
        // Size limit in KB. It starts at 3072, is replaced by the cloud config's "mls" when
        // present, goes back to 3072 if that is zero or negative, and is finally overridden by any
        // positive SdkConfig limit. Example: mls 0 and no SdkConfig limit gives 3072 KB, which is
        // 3,145,728 bytes.
        int logLimit = 3072;
        if (fileLogEnabled && TransUtils.isNotEmpty(logPath) && SdkConfig.isFileLogEnabled()) {
            File f = createLogFile(logPath);
            try {
                // The stored cloud config is decrypted with the app id. Any decrypt or parse
                // failure keeps the default limit.
                String cloudConf = PrefsStore.getInstance().getCloudConf();
                if (TransUtils.isNotEmpty(cloudConf)) {
                    String res = Signer.decrypt(cloudConf, SdkConfig.getAppId());
                    JSONObject config = new JSONObject(res);
                    if (config.has("mls")) {
                        logLimit = config.getInt("mls");
                    }
                }
            } catch (Exception ex) {
                Log.e("QiLinTransLog", "get upload domain error");
            }
            if (logLimit <= 0) {
                logLimit = 3072;
            }
            int logLimitSet = SdkConfig.getLogFileLimitKb();
            if (logLimitSet > 0) {
                logLimit = logLimitSet;
            }
            // f is null when the file could not be created, which skips the size check and the
            // upload.
            if (f != null && f.length() > logLimit * 1024) {
                LogUploadTask task = new LogUploadTask(new UploadListener() {
                    @Override
                    public void onUploadResult(String fileName, boolean result) {
                        // On success, the next log file name is stored as "qllog" plus a
                        // yyyyMMddHHmmss timestamp, and the uploaded file is deleted. A failed
                        // upload leaves the file in place.
                        if (result) {
                            try {
                                Date curDate;
                                SimpleDateFormat formatter;
                                curDate = new Date();
                                formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                                String fileNameNew = "qllog" + formatter.format(curDate) + ".log";
                                PrefsStore.getInstance().setLogFileName(fileNameNew);
                                File file = new File(fileName);
                                file.delete();
                            } catch (Exception e) {
                            }
                        }
                    }
                });
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
            appendLine(f, msg, level);
        }
        // The mirror file gets the same line but has no size limit and never starts an upload.
        if (mirrorEnabled && TransUtils.isNotEmpty(mirrorPath) && SdkConfig.isFileLogEnabled()) {
            File f = createLogFile(mirrorPath);
            appendLine(f, msg, level);
        }
    }

    /**
     * Creates missing parent directories, then the file. Returns the existing or newly created
     * file, or null when creation fails. A path with no parent makes new File(null) throw; that is
     * caught and logged, and creating the file is still tried.
     */
    private static File createLogFile(String filePath) {
        File file = new File(filePath);
        String parentPath = file.getParent();
        try {
            File path = new File(parentPath);
            if (!path.exists()) {
                boolean isSuc = path.mkdirs();
                if (isSuc) {
                    Log.d("QiLinTransLog", "create log path success");
                } else {
                    Log.d("QiLinTransLog", "create log path failed");
                }
            }
        } catch (Exception ex) {
            Log.e("QiLinTransLog", "create path error", ex);
        }
        try {
            if (file.exists()) {
                return file;
            }
            boolean isSuccess = file.createNewFile();
            if (isSuccess) {
                return file;
            }
        } catch (Exception ex) {
            Log.e("QiLinTransLog", "create log file error", ex);
        }
        return null;
    }

    /**
     * Synchronized on the class so lines from different threads do not interleave. Each line is
     * "timestamp level message", and every I/O error is swallowed.
     */
    private synchronized static void appendLine(File file, String msg, String level) {
        if (file == null) {
            return;
        }
        FileWriter writer = null;
        BufferedWriter bufferedWriter = null;
        try {
            if (!file.exists()) {
                File dir = file.getParentFile();
                dir.mkdirs();
                file.createNewFile();
            }
            Date curDate = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss:SSS");
            msg = formatter.format(curDate) + " " + level + " " + msg;
            writer = new FileWriter(file, true);
            bufferedWriter = new BufferedWriter(writer);
            bufferedWriter.write(msg);
            bufferedWriter.newLine();
            bufferedWriter.close();
            writer.close();
        } catch (Exception ignored) {
        }
    }
}
