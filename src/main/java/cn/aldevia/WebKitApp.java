/*
 * On startup the application keeps itself in a static field, initializes the BLE helper and opens
 * its private preferences. If no database can be opened in the app's database directory, it copies
 * a bundled SQLite file there from a raw resource, then initializes the database tools and simple
 * storage. It also subscribes to notification events on the shared event bus. Each such event's
 * string argument becomes the text of a custom-layout status bar notification that opens the main
 * activity when tapped.
 */
package cn.aldevia;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import cn.aldevia.eventbus.Event;
import cn.aldevia.eventbus.EventBusUtils;
import cn.aldevia.eventbus.EventListener;
import cn.aldevia.eventbus.StringEvent;
import cn.aldevia.hardware.ble.BDEBLEHelper;
import cn.aldevia.tools.database.DatabaseHelper;
import cn.aldevia.tools.database.DatabaseTools;
import cn.aldevia.tools.database.SimpleStorage;
import cn.aldevia.xwebkit.BuildConfig;
import cn.aldevia.xwebkit.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class WebKitApp extends Application {
    /**
     * Set in onCreate, so it is null for any code that reads it before the application is created.
     */
    public static SharedPreferences sharedPreferences;
    /**
     * Returned by getApp; it stays null until onCreate has run.
     */
    private static WebKitApp application;
    /**
     * Parent directory of the database file. checkDataBase and copyDataBase both build the full
     * path from it, so it must be set before either is called.
     */
    private static String DATABASE_PATH;


    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        BDEBLEHelper.getInstance().init(this);
        sharedPreferences = this.getSharedPreferences("WebKitApp", MODE_PRIVATE);
        // Has to come before the check and copy below, which read this path.
        DATABASE_PATH = getDatabasePath(DatabaseHelper.DB_NAME).getParent();
        // The copy runs only when a read-only open fails, so an existing database is never
        // overwritten. It also finishes before DatabaseTools is initialized.
        if (!checkDataBase()) {
            copyDataBase();
        }

        //数据库
        DatabaseTools.getInstance().init(this);
        SimpleStorage.getInstance().init(this);

        //安装事件
        EventBusUtils.getInstance().addEventListener(StringEvent.ON_NOTIFICATION, eventListener);


    }

    /**
     * The field initializer runs before onCreate, so the listener exists when it is registered.
     * Only ON_NOTIFICATION events are handled; other types fall through the switch.
     */
    private EventListener eventListener = new EventListener() {
        @Override
        public void performed(Event event) {
            switch (event.getType()) {
                case StringEvent.ON_NOTIFICATION:
                    String parm = ((StringEvent) event).getArgs();
                    createNotification("", parm);
                    break;
            }
        }
    };

    private void createNotification(String mac, String alarmString) {

        // The id is in 0..99, so a new notification usually appears separately, but one that draws
        // the same id replaces the earlier one.
        int notificationId = new Random().nextInt(100);
//通过RemoteViews加载内容的布局文件
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        RemoteViews view_custom = new RemoteViews(getPackageName(), R.layout.layout_notification);

        // apptype is "nutrition" in this build, so the title is the nutrition app name.
        if (BuildConfig.apptype.equals("bodyfat")) {
            view_custom.setTextViewText(R.id.notification_title, getString(R.string.app_name_curve));
        } else {
            view_custom.setTextViewText(R.id.notification_title, getString(R.string.app_name_nutrition));
        }
        //设置内容
        view_custom.setTextViewText(R.id.notification_mac, alarmString);
//“点击通知后打开MainActivity”，构造PendingIntent，PendingIntent.getActivity（内容，请求代码，内容，标志）
        Intent resultIntent = null;
        try {
            // The activity class is looked up by name; if it is not found, resultIntent stays
            // null.
            resultIntent = new Intent(this, Class.forName("cn.aldevia.ui.MainActivity"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
        // PendingIntent, and each call updates that shared intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContent(view_custom)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setTicker("通知")
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setDefaults(Notification.DEFAULT_SOUND) //声音
                .setOngoing(false)//ture，设置他为一个正在进行的通知。他们通常是用来表示一个后台任务,用户积极参与(如播放音乐)或以某种方式正在等待,因此占用设备(如一个文件下载,同步操作,主动网络连接)
                .setSmallIcon(R.mipmap.ic_launcher_app);

        Notification notify = mBuilder.build();

        // Above Jelly Bean the custom view also becomes the expanded view. On older versions it is
        // set again as the normal content view.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            notify.bigContentView = view_custom;
        } else {
            notify.contentView = view_custom;
        }
        // Plain assignment replaces any flags that build() set, leaving only auto-cancel, so a tap
        // dismisses the notification.
        notify.flags = Notification.FLAG_AUTO_CANCEL;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationId, notify);
    }

    public static WebKitApp getApp() {
        return application;
    }

    /**
     * Returns true only if a read-only open succeeds. Any SQLiteException, such as a missing file,
     * yields false, and an opened database is closed at once.
     */
    public boolean checkDataBase() {
        SQLiteDatabase checkDB = null;
        try {
            String myPath = DATABASE_PATH + File.separator + DatabaseHelper.DB_NAME;
            checkDB = SQLiteDatabase.openDatabase(myPath, null,
                    SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
        }
        if (checkDB != null) {
            checkDB.close();
        }
        return checkDB != null;
    }

    /**
     * Writes the raw resource data_base to the database path. mkdir creates only the last
     * directory level, so the parent of DATABASE_PATH must already exist.
     */
    public void copyDataBase() {
        String databaseFilenames = DATABASE_PATH + File.separator + DatabaseHelper.DB_NAME;
        File dir = new File(DATABASE_PATH);
        // 判断文件夹是否存在,如果不存在则创建文件夹
        if (!dir.exists()) {
            dir.mkdir();
        }

        FileOutputStream os = null;
        try {
            File dest = new File(databaseFilenames);
            os = new FileOutputStream(dest); // 得到数据库文件的写入流
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        InputStream is = null;
        try {
            // 得到数据库文件的数据流
            is = this.getResources().openRawResource(R.raw.data_base);

            // The buffer is sized by available(), and the loop keeps reading until read returns
            // -1. Each chunk is written and flushed before the next read.
            byte[] buffer = new byte[is.available()];
            int count = 0;
            while ((count = is.read(buffer)) > 0) {
                os.write(buffer, 0, count);
                os.flush();
            }

        } catch (IOException e) {
            // A partial copy is removed, so the helper creates a fresh database instead.
            e.printStackTrace();
            new File(databaseFilenames).delete();
        }

        // Both streams are closed here, after the copy has finished or failed.
        try {
            is.close();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
