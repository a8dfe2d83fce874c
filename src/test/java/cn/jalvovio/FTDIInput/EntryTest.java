/*
 * The tests go through the model list, the entry screen's send path, AutoProvider's content URI,
 * the SMS list and incoming SMS broadcasts. Each run checks what the app stores (preferences,
 * companyDao, AutoMessage history) and the text the entry screen shows. history reads the provider
 * in its default sort order, and values builds rows whose only column is message. sms builds a raw
 * SMS-DELIVER PDU that the app's SMS_RECEIVED receiver decodes, so the title and sum come from a
 * real parse.
 */
package cn.jalvovio.FTDIInput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalvovio.FTDIInput.adaptor.AutoMessage;
import cn.jalvovio.FTDIInput.fragment.EntryFragment;
import cn.jalvovio.FTDIInput.fragment.ShuikongjiListFragment;
import cn.jalvovio.FTDIInput.fragment.SmsListFragment;
import cn.jalvovio.orm.Company;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

/** Device model, entry and history, AutoProvider, SMS pick-up. */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {

    @Test
    public void pickedModelIsStoredAndShownOnTheEntryScreen() {
        MainActivity activity = AppRun.start(false);
        assertEquals("未设置税控机机型", AppRun.text(activity, R.id.bingDeviceModel));
        AppRun.click(activity, R.id.menuChooseDevice2);
        assertTrue(AppRun.shown(activity) instanceof ShuikongjiListFragment);
        ListView models = activity.findViewById(R.id.shuikongjiListView);
        // There are 18 models, and position 5 is "浪潮". The view passed is null, so the click
        // listener has to work from the position alone.
        assertEquals(18, models.getAdapter().getCount());
        models.performItemClick(null, 5, 5);
        AppRun.idleFor(400);
        assertTrue(AppRun.shown(activity) instanceof EntryFragment);
        assertEquals("机型：浪潮", AppRun.text(activity, R.id.bingDeviceModel));
        assertEquals("浪潮", activity.getSharedPreferences("application_settings", 0).getString("dest_device_model", null));
        // Coming back to the entry screen must leave only one observer on the history URI.
        assertEquals(1, shadowOf(activity.getContentResolver()).getContentObservers(AutoMessage.Info.CONTENT_URI).size());
    }

    @Test
    public void sendKeepsTheTitleInHistoryAndCompaniesAndOffersItNextTime() throws Exception {
        MainActivity activity = AppRun.start(false);
        AppRun.type(activity, R.id.inputText, "示例公司");
        AppRun.click(activity, R.id.SendButton);
        // Sending without a device still saves the title to history and adds an unsynced company
        // before the "设备未连接" toast.
        AppRun.waitFor(() -> "设备未连接".equals(AppRun.toast()));
        assertEquals(List.of("示例公司"), history(activity.getContentResolver()));
        List<Company> companies = activity.companyDao.queryForAll();
        assertEquals(1, companies.size());
        assertEquals("示例公司", companies.get(0).name);
        assertFalse(companies.get(0).isSync());

        // The idle time gives the autocomplete adapter time to load the new history.
        AppRun.idleFor(500);
        ListAdapter suggestions = activity.<AutoCompleteTextView>findViewById(R.id.inputText).getAdapter();
        ((Filterable) suggestions).getFilter().filter("示例");
        AppRun.waitFor(() -> suggestions.getCount() == 1);
        assertEquals("示例公司", suggestions.getItem(0));
        ((Filterable) suggestions).getFilter().filter("乙");
        AppRun.waitFor(() -> suggestions.getCount() == 0);
        // None of the CloseGuard reports may be a Cursor left open from EntryFragment.
        for (Throwable unclosed : ShadowCloseGuard.getErrors()) {
            String stack = Arrays.toString(unclosed.getStackTrace());
            assertFalse(stack, unclosed.getMessage().contains("Cursor") && stack.contains("EntryFragment"));
        }

        AppRun.type(activity, R.id.inputText, "");
        AppRun.click(activity, R.id.SendButton);
        // An empty title is refused synchronously, before any saving or sending.
        assertEquals("未输入抬头信息", AppRun.toast());
    }

    private static List<String> history(ContentResolver resolver) {
        List<String> titles = new ArrayList<>();
        try (Cursor c = resolver.query(AutoMessage.Info.CONTENT_URI, null, null, null, AutoMessage.Info.DEFAULT_SORT_ORDER)) {
            while (c.moveToNext()) {
                titles.add(c.getString(c.getColumnIndexOrThrow("message")));
            }
        }
        return titles;
    }

    @Test
    public void autoProviderServesTheHistoryByTableRowAndDeleteAll() {
        MainActivity activity = AppRun.start(false);
        ContentResolver resolver = activity.getContentResolver();
        Uri table = AutoMessage.Info.CONTENT_URI;
        Uri b = resolver.insert(table, values("乙公司"));
        Uri a = resolver.insert(table, values("甲公司"));
        // A row inserted with no message is stored with the message "default".
        resolver.insert(table, new ContentValues());
        assertEquals(List.of("default", "乙公司", "甲公司"), history(resolver));
        assertEquals(AutoMessage.CONTENT_ITEM_TYPE, resolver.getType(a));
        assertEquals(AutoMessage.CONTENT_TYPE, resolver.getType(table));
        try (Cursor c = resolver.query(a, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("甲公司", c.getString(c.getColumnIndexOrThrow("message")));
            assertEquals(1, c.getCount());
        }
        assertEquals(1, resolver.update(b, values("丙公司"), null, null));
        assertEquals(1, resolver.delete(a, null, null));
        assertEquals(List.of("default", "丙公司"), history(resolver));

        // Deleting everything returns -1, not a row count.
        assertEquals(-1, resolver.delete(AutoMessage.Info.DELETE_ALL_URI, null, null));
        assertEquals(List.of(), history(resolver));
        // After delete-all, row ids start again at 1, so the id 1 is taken.
        assertEquals("1", resolver.insert(table, values("丁公司")).getLastPathSegment());
        ContentValues takenId = values("戊公司");
        takenId.put(AutoMessage.Info._ID, 1);
        // Inserting with an id that is already taken returns null instead of throwing.
        assertNull(resolver.insert(table, takenId));
        try {
            // A path the provider does not match throws IllegalArgumentException.
            resolver.query(Uri.parse("content://com.ftdi.auto/other"), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    private static ContentValues values(String message) {
        ContentValues values = new ContentValues();
        values.put("message", message);
        return values;
    }

    @Test
    public void smsListShowsTitleMessagesWithSenderAndATapFillsTheEntry() {
        MainActivity activity = AppRun.start(false);
        Phone.install();
        Phone.inbox.add(new String[] {"10086", "示例商店， 12.5。"});
        Phone.inbox.add(new String[] {"95588", "您的发票抬头示例公司"});
        Phone.inbox.add(new String[] {"10010", "晚上一起吃饭吧"});
        Phone.inbox.add(new String[] {"10000", "请帮我开一下发票，"});
        // Only three of the five messages are listed: the dinner message and the blank one are not
        // shown. Each row's sender is the contact name if there is one, or else the number.
        Phone.inbox.add(new String[] {"10001", " "});
        Phone.contacts.put("10086", "王经理");
        AppRun.click(activity, R.id.getTextFromSms);
        assertTrue(AppRun.shown(activity) instanceof SmsListFragment);
        ListView list = activity.findViewById(R.id.msgListView);
        assertEquals(3, list.getAdapter().getCount());
        // The full-width comma becomes ",", and the space and the trailing "。" are dropped: "示例商店，
        // 12.5。" is shown as "示例商店,12.5".
        String[][] rows = {{"示例商店,12.5", "---来自<王经理>"}, {"您的发票抬头示例公司", "---来自<95588>"},
            {"请帮我开一下发票,", "---来自<10000>"}};
        for (int i = 0; i < rows.length; i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.title)).getText().toString());
            assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.text)).getText().toString());
        }
        // Tapping the row splits it at the comma, so "示例商店" goes to the title and "12.5" to the
        // sum.
        list.performItemClick(null, 0, 0);
        AppRun.idleFor(400);
        assertTrue(AppRun.shown(activity) instanceof EntryFragment);
        assertEquals("示例商店", AppRun.text(activity, R.id.inputText));
        assertEquals("12.5", AppRun.text(activity, R.id.inputSum));
    }

    @Test
    public void incomingSmsFillsTheEntryScreen() {
        MainActivity activity = AppRun.start(false);
        activity.sendBroadcast(sms("10086", "name，12.5。"));
        AppRun.idleFor(100);
        assertEquals("name", AppRun.text(activity, R.id.inputText));
        assertEquals("12.5", AppRun.text(activity, R.id.inputSum));
        // With a second comma, the part after it is read as the decimals: "name,12,5" gives the
        // sum "12.5".
        activity.sendBroadcast(sms("10086", "name,12,5"));
        AppRun.idleFor(100);
        assertEquals("name", AppRun.text(activity, R.id.inputText));
        assertEquals("12.5", AppRun.text(activity, R.id.inputSum));
    }

    /** An SMS-DELIVER PDU (3GPP TS 23.040) with a UCS-2 body, as the radio hands it over. */
    private static Intent sms(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The first octet is the SMSC length of 0, and the next octet is the SMS-DELIVER header.
        // The address length counts digits, not octets.
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(from.length());
        pdu.write(0x81);
        // The digits are packed two per octet, low nibble first, and padded with F. For "10086"
        // that gives 0x01, 0x80, 0xF6.
        for (int i = 0; i < from.length(); i += 2) {
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (from.charAt(i) - '0'));
        }
        pdu.write(0x00);
        // The protocol id is 0, and data coding 0x08 selects UCS-2. The seven bytes after that
        // fill the service-centre timestamp field.
        pdu.write(0x08);
        pdu.writeBytes(new byte[] {0x62, 0x21, 0x51, 0x21, 0x43, 0x65, 0x23});
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // The UCS-2 length is given in octets. "name，12.5。" has 10 characters, so its length is
        // 20.
        pdu.write(text.length);
        pdu.writeBytes(text);
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", (Serializable) new Object[] {pdu.toByteArray()});
    }
}
