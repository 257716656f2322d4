/*
 * Installs itself as the process-wide handler for uncaught exceptions and turns each crash into a
 * plain-text report. The report holds the user id, the time, the device and app version and memory
 * figures, followed by the stack trace. It is URL-encoded and sent as a GET request to the
 * configured address. init must run before any crash: it stores the context, keeps the previous
 * handler and caches version and total memory once. The upload runs on its own thread while the
 * crashing thread waits two seconds. A response ends the process at once; otherwise the previous
 * handler then gets the exception.
 */
package com.zalvolix.q001001.main;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private Context _context;

    private Thread.UncaughtExceptionHandler _defaultCaughtHandler; // 系统默认的异常处理(默认情况下，系统会终止当前的异常程序)
    /**
     * Sent as the UID line of each report; every init call resets it to 0.
     */
    private int _userId;
    /**
     * The encoded report is appended straight after this string, so it must end with the query
     * parameter and its '='.
     */
    private String _serverUrl = "http://crash-report.example:36000/api/uploadclienterror?content=";
    private String _apkInfo; // 手机/apk信息
    private String _totalMemory; // 总内存

    private static CrashHandler instance;

    /**
     * Creates the single instance on the first call and returns that same object afterwards.
     */
    public static CrashHandler getInstance()
    {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * 初始化
     * @param ctx
     */
    public void init(Context ctx) {
        _context = ctx;
        // The previous handler must be read before this object replaces it; in the other order
        // this would read itself and uncaughtException would call itself without end.
        _defaultCaughtHandler = Thread.getDefaultUncaughtExceptionHandler(); // 获取系统默认的UncaughtException处理器
        Thread.setDefaultUncaughtExceptionHandler(this); // 设置该CrashHandler为程序的默认处理器

        _userId = 0;
        // Both lookups use _context, so it has to be assigned first; their results are cached
        // because they stay the same for the life of the process.
        _apkInfo = getApkInfo();
        _totalMemory = getTotalMemory();
    }

    /**
     * 设置客户端用户Id
     * @param id
     */
    public void setUserId(int id){
        _userId = id;
    }

    /**
     * 设置要想偶server的网址，该url可以准确的将服务端返回的值传给客户端，get方式
     * 如url为 http://crash-report.example:36000/api/uploadclienterror?content=xxx
     * @param serverUrl "http://crash-report.example:36000/api/uploadclienterror?content="
     */
    public void setServerUrl(String serverUrl){
        _serverUrl = serverUrl;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.d(TAG, "uncaughtException");
        // The report comes first and blocks for about two seconds, then the crash goes to the
        // earlier handler.
        crashUncaughtException(ex);

        if (_defaultCaughtHandler != null) {
            _defaultCaughtHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * 自动捕获异常信息
     * @param ex
     */
    private void crashUncaughtException(Throwable ex){
        // A null throwable skips the report, but uncaughtException still passes it to the earlier
        // handler.
        if (ex  == null){
            return;
        }
        // 其余时候处理异常信息到服务器
        String log = getSystemInfo() + "\n";
        log += getStackTraceInfo(ex);
        reportServer(log);
    }

    /**
     * 获取异常堆棧信息字符串
     * @param ex 异常
     * @return
     */
    private String getStackTraceInfo(Throwable ex){
        // If printing the trace fails, an empty string is returned so the system part of the
        // report is still sent.
        try{
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            String str = sw.toString();
            pw.close();
            return str;
        } catch (Exception e){
            return "";
        }
    }

    /**
     * 获取手机/apk信息
     * @return
     */
    private String getSystemInfo(){
        String info = "UID:" + _userId + "\n";
        // Milliseconds since the epoch at the moment of the crash.
        info += "Time:" + System.currentTimeMillis() + "\n";
        info += "Brand:" + Build.BRAND + "\n";
        info += "Model:" + Build.MODEL + "\n";
        info += "OS:" + Build.VERSION.RELEASE + "\n";
        // Empty when the package lookup in getApkInfo failed.
        info += _apkInfo + "\n";
        info += "TotalMemory:" + _totalMemory + "\n";
        // Read at crash time, unlike total memory, which was cached in init.
        info += "AvailMemory:" + getAvailMemory();
        return info;
    }

    /**
     * 获取手机apk信息
     * @return
     */
    private String getApkInfo(){
        String result = "";
        try {
            PackageManager pm = _context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(_context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                // A missing versionName is written as the literal text null, giving for example
                // "Version:null\nversionCode:12".
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                result = "Version:" + versionName + "\nversionCode:" + versionCode ;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 发送数据到服务器
     * @param crashInfo
     */
    private void reportServer(final String crashInfo){
        try{
            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        // The whole report, newlines included, becomes one query value; URLEncoder
                        // turns a newline into %0A and a space into '+'.
                        String finalurl = _serverUrl + URLEncoder.encode(crashInfo, "UTF-8");

                        URL url = new URL(finalurl);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(1000);
                        // Sends the request and waits for the status line; only the connect step
                        // has the one-second limit.
                        int state = conn.getResponseCode();
                        System.out.println("State:" + state);
                        //结束当前进程并退出
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();
            // This only sleeps and does not join the upload thread, so a slower upload keeps
            // running while uncaughtException goes on to the earlier handler.
            Thread.sleep(2000); // 阻塞两秒，等待事件完成
        } catch(Exception e) {
            // 忽略掉异常
            e.printStackTrace();
        }
    }

    /**
     * 到到总内存
     * @return String
     */
    private String getTotalMemory() {
        long mTotal = 0;
        // /proc/meminfo读出的内核信息进行解释
        String path = "/proc/meminfo";
        String firstLine = null;
        int totalRam = 0;
        try {
            FileReader fileReader = new FileReader(path);
            BufferedReader br = new BufferedReader(fileReader, 8192);
            // The first line of /proc/meminfo reads like "MemTotal: 3891232 kB"; splitting on
            // whitespace gives "3891232" at index 1.
            firstLine = br.readLine().split("\\s+")[1];
            totalRam = Integer.valueOf(firstLine);
            // The long multiplier stops int overflow: 3891232 * 1024 = 3984621568 bytes, which is
            // above Integer.MAX_VALUE.
            mTotal = totalRam * 1024L;
            br.close();
        } catch (IOException e) {
            // On a read error mTotal stays 0, and the report shows a zero size.
            e.printStackTrace();
        }

        // Formats the byte count as readable text with locale-dependent units.
        return Formatter.formatFileSize(_context, mTotal);
    }

    /**
     * 获得系统可用内存信息
     *
     * @return
     */
    private String getAvailMemory() {
        ActivityManager am = (ActivityManager) _context
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return Formatter.formatFileSize(_context, mi.availMem);
    }

}
