/*
 * Process-wide logger. Every non-empty message goes to logcat. When saving is on and init has
 * opened a writer, the message is also appended to a timestamped file under the external files
 * directory's logcat folder. Calls from the main thread hand the file write to a background pool,
 * while other threads write inline. writeLog, init and saveLogcat are synchronized on the
 * instance, so the writer cannot be swapped during a write. Before init, or after saveLogcat,
 * messages reach logcat only.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;
import com.welrarex.middleware.utils.TimeUtil;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogcatManager {

    /**
     * Defaults to true; setting it false before init means no log file is created, and setting it
     * false after init stops further file writes while the writer stays open.
     */
    private boolean saveToFile = true;
    private SimpleDateFormat dateFormat;
    private PrintWriter writer;

    private static LogcatManager instance;

    /**
     * Created lazily on the first call.
     */
    public static LogcatManager getInstance() {
        if (instance == null) {
            instance = new LogcatManager();
        }
        return instance;
    }

    private LogcatManager() {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    private void dispatchLog(final String log) {
        // Null or empty messages are dropped before reaching logcat or the file.
        if (TextUtils.isEmpty(log)) return;
        Log.e("LogcatManager",log);//输出日志到logcat
        if (!saveToFile) return;
        // Main-thread calls move the disk write to a pool thread; calls from other threads write
        // on the calling thread.
        if (Looper.myLooper() ==Looper.getMainLooper()) {
            ThreadPoolExecutorUtils.executeOnOther(new Runnable() {
                @Override
                public void run() {
                    writeLog(log);
                }
            });
        } else {
            writeLog(log);
        }
    }

    private synchronized void writeLog(String log) {
        String dateStr = String.format("%s   %s", dateFormat.format(new Date()), log);
        // The writer is null before init and after saveLogcat, so the line is silently skipped.
        if (writer != null) {
            writer.println(dateStr);
            // Flushes after each line so the file is current even if the process stops.
            writer.flush();
        }
    }


    /**
     * 将日志输出到logcat，在init初始化后会在SDCard/Android/data/包名/files/logcat下输出日志文件
     * @param content 日志内容
     */
    public static void printLogcat(String content) {
        getInstance().dispatchLog(content);
    }

    /**
     * 将日志输出到logcat，在init初始化后会在SDCard/Android/data/包名/files/logcat下输出日志文件
     * @param content 格式字符串
     * @param objs 格式化参数
     */
    public static void printLogcat(String content, Object... objs) {
        // Formats with String.format, so content must use format specifiers such as %s that match
        // objs.
        printLogcat(String.format(content, objs));
    }

    /**
     * 将日志输出到logcat，在init初始化后会在SDCard/Android/data/包名/files/logcat下输出日志文件
     * @param content 格式字符串
     * @param array 要输出的数组
     * @param len 最多输出的元素个数
     */
    public static void printLogcat(String content, Object[] array, int len) {
        // The array is collapsed into one string, so content receives exactly one format argument.
        printLogcat(String.format(content, arrayToString(array, len)));
    }


    public static String arrayToString(Object[] array,int len) {
        if (array == null) {
            return "null";
        } else {
            // Example: a three-element array with len 2 gives iMax 1 and the result "[a, b]"; len
            // 0 or an empty array gives "[]".
            int iMax = Math.min(len, array.length) - 1;
            if (iMax == -1) {
                return "[]";
            } else {
                StringBuilder b = new StringBuilder();
                b.append('[');

                for(int i = 0; i <= iMax; ++i) {
                    b.append(String.valueOf(array[i]));
                    if (i == iMax) {
                        return b.append(']').toString();
                    }

                    b.append(", ");
                }

                return b.toString();
            }
        }
    }


    public void setSaveToFile(boolean save) {
        saveToFile = save;
    }


    public synchronized void init(Context context) {
        if (saveToFile) {
            File dir = new File(context.getExternalFilesDir(null), "logcat");
            FileUtils.createDirectory(dir.getPath());
            File[] files = dir.listFiles();
            // Deletes all but the last nine entries in listFiles order; with 12 files, indexes 0
            // to 2 are deleted.
            for (int i = 0; files != null && i < files.length - 9; i++) {
                files[i].delete();
            }

            try {
                File file = new File(dir, TimeUtil.getTime("yyyy_MM_dd_HH_mm_ss") + ".txt");
                // Closes any writer from an earlier init so it is not left open when the new one
                // replaces it.
                saveLogcat();
                // FileWriter without append mode; each init starts a new file named by the current
                // time to the second.
                writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void printMiddlewareInfo(MiddlewareInfo info) {
        if (info != null) {
            StringBuilder baseInfo = new StringBuilder();
            baseInfo.append("\n中间件:OsMiddleware v").append(info.getVer()).append("\n");
            baseInfo.append("是否已激活:").append(info.isActivator()? "是" : "否").append("\n");
            // The expiry is printed as a date only, without the time of day.
            Date date = new Date(info.getExpireTime());
            baseInfo.append("过期时间:").append(new SimpleDateFormat("yyyy-MM-dd").format(date)).append("\n");
            baseInfo.append("固件版本:").append(info.getFirmware()).append("\n");
            baseInfo.append("CPU架构:").append(info.getCpuArch()).append("\n");
            baseInfo.append("api:").append(info.getSdk()).append("\n");
            baseInfo.append("特征值数量:").append(info.getFeatureCount()).append("\n");
            dispatchLog(baseInfo.toString());
        }
    }


    /**
     * After this call messages go to logcat only, until init opens a new file.
     */
    public synchronized void saveLogcat() {
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }
}
