package com.pelvorix.android.permmgrservice.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelvorix.android.permmgrservice.R;
import com.pelvorix.android.permmgrservice.service.ESPermMgrService;
import com.pelvorix.android.permmgrservice.service.PMApplication;
import com.pelvorix.android.permmgrservice.service.ShowDialogActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class Utils {
    /**
     * The marker is wrapped in single quotes so the shell prints the dollar signs literally, and
     * the echoed line then equals END_STRING. Keep the two constants in step.
     */
    public static final String FORMAT_END_STRING = "'$-----ESTOOL-END-----$'\n";
    public static final String END_STRING = "$-----ESTOOL-END-----$";
    static Handler handler = null;

    /**
     * Accepts calls from this process itself. Otherwise the caller's pid and uid must match a
     * running process that hosts exactly one package, and that package must be the one named
     * below. Shared-uid processes with several packages are rejected, and a null process list
     * means false.
     */
    public static boolean checkBinderCaller(Context ctx) {
        int call_pid = Binder.getCallingPid();
        int call_uid = Binder.getCallingUid();
        if (call_pid == android.os.Process.myPid()) {
            return true;
        } else {
            ActivityManager activityManager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcessList =
                    activityManager.getRunningAppProcesses();
            if (appProcessList != null) {
                for (ActivityManager.RunningAppProcessInfo r_proc_info : appProcessList) {
                    if (call_pid == r_proc_info.pid && call_uid == r_proc_info.uid
                            && r_proc_info.pkgList.length == 1) {
                        if ("com.pelvorix.android.pop".equals(r_proc_info.pkgList[0])) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Lines are joined with no separator, so line breaks are lost. Returns null on any failure.
     */
    private static String readStringFromFile(String fullFileName) {
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            StringBuilder rst = new StringBuilder();
            isr = new InputStreamReader(new FileInputStream(new File(fullFileName)), "UTF-8");
            br = new BufferedReader(isr);
            String temp;
            while ((temp = br.readLine()) != null) {
                rst.append(temp);
            }
            return rst.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (isr != null)
                try {
                    isr.close();
                } catch (Exception e) {
                }
            if (br != null)
                try {
                    br.close();
                } catch (Exception e) {
                }
        }
    }

    public static boolean writeStringToFile(String str, String fullPath) {
        FileOutputStream fw = null;
        try {
            File file = new File(fullPath);
            fw = new FileOutputStream(file);
            byte[] data = str.getBytes("UTF-8");
            fw.write(data);
            fw.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fw != null)
                try {
                    fw.close();
                } catch (IOException e) {
                }
        }
        return true;
    }

    /**
     * Never returns null. An unreadable or unparsable file yields an empty JSONObject.
     */
    public static JSONObject loadJsonFromFile(String fullFileName) {
        JSONObject jsonObject = null;
        String jsonString = readStringFromFile(fullFileName);
        try {
            JSONParser jsonParser = new JSONParser();
            jsonObject = (JSONObject) jsonParser.parse(jsonString);
        } catch (Exception e) {
            try {
                e.printStackTrace();
                String msg = e.toString();
                // The parse position is read from the last token of the exception message, minus
                // its final character. With nPos 25, characters 15 to 34 are logged. Any failure
                // in this logging, such as a position below 10, is swallowed.
                int idxS = msg.lastIndexOf(' ');
                String pos = msg.substring(idxS + 1);
                pos = pos.substring(0, pos.length() - 1);
                int nPos = 0;
                try {
                    nPos = Integer.parseInt(pos);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                String errMsg = jsonString.substring(nPos - 10, nPos + 10);
                Log.d("EEE", "JSON parse failed at line:" + errMsg);
            } catch (Exception re) {
            }
        }
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    /**
     * Serialises the map, parses it again and pretty-prints the result with CRLF line endings.
     */
    public static String getJsonString(Map map) {
        Gson gs = new Gson();
        Gson gs_p = new GsonBuilder().setPrettyPrinting().create();
        String jsonString = gs.toJson(map);
        JsonParser jp = new JsonParser();
        JsonElement je = jp.parse(jsonString);
        String prettyJsonString = gs_p.toJson(je);
        prettyJsonString = prettyJsonString.replaceAll("\n", "\r\n");
        return prettyJsonString;
    }

    /**
     * A java.vm.version starting with "2", such as "2.1.0", counts as ART. Versions like "1.6.0",
     * or a missing property, count as not ART.
     */
    public static boolean isArtMode() {
        String vm_name = System.getProperty("java.vm.version");
        if (vm_name != null) {
            if (vm_name.startsWith("2")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isWifiAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // Ethernet counts as Wi-Fi here.
        if (activeNetInfo != null &&
                (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                        activeNetInfo.getType() == ConnectivityManager.TYPE_ETHERNET))
            return true;
        return false;
    }

    /**
     * Creates one Handler on the main looper on first use and shares it with runOnUiThread and
     * postDelay.
     */
    private static Handler handler() {
        if (null == handler) {
            synchronized (Utils.class) {
                if (null == handler) {
                    handler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return handler;
    }

    public static void runOnUiThread(Runnable runnable) {
        Handler h = handler();
        h.post(runnable);
    }

    public static boolean isUiThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static void postDelay(Runnable r, long delay) {
        Handler h = handler();
        h.postDelayed(r, delay);
    }

    /**
     * Returns true as soon as the broadcast is sent, whether or not the device reboots. The su
     * fallback runs only if sendBroadcast throws, and it also needs /system/bin/reboot to exist.
     */
    public static boolean reboot(Context context) {
        try {
            Intent reboot = new Intent("android.intent.action.REBOOT");
            reboot.putExtra("nowait", 1);
            reboot.putExtra("interval", 1);
            reboot.putExtra("window", 0);
            context.sendBroadcast(reboot);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        ESPermMgrService.ProcessWrapper process_wrapper = createSuShell();
        if (null == process_wrapper)
            return false;
        if ((new File("/system/bin/reboot")).exists()) {
            executeCmd(process_wrapper, "reboot 0");
            return true;
        }
        closeSilently(process_wrapper.writer);
        closeSilently(process_wrapper.reader);
       return false;

    }


    /**
     * Returns a wrapper only if the shell echoes "successfully" back. Otherwise the process is
     * destroyed and null is returned.
     */
    public static ESPermMgrService.ProcessWrapper createSuShell() {
        Process su_process = null;
        ESPermMgrService.ProcessWrapper res = null;
        try {
            ProcessBuilder processBuilder = new ProcessBuilder("su");
            // Stderr is merged into stdout so any su error text appears in the same stream as the
            // probe line.
            processBuilder.redirectErrorStream(true);
            su_process = processBuilder.start();
            if (su_process == null) {
                return res;
            }
            res = new ESPermMgrService.ProcessWrapper();
            res.reader = new BufferedReader(new InputStreamReader(su_process.getInputStream()));
            res.writer = new BufferedWriter(new OutputStreamWriter(su_process.getOutputStream()));
            res.writer.write("echo successfully\n");
            res.writer.flush();
            res.isSu = true;
        } catch (Exception e) {
            e.printStackTrace();
            if (su_process != null) su_process.destroy();
            return null;
        }
        try {
            // Gives su a second to start, or to wait for a grant, before the probe line is read.
            Thread.sleep(1000);
        } catch (Exception e) {
        }
        // The shell is only usable if it echoes the probe line back
        try {
            String readed_line = res.reader.readLine();
            while (true) {
                if (readed_line == null) {
                    break;
                }
                if (readed_line.equals("successfully")) {
                    break;
                }
                // Keeps reading only while more output is already buffered, so leftover lines do
                // not block the check.
                if (res.reader.ready() || su_process.getInputStream().available() > 0) {
                    readed_line = res.reader.readLine();
                } else {
                    break;
                }
            }
            if (readed_line == null || !readed_line.equals("successfully")) {
                su_process.destroy();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * The line must be non-empty because charAt(0) is read first. executeCmd only passes trimmed,
     * non-empty lines.
     */
    public static boolean isEndString(String line) {
        if (line.charAt(0) == '$') {
            if (line.length() == END_STRING.length()) {
                if (line.equals(END_STRING)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends the command, then a blank echo and the end marker, and reads and discards output until
     * the marker line comes back. The command's output is never returned. The call blocks until
     * the marker arrives or the stream ends.
     */
    public static void executeCmd(ESPermMgrService.ProcessWrapper m_process, String cmd) {
        BufferedWriter outputWriter = m_process.writer;
        BufferedReader inputReader = m_process.reader;
        try {
            outputWriter.write(cmd + "\n");
            outputWriter.flush();
            outputWriter.write("echo \n");
            outputWriter.flush();
            outputWriter.write("echo " + FORMAT_END_STRING);
            outputWriter.flush();
        } catch (Exception e) {
            return;
        }
        String readed_line = null;
        try {
            while (true) {
                readed_line = inputReader.readLine();
                if (null == readed_line) {
                    break;
                }
                // Trimming drops the blank line from "echo " and any trailing whitespace, so only
                // the bare marker matches.
                readed_line = readed_line.trim();
                if (null != readed_line && readed_line.length() != 0) {
                    if (isEndString(readed_line)) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void postServiceStartNotification(boolean showAutoStartUI) {
        try {
            Context context = PMApplication.instance();
            NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification n = new Notification(R.drawable.icon, context.getString(R.string.startup_esperm_notification_title),
                    System.currentTimeMillis());
            n.flags = Notification.FLAG_AUTO_CANCEL;
            Intent intent = new Intent(context, ShowDialogActivity.class);
            intent.putExtra("dlg", 1);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            // The request code and the notification id are both R.string.app_name, so a new post
            // replaces the old one. FLAG_UPDATE_CURRENT refreshes the "dlg" extra.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, R.string.app_name, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            String title = context.getString(R.string.startup_esperm_notification_title);
            String description = context.getString(R.string.startup_esperm_notification_description);
            n.setLatestEventInfo(context, title, description, pendingIntent);
            notifyMgr.notify(R.string.app_name, n);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes big-endian, so 0x01020304 becomes the bytes 01 02 03 04. readInt reads them in the
     * same order.
     */
    public static void writeInt(OutputStream out, int v) throws IOException {
        byte[] buf = new byte[]{(byte) (v >>> 24), (byte) (v >>> 16),
                (byte) (v >>> 8), (byte) v};
        out.write(buf);
    }

    public static int readInt(InputStream in) throws IOException {
        byte[] buf = new byte[4];
        // Throws IOException at end of stream.
        new DataInputStream(in).readFully(buf);
        return (buf[0] & 0xff) << 24 | (buf[1] & 0xff) << 16
                | (buf[2] & 0xff) << 8 | (buf[3] & 0xff);
    }

    public static void closeSilently(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (Throwable t) {
        }
    }

    /**
     * The asset's available() count is taken as its length. An existing file of that size is kept
     * unless overwrite is set. A short copy, or any exception, deletes the target file.
     */
    @SuppressLint("NewApi")
    public static boolean saveAssetToFile(String assetName, String toPath, boolean overwrite) {
        boolean ret_res = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = PMApplication.instance().getResources().getAssets().open(assetName);
            long assetLength = in.available();
            File file = new File(toPath);
            if (file.exists()) {
                if (!overwrite && file.length() == assetLength) {
                    ret_res = true;
                    return true;
                }
                file.delete();
            }
            out = new FileOutputStream(file);
            long written_bytes = 0;
            byte[] buff = new byte[8192];
            int len = 0;
            while ((len = in.read(buff, 0, buff.length)) > 0) {
                out.write(buff, 0, len);
                written_bytes += len;
            }
            out.flush();
            out.close();
            out = null;
            // A length of -1 skips the size check.
            if (written_bytes != assetLength && assetLength != -1) {
                return false;
            }
            ret_res = true;
            // The copied file is made readable and executable for all users.
            file.setExecutable(true, false);
            file.setReadable(true, false);
        } catch (Exception e) {
        } finally {
            if (ret_res == false) {
                File file = new File(toPath);
                file.delete();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e1) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e1) {
                }
            }
        }
        return ret_res;
    }

}
