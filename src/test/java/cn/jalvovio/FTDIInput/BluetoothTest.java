/*
 * Each test connects through DeviceListFragment, the dialog opened by ConnectButton, driving it
 * with ACTION_FOUND and discovery broadcasts, then plays the device itself. deviceSide gives a
 * socket for MAC, whose feeder and sink streams let the test answer the app's reads and read the
 * app's writes. send and sendFails store a model in application_settings, type a title, press
 * SendButton, then feed ready answers or break the link until the expected toast appears.
 * BlueToothManager keeps the connection in static state, so it is closed after every test.
 */
package cn.jalvovio.FTDIInput;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalvovio.FTDIInput.fragment.DeviceListFragment;
import cn.jalvovio.FTDIInput.fragment.EntryFragment;
import cn.jalvovio.FTDIInput.tools.BlueToothManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** Bluetooth connect and the certification reminder, sending a title to the device per model. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * The helpers expect sockets made for this address to share the link the app opens to the
     * paired device.
     */
    private static final String MAC = "11:22:33:44:55:66";

    @After
    public void disconnect() {
        BlueToothManager.CloseBlueTooth();
    }

    /**
     * The bond state decides the list: BOND_BONDED devices land in paired_devices, and others in
     * new_devices.
     */
    private static BluetoothDevice device(String mac, String name, int bond) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bond);
        return device;
    }

    private static DeviceListFragment openDeviceList(MainActivity activity) {
        AppRun.click(activity, R.id.ConnectButton);
        // This returns null if ConnectButton did not add the fragment under the tag "deviceList".
        return (DeviceListFragment) activity.getSupportFragmentManager().findFragmentByTag("deviceList");
    }

    private static void pick(DeviceListFragment list, int listId, int position) {
        ListView view = list.getDialog().findViewById(listId);
        // A row view is built from the adapter and clicked, with its position also passed as the
        // id.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
    }

    /** The tax-control device's end of the RFCOMM link. */
    private static BluetoothSocket deviceSide() throws Exception {
        return ShadowBluetoothDevice.newInstance(MAC).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    @Test
    public void connectTurnsBluetoothOnListsDevicesAndConnectsThePickedOne() throws Exception {
        MainActivity activity = AppRun.start(false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is turned off first, so the test can show that ConnectButton turns it back on.
        adapter.disable();
        DeviceListFragment list = openDeviceList(activity);
        assertTrue(adapter.isEnabled());
        assertNotNull(list);
        assertTrue(adapter.isDiscovering());
        assertEquals("查找设备中...", ((TextView) list.getDialog().findViewById(R.id.devicelist_title)).getText().toString());

        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device(MAC, "税控机", BluetoothDevice.BOND_BONDED)));
        // Finishing discovery changes the title, and it puts a placeholder row into an empty
        // new_devices list.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        AppRun.idleFor(100);
        ListView paired = list.getDialog().findViewById(R.id.paired_devices);
        ListView fresh = list.getDialog().findViewById(R.id.new_devices);
        assertEquals("税控机\n" + MAC, paired.getAdapter().getItem(0));
        assertEquals("没有找到新设备", fresh.getAdapter().getItem(0));
        assertEquals(View.VISIBLE, list.getDialog().findViewById(R.id.title_paired_devices).getVisibility());
        assertEquals("选择要连接的设备", ((TextView) list.getDialog().findViewById(R.id.devicelist_title)).getText().toString());

        // The placeholder row is picked; it names no device, so nothing connects.
        pick(list, R.id.new_devices, 0);
        AppRun.idleFor(300);
        assertFalse(BlueToothManager.getConnectState());
        pick(list, R.id.paired_devices, 0);
        AppRun.waitFor(() -> "连接成功".equals(AppRun.toast()));
        assertTrue(AppRun.shown(activity) instanceof EntryFragment);
        assertEquals("已连接", AppRun.text(activity, R.id.BlueToothState));

        // Clicking connect while connected disconnects and also turns Bluetooth off.
        AppRun.click(activity, R.id.ConnectButton);
        assertEquals("未连接", AppRun.text(activity, R.id.BlueToothState));
        assertFalse(adapter.isEnabled());

        // Closing the device's end first makes the next connect fail.
        deviceSide().close();
        list = openDeviceList(activity);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("22:33:44:55:66:77", "新设备", BluetoothDevice.BOND_NONE)));
        AppRun.idleFor(100);
        pick(list, R.id.new_devices, 0);
        AppRun.waitFor(() -> "连接失败，请确认从正规渠道购买了适配器".equals(AppRun.toast()));
        assertEquals("未连接", AppRun.text(activity, R.id.BlueToothState));
    }

    @Test
    public void certificationReminderShowsOnFirstEntryAndNotAgainWithinSevenDays() {
        MainActivity first = AppRun.start(false);
        assertNotNull(AppRun.dialog("蓝牙认证"));
        AppRun.press(AppRun.dialog("蓝牙认证"), DialogInterface.BUTTON_POSITIVE);
        AppRun.start(false);
        assertNull(AppRun.dialog("蓝牙认证"));
        // The stored check time is overwritten with an older timestamp, so the next start shows
        // the reminder again.
        first.getSharedPreferences("bluetooth_check", 0).edit().putString("bluetooth_check_time", "20160801133140").apply();
        AppRun.start(false);
        assertNotNull(AppRun.dialog("蓝牙认证"));
    }

    private static MainActivity connected() throws Exception {
        MainActivity activity = AppRun.start(false);
        DeviceListFragment list = openDeviceList(activity);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device(MAC, "税控机", BluetoothDevice.BOND_BONDED)));
        AppRun.idleFor(100);
        pick(list, R.id.paired_devices, 0);
        AppRun.waitFor(() -> "连接成功".equals(AppRun.toast()));
        return activity;
    }

    /** Sends title to a device of this model; the device answers ready (when given) until the frame arrives. */
    private static byte[] send(MainActivity activity, String model, String title, byte[] ready) throws Exception {
        activity.getSharedPreferences("application_settings", 0).edit().putString("dest_device_model", model).apply();
        // The feeder carries bytes the app will read, and the sink holds bytes the app wrote.
        OutputStream fromDevice = shadowOf(deviceSide()).getInputStreamFeeder();
        InputStream toDevice = shadowOf(deviceSide()).getOutputStreamSink();
        AppRun.type(activity, R.id.inputText, title);
        AppRun.click(activity, R.id.SendButton);
        long end = System.currentTimeMillis() + 5000;
        // Until the first byte arrives, the ready answer is sent again every 100 ms, for up to
        // five seconds. If nothing arrives, frame stays empty and the caller's assertion fails.
        while (toDevice.available() == 0 && System.currentTimeMillis() < end) {
            if (ready != null) {
                fromDevice.write(ready);
            }
            Thread.sleep(100);
        }
        // The extra 100 ms lets the rest of the frame arrive before available() fixes its length.
        Thread.sleep(100);
        byte[] frame = new byte[toDevice.available()];
        toDevice.read(frame);
        AppRun.waitFor(() -> "发送成功！".equals(AppRun.toast()));
        return frame;
    }

    @Test
    public void sendFramesTheTitleAsTheStoredModelDefines() throws Exception {
        MainActivity activity = connected();
        // "PC输入" sends the title as plain GBK bytes. The other models wrap it in their own frames,
        // and the last two send only after their ready answer.
        assertArrayEquals("发票A".getBytes("GBK"), send(activity, "PC输入", "发票A", null));
        assertArrayEquals(bytes(0x68, 0x01, 0x41, 0xAA), send(activity, "胜创通", "A", null));
        assertArrayEquals(bytes(0x1B, 0x01, 0x41, 0x5D), send(activity, "深科技、哈工大", "A", null));
        assertArrayEquals(bytes(0x1B, 0x01, 0x41, 0xA3), send(activity, "方正天赋 2", "A", null));
        assertArrayEquals(bytes(0x68, 0x02, 0x41, 0x42, 0xED), send(activity, "紫金万成", "AB", null));
        assertArrayEquals(bytes(0x01, 0x91, 0x01, 0x41, 0x2C),
                send(activity, "江苏大唐", "A", bytes(0x01, 0x91, 0x02, 0xFF, 0xFF, 0x6E)));
        assertArrayEquals(bytes(0x4F, 0x4B, 0x05, 0x41, 0x1F, 0x4F, 0x4B),
                send(activity, "浪潮", "A", bytes(0x1B, 0x10, 0x31, 0x05, 0x9E)));
    }

    private static Set<Thread> sendThreads() {
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        // This keeps only threads whose class is nested in EntryFragment, which is where the send
        // workers run.
        threads.removeIf(t -> !t.getClass().getName().startsWith(EntryFragment.class.getName() + "$"));
        return threads;
    }

    @Test
    public void sendTellsWhenNotConnectedNoModelOrTheDeviceIsNotReady() throws Exception {
        // The threads that already exist are taken first, so only threads started by this test are
        // checked.
        Set<Thread> earlier = sendThreads();
        MainActivity activity = AppRun.start(false);
        AppRun.type(activity, R.id.inputText, "A");
        AppRun.click(activity, R.id.SendButton);
        AppRun.waitFor(() -> "设备未连接".equals(AppRun.toast()));

        activity = connected();
        AppRun.type(activity, R.id.inputText, "A");
        AppRun.click(activity, R.id.SendButton);
        AppRun.waitFor(() -> "请先设置税控机的型号".equals(AppRun.toast()));

        activity.getSharedPreferences("application_settings", 0).edit().putString("dest_device_model", "亿利达").apply();
        AppRun.click(activity, R.id.SendButton);
        AppRun.waitFor(() -> "税控机未进入输入“付款单位”界面".equals(AppRun.toast()));
        // When the device never answers ready, the frame is not written at all.
        assertEquals(0, shadowOf(deviceSide()).getOutputStreamSink().available());
        // After five seconds of idle, every send thread started here must end within five more
        // seconds, so none is left blocked waiting for the device.
        AppRun.idleFor(5000);
        Set<Thread> started = sendThreads();
        started.removeAll(earlier);
        for (Thread thread : started) {
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
    }

    /**
     * Sends "A" to a device of this model that answers ready (when given) until it has taken accepted bytes, then
     * breaks the link; with accepted -1 the device stays on the link and never answers the frame.
     */
    private static void sendFails(MainActivity activity, String model, byte[] ready, int accepted) throws Exception {
        activity.getSharedPreferences("application_settings", 0).edit().putString("dest_device_model", model).apply();
        OutputStream fromDevice = shadowOf(deviceSide()).getInputStreamFeeder();
        InputStream toDevice = shadowOf(deviceSide()).getOutputStreamSink();
        // This stream shows whether the phone has consumed the last ready answer, so answers do
        // not pile up.
        InputStream unreadByPhone = deviceSide().getInputStream();
        // Bytes left from earlier sends are skipped, so accepted counts only this send.
        toDevice.skip(toDevice.available());
        // Toasts are reset so that "发送失败..." from the previous call cannot end this loop at once.
        ShadowToast.reset();
        AppRun.type(activity, R.id.inputText, "A");
        AppRun.click(activity, R.id.SendButton);
        long end = System.currentTimeMillis() + 15000;
        while (!"发送失败...".equals(AppRun.toast()) && System.currentTimeMillis() < end) {
            // Closing the sink breaks the link once accepted bytes have arrived. With 0 it closes
            // on the first pass, before anything is sent.
            if (accepted >= 0 && toDevice.available() >= accepted) {
                toDevice.close();
            }
            // The ready answer is fed again only when the app has written nothing new and has read
            // the previous answer.
            if (ready != null && toDevice.available() == 0 && unreadByPhone.available() == 0) {
                fromDevice.write(ready);
            }
            AppRun.idleFor(10);
            Thread.sleep(50);
        }
        // The model is the assertion message, so a failure names the case.
        assertEquals(model, "发送失败...", AppRun.toast());
    }

    @Test
    public void sendFailsWhenTheDeviceStopsAnsweringOrTheLinkBreaks() throws Exception {
        MainActivity activity = connected();
        byte[] readyRE = bytes(0x1B, 0x10, 0x31, 0x05, 0x9E);
        byte[] readyDaTang = bytes(0x01, 0x91, 0x02, 0xFF, 0xFF, 0x6E);
        byte[] requestsYZ = bytes(0x01, 0x8A, 0x02, 0xFF, 0xFF, 0x75, 0x01, 0x93, 0x02, 0x01, 0xFF, 0x6A);
        // The first two cases keep the link and never answer the frame; the rest break it after 15
        // or 0 bytes.
        sendFails(activity, "亿利达", readyRE, -1);
        sendFails(activity, "海康立方", readyDaTang, -1);
        sendFails(activity, "易轸", requestsYZ, 15);
        sendFails(activity, "江苏大唐2", null, 0);
        sendFails(activity, "浪潮", readyRE, 0);
        sendFails(activity, "亿利达", readyRE, 0);
        sendFails(activity, "江苏大唐", readyDaTang, 0);
        sendFails(activity, "海康立方", readyDaTang, 0);
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so values above 0x7F can be written as positive ints;
            // for example, 0xAA becomes the byte -86.
            out[i] = (byte) values[i];
        }
        return out;
    }
}
