/*
 * Lists inbox SMS messages that yield invoice text and sends a tapped one to the entry screen.
 * When the activity is ready, readSms queries the inbox once. It runs each message body through
 * CheckMessage's format parser and then its keyword parser. updateMsgList then adds a title/text
 * map labelled with the sender's contact name or number. These maps back a SimpleAdapter that
 * initViews binds to the list. A tap switches MainActivity to the entry fragment and, 200 ms
 * later, splits the row's title on a comma into EntryFragment's static name and sum fields.
 */
package cn.jalvovio.FTDIInput.fragment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.jalvovio.FTDIInput.InvoiceApplication;
import cn.jalvovio.FTDIInput.MainActivity;
import cn.jalvovio.FTDIInput.R;
import cn.jalvovio.FTDIInput.tools.CheckMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment, 短信息列表, 可以直接把短信内容转入编辑页面
 */
public class SmsListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "SmsList";
    /**
     * The inbox folder of the SMS content provider; readSms asks it only for the address and body
     * columns.
     */
    private Uri SMS_INBOX = Uri.parse("content://sms/inbox");
    private String FENGEFU = ",";
    private String OTHER_FENGEFU = "，";

    private ImageButton topHomeImg;//首页
    private ImageButton topMenuImg;//主菜单
    private ListView msgListView;
    /**
     * Rows for the list, each a map with "title" (the parsed text) and "text" (the sender line).
     * The tap handler reads a row by list position, so this list must stay in the same order as
     * the adapter.
     */
    private ArrayList<Map<String, Object>> msgArrayList;
    private SimpleAdapter adapter;//适配器

    /**
     * The fragment's MainActivity.
     */
    private Activity mainActivity;

    public SmsListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sms_list, container, false);
        return rootView;
    }

    /**
     * Views are looked up through the activity, not the inflated root, so this work waits until
     * the activity's hierarchy contains the fragment layout. The messages are read and the adapter
     * built before initViews, because initViews binds that adapter to the list.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mainActivity = getActivity();


        // read sms messages
        msgArrayList = readSms();

        //adapter定义
        adapter = new SimpleAdapter(mainActivity,
                msgArrayList, R.layout.msg_list_item,
                new String[] { "title", "text" },
                new int[] { R.id.title, R.id.text });


        //初始化控件
        initViews();


    }

    /**
     * 初始化所有Views
     */
    private void initViews(){
        topHomeImg = (ImageButton)mainActivity.findViewById(R.id.top_bar_home);
        // 设置相应的按下事件
        topHomeImg.setOnClickListener(this);

        //菜单
        topMenuImg = (ImageButton)mainActivity.findViewById(R.id.top_bar_menu);
        topMenuImg.setOnClickListener(this);

        msgListView = (ListView)mainActivity.findViewById(R.id.msgListView);
        msgListView.setOnItemClickListener(this);
        msgListView.setAdapter(adapter);
    }


    @Override
    public void onClick(View v) {
        // Both top-bar buttons route to MainActivity: home shows the entry fragment and menu opens
        // the sliding menu; any other id is ignored.
        switch (v.getId()) {
            case R.id.top_bar_home:
                ((MainActivity)mainActivity).setDisplayLayout(MainActivity.ENTRY_FRAGMENT_INDEX);
                break;
            case R.id.top_bar_menu:
                ((MainActivity)mainActivity).openMenu();
                break;
            default:
                break;
        }
    }


    /**
     * Builds the rows in the inbox cursor's order. For each message the format parser is tried
     * first. Only when it returns null are the application's keywords fetched and the keyword
     * parser tried. Messages for which both parsers return null are left out, so an empty inbox or
     * no matches gives an empty list.
     */
    private ArrayList<Map<String, Object>> readSms() {
        CheckMessage checkMsg = new CheckMessage();

        ArrayList<Map<String, Object>> msgList = new ArrayList<Map<String, Object>>();

        // read all msg
        Cursor cur = mainActivity.getContentResolver().query(SMS_INBOX,
                new String[]{"address", "body"}, null, null, null);
        // moveToFirst is false for an empty result, which skips the loop and returns the empty
        // list.
        if (cur.moveToFirst()) {

            // 获取信息的单位与信息正文索引
            int index_Address = cur.getColumnIndex("address");
            int index_Body = cur.getColumnIndex("body");

            // read every msg one by one
            do {
                String strAddress = cur.getString(index_Address);
                String strbody = cur.getString(index_Body);
                String subMsg = checkMsg.parseMsgWithFormat(strbody);
                if (subMsg != null) {
                    msgList = updateMsgList(msgList, strAddress, subMsg);
                } else {
                    //application
                    InvoiceApplication invoiceApplication = ((InvoiceApplication) mainActivity.getApplication());
                    String[] keywords = invoiceApplication.getKeywords();

                    subMsg = checkMsg.parseMsgWithKeyword(strbody, keywords);
                    if (subMsg != null) {
                        msgList = updateMsgList(msgList, strAddress, subMsg);
                    }
                }

            } while (cur.moveToNext());

        }
        // The cursor is closed on both the empty and the filled path.
        cur.close();

        return msgList;
    }

    /**
     * Adds one row to msgList in place and returns that same list. The sender shown is the
     * matching contact's display name, or the raw address when no contact matches. The result is
     * "---", then the "from" string, then the name in angle brackets.
     */
    private ArrayList<Map<String, Object>> updateMsgList(
            ArrayList<Map<String, Object>> msgList, String address,
            String subMsg) {
        String name = getContactByAddr(mainActivity, address);
        if (name == null) {
            name = address;
        }

        // 新建一个新的Map
        Map<String, Object> map = new HashMap<String, Object>();

        // 把信息关联到Map，“text”和"title"就是结构所设定的。
        map.put("title", subMsg);
        map.put("text", "---" + getString(R.string.from) + "<" + name + ">");
        msgList.add(map);

        return msgList;
    }

    /**
     * 根据提供的电话号码，去获取手机相应信息（联系人名字）。
     *
     * @param context
     *            提供当前Activity
     * @param address
     *            电话号码
     * @return 返回匹配到的联系人名字，如果没找到，返回null。
     */
    private String getContactByAddr(Context context, String address) {
        // The number is appended to the phone-lookup filter URI, so the contacts provider does the
        // matching; only the first matching row's display name is used, and no match gives null.
        Uri personUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                address);
        Cursor cur = context.getContentResolver().query(personUri,
                new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
        if (cur.moveToFirst()) {
            int nameIdx = cur.getColumnIndex(PhoneLookup.DISPLAY_NAME);
            String name = cur.getString(nameIdx);
            cur.close();
            return name;
        }
        cur.close();
        return null;
    }

    // pushing invoice name and invoice sum to edit box
    private void pushNameAndSumToEdit(String[] arryStr) {
        // The name always comes from the first part. The sum is filled only when there are exactly
        // two parts; one part, or three or more, clears it.
        if (arryStr != null) {
            EntryFragment.inputText.setText(arryStr[0]);
            if (arryStr.length == 2) {
                EntryFragment.inputSum.setText(arryStr[1]);
            } else {
                EntryFragment.inputSum.setText("");
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        smsItemOnClick(position);
    }

    /**
     * 短信模块，点击每一条后的处理.
     *
     */
    private void smsItemOnClick(final int position) {

        // no message found
        if (msgArrayList.size() == 0) {
            Toast.makeText(mainActivity, getString(R.string.notFoundSms), Toast.LENGTH_LONG)
                    .show();
        } else {
            // switch layout
            ((MainActivity)mainActivity).setDisplayLayout(MainActivity.ENTRY_FRAGMENT_INDEX);

            // 延迟执行，等待页面切换完成
            Handler mHandler = new Handler();
            // The entry fragment's fields are written only after a 200 ms delay, once the layout
            // switch has had time to finish; the row is read by the tapped position when the delay
            // ends.
            mHandler.postDelayed(new Runnable() {
                public void run() {

                    // get invoice title and invoice sum
                    String subMsg = msgArrayList.get(position).get("title")
                            .toString();

                    // find the "comma", use comma to split string
                    if (subMsg.contains(FENGEFU)) {
                        // split drops trailing empty parts: "Paper,12.50" gives ["Paper", "12.50"]
                        // and fills both fields, while "Paper," gives ["Paper"] and clears the
                        // sum.
                        String[] nameAndSum = subMsg.split(FENGEFU);
                        // loading name info and sum info to edit box
                        pushNameAndSumToEdit(nameAndSum);
                    }
                    // nothing find the "comma"
                    else {
                        String[] nameAndSum = new String[]{subMsg};
                        // loading name info and sum info to edit box
                        pushNameAndSumToEdit(nameAndSum);
                    }

                }
            }, 200);

        }

    }
}
