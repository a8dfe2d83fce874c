/*
 * Holds one Bluetooth serial link in static fields and sends a text message to a device whose
 * model name is read from the "dest_device_model" preference. CheckBlueTooth must run first,
 * because it fetches the adapter that ConnectButton, ConnectBlueTooth and CloseBlueTooth use.
 * ConnectBlueTooth then opens the socket and the is/os streams that every send and wait method
 * reads or writes. CheckSendReady decides from the model whether to wait for a ready pattern.
 * onSendButtonClicked encodes the text as GBK into that model's frame and writes it, for some
 * models after a wait or an exchange of bytes. Every wait polls is.available() in a busy loop on
 * the calling thread, bounded by a timeout.
 */
package cn.jalvovio.FTDIInput.tools;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.UUID;

public class BlueToothManager {

    /**
     * The Serial Port Profile service UUID, so the socket made from it is an RFCOMM serial link.
     */
    private static final String MY_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    private static BluetoothDevice _device = null;
    private static BluetoothSocket _socket = null;
    /**
     * Set true only after a successful connect, and cleared by ConnectButton and CloseBlueTooth;
     * getConnectState also reports false whenever _socket is null.
     */
    private static boolean connectState = false;
    /**
     * Both streams are taken from _socket by ConnectBlueTooth and shared by every wait and send
     * method; until then they are null.
     */
    private static InputStream is;
    private static OutputStream os;

    public static String fanhui;

    // 蓝牙相关实例
    private static BluetoothAdapter _bluetooth = null;

    /**
     * Used only for the toast in CheckBlueTooth.
     */
    private static Context mContext = null;

    private static SharedPreferences mSharedPreferences;

    /**
     * Model name seen by the last connected CheckSendReady call; with mChecked it lets a repeated
     * call skip the ready wait for the two models mapped to readyRE330FB_RE320FB and readySangDa.
     */
    private static String mDevice = null;
    /**
     * True only after checkReady matched for the model in mDevice; every path of CheckSendReady
     * except the cached return and a passed check sets it false.
     */
    private static boolean mChecked = false;

    /**
     * getDefaultAdapter gives null on a device with no Bluetooth, and then only a toast is shown,
     * so the later calls that use _bluetooth need this to have found an adapter.
     */
    public static void CheckBlueTooth(Context context) {
        mContext = context;
        _bluetooth = BluetoothAdapter.getDefaultAdapter();
        if(_bluetooth == null) {
            // 如果蓝牙适配为空，说明打开蓝牙失败
            Toast.makeText(mContext, "无法打开手机蓝牙，请确认手机是否有蓝牙功能！", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null socket overrides the flag, so after a failed socket creation or a close the state
     * reads false even if connectState itself was not cleared.
     */
    public static boolean getConnectState() {
        if(_socket == null) {
            connectState = false;
        }
        return connectState;
    }

    // 连接按钮
    public static int ConnectButton(Context context) {
        // Toggles on the connectState field, not on getConnectState. When connected it closes the
        // streams and socket, turns the adapter off and returns 0. Otherwise it only makes sure
        // the adapter is on, returning 1 when it is and -1 when it never reached STATE_ON, and
        // leaves opening the socket to ConnectBlueTooth.
        if(connectState) {
            try {
                is.close();
                os.close();
                _socket.close();
                _socket = null;
            } catch (IOException e) {
            }
            // The adapter is turned off as part of disconnecting, so the next call on this button
            // goes through the enable path below.
            _bluetooth.disable();
            connectState = false;
            return 0;
        } else {
            if (!_bluetooth.isEnabled()) {
                // 打开蓝牙
                _bluetooth.enable();
                // The loops below hold the calling thread until the adapter leaves STATE_OFF and
                // then STATE_TURNING_ON, for at most 5 s in all.
                Toast.makeText(context, "打开蓝牙中...", Toast.LENGTH_SHORT).show();
                // 等待蓝牙状态切换完成
                long time = System.currentTimeMillis();
                while (_bluetooth.getState() == BluetoothAdapter.STATE_OFF && System.currentTimeMillis() - time < 5000) {
                }
                while (_bluetooth.getState() == BluetoothAdapter.STATE_TURNING_ON && System.currentTimeMillis() - time < 5000) {
                }
                // The 5 s can run out while the state is still changing, so the final state is
                // checked here rather than assumed.
                if (_bluetooth.getState() != BluetoothAdapter.STATE_ON) {
                    Toast.makeText(context, "打开蓝牙失败", Toast.LENGTH_SHORT).show();
                    return -1;
                }
            }
            // Also reached when the adapter was already on, with no waiting at all.
            return 1;
        }
    }

    /**
     * Turns the adapter off even when no socket is open, and marks the link closed.
     */
    public static void CloseBlueTooth() {
        if(_socket != null) {
            try {
                is.close();
                os.close();
                _socket.close();
                _socket = null;
            } catch (IOException e) {
            }
        }
        connectState = false;
        _bluetooth.disable();
    }

    /**
     * Blocks in connect. Returns connectState, which this method sets only after connect succeeds;
     * on a failed connect the socket is closed and dropped without touching the flag.
     */
    public static boolean ConnectBlueTooth(String address) {
        //得到要连接的远程设备_device
        _device = _bluetooth.getRemoteDevice(address);
        try {
            // An IOException here means no socket could be made; _socket is cleared so
            // getConnectState reads false.
            _socket = _device.createRfcommSocketToServiceRecord(UUID.fromString(MY_UUID));
        } catch (IOException e) {
            _socket = null;
            return false;
        }
        //去连接socket
        try {
            // 这个方法会阻塞，所以最好开个线程
            _socket.connect();
            connectState = true;
        } catch (IOException e) {
            try {
                _socket.close();
                _socket = null;
                return connectState;
            } catch (IOException e1) {
                return connectState;
            }
        }
        // The streams are fetched only after a successful connect, because both failure paths
        // above have already returned.
        try {
            is = _socket.getInputStream();
            os = _socket.getOutputStream();
        } catch (IOException e) {
        }
        return connectState;
    }

    /**
     * Return codes are NOT_CONNECT, -1 no model stored, SEND_READY, and NOT_STATE when the ready
     * check failed or the model is not handled. mDevice and mChecked record the last model seen and
     * whether its ready check passed.
     */
    public static int CheckSendReady(Context context, String message) {
        // Without a connection nothing is read from preferences and mDevice and mChecked stay as
        // they were.
        if (!connectState) {
            return Constants.NOT_CONNECT;
        } else {
            // 发送数据之前，需要读取 SharedPreferences 看目的设备型号是什么
            mSharedPreferences = context.getSharedPreferences("application_settings", Context.MODE_PRIVATE);
            // Read fresh on every call, so a model changed in settings is picked up by the next
            // check.
            String device = mSharedPreferences.getString("dest_device_model", null);

            Log.i("BtTrace", "CheckSendReady: " + device);
            Log.i("BtTrace", "CheckSendReady: checked: " + mChecked + ", mDevice:" + mDevice + ", device:" + device);

            if (TextUtils.isEmpty(device)) {
                // 如果无型号信息，提醒用户

                // 设置信息，便于点击发送按钮时检查参数发生了变化

                mDevice = device;

                mChecked = false;
                Toast.makeText(context, "请先设置税控机的型号", Toast.LENGTH_LONG).show();
                return -1;
            }else if (mChecked && !TextUtils.isEmpty(mDevice) && mDevice.equals(device)
                    && ("浪潮".equals(device) || "桑达".equals(device))) {

                // Cache hit: the model is unchanged and its ready pattern was matched by an
                // earlier call, so no bytes are read. The models mapped to readyYiLiDa and
                // ready_WY_SGD are left out of this test and are waited on again each time.
                Log.i("BtTrace", "CheckSendReady: checked.");

                // 已经发送数据并判断等待成功，不需要再读取 SharedPreferences 也可以直接输出
                return Constants.SEND_READY;
            } else if (!"浪潮".equals(device) && !"亿利达".equals(device) && !"威远(218A和280)和上广电".equals(device) && !"桑达".equals(device)) {
                // 不需要等待回应即可发送数据
                if ("江苏大唐".equals(device) || "江苏大唐2".equals(device) || "方正天赋".equals(device) || "方正天赋 2".equals(device)
                        || "爱信诺带屏(原APE3000)".equals(device) || "PC输入".equals(device) || "海康立方".equals(device)
                        || "新大陆".equals(device) || "紫金万成".equals(device) || "深科技、哈工大".equals(device)
                        || "新跃".equals(device) || "海信".equals(device) || "胜创通".equals(device) || "易轸".equals(device)) {
                    // Models in this list need no ready pattern; a model in neither list drops
                    // through to the NOT_STATE return at the end.
                    Log.i("BtTrace", "CheckSendReady: not need checked.");

                    // 记录信息
                    mDevice = device;
                    mChecked = false;

                    return Constants.SEND_READY;
                }
            } else {
                // 记录信息
                mDevice = device;
                // getCheckByteArray reads the preference again; since device is one of its four
                // models here, it gives null only if the stored model changed since the read
                // above.
                byte[] byteArrary = getCheckByteArray(context);
                if (byteArrary == null) {
                    Toast.makeText(context, "请先设置税控机的型号", Toast.LENGTH_LONG).show();
                    mChecked = false;
                    return -1;
                }
                // checkReady waits up to 5 s for the ready pattern; on success mChecked lets the
                // next call for a cacheable model return at once.
                if (checkReady(byteArrary)) {
                    mChecked = true;
                    Log.i("BtTrace", "CheckSendReady: checkReady true.");
                    return Constants.SEND_READY;
                }
                mChecked = false;
                Log.i("BtTrace", "CheckSendReady: checkReady false.");
            }

            // 记录信息
            mDevice = device;
            // Reached for a model in neither list and after a failed ready check.
            mChecked = false;
            return Constants.NOT_STATE;
        }
    }

    /**
     * Searches the incoming bytes for byteArrary, but only until at least byteArrary.length bytes
     * have been read, so the pattern must come near the start of the reply. Example with a 5-byte
     * pattern: reads of 3 and then 4 bytes make count 7 and end the loop, so only those 7 bytes
     * were searched. The 5 s limit runs from the start of the call, not from the last byte
     * received. Nothing is written to the device here.
     */
    private static boolean checkReady(byte[] byteArrary) {
        boolean retValue = false;

        // Bytes already waiting are skipped so that the match only sees data arriving after this
        // call starts.
        try {
            long num = is.available();
            if (num > 0) {
                is.skip(num);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // At most six bytes per read; a longer burst stays in the stream for the next pass.
        byte[] rec_data = new byte[6];
        try {
            int i, j, count = 0, pos = 0;
            long writeTimeMillis = System.currentTimeMillis();
            while (count < byteArrary.length) {
                if (is.available() == 0) {
                    // There is no sleep, so the thread spins on available() until data comes or
                    // the 5 s pass.
                    if (System.currentTimeMillis() - writeTimeMillis > 1000 * 5) {
                        return false;
                    }
                    continue;
                }
                j = 0;
                i = is.read(rec_data);
                Log.i("BtTrace", "checkReady, Recived: num " + i + ", " + bytesToHexString(rec_data));
                // pos counts matched pattern bytes and carries over between reads, so a pattern
                // split across two reads still matches.
                while (j < i) {
                    if (rec_data[j] == byteArrary[pos]) {
                        pos++;
                        j++;
                        if (pos == byteArrary.length) {
                            retValue = true;
                            break;
                        }
                    } else {
                        // On a mismatch the match restarts and the same byte is tried as the first
                        // pattern byte. Example with readyRE330FB_RE320FB: input 27, 27, 16 gives
                        // pos 1, then a restart where the second 27 sets pos to 1 again, then 16
                        // makes pos 2.
                        pos = 0;
                        if (rec_data[j] == byteArrary[pos]) {
                            pos++;
                            j++;
                            if (pos == byteArrary.length) {
                                retValue = true;
                                break;
                            }
                        } else {
                            j++;
                        }
                    }
                }
                if (retValue) {
                    break;
                }
                count += i;
            }
        } catch (IOException e) {
        }

        return retValue;
    }

    /**
     * Maps the stored model to the ready pattern checkReady waits for; any model other than the
     * four compared here gives null.
     */
    private static byte[] getCheckByteArray(Context context) {
        byte[] byteArrary = null;

        // 发送数据之前，需要读取 SharedPreferences 看目的设备型号是什么
        mSharedPreferences = context.getSharedPreferences("application_settings", Context.MODE_PRIVATE);
        String device = mSharedPreferences.getString("dest_device_model", null);

        if ("浪潮".equals(device)) {
            byteArrary = readyRE330FB_RE320FB;
        } else if ("亿利达".equals(device)) {
            byteArrary = readyYiLiDa;
        } else if ("威远(218A和280)和上广电".equals(device)) {
            byteArrary = ready_WY_SGD;
        } else if ("桑达".equals(device)) {
            byteArrary = readySangDa;
        }
        return byteArrary;
    }

    /* 点击发送按钮 */
    public static int onSendButtonClicked(Context context, String message) {
        // Returns SEND_SUCCESS or SEND_FAIL from the model's send method, or -1 after a toast when
        // the stored model is empty or not listed. The model is read again here rather than taken
        // from CheckSendReady, so the two calls can see different models if the setting changes
        // between them.
        boolean rec = true;
        // is must already be set by a successful ConnectBlueTooth. Pending input is discarded
        // first so the waits below start from an empty buffer.
        try {
            long num = is.available();
            if (num > 0) {
                is.skip(num);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 发送数据之前，需要读取 SharedPreferences 看目的设备型号是什么
        mSharedPreferences = context.getSharedPreferences("application_settings", Context.MODE_PRIVATE);
        String device = mSharedPreferences.getString("dest_device_model", null);

        // Each model pairs an encoder, which builds the frame from the GBK bytes, with a sender
        // that writes it, some after a wait. The two models sent through encodeDaTang differ in
        // the sender: only sendDataDaTang waits for successDaTang. sendDataFZTF serves two models,
        // one with encodeFZTF and one with encodeFZTF2.
        if ("浪潮".equals(device)) {
            // 采用RE320发送数据
            rec = sendDataRE(encodeRE(message));
        } else if ("江苏大唐".equals(device)){
            // 采用大唐发送数据
            rec = sendDataDaTang(encodeDaTang(message));
        }else if ("江苏大唐2".equals(device)){
            // 采用大唐发送数据
            rec = sendDataDaTang2(encodeDaTang(message));
        } else if ("亿利达".equals(device)) {
            // 采用亿利达发送数据
            rec = sendDataYiLiDa(encodeYiLiDa(message));
        }else if ("威远(218A和280)和上广电".equals(device)) {
            // 采用威远发送数据
            rec = sendData_WY_SGD(encode_WY_SGD(message));
        }else if ("桑达".equals(device)) {
            // 采用桑达发送数据
            rec = sendDataSangDa(encodeSangDa(message));
        }else if ("方正天赋".equals(device)) {
            // 采用方正天赋发送数据
            rec = sendDataFZTF(encodeFZTF(message));
        }else if ("方正天赋 2".equals(device)) {
            // 采用方正天赋发送数据
            rec = sendDataFZTF(encodeFZTF2(message));
        }else if ("爱信诺带屏(原APE3000)".equals(device)) {
            rec = sendDataAPE3000(encodeAPE3000(message));
        }else if ("新大陆".equals(device)) {
            rec=sendDataDALU(encodeDALU(message));
        }else if ("PC输入".equals(device)) {
            rec = sendDataPC(encodePC(message));
        }else if ("海康立方".equals(device)) {
            rec=sendDataHAIKANG(encodeHAIKANG(message));
        }else if ("紫金万成".equals(device)){
            rec =sendDataZJWC(encodeZJWC(message));
        }else if ("深科技、哈工大".equals(device)){
            rec =sendDataSKJ_HGD(encodeSKJ_HGD(message));
        }else if ("新跃".equals(device)){
            rec =sendDataXY(encodeXY(message));
        }else if ("海信".equals(device)){
            rec =sendDataHX(encodeHX(message));
        }else if ("胜创通".equals(device)){
            rec =sendDataSCT(encodeSCT(message));
        }else if ("易轸".equals(device)){
            rec =sendDataYZ(encodeYZ(message));
        } else {
            Toast.makeText(context, "请先设置税控机的型号", Toast.LENGTH_LONG).show();
            return -1;
        }
        return rec ? Constants.SEND_SUCCESS : Constants.SEND_FAIL;
    }
    /**
     * Builds [1, -111, payload length, payload..., check byte]. The check is the low byte of 65390
     * minus ((unsigned payload sum + length) & 255). Example for "A": 65 + 1 = 66, 65390 - 66 =
     * 65324 = 0xFF2C, so the frame is 01 91 01 41 2C. encodeAPE3000, encodeSangDa, encode_WY_SGD,
     * encodeDaTang and encodeHAIKANG build the same frame the same way.
     */
    private static byte[] encodeYZ(String msg){
        // The default-charset bytes survive only if GBK is unsupported; otherwise the GBK bytes
        // replace them. Every encoder below starts the same way.
        byte[] temp = msg.getBytes();
        try {
            temp = msg.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
        }

        byte[] temp1 = new byte[temp.length + 4];
        temp1[0] = 1;
        temp1[1] = -111;
        // Only the low 8 bits of the length fit, so a 300-byte payload is marked 44.
        temp1[2] = (byte)temp.length;
        int finalCheck = 0;

        for(int che = 0; che < temp.length; ++che) {
            finalCheck += temp[che] & 255;
            temp1[3 + che] = temp[che];
        }

        finalCheck += temp.length;
        finalCheck &= 255;
        finalCheck = 65390 - finalCheck;
        temp1[temp1.length - 1] = (byte)finalCheck;
        Log.i("BtTrace",bytesToHexString(temp1));
        return temp1;
    }
    /**
     * Runs the two exchanges in order, each of which must see the device's pattern and answer it;
     * if either fails nothing is written. Then it pauses one second before writing the frame, and
     * an interrupt during the pause counts as failure.
     */
    private static boolean sendDataYZ(byte[] text){

        if (sendRequestYZ1() && sendRequestYZ2()) {

            boolean flag = true;

            try {
                Thread.sleep(1000);
                os.write(text);
                os.flush();
            } catch (InterruptedException | IOException e) {
                flag = false;
            }
            return flag;
        }else {
            return false;
        }

    }
    /**
     * request1 is the pattern sendRequestYZ1 waits for, and result1 the bytes it writes back once
     * it sees it.
     */
    private static byte[] request1 = new byte[]{1, -118, 2, -1, -1, 117};
    private static byte[] result1 = new byte[]{1, -118, 6, -54, -42, -48, -76, -80, -27, -74};
    /**
     * Waits for request1 and answers with result1. A round makes at most request1.length reads,
     * each after spinning until data is available, and 15 s without data in a round fails at once.
     */
    private static boolean sendRequestYZ1(){
        // The buffer is as long as the pattern; a longer burst is taken over several reads.
        byte[] rec = new byte[request1.length];
        boolean flag1 = false;
        int num = 0;

        try {
            while(!flag1) {
                int i = 0;
                // j counts matched pattern bytes and is reset only when a new round starts, so a
                // pattern split across reads in one round still matches.
                int j = 0;
                long time = System.currentTimeMillis();

                while(i < request1.length && !flag1) {
                    while(is.available() == 0) {
                        if (System.currentTimeMillis() - time > 15000) {
                            return false;
                        }
                    }

                    int k = 0;
                    int l = is.read(rec);
                    Log.i("BtTrace", "Recived: num " + l + ", " + bytesToHexString(rec));

                    while(k < l) {
                        // On a mismatch j goes back to 0, and k is not advanced when the byte
                        // equals the first pattern byte, so the next pass starts a new match on
                        // it. Example: input 1, 1, -118 gives j = 1, then a reset where the second
                        // 1 restarts the match, then j = 2.
                        if (rec[k] != request1[j]) {
                            j = 0;
                            if (rec[k] != request1[j]) {
                                ++k;
                            }
                            continue;
                        }

                        ++k;
                        ++j;
                        if (j != request1.length) {
                            continue;
                        }

                        // The answer is written before the loop ends, so a true return means
                        // result1 has already been sent.
                        flag1 = true;
                        os.write(result1);
                        os.flush();
                        Log.i("BtTrace", "Requested!");
                        break;
                    }
                    ++i;
                }

                // A round also ends after request1.length reads without a match; the fourth such
                // round returns false, while a matched round ends the outer loop and returns true.
                ++num;
                if (num > 3 && !flag1) {
                    return false;
                }
            }

            return true;
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Same bytes as readyHX and readyXY; result2 holds the same bytes as requestHX and requestXY.
     */
    private static byte[] request2 = new byte[]{1, -109, 2, 1, -1, 106};
    private static byte[] result2 = new byte[]{1, -109, 1, -109, -40};
    /**
     * Same wait-and-answer loop as sendRequestYZ1, for request2 and result2.
     */
    private static boolean sendRequestYZ2(){
        byte[] rec = new byte[request2.length];
        boolean flag1 = false;
        int num = 0;

        try {
            while(!flag1) {
                int i = 0;
                int j = 0;
                long time = System.currentTimeMillis();

                while(i < request2.length && !flag1) {
                    while(is.available() == 0) {
                        if (System.currentTimeMillis() - time > 15000) {
                            return false;
                        }
                    }

                    int k = 0;
                    int l = is.read(rec);
                    Log.i("BtTrace", "Recived: num " + l + ", " + bytesToHexString(rec));

                    while(k < l) {
                        if (rec[k] != request2[j]) {
                            j = 0;
                            if (rec[k] != request2[j]) {
                                ++k;
                            }
                            continue;
                        }

                        ++k;
                        ++j;
                        if (j != request2.length) {
                            continue;
                        }

                        flag1 = true;
                        os.write(result2);
                        os.flush();
                        Log.i("BtTrace", "Requested!");
                        break;
                    }
                    ++i;
                }

                ++num;
                if (num > 3 && !flag1) {
                    return false;
                }
            }

            return true;
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Builds [104, length, payload..., check byte], where the check is the low byte of 104 +
     * length + unsigned payload sum. Example for "AB": 104 + 2 + 65 + 66 = 237, so the frame is 68
     * 02 41 42 ED.
     */
    private static byte[] encodeSCT(String msg) {
        byte[] temp = msg.getBytes();

        try {
            temp = msg.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
        }

        byte[] temp1 = new byte[temp.length + 3];
        temp1[0] = 104;
        temp1[1] = (byte)temp.length;
        // The length byte is negative when the payload is longer than 127 bytes, but only the low
        // 8 bits reach the check byte, and those are the same either way.
        int finalCheck = temp1[0] + temp1[1];

        for(int che = 0; che < temp.length; ++che) {
            finalCheck += temp[che] & 255;
            temp1[2 + che] = temp[che];
        }

        temp1[temp1.length - 1] = (byte)finalCheck;
        Log.i("BtTrace", "encodeSCT: "+bytesToHexString(temp1));
        return temp1;
    }

    /**
     * Writes once with no wait; false only when the write throws.
     */
    private static boolean sendDataSCT(byte[] text) {
        boolean flag = true;

        try {
            os.write(text);
            os.flush();
        } catch (IOException e) {
            flag = false;
        }

        Log.i("BtTrace", "Writed!");
        return flag;
    }

    /**
     * Same frame layout as encodeYZ. Here temp1.length, 4 more than the payload length, is added,
     * and 4 is added back after the subtraction, so the check byte equals encodeYZ's. Example for
     * "A": 65 + 5 = 70, 65390 - 70 + 4 = 65324, again 2C.
     */
    private static byte[] encodeHX(String msg){
        byte[] temp = msg.getBytes();
        try {
            temp = msg.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
        }

        byte[] temp1 = new byte[temp.length + 4];
        temp1[0] = 1;
        temp1[1] = -111;
        temp1[2] = (byte)temp.length;
        int finalCheck = 0;

        for(int che = 0; che < temp.length; ++che) {
            finalCheck += temp[che] & 255;
            temp1[3 + che] = temp[che];
        }

        finalCheck += temp1.length;
        finalCheck &= 255;
        finalCheck = 65390 - finalCheck + 4;
        temp1[temp1.length - 1] = (byte)finalCheck;
        return temp1;
    }
    /**
     * Writes the frame only after sendRequestHX has seen readyHX and answered it, pausing 500 ms
     * in between; an interrupt or a failed write returns false.
     */
    private static boolean sendDataHX(byte[] text){
        if (!sendRequestHX()) {
            return false;
        }
        boolean flag1 = false;
        try {
            Thread.sleep(500);
            os.write(text);
            os.flush();
            flag1 = true;
        } catch (InterruptedException | IOException e) {
        }
        Log.i("BtTrace", "Writed!");
        return flag1;
    }
    private static final byte[] readyHX = new byte[]{1, -109, 2, 1, -1, 106};
    private static final byte[] requestHX = new byte[]{1, -109, 1, -109, -40};
    /**
     * Same wait-and-answer loop as sendRequestYZ1, with readyHX and requestHX: 15 s without data
     * in a round, or four rounds without a match, returns false.
     */
    private static boolean sendRequestHX(){
        byte[] rec = new byte[readyHX.length];
        boolean flag1 = false;
        int num = 0;

        try {
            while(!flag1) {
                int i = 0;
                int j = 0;
                long time = System.currentTimeMillis();

                while(i < readyHX.length && !flag1) {
                    while(is.available() == 0) {
                        if (System.currentTimeMillis() - time > 15000) {
                            return false;
                        }
                    }

                    int k = 0;
                    int l = is.read(rec);
                    Log.i("BtTrace", "Recived: num " + l + ", " + bytesToHexString(rec));

                    while(k < l) {
                        if (rec[k] != readyHX[j]) {
                            j = 0;
                            if (rec[k] != readyHX[j]) {
                                ++k;
                            }
                            continue;
                        }

                        ++k;
                        ++j;
                        if (j != readyHX.length) {
                            continue;
                        }

                        flag1 = true;
                        os.write(requestHX);
                        os.flush();
                        Log.i("BtTrace", "Requested!");
                        break;
                    }
                    ++i;
                }

                ++num;
                if (num > 3 && !flag1) {
                    return false;
                }
            }

            return true;
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Same as encodeHX, so its check byte also equals encodeYZ's.
     */
    private static byte[] encodeXY(String msg){
        byte[] temp = msg.getBytes();
        try {
            temp = msg.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
        }

        byte[] temp1 = new byte[temp.length + 4];
        temp1[0] = 1;
        temp1[1] = -111;
        temp1[2] = (byte)temp.length;
        int finalCheck = 0;

        for(int che = 0; che < temp.length; ++che) {
            finalCheck += temp[che] & 255;
            temp1[3 + che] = temp[che];
        }

        finalCheck += temp1.length;
        finalCheck &= 255;
        finalCheck = 65390 - finalCheck + 4;
        temp1[temp1.length - 1] = (byte)finalCheck;
        return temp1;
    }
    /**
     * Same as sendDataHX, using sendRequestXY for the exchange.
     */
    private static boolean sendDataXY(byte[] text){

        if (!sendRequestXY()) {
            return false;
        }
        boolean flag1 = false;
        try {
            Thread.sleep(500);
            os.write(text);
            os.flush();
            flag1 = true;
        } catch (InterruptedException | IOException e) {
        }
        Log.i("BtTrace", "Writed!");
        return flag1;
    }
    private static final byte[] readyXY = new byte[]{1, -109, 2, 1, -1, 106};
    private static final byte[] requestXY = new byte[]{1, -109, 1, -109, -40};
    /**
     * Same loop as sendRequestHX; readyXY and requestXY hold the same bytes as readyHX and
     * requestHX.
     */
    private static boolean sendRequestXY(){
        byte[] rec = new byte[readyXY.length];
        boolean flag1 = false;
        int num = 0;

        try {
            while(!flag1) {
                int i = 0;
                int j = 0;
                long time = System.currentTimeMillis();

                while(i < readyXY.length && !flag1) {
                    while(is.available() == 0) {
                        if (System.currentTimeMillis() - time > 15000) {
                            return false;
                        }
                    }

                    int k = 0;
                    int l = is.read(rec);
                    Log.i("BtTrace", "Recived: num " + l + ", " + bytesToHexString(rec));

                    while(k < l) {
                        if (rec[k] != readyXY[j]) {
                            j = 0;
                            if (rec[k] != readyXY[j]) {
                                ++k;
                            }
                            continue;
                        }

                        ++k;
                        ++j;
                        if (j != readyXY.length) {
                            continue;
                        }

                        flag1 = true;
                        os.write(requestXY);
                        os.flush();
                        Log.i("BtTrace", "Requested!");
                        break;
                    }
                    ++i;
                }

                ++num;
                if (num > 3 && !flag1) {
                    return false;
                }
            }

            return true;
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Builds [27, length, payload..., check byte], the check being the low byte of 27 + length +
     * payload sum. The payload bytes are added as signed values, which gives the same low 8 bits
     * as an unsigned sum. Example for "A": 27 + 1 + 65 = 93, so the frame is 1B 01 41 5D.
     */
    private static byte[] encodeSKJ_HGD(String msg){
        byte[] temp = msg.getBytes();
        try {
            temp = msg.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
        }

        byte[] temp1 = new byte[temp.length + 3];
        temp1[0] = 27;
        temp1[1] = (byte)temp.length;
        int finalCheck = temp1[0] + temp1[1];

        for(int che = 0; che < temp.length; ++che) {
            finalCheck += temp[che];
            temp1[2 + che] = temp[che];
        }

        temp1[temp1.length - 1] = (byte)finalCheck;
        Log.i("BtTrace",bytesToHexString(temp1));
        return temp1;

    }
    /**
     * Writes once with no wait; false only when the write throws.
     */
    private static boolean sendDataSKJ_HGD(byte[] text){
        boolean flag = false;

        try {
            os.write(text);
            os.flush();
            flag = true;
        } catch (IOException e) {
        }

        return flag;

    }
    /**
     * Builds [104, length, payload..., check byte]. Modulo 256 the check works out to 65390 +
     * payload sum + length - 6. Example for "A": 65 - 1 - 4 = 60, then 65390 + 60 + 0 = 65450 =
     * 0xFFAA, so the frame is 68 01 41 AA.
     */
    private static byte[] encodeZJWC(String msg){
        byte[] temp = msg.getBytes();
        try {
            temp = msg.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
        }

        byte[] temp1 = new byte[temp.length + 3];
        temp1[0] = 104;
        temp1[1] = (byte)temp.length;
        int finalCheck = 0;

        for(int che = 0; che < temp.length; ++che) {
            finalCheck += temp[che] & 255;
            temp1[2 + che] = temp[che];
        }

        finalCheck += -temp.length - 3 - 1;
        finalCheck &= 255;
        finalCheck = 65390 + finalCheck + (temp.length - 1) * 2;
        temp1[temp1.length - 1] = (byte)finalCheck;
        Log.i("BtTrace",bytesToHexString(temp1));
        return temp1;

    }
    private static boolean sendDataZJWC(byte[] text){
        boolean flag = false;

        try {
            os.write(text);
            os.flush();
            flag = true;
        } catch (IOException e) {
        }

        return flag;

    }
    /**
     * Same frame and check byte as encodeYZ.
     */
    private static byte[] encodeAPE3000(String msg){
        byte[] temp = msg.getBytes();

        try {
            temp = msg.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
        }

        byte[] temp1 = new byte[temp.length + 4];
        temp1[0] = 1;
        temp1[1] = -111;
        temp1[2] = (byte)temp.length;
        int finalCheck = 0;

        for(int che = 0; che < temp.length; ++che) {
            finalCheck += temp[che] & 255;
            temp1[3 + che] = temp[che];
        }

        finalCheck += temp.length;
        finalCheck &= 255;
        finalCheck = 65390 - finalCheck;
        temp1[temp1.length - 1] = (byte)finalCheck;
        Log.i("BtTrace",bytesToHexString(temp1));
        return temp1;

    }
    private static boolean sendDataAPE3000(byte[] text){
        boolean flag = false;
        try {
            os.write(text);
            os.flush();
            flag = true;
        } catch (IOException e) {
        }
        return flag;
    }
    /**
     * Builds [1, -111, length, payload...] with nothing after the payload; the array has exactly
     * the three header slots plus the payload. Example for "A": 01 91 01 41.
     */
    private static byte[] encodeDALU(String msg){
        byte[] temp = msg.getBytes();
        try {
            temp = msg.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
        }

        byte[] temp1 = new byte[temp.length + 3];
        temp1[0] = 1;
        temp1[1] = -111;
        temp1[2] = (byte)temp.length;
        int finalCheck = 0;

        for(int che = 0; che < temp.length; ++che) {
            finalCheck += temp[che] & 255;
            temp1[3 + che] = temp[che];
        }

        Log.i("BtTrace",bytesToHexString(temp1));
        return temp1;

    }
    private static boolean sendDataDALU(byte[] text){
        boolean flag = true;

        try {
            os.write(text);
            os.flush();
        } catch (IOException e) {
            flag = false;
        }
        return flag;


    }
    /**
     * Sends the GBK bytes as they are, with no header or check byte; the loop copies them into a
     * new array.
     */
    private static byte[] encodePC(String msg){
        byte[] temp = msg.getBytes();
        try {
            temp = msg.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
        }

        byte[] temp1 = new byte[temp.length];


        for(int k = 0; k < temp.length; ++k) {
            temp1[k] = temp[k];
        }

        Log.i("ld",bytesToHexString(temp1));

        return temp1;
    }
    private static boolean sendDataPC(byte[] text){
        boolean flag = false;
        try {
            os.write(text);
            os.flush();
            flag = true;
        } catch (IOException e) {
        }
        return flag;


    }
    /**
     * Builds [1, length, payload...] with no check byte. Example for "A": 01 01 41.
     */
    private static byte[] encodeFZTF(String msg){
        byte[] temp = msg.getBytes();

        try {
            temp = msg.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
        }
        byte[] temp1 = new byte[temp.length + 2];

        temp1[0] = 1;
        temp1[1] = (byte)temp.length;
        for(int k = 0; k < temp.length; ++k) {
            temp1[2 + k] = temp[k];
        }
        Log.i("BtTrace",bytesToHexString(temp1));
        return temp1;


    }
    /**
     * Builds [27, length, payload..., check byte]. The check adds 255 minus each header and
     * payload byte, then the frame length less one, and keeps the low byte. Example for "A": (255
     * - 27) + (255 - 1) + (255 - 65) + 3 = 675, low byte 163, so the frame is 1B 01 41 A3.
     */
    public static byte[] encodeFZTF2(String msg){
        byte[] temp = msg.getBytes();

        try {
            temp = msg.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
        }


        byte[] temp1 = new byte[temp.length + 3];
        temp1[0] = 27;
        temp1[1] = (byte)temp.length;
        int finalCheck = 255 - temp1[0] + (255 - temp1[1]);

        for(int che = 0; che < temp.length; ++che) {
            // temp[che] is signed, but 255 minus it has the same low 8 bits as 255 minus the
            // unsigned value.
            finalCheck += 255 - temp[che];
            temp1[2 + che] = temp[che];
        }

        finalCheck += temp1.length - 1;
        temp1[temp1.length - 1] = (byte)finalCheck;


        Log.i("BtTrace",bytesToHexString(temp1));
        return temp1;

    }
    private static boolean sendDataFZTF(byte[] text){
        boolean flag = false;
        try {
            os.write(text);
            os.flush();
            flag = true;
        } catch (IOException e) {
        }
        return flag;

    }
    /**
     * Same frame and check byte as encodeYZ.
     */
    private static byte[] encodeSangDa(String msg){
        byte[] temp = msg.getBytes();

        try {
            temp = msg.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
        }

        byte[] temp1 = new byte[temp.length + 4];
        temp1[0] = 1;
        temp1[1] = -111;
        temp1[2] = (byte)temp.length;
        int finalCheck = 0;

        for(int che = 0; che < temp.length; ++che) {
            finalCheck += temp[che] & 255;
            temp1[3 + che] = temp[che];
        }

        finalCheck += temp.length;
        finalCheck &= 255;
        finalCheck = 65390 - finalCheck;
        temp1[temp1.length - 1] = (byte)finalCheck;
        Log.i("BtTrace",bytesToHexString(temp1));
        return temp1;

    }
    private static boolean sendDataSangDa(byte[] text){
        boolean flag = false;
        try {
            os.write(text);
            os.flush();
            flag = true;
        } catch (IOException e) {
        }
        return flag;


    }
    /**
     * Same frame and check byte as encodeYZ, with count as the running sum.
     */
    private static byte[] encode_WY_SGD(String msg){
        byte[] temp = msg.getBytes();

        try {
            temp = msg.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
        }

        byte[] result = new byte[temp.length + 4];
        result[0] = 1;
        result[1] = -111;
        result[2] = (byte)temp.length;

        int count = 0;

        for(int i = 0; i < temp.length; ++i) {
            count += temp[i] & 255;
            result[3 + i] = temp[i];
        }

        count += temp.length;
        count &= 255;

        count = 65390 - count;
        result[result.length - 1] = (byte)count;

        Log.i("BtTrace",bytesToHexString(result));
        return result;
    }
    private static boolean sendData_WY_SGD(byte[] text){
        boolean flag = false;
        try {
            os.write(text);
            os.flush();
            flag = true;
        } catch (IOException e) {
        }

        return flag;


    }
    /**
     * readySangDa and ready_WY_SGD are patterns checkReady waits for, chosen by getCheckByteArray;
     * both hold the same bytes.
     */
    private static final byte[] readySangDa = new byte[]{1, -109, 2, 1, -1, 106};

    private static final byte[] ready_WY_SGD = new byte[]{1, -109, 2, 1, -1, 106};

    /**
     * Ready pattern returned by getCheckByteArray for the first model it compares; readyYiLiDa
     * holds the same bytes.
     */
    private static final byte[] readyRE330FB_RE320FB = new byte[]{27, 16, 49, 5, -98};

    private static final byte[] readyYiLiDa = new byte[]{27, 16, 49, 5, -98};
    /**
     * Builds [79, 75, length + 4, payload..., check byte, 79, 75], length + 6 bytes in all.
     * frameLen counts everything before the trailing pair, so the check sits at frameLen - 1 and
     * is the low byte of 65381 - ((payload sum + frameLen) & 255). Example for "A": frameLen 5, 65
     * + 5 = 70, 65381 - 70 = 65311 = 0xFF1F, giving 4F 4B 05 41 1F 4F 4B. encodeRE builds the same
     * frame.
     */
    private static byte[] encodeYiLiDa(String msg) {
        byte[] temp = msg.getBytes();

        try {
            temp = msg.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
        }

        byte[] temp1 = new byte[temp.length + 4 + 2];
        int frameLen = temp.length + 4;
        // The trailing pair is placed first, at frameLen and frameLen + 1; the header, payload and
        // check byte fill the slots before it.
        temp1[frameLen] = 79;
        temp1[frameLen + 1] = 75;
        temp1[0] = 79;
        temp1[1] = 75;
        temp1[2] = (byte)frameLen;
        int finalCheck = 0;

        for(int che = 0; che < temp.length; ++che) {
            finalCheck += temp[che] & 255;
            temp1[3 + che] = temp[che];
        }

        finalCheck += frameLen;
        finalCheck &= 255;
        finalCheck = 65381 - finalCheck;
        temp1[frameLen - 1] = (byte)finalCheck;
        Log.i("BtTrace",bytesToHexString(temp1));
        return temp1;


    }
    /**
     * Reply that sendDataYiLiDa looks for after each write of the frame.
     */
    private static final byte[] successYiLiDa = new byte[]{16, 50, 5, -99};
    /**
     * Writes the frame, then looks for successYiLiDa in the reply. The frame is written again at
     * the start of each round, up to four rounds; a round with no data for 5 s ends the send.
     */
    private static boolean sendDataYiLiDa(byte[] text) {
        byte[] rec = new byte[successYiLiDa.length];
        boolean flag1 = false;
        int num = 0;
        while(!flag1) {
            try {
                int i = 0;
                int j = 0;
                os.write(text);
                os.flush();
                long time = System.currentTimeMillis();
                // Up to successYiLiDa.length reads per round, with j carrying a partial match from
                // one read to the next; the wait below spins on available() with no sleep.
                for(; i < successYiLiDa.length && !flag1; ++i) {
                    while(is.available() == 0) {
                        if (System.currentTimeMillis() - time > 5000) {
                            return false;
                        }
                    }

                    int k = 0;
                    int l = is.read(rec);
                    Log.i("BtTrace", "Recived: num " + l + ", " + bytesToHexString(rec));

                    while(k < l) {
                        if (rec[k] != successYiLiDa[j]) {
                            j = 0;
                            if (rec[k] != successYiLiDa[j]) {
                                ++k;
                            }
                            continue;
                        }

                        ++k;
                        ++j;
                        if (j == successYiLiDa.length) {
                            flag1 = true;
                            break;
                        }
                    }
                }

                // Each new round writes the frame again, so after four unmatched rounds the device
                // may have received it four times.
                ++num;
                if (num > 3 && !flag1) {
                    return false;
                }
            } catch (IOException e) {
                return false;
            }
        }

        return true;
    }
    /**
     * Pattern sendDataDaTang waits for before it writes; successHAIKANG holds the same bytes.
     */
    private static final byte[] successDaTang = new byte[]{1, -111, 2, -1, -1, 110};
    /**
     * Same frame and check byte as encodeYZ; both models that use it share this encoder.
     */
    private static byte[] encodeDaTang(String msg) {
        byte[] temp = msg.getBytes();
        try {
            temp = msg.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
        }

        byte[] temp1 = new byte[temp.length + 4];
        temp1[0] = 1;
        temp1[1] = -111;
        temp1[2] = (byte)temp.length;
        int finalCheck = 0;

        for(int che = 0; che < temp.length; ++che) {
            finalCheck += temp[che] & 255;
            temp1[3 + che] = temp[che];
        }

        finalCheck += temp.length;
        finalCheck &= 255;
        finalCheck = 65390 - finalCheck;
        temp1[temp1.length - 1] = (byte)finalCheck;
        Log.i("BtTrace",bytesToHexString(temp1));
        return temp1;



    }
    /**
     * Unlike sendDataYiLiDa, nothing is written until successDaTang is seen, and the frame is
     * written once, inside the match. Each round allows up to six reads and fails after 5 s
     * without data; four rounds without a match return false.
     */
    private static boolean sendDataDaTang(byte[] text) {
        byte[] rec = new byte[successDaTang.length];
        boolean flag1 = false;
        int num = 0;
        while(!flag1) {
            int i = 0;
            int j = 0;
            try {
                long time = System.currentTimeMillis();

                while(i < successDaTang.length && !flag1) {
                    while(is.available() == 0) {
                        if (System.currentTimeMillis() - time > 5000) {
                            return false;
                        }
                    }

                    int k = 0;
                    int l = is.read(rec);
                    Log.i("BtTrace", "Recived: num " + l + ", " + bytesToHexString(rec));

                    while(k < l) {
                        if (rec[k] != successDaTang[j]) {
                            j = 0;
                            if (rec[k] != successDaTang[j]) {
                                ++k;
                            }
                            continue;
                        }

                        ++k;
                        ++j;
                        if (j != successDaTang.length) {
                            continue;
                        }

                        flag1 = true;
                        // The frame is written as soon as the pattern completes and before the
                        // loop ends, so a true return means it has been sent.
                        os.write(text);
                        os.flush();
                        Log.i("BtTrace", "Writed!");
                        break;
                    }

                    ++i;
                }

                ++num;
                if (num > 3 && !flag1) {
                    return false;
                }
            } catch (IOException e) {
                return false;
            }
        }

        return true;
    }
    /**
     * Writes the same kind of frame as sendDataDaTang without waiting for successDaTang.
     */
    private static boolean sendDataDaTang2(byte[] text) {
        try {
            os.write(text);
            os.flush();
        } catch (IOException e) {
            return false;
        }
        return true;
    }
    /**
     * Same frame and check byte as encodeYZ.
     */
    private static byte[] encodeHAIKANG(String msg){
        byte[] temp = msg.getBytes();
        try {
            temp = msg.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
        }

        byte[] temp1 = new byte[temp.length + 4];
        temp1[0] = 1;
        temp1[1] = -111;
        temp1[2] = (byte)temp.length;
        int finalCheck = 0;

        for(int che = 0; che < temp.length; ++che) {
            finalCheck += temp[che] & 255;
            temp1[3 + che] = temp[che];
        }

        finalCheck += temp.length;
        finalCheck &= 255;
        finalCheck = 65390 - finalCheck;
        temp1[temp1.length - 1] = (byte)finalCheck;

        Log.i("BtTrace",bytesToHexString(temp1));
        return temp1;
    }
    private static final byte[] successHAIKANG = new byte[]{1, -111, 2, -1, -1, 110};
    /**
     * requestHK is awaited after each write of the frame in sendDataHAIKANG, and resultHK is
     * written back once it is seen.
     */
    private static final byte[] requestHK = new byte[]{1, -110, 2, -1, -1, 109};
    private static final byte[] resultHK = new byte[]{1, -110, 1, -110, -38};
    /**
     * There are three steps. First it waits for successHAIKANG through sendDataHAIKANG2, which
     * sends nothing back. Then it writes the frame, waits for requestHK and answers with resultHK.
     * The frame is written again each round, up to four rounds; a round with no data for 5 s ends
     * the send.
     */
    private static boolean sendDataHAIKANG(byte[] text){
        if (sendDataHAIKANG2()) {
            boolean flag1 = false;
            byte[] rec = new byte[requestHK.length];
            int num = 0;

            while(!flag1) {
                try {
                    int i = 0;
                    int j = 0;
                    // The frame goes out at the start of every round, before the wait for
                    // requestHK.
                    os.write(text);
                    os.flush();
                    long time = System.currentTimeMillis();

                    for(; i < requestHK.length && !flag1; ++i) {
                        while(is.available() == 0) {
                            if (System.currentTimeMillis() - time > 5000) {
                                return false;
                            }
                        }

                        int k = 0;
                        int l = is.read(rec);
                        Log.i("BtTrace", "Recived: num " + l + ", " + bytesToHexString(rec));

                        while(k < l) {
                            if (rec[k] != requestHK[j]) {
                                j = 0;
                                if (rec[k] != requestHK[j]) {
                                    ++k;
                                }
                                continue;
                            }

                            ++j;
                            ++k;
                            if (j == requestHK.length) {
                                flag1 = true;
                                // The answer is written before the loop ends, so a true return
                                // means the device's request has been answered.
                                os.write(resultHK);
                                os.flush();
                                break;
                            }
                        }
                    }

                    ++num;
                    if (num > 3 && !flag1) {
                        return false;
                    }
                } catch (IOException e) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }
    /**
     * Waits for successHAIKANG and writes nothing. Up to six reads a round; 5 s without data, or
     * four rounds without a match, returns false.
     */
    private static boolean sendDataHAIKANG2() {
        byte[] rec = new byte[successHAIKANG.length];
        boolean flag1 = false;
        int num = 0;

        try {
            while(!flag1) {
                int i = 0;
                int j = 0;
                long time = System.currentTimeMillis();

                while(i < successHAIKANG.length && !flag1) {
                    while(is.available() == 0) {
                        if (System.currentTimeMillis() - time > 5000) {
                            return false;
                        }
                    }

                    int k = 0;
                    int l = is.read(rec);
                    Log.i("BtTrace", "Recived: num " + l + ", " + bytesToHexString(rec));

                    while(k < l) {
                        if (rec[k] != successHAIKANG[j]) {
                            j = 0;
                            if (rec[k] != successHAIKANG[j]) {
                                ++k;
                            }
                            continue;
                        }

                        ++k;
                        ++j;
                        if (j == successHAIKANG.length) {
                            flag1 = true;
                            Log.i("BtTrace", "Writed!");
                            break;
                        }
                    }
                    ++i;
                }

                ++num;
                if (num > 3 && !flag1) {
                    return false;
                }
            }

            return true;
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Same frame and check byte as encodeYiLiDa, without the log line.
     */
    private static byte[] encodeRE(String msg) {
        byte[] temp = msg.getBytes();

        try {
            temp = msg.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
        }

        byte[] temp1 = new byte[temp.length + 4 + 2];
        int frameLen = temp.length + 4;
        temp1[frameLen] = 79;
        temp1[frameLen + 1] = 75;
        temp1[0] = 79;
        temp1[1] = 75;
        temp1[2] = (byte)frameLen;
        int finalCheck = 0;

        for(int che = 0; che < temp.length; ++che) {
            finalCheck += temp[che] & 255;
            temp1[3 + che] = temp[che];
        }

        finalCheck += frameLen;
        finalCheck &= 255;
        finalCheck = 65381 - finalCheck;
        temp1[frameLen - 1] = (byte)finalCheck;

        return temp1;
    }
    /**
     * Writes once with no wait of its own; the ready check for this model runs in CheckSendReady.
     */
    private static boolean sendDataRE(byte[] text) {
        boolean flag = true;
        try {
            os.write(text);
            os.flush();
        } catch (IOException e) {
            flag = false;
        }
        return flag;
    }
    /**
     * Returns null for a null or empty array, or else each byte as two upper-case hex digits
     * followed by a space. Example: {1, -111} gives "01 91 ". The receive loops pass their whole
     * buffer, so logged bytes past the count just read may be left over from an earlier read.
     */
    private static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");

        if (src == null || src.length <= 0) {
            return null;
        }

        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF turns -111 into 145, so toHexString gives 91 rather than the
            // 32-bit ffffff91.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Values below 16 get a leading zero, so 1 prints as 01.
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv.toUpperCase(Locale.CHINA)+" ");
        }
        return stringBuilder.toString();
    }
}
