/*
 * Robolectric tests that drive MainActivity through the AppRun helpers and check its navigation:
 * the top bar, the menu key and BACK against the sliding menu, each menu item against the fragment
 * it must show, the login-or-register dialog for items that need a user, sharing through the
 * system chooser, and the input-method buttons. Every test starts its own activity with
 * AppRun.start(false). Tests that look at a dialog first call ShadowAlertDialog.reset, so a dialog
 * left over from an earlier click can't pass for the one under test. The Picker shadow keeps
 * static counters, which its test resets before use.
 */
package cn.jalvovio.FTDIInput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import cn.jalvovio.FTDIInput.fragment.AboutUsFragment;
import cn.jalvovio.FTDIInput.fragment.EntryFragment;
import cn.jalvovio.FTDIInput.fragment.LoginFragment;
import cn.jalvovio.FTDIInput.fragment.ShuikongjiListFragment;
import cn.jalvovio.FTDIInput.fragment.SiginFragment;
import cn.jalvovio.FTDIInput.fragment.SmsListFragment;
import cn.jalvovio.FTDIInput.fragment.SubscriptFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputMethodManager;

/** Menu and navigation, share, about us, input method. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * The menu key toggles: pressed twice, it opens and then closes the menu. top_bar_home only
     * closes it and leaves EntryFragment shown.
     */
    @Test
    public void topBarAndMenuKeyOpenTheMenuAndHomeClosesIt() {
        MainActivity activity = AppRun.start(false);
        AppRun.click(activity, R.id.top_bar_menu);
        assertTrue(activity.slidingMenu.isMenuShowing());
        AppRun.click(activity, R.id.top_bar_home);
        assertFalse(activity.slidingMenu.isMenuShowing());
        assertTrue(AppRun.shown(activity) instanceof EntryFragment);
        AppRun.key(activity, KeyEvent.KEYCODE_MENU);
        assertTrue(activity.slidingMenu.isMenuShowing());
        AppRun.key(activity, KeyEvent.KEYCODE_MENU);
        assertFalse(activity.slidingMenu.isMenuShowing());
    }

    /**
     * The menu is reopened on every round because each item is expected to close it behind itself,
     * as the last assertion of the loop checks.
     */
    @Test
    public void menuItemsOpenTheirScreens() {
        MainActivity activity = AppRun.start(false);
        // Registers Phone under the sms and contacts authorities with both tables emptied, so a
        // query from the SMS list screen gets an empty cursor.
        Phone.install();
        // Pairs of view id and expected fragment class; two different ids both lead to
        // LoginFragment.
        Object[][] items = {
            {R.id.menuGetTextFromSms, SmsListFragment.class},
            {R.id.menuChooseDevice, ShuikongjiListFragment.class},
            {R.id.menuAboutus, AboutUsFragment.class},
            {R.id.wddlu, LoginFragment.class},
            {R.id.txdenglu, LoginFragment.class},
        };
        for (Object[] item : items) {
            AppRun.click(activity, R.id.top_bar_menu);
            AppRun.click(activity, (Integer) item[0]);
            assertEquals(item[1], AppRun.shown(activity).getClass());
            assertFalse(activity.slidingMenu.isMenuShowing());
        }
    }

    /**
     * The loop alternates answers by index: even i presses the positive button and expects
     * LoginFragment, odd i the negative one and expects SiginFragment. So getTextFromWeixin (0),
     * menuUserSubscript (2) and menuUserSync (4) go to login, while menuUserSetting (1) and
     * menuUserGetTextFromWeiXin (3) go to register.
     */
    @Test
    public void loggedOutItemsOfferLoginOrRegister() {
        MainActivity activity = AppRun.start(false);
        int[] needLogin = {R.id.getTextFromWeixin, R.id.menuUserSetting, R.id.menuUserGetTextFromWeiXin,
            R.id.menuUserSubscript, R.id.menuUserSync};
        for (int i = 0; i < needLogin.length; i++) {
            // Clears Robolectric's record of the latest alert dialog, so the dialog read next can
            // only come from this round's click.
            ShadowAlertDialog.reset();
            AppRun.click(activity, needLogin[i]);
            AlertDialog dialog = AppRun.dialog();
            assertEquals(activity.getString(R.string.NologinDialogMsg), shadowOf(dialog).getMessage());
            boolean login = i % 2 == 0;
            AppRun.press(dialog, login ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
            assertEquals(login ? LoginFragment.class : SiginFragment.class, AppRun.shown(activity).getClass());
        }
    }

    @Test
    public void backClosesTheMenuAsksToQuitOnEntryAndGoesBackElsewhere() {
        MainActivity activity = AppRun.start(false);
        ShadowAlertDialog.reset();
        AppRun.click(activity, R.id.top_bar_menu);
        AppRun.key(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(activity.slidingMenu.isMenuShowing());
        // Null here proves that BACK with the menu open only closed the menu and never reached the
        // quit prompt.
        assertNull(AppRun.dialog());
        AppRun.key(activity, KeyEvent.KEYCODE_BACK);
        // The first quit prompt is answered with its negative button before the second half of the
        // test starts.
        AppRun.press(AppRun.dialog("提示："), DialogInterface.BUTTON_NEGATIVE);

        AppRun.click(activity, R.id.menuAboutus);
        ShadowAlertDialog.reset();
        AppRun.key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(AppRun.shown(activity) instanceof EntryFragment);
        assertNull(AppRun.dialog());
        AppRun.key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals("确定要退出程序吗", shadowOf(AppRun.dialog()).getMessage());
        // No button of the second prompt is pressed, so merely showing it must not finish the
        // activity.
        assertFalse(activity.isFinishing());
    }

    /**
     * The first round shares from the menu; the second opens About us and uses its ShareButton.
     * With the OnekeyShare in stubs, both end in a chooser that wraps an ACTION_SEND whose
     * EXTRA_TEXT is the text, one space, then the link.
     */
    @Test
    public void shareFromMenuAndAboutUsHandsTextLinkAndTitleToTheChooser() {
        MainActivity activity = AppRun.start(false);
        for (int button : new int[] {R.id.menuShare, R.id.ShareButton}) {
            if (button == R.id.ShareButton) {
                AppRun.click(activity, R.id.menuAboutus);
            }
            AppRun.click(activity, button);
            Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("发票输入神器", send.getStringExtra(Intent.EXTRA_SUBJECT));
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("给你推荐一款好用的app:发票输入神器 http://a.app.qq.com/"));
        }
        // About us is still shown here, opened by the loop's second round, which is where
        // SubscriptButton lives.
        AppRun.click(activity, R.id.SubscriptButton);
        assertTrue(AppRun.shown(activity) instanceof SubscriptFragment);
    }

    @Test
    @Config(shadows = Picker.class)
    public void inputMethodButtonsOpenThePickerOrTellItFailed() {
        MainActivity activity = AppRun.start(false);
        // The fields are static, so the test sets them itself instead of relying on their start
        // values.
        Picker.shown = 0;
        Picker.broken = false;
        AppRun.click(activity, R.id.changeInputMethod);
        AppRun.click(activity, R.id.menuChangeInputMethod);
        assertEquals(2, Picker.shown);
        assertNull(AppRun.toast());
        Picker.broken = true;
        AppRun.click(activity, R.id.changeInputMethod);
        // Picker now throws IllegalStateException; the click passes only if the app catches it and
        // shows this toast instead.
        assertEquals(activity.getString(R.string.changeInputMethodError), AppRun.toast());
    }

    /** The phone's input-method picker. */
    @Implements(InputMethodManager.class)
    public static class Picker extends ShadowInputMethodManager {
        /**
         * Counts successful calls to the picker.
         */
        static int shown;
        /**
         * When true, the next picker call throws before it is counted.
         */
        static boolean broken;

        @Implementation
        protected void showInputMethodPicker() {
            if (broken) {
                throw new IllegalStateException("no picker");
            }
            shown++;
        }
    }
}
