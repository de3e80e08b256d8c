/*
 * Sends log messages to Android's error log under a null tag. It also keeps a static queue, a
 * writing flag and a lock for appending timestamped entries to log.txt in a folder named after the
 * package on external storage. The flag is read and written only inside mLock, while the queue is
 * a concurrent one.
 */
package cz.dratemex.ihc_mair.common;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Logger {

    private static ConcurrentLinkedQueue<String> events = new ConcurrentLinkedQueue<String>();
    private static boolean mIsWriting;
    private static Object mLock = new Object();

    public static void logEvent(String log) {
        Log.e(null, log);
    }

    private static boolean isWriting() {
        synchronized (mLock) {
            return mIsWriting;
        }
    }

    private static void setIsWriting(boolean isWriting) {
        synchronized (mLock) {
            mIsWriting = isWriting;
        }
    }

    /**
     * Appends the timestamp (HH:mm:ss dd.MM) and the event as two lines, then calls itself with
     * the next polled event. A null poll clears the writing flag and ends the recursion. If the
     * file cannot be opened, it returns with the flag still set and the queue untouched.
     */
    private static void writeToFile(String event) {
        setIsWriting(event != null);
        if (event == null)
            return;
        File logDirectory = new File(Environment.getExternalStorageDirectory().getPath() + "/" + Application.getApplication().getPackageName());
        logDirectory.mkdirs();
        FileOutputStream trace = null;
        try {
            trace = new FileOutputStream(new File(logDirectory, "log.txt"), true);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        if (trace == null)
            return;
        BufferedWriter bwriter = new BufferedWriter(new OutputStreamWriter(new DataOutputStream(trace)));

        SimpleDateFormat format_cas = new SimpleDateFormat("HH:mm:ss dd.MM");
        try {
            bwriter.write(format_cas.format(new Date(System.currentTimeMillis())));
            bwriter.newLine();
            bwriter.write(event);
            bwriter.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bwriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        writeToFile(events.poll());
    }
}
