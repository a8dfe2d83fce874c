/*
 * Robolectric tests that drive MainActivity through AppRun the way a user would. They type into
 * fields, click views and advance the main looper, then check the shown fragment, the latest
 * toast, menu texts and stored preferences. Requests go to the BackendStub server that AppRun
 * starts, except where answering points the app for a while at a server with one fixed reply.
 * Phone numbers come from AppRun.newUser, so each test works with users no other test has touched.
 */
package cn.jalvovio.FTDIInput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalvovio.FTDIInput.fragment.AboutUsFragment;
import cn.jalvovio.FTDIInput.fragment.CommitBugFragment;
import cn.jalvovio.FTDIInput.fragment.EntryFragment;
import cn.jalvovio.FTDIInput.fragment.LoginFragment;
import cn.jalvovio.FTDIInput.fragment.SettingFragment;
import cn.jalvovio.FTDIInput.fragment.SiginFragment;
import cn.jalvovio.FTDIInput.fragment.SubscriptFragment;
import cn.jalvovio.api.PreferenceHelper;
import cn.jalvovio.vo.UserInfo;

import com.pingplusplus.libone.PayActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Register, login and logout, subscription, settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Fills the four registration fields and presses commit. click idles 400 ms, so rejected input
     * has already toasted when this returns, while a sent request answers later.
     */
    private static void register(MainActivity activity, String user, String pwd, String pwd2, String mail) {
        AppRun.type(activity, R.id.siginUser, user);
        AppRun.type(activity, R.id.sigInPwd, pwd);
        AppRun.type(activity, R.id.siginPwd2, pwd2);
        AppRun.type(activity, R.id.sigInEmail, mail);
        AppRun.click(activity, R.id.siginCommit);
    }

    /**
     * Each bad row holds phone, password, repeat, mail and the expected toast, and each is
     * rejected at once with SiginFragment still shown. After that, a valid form registers and
     * opens login, the same number again fails, a 502 with an HTML body fails, and a 200 with an
     * empty JSON array counts as success.
     */
    @Test
    public void registerChecksEachFieldThenRegistersOnceAndOpensLogin() throws Exception {
        MainActivity activity = AppRun.start(false);
        AppRun.click(activity, R.id.wddlu);
        AppRun.click(activity, R.id.btnSigin);
        assertTrue(AppRun.shown(activity) instanceof SiginFragment);
        // Rows in order: empty phone, three digits, eleven digits the phone check still refuses,
        // empty password, five-character password, differing passwords, and the mail a@b.
        String[][] bad = {
            {"", "secret1", "secret1", "ab@bc.cn", "手机号不能为空"},
            {"138", "secret1", "secret1", "ab@bc.cn", activity.getString(R.string.login_username_length)},
            {"15412345678", "secret1", "secret1", "ab@bc.cn", "请输入正确的手机号"},
            {"13912345678", "", "", "ab@bc.cn", activity.getString(R.string.login_userpwd_empty)},
            {"13912345678", "12345", "12345", "ab@bc.cn", activity.getString(R.string.login_userpwd_length)},
            {"13912345678", "secret1", "secret2", "ab@bc.cn", activity.getString(R.string.sign_userpwdnotsame)},
            {"13912345678", "secret1", "secret1", "a@b", activity.getString(R.string.sign_useremailerror)},
        };
        for (String[] fields : bad) {
            register(activity, fields[0], fields[1], fields[2], fields[3]);
            assertEquals(fields[4], AppRun.toast());
            assertTrue(AppRun.shown(activity) instanceof SiginFragment);
        }
        // Valid in every field; the test waits because the answer comes back from the network
        // thread.
        register(activity, "13912345678", "secret1", "secret1", "ab@bc.cn");
        AppRun.waitFor(() -> AppRun.shown(activity) instanceof LoginFragment);
        assertEquals(activity.getString(R.string.sign_sign_successful), AppRun.toast());

        AppRun.click(activity, R.id.btnSigin);
        register(activity, "13912345678", "secret1", "secret1", "ab@bc.cn");
        AppRun.waitFor(() -> activity.getString(R.string.sign_sign_failed).equals(AppRun.toast()));
        assertTrue(AppRun.shown(activity) instanceof SiginFragment);

        HttpServer reply = AppRun.answering(502, "<html>Bad Gateway</html>");
        try {
            // The latest toast is already sign_failed from the step before, so resetting makes the
            // next assertion see only this attempt's toast.
            ShadowToast.reset();
            register(activity, "13912345679", "secret1", "secret1", "ab@bc.cn");
            // Waiting for the progress dialog to close shows that the failure path also dismisses
            // it.
            AppRun.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(activity.getString(R.string.sign_sign_failed), AppRun.toast());
        } finally {
            AppRun.stop(reply);
        }
        // A 200 whose body is an empty JSON array is accepted as a successful registration.
        reply = AppRun.answering(200, "[]");
        try {
            // 13912345679 is still unregistered, because its 502 attempt failed.
            register(activity, "13912345679", "secret1", "secret1", "ab@bc.cn");
            AppRun.waitFor(() -> AppRun.shown(activity) instanceof LoginFragment);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            AppRun.stop(reply);
        }
    }

    /**
     * Wrong password first, then the right one with saveLoginInfo checked, then again with it
     * unchecked. The saved fields must come back only after the checked login.
     */
    @Test
    public void loginSavesTheUserShowsItInTheMenuAndKeepsTheFieldsOnlyWhenAsked() throws Exception {
        String name = AppRun.newUser("secret1");
        MainActivity activity = AppRun.start(false);
        AppRun.click(activity, R.id.wddlu);
        AppRun.type(activity, R.id.inputLoginName, name);
        AppRun.type(activity, R.id.inputLoginPwd, "wrong");
        AppRun.click(activity, R.id.btnLogin);
        AppRun.waitFor(() -> activity.getString(R.string.loginFailed).equals(AppRun.toast()));
        assertFalse(activity.loginState);

        AppRun.type(activity, R.id.inputLoginPwd, "secret1");
        activity.<android.widget.CheckBox>findViewById(R.id.saveLoginInfo).setChecked(true);
        AppRun.click(activity, R.id.btnLogin);
        AppRun.waitFor(() -> activity.loginState);
        // Extra looper time lets the screen switch and toast that follow the state change run.
        AppRun.idleFor(400);
        assertEquals(activity.getString(R.string.loginSucceed), AppRun.toast());
        assertTrue(AppRun.shown(activity) instanceof EntryFragment);
        assertEquals(name, AppRun.text(activity, R.id.menuUserName));
        assertEquals(activity.getString(R.string.login_true), AppRun.text(activity, R.id.menuLoginState));
        assertTrue(AppRun.visible(activity, R.id.menuUserSubscript) && AppRun.visible(activity, R.id.menuUserSync)
                && AppRun.visible(activity, R.id.menudisLogin));
        // The stored uid must be a real id, neither null nor "-1". cookies must begin with
        // session_name=sessid: name SESS1 and id abc give "SESS1=abc...".
        UserInfo saved = PreferenceHelper.getManager(activity).loadUserSetting();
        assertNotNull(saved.uid);
        assertFalse("-1".equals(saved.uid));
        assertTrue(saved.cookies.startsWith(saved.session_name + "=" + saved.sessid));

        // While logged in, the login entry only toasts login_true, so the test opens the login
        // screen directly with setDisplayLayout.
        AppRun.click(activity, R.id.wddlu);
        assertEquals(activity.getString(R.string.login_true), AppRun.toast());
        activity.setDisplayLayout(MainActivity.LOGIN_FRAGMENT_INDEX);
        AppRun.idleFor(400);
        // The fields are refilled from the saved login because saveLoginInfo was checked.
        assertEquals(name, AppRun.text(activity, R.id.inputLoginName));
        assertEquals("secret1", AppRun.text(activity, R.id.inputLoginPwd));
        activity.<android.widget.CheckBox>findViewById(R.id.saveLoginInfo).setChecked(false);
        AppRun.click(activity, R.id.btnLogin);
        // Unchecking it and logging in again clears keep-login, so the next visit to the screen
        // shows an empty name field.
        AppRun.waitFor(() -> !PreferenceHelper.getManager(activity).isKeepLogin() && AppRun.shown(activity) instanceof EntryFragment);
        activity.setDisplayLayout(MainActivity.LOGIN_FRAGMENT_INDEX);
        AppRun.idleFor(400);
        assertEquals("", AppRun.text(activity, R.id.inputLoginName));
    }

    /**
     * With nobody logged in, logout only toasts login_false. Once logged in, it asks first, and
     * confirming clears the state, the menu's state text and the user name.
     */
    @Test
    public void logoutAsksThenForgetsTheUser() throws Exception {
        MainActivity activity = AppRun.start(false);
        AppRun.click(activity, R.id.menudisLogin);
        assertEquals(activity.getString(R.string.login_false), AppRun.toast());
        AppRun.login(activity, AppRun.newUser("secret1"), "secret1");
        AppRun.click(activity, R.id.menudisLogin);
        AppRun.press(AppRun.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.loginState);
        assertEquals(activity.getString(R.string.disLogined), AppRun.toast());
        assertEquals(activity.getString(R.string.login_false), AppRun.text(activity, R.id.menuLoginState));
        assertEquals("", AppRun.text(activity, R.id.menuUserName));
    }

    /**
     * Logs in while online, then removes the active network. Sync and a new login must both stop
     * with a no-network toast instead of sending anything.
     */
    @Test
    public void withoutNetworkLoginAndSyncSendNothing() throws Exception {
        String name = AppRun.newUser("secret1");
        MainActivity activity = AppRun.start(false);
        AppRun.login(activity, name, "secret1");
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        AppRun.click(activity, R.id.menuUserSync);
        assertEquals("无法连接到网络，请稍后重试", AppRun.toast());
        // Set false directly so the second login starts as for a logged-out user.
        activity.loginState = false;
        activity.setDisplayLayout(MainActivity.LOGIN_FRAGMENT_INDEX);
        AppRun.idleFor(400);
        AppRun.type(activity, R.id.inputLoginName, name);
        AppRun.type(activity, R.id.inputLoginPwd, "secret1");
        AppRun.click(activity, R.id.btnLogin);
        // A fixed wait instead of waitFor: no request goes out, so there is no answer to wait for,
        // and loginState must stay false.
        AppRun.idleFor(1000);
        assertEquals(activity.getString(R.string.login_no_network), AppRun.toast());
        assertFalse(activity.loginState);
    }

    /**
     * The first row is 增值服务包 with count 3 and the total is 15.00, so each item costs 5.00.
     */
    @Test
    public void subscriptionTotalsThePackPaysAndShowsTheUnpaidAnswer() throws Exception {
        MainActivity activity = AppRun.start(false);
        AppRun.login(activity, AppRun.newUser("secret1"), "secret1");
        String uid = PreferenceHelper.getManager(activity).loadUserSetting().uid;
        AppRun.click(activity, R.id.menuUserSubscript);
        assertTrue(AppRun.shown(activity) instanceof SubscriptFragment);
        assertEquals("15.00", AppRun.text(activity, R.id.textview_amount));
        ListView list = activity.findViewById(R.id.listView);
        // getView with no convertView builds a row that is not in the list. Its buttons still act
        // on the adapter's Good, so the total below still follows them.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("增值服务包", ((TextView) row.findViewById(R.id.goods_name)).getText().toString());
        assertEquals("3", ((TextView) row.findViewById(R.id.goods_count)).getText().toString());

        AppRun.click(activity, R.id.button);
        // The pay button starts PayActivity for a result with request code 100, carrying the bill
        // as a JSON string extra.
        ShadowActivity.IntentForResult pay = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, pay.requestCode);
        JSONObject bill = new JSONObject(pay.intent.getStringExtra("bill"));
        // The amount is in hundredths: 15.00 gives 1500.
        assertEquals(1500, bill.getInt("amount"));
        assertEquals(14, bill.getString("order_no").length());
        assertEquals("增值服务包 x 3", bill.getJSONArray("display").getJSONObject(0).getJSONArray("contents").getString(0));
        assertEquals(uid, bill.getJSONObject("extras").getString("uid"));

        // Built with that intent, PayActivity finishes at once. Its result is handed back to
        // MainActivity, whose toast reports the unpaid answer.
        PayActivity payActivity = Robolectric.buildActivity(PayActivity.class, pay.intent).setup().get();
        assertTrue(payActivity.isFinishing());
        shadowOf(activity).receiveResult(pay.intent, shadowOf(payActivity).getResultCode(), shadowOf(payActivity).getResultIntent());
        assertEquals("unpaid  0", AppRun.toast());

        // Plus makes 4 × 5.00 = 20.00; two minuses then make 2 × 5.00 = 10.00.
        row.findViewById(R.id.goods_plus).performClick();
        assertEquals("20.00", AppRun.text(activity, R.id.textview_amount));
        row.findViewById(R.id.goods_minus).performClick();
        row.findViewById(R.id.goods_minus).performClick();
        assertEquals("10.00", AppRun.text(activity, R.id.textview_amount));
    }

    /**
     * Settings shows labelled, disabled fields. Editing removes the labels and enables the fields,
     * and finishing saves, relabels them and updates the menu name. The edits survive a revisit,
     * and a second user sees their own empty fields rather than the first user's.
     */
    @Test
    public void settingsShowEditAndSaveTheUsersInfo() throws Exception {
        String name = AppRun.newUser("secret1");
        MainActivity activity = AppRun.start(false);
        AppRun.login(activity, name, "secret1");
        AppRun.click(activity, R.id.menuUserSetting);
        assertTrue(AppRun.shown(activity) instanceof SettingFragment);
        assertEquals("用户名：" + name, AppRun.text(activity, R.id.nameText));
        assertEquals("微信名：", AppRun.text(activity, R.id.weixinNameText));
        assertFalse(activity.findViewById(R.id.nameText).isEnabled());

        // In edit mode the field holds the bare value without its label.
        AppRun.click(activity, R.id.editUserInfo);
        assertEquals(name, AppRun.text(activity, R.id.nameText));
        assertTrue(activity.findViewById(R.id.weixinNameText).isEnabled());
        AppRun.type(activity, R.id.nameText, "张三");
        AppRun.type(activity, R.id.weixinNameText, "zhangsan");
        AppRun.type(activity, R.id.emailAddrText, "z@s.cn");
        AppRun.click(activity, R.id.finishEdit);
        assertEquals("用户名：张三", AppRun.text(activity, R.id.nameText));
        assertEquals("微信名：zhangsan", AppRun.text(activity, R.id.weixinNameText));
        assertEquals("邮箱：z@s.cn", AppRun.text(activity, R.id.emailAddrText));
        assertFalse(activity.findViewById(R.id.emailAddrText).isEnabled());
        assertEquals("张三", AppRun.text(activity, R.id.menuUserName));

        activity.setDisplayLayout(MainActivity.ENTRY_FRAGMENT_INDEX);
        AppRun.click(activity, R.id.menuUserSetting);
        assertEquals("邮箱：z@s.cn", AppRun.text(activity, R.id.emailAddrText));

        // After logout a second user logs in, whose settings must not show the first user's edits.
        AppRun.click(activity, R.id.menudisLogin);
        AppRun.press(AppRun.dialog(), DialogInterface.BUTTON_POSITIVE);
        String other = AppRun.newUser("secret2");
        AppRun.login(activity, other, "secret2");
        AppRun.click(activity, R.id.menuUserSetting);
        assertEquals("用户名：" + other, AppRun.text(activity, R.id.nameText));
        assertEquals("微信名：", AppRun.text(activity, R.id.weixinNameText));
        assertEquals("邮箱：", AppRun.text(activity, R.id.emailAddrText));
        AppRun.click(activity, R.id.editUserInfo);
        AppRun.type(activity, R.id.weixinNameText, "lisi");
        AppRun.click(activity, R.id.finishEdit);
        activity.setDisplayLayout(MainActivity.ENTRY_FRAGMENT_INDEX);
        AppRun.click(activity, R.id.menuUserSetting);
        // Only the wechat name was edited, so the user name is unchanged.
        assertEquals("用户名：" + other, AppRun.text(activity, R.id.nameText));
        assertEquals("微信名：lisi", AppRun.text(activity, R.id.weixinNameText));
        // The error-report and about entries open their own fragments; settings is shown again
        // between them because the first entry replaced it.
        AppRun.click(activity, R.id.commitErrorView);
        assertTrue(AppRun.shown(activity) instanceof CommitBugFragment);
        activity.setDisplayLayout(MainActivity.USER_SETTING_FRAGMENT_INDEX);
        AppRun.idleFor(400);
        AppRun.click(activity, R.id.aboutView);
        assertTrue(AppRun.shown(activity) instanceof AboutUsFragment);
    }
}
