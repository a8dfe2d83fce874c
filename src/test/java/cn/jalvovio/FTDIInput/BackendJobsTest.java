/*
 * Each test starts MainActivity against AppRun.backend, which the ftdi.api.url system property
 * points to. Some tests point that property at a stub or another address for a while, then restore
 * it in finally, so later tests reach the shared backend again. Work the app runs in the
 * background is checked through AppRun.waitFor, polling toasts, dialogs, the DAO or shared
 * preferences. The sync test also holds the backend's monitor so it can look at the app partway
 * through a sync.
 */
package cn.jalvovio.FTDIInput;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalvovio.FTDIInput.fragment.DeviceListFragment;
import cn.jalvovio.FTDIInput.fragment.EntryFragment;
import cn.jalvovio.FTDIInput.fragment.WeixinListFragment;
import cn.jalvovio.api.PreferenceHelper;

import com.sun.net.httpserver.HttpServer;

import ftdi.backend.BackendStub;

import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

/** The jobs that talk to the backend: WeChat list, sync, update, Bluetooth certification. */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {

    @Test
    public void wechatListShowsKeywordMessagesAndATapFillsTheEntry() throws Exception {
        // Only the first of these two messages is expected in the list. Its content has the form
        // title,amount, and the nickname becomes the sender shown on the row.
        AppRun.post("weixin/wxmsg", new JSONObject().put("content", "示例公司发票,120").put("nickname", "小王"));
        AppRun.post("weixin/wxmsg", new JSONObject().put("content", "晚上一起吃饭").put("nickname", "小李"));
        MainActivity activity = AppRun.start(false);
        AppRun.login(activity, AppRun.newUser("secret1"), "secret1");
        AppRun.click(activity, R.id.getTextFromWeixin);
        assertTrue(AppRun.shown(activity) instanceof WeixinListFragment);
        ListView list = activity.findViewById(R.id.msgListView);
        AppRun.waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("示例公司发票,120", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("---来自<小王>", ((TextView) row.findViewById(R.id.text)).getText().toString());
        // Tapping the row splits the content at the comma: "示例公司发票" goes to inputText and "120"
        // goes to inputSum.
        list.performItemClick(row, 0, 0);
        AppRun.idleFor(400);
        assertTrue(AppRun.shown(activity) instanceof EntryFragment);
        assertEquals("示例公司发票", AppRun.text(activity, R.id.inputText));
        assertEquals("120", AppRun.text(activity, R.id.inputSum));

        // The API is pointed at a local address the test expects no answer from, so fetching the
        // WeChat list fails and the app must toast notFoundWx.
        System.setProperty("ftdi.api.url", "http://127.0.0.1:9/");
        try {
            AppRun.click(activity, R.id.menuUserGetTextFromWeiXin);
            AppRun.waitFor(() -> activity.getString(R.string.notFoundWx).equals(AppRun.toast()));
        } finally {
            System.setProperty("ftdi.api.url", AppRun.backend.baseUrl());
        }
        // This server answers with status 200 and the body {}, an object rather than a list. That
        // reply must also end in the notFoundWx toast.
        HttpServer objectReply = AppRun.answering(200, "{}");
        try {
            AppRun.click(activity, R.id.top_bar_home);
            // The earlier dialog is kept so the wait can tell it apart from the dialog this click
            // opens. The wait ends only once that new dialog has been dismissed.
            Dialog earlier = ShadowDialog.getLatestDialog();
            AppRun.click(activity, R.id.menuUserGetTextFromWeiXin);
            AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != earlier && !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(activity.getString(R.string.notFoundWx), AppRun.toast());
        } finally {
            AppRun.stop(objectReply);
        }
    }

    @Test
    public void syncSendsEachUnsyncedCompanyOnceAndMarksIt() throws Exception {
        MainActivity activity = AppRun.start(false);
        AppRun.login(activity, AppRun.newUser("secret1"), "secret1");
        for (String title : new String[] {"甲公司", "乙公司"}) {
            AppRun.type(activity, R.id.inputText, title);
            AppRun.click(activity, R.id.SendButton);
        }
        String uid = PreferenceHelper.getManager(activity).loadUserSetting().uid;
        // This thread owns the backend's monitor, so the backend can only go ahead while wait
        // releases it. Once one company has been received, the progress dialog must still be
        // showing, and exactly one row must be marked synced.
        synchronized (AppRun.backend) {
            AppRun.click(activity, R.id.menuUserSync);
            // Lets the first company through; the backend then holds the second one's request.
            for (int i = 0; i < 50 && !AppRun.backend.companies.containsKey(uid); i++) {
                AppRun.backend.wait(100);
            }
            AppRun.waitFor(() -> {
                try {
                    // Exactly one synced row while the second request is held shows that each
                    // company is marked as soon as its own request returns, not at the end of the
                    // sync.
                    return activity.companyDao.queryForEq("isSync", true).size() == 1;
                } catch (SQLException e) {
                    throw new AssertionError(e);
                }
            });
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
        // Leaving the synchronized block releases the monitor, so the second request goes through
        // and the sync finishes.
        AppRun.waitFor(() -> "同步完成".equals(AppRun.toast()));
        Map<String, JSONObject> synced = AppRun.backend.companies.get(uid);
        // Two entries for two typed companies means neither was sent twice.
        assertEquals(2, synced.size());
        for (JSONObject company : synced.values()) {
            assertTrue(company.getString("title").matches("[甲乙]公司"));
            // Each company is sent with its title repeated under field_company_name.und[0].value.
            assertEquals(company.getString("title"),
                    company.getJSONObject("field_company_name").getJSONArray("und").getJSONObject(0).getString("value"));
        }
        assertEquals(0, activity.companyDao.queryForEq("isSync", false).size());
        AppRun.click(activity, R.id.menuUserSync);
        // No wait is used here, so with nothing unsynced the toast has to appear synchronously on
        // the click.
        assertEquals("没有资料需要同步", AppRun.toast());
    }

    @Test
    public void newerReleaseIsOfferedAtStartAndFromTheMenuThenDownloadedOrCancelled() throws Exception {
        byte[] apk = "new release".getBytes();
        // The stub reports release 1.0.1 and serves apk as the download, while the installed
        // version shows as 1.0.0.
        BackendStub newer = new BackendStub("1.0.1", apk);
        System.setProperty("ftdi.api.url", newer.baseUrl());
        try {
            MainActivity activity = AppRun.start(false);
            AppRun.waitFor(() -> AppRun.dialog("下载") != null);
            assertEquals("新版本 1.0.1", shadowOf(AppRun.dialog("下载")).getMessage());
            assertEquals("1.0.0", AppRun.text(activity, R.id.banbenhao));
            AppRun.press(AppRun.dialog("下载"), DialogInterface.BUTTON_POSITIVE);
            // The download runs in the background; when it finishes, an install activity is
            // started.
            AppRun.waitFor(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
            Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The file named in the intent's data must hold exactly the bytes the stub served.
            assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));

            AppRun.click(activity, R.id.menuUpdate);
            AppRun.waitFor(() -> AppRun.dialog("下载") != null);
            AppRun.press(AppRun.dialog("下载"), DialogInterface.BUTTON_NEGATIVE);
            assertEquals(activity.getString(R.string.toast_downloading_canceled), AppRun.toast());
        } finally {
            // The property is restored before the stub stops, so nothing started later reaches a
            // dead server.
            System.setProperty("ftdi.api.url", AppRun.backend.baseUrl());
            newer.stop();
        }
    }

    @Test
    public void sameReleaseIsReportedAsLatestFromTheMenu() {
        MainActivity activity = AppRun.start(false);
        // Clearing earlier dialogs means the final null check can only fail because of a dialog
        // this update check opened.
        ShadowAlertDialog.reset();
        AppRun.click(activity, R.id.menuUpdate);
        AppRun.waitFor(() -> "您的版本已是最新版，无需更新！".equals(AppRun.toast()));
        assertEquals("1.0.0", AppRun.text(activity, R.id.banbenhao));
        assertEquals(null, AppRun.dialog());
    }

    @Test
    public void pickingADeviceAsksTheBackendAndBindsItUntilCertified() throws Exception {
        MainActivity activity = AppRun.start(false);
        AppRun.login(activity, AppRun.newUser("secret1"), "secret1");
        String uid = PreferenceHelper.getManager(activity).loadUserSetting().uid;
        String mac = "00:11:22:33:44:55";
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName("税控机");
        device.createRfcommSocketToServiceRecord(UUID.randomUUID()).close(); // the device is out of reach

        AppRun.click(activity, R.id.ConnectButton);
        DeviceListFragment list = (DeviceListFragment) activity.getSupportFragmentManager().findFragmentByTag("deviceList");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        AppRun.idleFor(100);
        ListView found = list.getDialog().findViewById(R.id.new_devices);
        SharedPreferences check = activity.getSharedPreferences("bluetooth_check", 0);
        // Before any pick, the certification key is "0".
        assertEquals("0", check.getString("bluetooth_check_key", null));

        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        // The reminder toast has to show synchronously on the pick, because it is checked without
        // a wait.
        assertEquals("更换芯片请重新认证", AppRun.toast());
        // The pick records the device's MAC and the logged-in uid under bluetooth_check.
        AppRun.waitFor(() -> mac.equals(check.getString("bluetooth_check_ad", null)));
        assertEquals(uid, check.getString("bluetooth_check_uid", null));
        // The connect fails because the device's socket was closed above.
        AppRun.waitFor(() -> "连接失败，请确认从正规渠道购买了适配器".equals(AppRun.toast()));

        // Picking the same device a second time is expected to set the key to "1".
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        AppRun.waitFor(() -> "1".equals(check.getString("bluetooth_check_key", null)));
    }
}
