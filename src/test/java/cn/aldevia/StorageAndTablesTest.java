/*
 * Drives the JavaScript bridge set up by AppTestBase with JSON strings and checks the script text
 * read back through lastJs(). It covers key-value storage, table rows with query options, a posted
 * notification, a toast, Bluetooth state, system info and log output. Each assertion matches a
 * fragment of the JSON text rather than parsed values. A helper counts open SQLite databases
 * through the framework's private registry, so the key-value test can check that its calls leave
 * no database open.
 */
package cn.aldevia;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.aldevia.ui.MainActivity;
import cn.aldevia.xwebkit.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StorageAndTablesTest extends AppTestBase {

    /** Databases the app holds open now. */
    private static int openDatabases() {
        // Reads the framework's private static map of databases by reflection; only those whose
        // isOpen is true are counted.
        Map<SQLiteDatabase, Object> all = ReflectionHelpers.getStaticField(SQLiteDatabase.class, "sActiveDatabases");
        int open = 0;
        // The framework guards this map with its own lock, so iterating under that lock keeps a
        // concurrent add or remove from breaking the loop.
        synchronized (all) {
            for (SQLiteDatabase db : all.keySet()) {
                open += db.isOpen() ? 1 : 0;
            }
        }
        return open;
    }

    @Test
    public void keyValueStoragePutsGetsAndDeletes() {
        // The baseline is taken before the calls and compared at the end, so databases opened
        // elsewhere do not affect the result.
        int open = openDatabases();
        bridge.putXData("{\"table\":\"kv\",\"key\":\"a\",\"data\":\"one\"}", "cb");
        assertTrue(lastJs().contains("\"status\":200"));
        bridge.putXData("{\"table\":\"kv\",\"key\":\"b\",\"data\":\"two\"}", "cb");
        bridge.getXData("{\"table\":\"kv\",\"key\":\"a\"}", "cb");
        assertTrue(lastJs().contains("\"data\":\"one\""));
        // An empty key reads every value of the table, in the order they were put: one, then two.
        bridge.getXData("{\"table\":\"kv\",\"key\":\"\"}", "cb");
        assertTrue(lastJs().contains("\"data\":[\"one\",\"two\"]"));
        bridge.deleteXData("{\"table\":\"kv\",\"key\":\"a\"}", "cb");
        bridge.getXData("{\"table\":\"kv\",\"key\":\"\"}", "cb");
        assertTrue(lastJs().contains("\"data\":[\"two\"]"));
        // Deleting with an empty key clears the table, so the next read gives an empty array.
        bridge.deleteXData("{\"table\":\"kv\",\"key\":\"\"}", "cb");
        bridge.getXData("{\"table\":\"kv\",\"key\":\"\"}", "cb");
        assertTrue(lastJs().contains("\"data\":[]"));
        // Equal counts show the put, get and delete calls left no database open.
        assertEquals(open, openDatabases());
    }

    @Test
    public void tablesInsertQueryUpdateRemoveAndReportErrors() {
        bridge.insertXData("{\"table\":\"food\",\"data\":{\"name\":\"apple\",\"kcal\":52}}", "cb");
        assertTrue(lastJs().contains("\"status\":200"));
        bridge.insertXData("{\"table\":\"food\",\"data\":{\"name\":\"pear\",\"kcal\":57}}", "cb");
        bridge.insertXData("{\"table\":\"food\",\"data\":{\"name\":\"nut\",\"kcal\":600}}", "cb");
        // The filter kcal < 100 keeps apple 52 and pear 57. Descending order gives pear then
        // apple, offset 1 with limit 1 leaves apple, and filter keeps only the name column.
        bridge.queryXData("{\"table\":\"food\",\"offset\":1,\"limit\":1,\"filter\":[\"name\"],"
                + "\"order\":{\"kcal\":\"desc\"},\"query\":{\"kcal\":{\"$lt\":100}},\"group\":[\"name\"]}", "cb");
        String js = lastJs();
        assertTrue(js, js.contains("\"list\":[{\"name\":\"apple\"}]"));
        // Count is 3 although only two rows pass the query, so it counts the whole table.
        assertTrue(js, js.contains("\"count\":3"));

        bridge.updateXData("{\"table\":\"food\",\"data\":{\"kcal\":50},\"query\":{\"name\":{\"$like\":\"app%\"}}}", "cb");
        bridge.removeXData("{\"table\":\"food\",\"query\":{\"name\":{\"$in\":[\"pear\",\"nut\"]}}}", "cb");
        // A limit of 0 still lists rows. The one remaining row shows kcal 50 after the like
        // update, and count is 1 after the $in remove of pear and nut.
        bridge.queryXData("{\"table\":\"food\",\"offset\":0,\"limit\":0}", "cb");
        js = lastJs();
        assertTrue(js, js.contains("\"kcal\":50") && js.contains("\"count\":1"));

        bridge.insertXData("{\"table\":\"food\",\"data\":{\"name\":\"fig\",\"kcal\":74.123456789}}", "cb");
        bridge.queryXData("{\"table\":\"food\",\"offset\":1,\"limit\":0}", "cb");
        js = lastJs();
        // Fig gets _id 4, so ids 2 and 3, freed by the remove, are not reused. The double also
        // keeps all nine decimals.
        assertTrue(js, js.contains("\"list\":[{\"kcal\":74.123456789,\"name\":\"fig\",\"_id\":4}]"));

        // An insert whose only field is colour answers status 400, and the message names that
        // field.
        bridge.insertXData("{\"table\":\"food\",\"data\":{\"colour\":\"red\"}}", "cb");
        js = lastJs();
        assertTrue(js, js.contains("\"status\":400") && js.contains("colour"));
    }

    @Test
    public void setNotificationPostsTheTextAndOpensMainActivity() throws Exception {
        bridge.setNotification("{\"text\":\"Time to eat\"}");
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) needs at least one posted notification; with none it throws.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The big content view is a RemoteViews, so it is applied into a real view before its text
        // fields can be read.
        View view = n.bigContentView.apply(activity, new FrameLayout(activity));
        assertEquals("VitalNutri", ((TextView) view.findViewById(R.id.notification_title)).getText().toString());
        // The posted text goes into the view with id notification_mac, beside the fixed title.
        assertEquals("Time to eat", ((TextView) view.findViewById(R.id.notification_mac)).getText().toString());
        // The content intent's saved intent shows that a tap opens MainActivity.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void toastSystemInfoAndLogOnlyCalls() {
        bridge.showToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        bridge.initDeviceBT("bt");
        // The default adapter starts disabled under Robolectric, so the first call reports off.
        assertTrue(lastJs().contains("{\"state\":\"off\"}"));
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bridge.getXSystemInfo("info");
        String js = lastJs();
        // The callback name passed in heads the script, and the language comes from Robolectric's
        // default en_US locale.
        assertTrue(js, js.startsWith("javascript:info(") && js.contains("\"localLanguage\":\"en_US\"")
                && js.contains("\"blueStatus\":\"on\""));
        bridge.initDeviceBT("bt");
        assertTrue(lastJs().contains("{\"state\":\"on\"}"));
        // Clearing the log first keeps earlier entries out of the check below.
        ShadowLog.clear();
        bridge.setTitleBarColor(7);
        bridge.debugInfo("x");
        String logs = ShadowLog.getLogsForTag("WEBVIEW").toString();
        assertTrue(logs, logs.contains("getJsFunc:setTitleBarColor(7)") && logs.contains("JSdebugInfo:x"));
        // No unfilled %s placeholder may remain in the logged lines.
        assertFalse(logs.contains("%s"));
    }
}
