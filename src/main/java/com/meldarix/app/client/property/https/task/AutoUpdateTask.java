/*
 * Checks a server for a newer build of the app and, when one exists, offers an update dialog,
 * downloads the package while showing progress in a notification, and then opens the installer.
 * doInBackground fetches and SAX-parses the upgrade XML into apkInfo, compares its check number
 * with the installed version code, and returns release notes, which onPostExecute shows in a
 * dialog. Accepting the dialog picks a save directory, builds the notification and starts a plain
 * thread that runs downloadAPK. Results come back as handler messages. notification,
 * notificationManager and pendingIntent are only set up in that click path, so downloadAPK,
 * installApk and the ERROR message all rely on it having run first.
 */
package com.meldarix.app.client.property.https.task;

import com.meldarix.app.client.property.https.Urls;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.BaseActivity;
import com.meldarix.app.client.property.utils.ConnectUtil;
import com.meldarix.app.client.property.utils.FileUtils;
import com.meldarix.app.client.property.utils.MemInfo;
import com.meldarix.app.client.property.utils.VersionInfo;
import com.meldarix.app.client.property.widget.dialog.MessageDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AutoUpdateTask extends android.os.AsyncTask<Void,Void,String> {
    /**
     * Created empty in the constructor and filled by XMLHandler while the config is parsed, so it
     * is set before doInBackground reads it.
     */
    private ApkInfo apkInfo;
    private BaseActivity context;
    private Notification notification;
    /**
     * Static, so every instance shares it; it is assigned only when the user accepts an update,
     * and close() cancels through it.
     */
    public static NotificationManager notificationManager = null;
    private PendingIntent pendingIntent;
    /**
     * One fixed id, so each notify call replaces the same notification rather than adding a new
     * one.
     */
    private final int notificationId = 1;
    /**
     * Last progress step that was reported, in percent; reset to 0 before each download so the
     * first chunk always reports.
     */
    private int downCount;
    /**
     * Kept as a field so both the catch and the finally blocks of downloadAPK can close it.
     */
    private InputStream apkStream = null;
    /**
     * Checked after every chunk in downloadAPK; false ends the loop early and the partial byte
     * count is returned.
     */
    private boolean keepDownloading = true;
    /**
     * Gates showUpdateDialog; starts true.
     */
    private boolean newTextDownloaded = true;
    /**
     * Content-Length of the APK response; HttpURLConnection gives -1 when the server sends no
     * length.
     */
    private int fileSize;
    private int downLoadFileSize;
    /**
     * When true, the "already latest" dialog is shown on EMPTY; otherwise that result is silent.
     */
    private boolean isVisible = false;
    private String upgradePath;
    private String apkPath;
    /**
     * Directory the APK is written into; downloadAPK and installApk both append the APK name to
     * it.
     */
    private String downPath = "";
    /**
     * Taken from the first attribute of the apkinfo element and used in notification titles.
     */
    private String appName;
    private int icon;

    /**
     * Message codes posted to handler from the worker threads.
     */
    private static final int ERROR = 1;
    private static final int SUCCESS = 2;
    private static final int EMPTY = 3;
    private static final int VALIDATIONERROR = 4;

    /**
     * apkPath is a directory suffix appended to the external or private storage root when the
     * download location is chosen.
     */
    public AutoUpdateTask(BaseActivity context, boolean isVisible,String apkPath, int icon) {
        this.context = context;
        this.isVisible = isVisible;
        upgradePath = Urls.UPDATE_URL + "/upgradexml.xml";
        this.apkPath = apkPath;
        this.icon = icon;
        apkInfo = new ApkInfo();
    }

    /**
     * Runs chmod 755 on the path and waits for it; returns true whenever the process started and
     * the wait finished, whatever its exit code. If exec throws, proc stays null and the inner
     * catch swallows the failed destroy.
     */
    public static boolean runCommand(String filename) {
        String[] command = {"chmod", "755", filename};
        Runtime runtime = Runtime.getRuntime();
        Process proc = null;
        try {
            proc = runtime.exec(command);
            proc.waitFor();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                proc.destroy();

            } catch (Exception e2) {
            }
        }
    }

    /**
     * Reads until end of stream in 1 KB chunks and returns the whole body in memory; a null stream
     * gives null.
     */
    public static byte[] readStream(InputStream inStream) throws IOException {
        if (inStream != null) {
            byte[] buffer = new byte[1024];
            int len = -1;
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            return outStream.toByteArray();
        } else {
            return null;
        }
    }

    /**
     * Does nothing when the file is missing. Otherwise it rewrites the shared notification to
     * point at an ACTION_VIEW intent with the package-archive MIME type, adding sound and
     * vibration, and also opens the installer directly.
     */
    public void installApk(String apkPath) {
        runCommand(apkPath);
        File file = new File(apkPath);
        if (file.exists()) {
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
            pendingIntent = PendingIntent.getActivity(this.context, 0, installIntent, 0);
            notification.defaults = notification.defaults | Notification.DEFAULT_SOUND;
            notification.defaults = notification.defaults | Notification.DEFAULT_VIBRATE;
            notification.setLatestEventInfo(context, appName + "自动更新", "下载完成，点击安装",
                    pendingIntent);
            notificationManager.notify(notificationId, notification);
            context.startActivity(installIntent);

        }
    }

    /*
     * (non-Javadoc) 升级APP
     */

    @Override
    protected String doInBackground(Void... voids) {
        // Returns notes only when the config was read, its check number is higher than the
        // installed version code, and notes came back. For example, 12 against 11 fetches notes,
        // while 11 against 11 posts EMPTY. A failed config download returns null with no message.
        if (downloadAPKConfig(upgradePath)) {

            if (apkInfo != null) {
                if (apkInfo.getApkCheckNum() > VersionInfo.getVersionCode(context)) {
                    String updateText = downNewText();
                    if (updateText!=null){
                        return updateText;
                    }else{
                        handler.sendEmptyMessage(VALIDATIONERROR);
                    }
                } else {
                    handler.sendEmptyMessage(EMPTY);
                }
            }
        }
        return null;
    }
    /**
     * Created as a field with no Looper argument, so it binds to the Looper of the thread that
     * constructs the task; its messages run there even when posted from the download thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ERROR:
                    // An empty Intent makes tapping the failure notification open nothing.
                    pendingIntent = PendingIntent.getActivity(AutoUpdateTask.this.context, 0, new Intent(), 0);
                    notification.setLatestEventInfo(AutoUpdateTask.this.context, AutoUpdateTask.this.appName + "自动更新",
                            "下载失败,请重新下载", pendingIntent);
                    notificationManager.notify(notificationId, notification);
                    break;
                case SUCCESS:
                    // Uses the same downPath plus APK name that downloadAPK wrote to.
                    installApk(downPath + apkInfo.getApkName());
                    break;
                case EMPTY:
                    if (isVisible) {
                        MessageDialog dialog = new MessageDialog.Builder(context)
                                .setTitle(R.string.dialog_title_update)
                                .setText("该版本是V" + VersionInfo.getVersion(context) + ",已经是最新版!")
                                .setPositiveButton("确定"
                                        , new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                            }
                                        }).create();
                        dialog.show();
                    }
                    break;
                case VALIDATIONERROR:
                    Toast.makeText(context, "网络异常，请检查您的网络!", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onPostExecute(String updateText) {
        super.onPostExecute(updateText);
        // Runs on the main thread; a null result means no update dialog.
        if (updateText!=null){
            showUpdateDialog(updateText);
        }
    }

    public void showUpdateDialog(String updateText) {

        if (newTextDownloaded) {
            MessageDialog dialog = new MessageDialog.Builder(context)
                    .setTitle(R.string.dialog_title_update)
                    .setText(updateText).setLeft(true)
                    .setPositiveButton("立即更新"
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The whole download path runs only when ConnectUtil reports a
                                    // live connection; otherwise the tap does nothing.
                                    if (ConnectUtil.isActive(context)) {
                                        downCount = 0;
                                        String storagePath = null;
                                        if (MemInfo.checkSDCard()) {
                                            storagePath = MemInfo.getExternalStoragePath();
                                            long sizeFree = MemInfo.getAvailableStore(storagePath);
                                            // Uses external storage only when MemInfo reports more
                                            // than 10 free there; otherwise it falls back to
                                            // internal memory with the same threshold.
                                            if (sizeFree > 10) {
                                                createDirectory(storagePath + apkPath);
                                                downPath = MemInfo.getExternalStoragePath()
                                                        + apkPath
                                                        + apkInfo.getApkName();
                                            } else {
                                                sizeFree = MemInfo.getMem_UnUsed(context);
                                                if (sizeFree > 10) {
                                                    try {
                                                        // Creates, or empties, a file named after the APK in
                                                        // the app's private files directory before the
                                                        // download starts.
                                                        context.openFileOutput(apkInfo
                                                                .getApkName(), Context.MODE_PRIVATE);
                                                    } catch (FileNotFoundException e) {
                                                        e.printStackTrace();
                                                    }
                                                    createDirectory(context.getFilesDir()
                                                            .getPath() + apkPath);
                                                    // downPath becomes the files directory itself, so
                                                    // downloadAPK writes there and not into the apkPath
                                                    // subdirectory created just above.
                                                    downPath = context.getFilesDir().getPath() +"/";
                                                    runCommand(downPath);
                                                } else {
                                                    Toast.makeText(
                                                            context,
                                                            "下载失败，手机卡或机身内存空间不足无法下载",
                                                            Toast.LENGTH_LONG).show();
                                                    // Abandons the update before any notification
                                                    // exists, so nothing else in this click runs.
                                                    return;
                                                }
                                            }
                                        } else {
                                            try {
                                                context.openFileOutput(apkInfo
                                                        .getApkName(), Context.MODE_PRIVATE);
                                            } catch (FileNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                            createDirectory(context.getFilesDir()
                                                    .getPath() + apkPath);
                                            downPath = context.getFilesDir().getPath() +"/";
                                            runCommand(downPath);
                                        }
                                        // Must come before the thread starts, because downloadAPK
                                        // and the handler cases use notification,
                                        // notificationManager and pendingIntent.
                                        notificationManager = (NotificationManager) context
                                                .getSystemService(Context.NOTIFICATION_SERVICE);
                                        notification = new Notification();
                                        pendingIntent = PendingIntent.getActivity(
                                                context, 0, new Intent(),
                                                0);

                                        notification.tickerText = appName + "自动更新";
                                        notification.icon = icon;
                                        // FLAG_AUTO_CANCEL removes the notification when the user
                                        // taps it.
                                        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
                                        notification.setLatestEventInfo(context, appName + "自动更新",
                                                "已下载：" + 0 + "%", pendingIntent);
                                        notificationManager.notify(notificationId, notification);
                                        // The download runs off the main thread, and its outcome
                                        // reaches the UI only through handler messages.
                                        new Thread() {
                                            public void run() {

                                                try {
                                                    int downloadedSize = downloadAPK(apkInfo.getApkPath(), downPath);
                                                    // A positive count posts SUCCESS. -1 means
                                                    // downloadAPK already posted ERROR, and 0 posts
                                                    // nothing.
                                                    if (downloadedSize > 0) {
                                                        handler.sendEmptyMessage(SUCCESS);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    handler.sendEmptyMessage(ERROR);
                                                }
                                            }
                                        }.start();
                                    }
                                }
                            })
                    .setNegativeButton("以后再说", null).create();
            dialog.show();
        }
    }

    /**
     * 下载apk文件，成功返回已下载的字节数，失败返回-1
     */
    public int downloadAPK(String uri, String apkPath) {

        // Streams the file at uri into apkPath plus the APK name, or into private storage when
        // apkPath is empty, and returns the bytes written. Any exception, including a 404
        // response, posts ERROR and returns -1.
        FileOutputStream fos = null;
        try {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(uri);
                connection = (HttpURLConnection) url
                        .openConnection();
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(40000);
                apkStream = connection.getInputStream();
                fileSize = connection.getContentLength();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    throw new Exception("fail");
                }
                // 如果下载的路径不为空，将apk保存在该路径下
                if (!apkPath.equals("")) {
                    // The directory is created if needed so the file below can be created in it.
                    File apkDirectory = new File(apkPath);
                    if (!apkDirectory.isDirectory()) {
                        apkDirectory.mkdirs();
                    }
                    // 确定apk文件的路径
                    File apk = new File(apkPath + apkInfo.getApkName());
                    // An existing file is deleted and recreated so no bytes from an earlier
                    // download remain.
                    if (apk.exists()) {
                        apk.delete();
                        apk.createNewFile();
                    } else {
                        apk.createNewFile();
                    }
                    // 创建文件输出流
                    fos = new FileOutputStream(apk);
                } else {
                    // Empty apkPath means the file goes into the app's files directory under the
                    // APK name.
                    fos = context.openFileOutput(apkInfo.getApkName(), Context.MODE_WORLD_READABLE);
                }
                downLoadFileSize = 0;
                int len;
                byte[] buf = new byte[1024];
                while ((len = apkStream.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                    downLoadFileSize += len;

                    // Throttles notifications to roughly every 5 percent. With fileSize 1,000,000,
                    // the first chunk sets downCount to 5. At 110,000 bytes, 11 - 5 = 6 > 5, so
                    // downCount becomes 10, and the next update needs more than 15 percent.
                    if (downCount == 0
                            || (downLoadFileSize * 100 / fileSize) - 5 > downCount) {
                        downCount += 5;
                        notification.setLatestEventInfo(context, "正在下载",
                                (downLoadFileSize * 100 / fileSize) + "%", pendingIntent);
                        notificationManager.notify(notificationId, notification);
                    }
                    if (!keepDownloading) {
                        break;
                    }
                }
                // Can be less than fileSize when keepDownloading stopped the loop.
                return downLoadFileSize;

            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(ERROR);
                // Closes and disconnects here on failure; the finally block then closes the stream
                // again.
                if (apkStream != null) {
                    try {
                        apkStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                if (connection != null)
                    connection.disconnect();
                return -1;
            }
        } finally {
            // Runs after either return, so the file stream is closed in both the success and
            // failure paths.
            try {
                if (apkStream != null)
                    apkStream.close();
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Fetches the release notes stored beside the new version's folder on the server. An
     * IOException or bad URL falls back to the bundled updatetext.txt asset. Either way the text
     * goes through getUpdate, so the result is never null unless an exception escapes.
     */
    public String downNewText() {
        String uri = Urls.UPDATE_URL + "/" + apkInfo.getApkVer() + "/upgradetext.txt";

        try {
            URL url = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(40000);
            byte[] data = readStream(connection.getInputStream());
            // The body is decoded as UTF-8 before the notes section is cut out.
            return getUpdate(new String(data, "utf-8"));

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this.getUpdate(FileUtils.getAssetText(context,"updatetext.txt"));
    }

    /**
     * Keeps only the lines after the first line starting with the heading marker, and skips every
     * marker line. For example, "title\n<marker>\nA\nB\n" gives "A\nB". Text with no marker gives
     * an empty string.
     */
    private String getUpdate(String text){
        boolean afterHeading = false;
        String[] lines = text.split("\n");
        StringBuilder builder = new StringBuilder();
        for(String line:lines){
            if (line.startsWith("新版特性")){
                afterHeading = true;
                continue;
            }
            if(afterHeading){
                builder.append(line).append("\n");
            }
        }
        // Drops the newline added after the last kept line.
        if (builder.toString().endsWith("\n")){
            builder.deleteCharAt(builder.length()-1);
        }
        return builder.toString();
    }

    /**
     * Parses the config with XMLHandler, which writes into apkInfo and appName. External entities
     * are turned off where the reader supports it. Any parse error is printed and swallowed, so
     * callers cannot tell whether apkInfo was filled. The reader uses the platform default
     * charset.
     */
    public void getApkInfo(InputStream is) {
        try {
            InputStreamReader reader = new InputStreamReader(is);
            // 创建SAX工厂对象
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // 创建SAX解析器
            SAXParser saxParser = factory.newSAXParser();
            // 获得xml的读对象
            XMLReader xmlReader = saxParser.getXMLReader();
            // 禁止解析外部实体
            try {
                // An unsupported feature only prints the exception, and parsing still goes ahead.
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                e.printStackTrace();
            }
            // 处理器
            DefaultHandler handler = new XMLHandler();
            // 把处理器放入读对象
            xmlReader.setContentHandler(handler);
            // 输入流
            InputSource source = new InputSource(reader);
            // 解析xml文件
            xmlReader.parse(source);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*
     * 下载apk的配置文件
     */
    public boolean downloadAPKConfig(String uri) {

        // True once the stream opened and getApkInfo returned, which does not mean that parsing
        // succeeded.
        boolean isDownOk = false;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();

            // 3 s to connect and 70 s to read, the longest read timeout in this class.
            connection.setConnectTimeout(3 * 1000);
            connection.setReadTimeout(70 * 1000);
            // 如果返回值正常，数据在网络中是以流的形式得到服务端返回的数据
            connection.connect();
            is = connection.getInputStream();
            getApkInfo(is);
            isDownOk = true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null)
                    is.close();
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return isDownOk;
    }

    /**
     * 创建目录，返回该目录路径
     */
    public String createDirectory(String downPath) {
        // Creates any missing parent directories and returns the same path it was given; the
        // result of mkdirs is not checked.
        File apkDirectory = new File(downPath);
        if (!apkDirectory.isDirectory()) {
            apkDirectory.mkdirs();
        }
        return downPath;
    }

    /**
     * Cancels the shared notification id through the static manager, which another instance may
     * have set; it does nothing if no update was ever started.
     */
    public void close() {
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
    }

    /**
     * Only startElement does any work.
     */
    private class XMLHandler extends DefaultHandler {
        public void characters(char[] ch, int start, int length)
                throws SAXException {
        }

        public void endDocument() throws SAXException {
        }

        public void endElement(String uri, String localName, String name)
                throws SAXException {
            super.endElement(uri, localName, name);

        }

        public void startDocument() throws SAXException {
        }

        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            // Reads the attributes by position, not by name: 0 is the APK name (also used as
            // appName), 1 the version folder, 2 the download URL and 3 the integer check number. A
            // non-numeric value there throws up to getApkInfo's catch.
            if (qName.equals("apkinfo")) {
                appName = attributes.getValue(0);
                apkInfo.setApkName(attributes.getValue(0));
                apkInfo.setApkVer(attributes.getValue(1));
                apkInfo.setApkPath(attributes.getValue(2));
                apkInfo.setApkCheckNum(Integer.parseInt(attributes.getValue(3)));
            }
        }
    }

    /**
     * Holds values read from the config. apkPath here is the download URL given to downloadAPK,
     * and apkCheckNum is compared with the installed version code.
     */
    public static class ApkInfo {
        private String apkName;
        private String apkVer;
        private String apkPath;
        private int apkCheckNum;

        public String getApkName() {
            return apkName;
        }

        public void setApkName(String apkName) {
            this.apkName = apkName;
        }

        public String getApkVer() {
            return apkVer;
        }

        public void setApkVer(String apkVer) {
            this.apkVer = apkVer;
        }

        public String getApkPath() {
            return apkPath;
        }

        public void setApkPath(String apkPath) {
            this.apkPath = apkPath;
        }

        public int getApkCheckNum() {
            return apkCheckNum;
        }

        public void setApkCheckNum(int apkCheckNum) {
            this.apkCheckNum = apkCheckNum;
        }
    }
}
