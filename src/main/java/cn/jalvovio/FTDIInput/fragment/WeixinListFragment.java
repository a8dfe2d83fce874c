/*
 * Fetches messages from the server's weixin/wxmsg endpoint and lists those that yield invoice
 * text. onActivityCreated shows a non-cancelable spinner, starts the request, then wires up the
 * top bar and the list. On an array response, each message's content goes through CheckMessage's
 * keyword parser with the application's keywords. Matches become title/text rows, a SimpleAdapter
 * is bound when any row exists, and the spinner is dismissed. Every other response type or failure
 * shows a not-found toast and dismisses the spinner. A tap switches to the entry fragment and, 200
 * ms later, fills EntryFragment's name and sum from the row title split on a comma.
 */
package cn.jalvovio.FTDIInput.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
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
import cn.jalvovio.api.MavenRestClient;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment, 微信消息列表
 */
public class WeixinListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener{
    /**
     * Static, so it is shared by all instances and replaced each time onActivityCreated runs.
     */
    private static Activity mainActivity;

    private static String FENGEFU = ",";

    private ImageButton topHomeImg;//首页
    private ImageButton topMenuImg;//主菜单
    private ListView msgListView;
    /**
     * Null until a successful array response arrives, and rebuilt from scratch on each one. Rows
     * keep the server array's order among the matched messages.
     */
    private ArrayList<Map<String,Object>> msgList;
    private SimpleAdapter adapter;//适配器
    private ProgressDialog weixinProgressDialog;



    public WeixinListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_weixin_msg_list, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The request starts before initViews, but the response handler runs later on the main
        // thread, so msgListView is already set when the handler binds an adapter.
        mainActivity = getActivity();

        // 提示框停留到公众号取回消息
        weixinProgressDialog = new ProgressDialog(mainActivity);
        // The user cannot dismiss the spinner; each response callback below dismisses it.
        weixinProgressDialog.setMessage(getString(R.string.weixin_msg));
        weixinProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        weixinProgressDialog.setCancelable(false);
        weixinProgressDialog.show();

        // 获取微信消息列表
        getMsgFromWeiXinPublic();

        //初始化控件
        initViews();


    }

    /**
     * 初始化所有Views
     */
    private void initViews(){
        //首页，取消按钮
        topHomeImg = (ImageButton)mainActivity.findViewById(R.id.top_bar_home);
        // 设置相应的按下事件
        topHomeImg.setOnClickListener(this);

        //菜单
        topMenuImg = (ImageButton)mainActivity.findViewById(R.id.top_bar_menu);
        topMenuImg.setOnClickListener(this);

        msgListView = (ListView)mainActivity.findViewById(R.id.msgListView);
        msgListView.setOnItemClickListener(this);

    }

    /**
     * Sends a GET to weixin/wxmsg with empty parameters, after
     * MavenRestClient.setCookie(mainActivity) runs. The handler overloads cover an array body, an
     * object body and three failure shapes.
     */
    private void getMsgFromWeiXinPublic() {
        RequestParams jsonParams = new RequestParams();
        JsonHttpResponseHandler jhandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
                // Only status 200 is parsed; an array body with any other status shows the
                // not-found toast.
                if (statusCode == 200) {
                    int len = jsonArray.length();
                    msgList = new ArrayList<Map<String, Object>>();
                    CheckMessage checkMsg = new CheckMessage();
                    // 获取存储的关键词
                    InvoiceApplication invoiceApplication = ((InvoiceApplication) mainActivity.getApplication());
                    String[] keywords = invoiceApplication.getKeywords();
                    // 循环获取公共消息中包含keyword的信息
                    for (int i = 0; i < len; i++) {
                        JSONObject msg;
                        String subMsg = null;
                        try {
                            msg = jsonArray.getJSONObject(i);
                            // A missing content field parses as an empty string, and a missing
                            // nickname shows as "<>".
                            String strbody = msg.optString("content", "");

                            // Messages whose content matches no keyword give null and are skipped.
                            subMsg = checkMsg.parseMsgWithKeyword(strbody, keywords);
                            if (subMsg != null) {
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("title", subMsg);
                                map.put("text","---" + getString(R.string.from) + "<" + msg.optString("nickname", "") + ">" );
                                msgList.add(map);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed element stops the loop; rows added before it are still
                            // shown.
                            break;
                        }

                    }
                    // 找到对应的信息
                    if (msgList.size() > 0) {
                        /* * adapter定义
                        *  * SimpleAdapter(Context context,List<? extends Map<String,?>> data,int
                        * resource,String[] from,int[] to)
                        */
                        adapter = new SimpleAdapter(mainActivity, msgList, R.layout.msg_list_item, new String[]{"title", "text"}, new int[]{R.id.title, R.id.text});
                        // Reached only when at least one message matched; otherwise no adapter is
                        // set and the list shows nothing.
                        msgListView.setAdapter(adapter);
                    }
                } else {
                    Toast.makeText(mainActivity, getString(R.string.notFoundWx), Toast.LENGTH_LONG).show();
                }
                // Dismissed on both the 200 and the non-200 paths.
                weixinProgressDialog.dismiss();

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                // An object body holds no message list.
                Toast.makeText(mainActivity, getString(R.string.notFoundWx), Toast.LENGTH_LONG).show();
                weixinProgressDialog.dismiss();
            }

            // Every failure shape, whatever its body, shows the same toast and closes the spinner.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray jsonArray) {
                Toast.makeText(mainActivity, getString(R.string.notFoundWx), Toast.LENGTH_LONG).show();
                weixinProgressDialog.dismiss();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                Toast.makeText(mainActivity, getString(R.string.notFoundWx), Toast.LENGTH_LONG).show();
                weixinProgressDialog.dismiss();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(mainActivity, getString(R.string.notFoundWx), Toast.LENGTH_LONG).show();
                weixinProgressDialog.dismiss();
            }
        };
        MavenRestClient.setCookie(mainActivity);
        MavenRestClient.get("weixin/wxmsg", jsonParams, jhandler);
    }


    @Override
    public void onClick(View v) {
        // Same top-bar routing as the SMS list: home shows the entry fragment and menu opens the
        // sliding menu.
        switch (v.getId()) {
            case R.id.top_bar_home:
                //在首页
                ((MainActivity)mainActivity).setDisplayLayout(MainActivity.ENTRY_FRAGMENT_INDEX);
                break;
            case R.id.top_bar_menu:
                //菜单
                ((MainActivity)mainActivity).openMenu();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        itemBtnOnClick(position);
    }

    /**
     * 微信模块，点击每一条后的处理.
     *
     */
    void itemBtnOnClick(final int position) {

        // no weixin message found
        if (msgList.size() == 0) {
            Toast.makeText(mainActivity, getString(R.string.notFoundWx),
                    Toast.LENGTH_LONG).show();
        } else {
            // switch layout
            ((MainActivity)mainActivity).setDisplayLayout(MainActivity.ENTRY_FRAGMENT_INDEX);
            // 延迟执行，等待页面切换完成
            Handler mHandler = new Handler();
            // Waits 200 ms after switching to the entry fragment before writing its static fields;
            // the row is looked up by the tapped position when the delay ends.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    // get invoice title and invoice sum
                    String subMsg = msgList.get(position).get("title")
                            .toString();
                    // find the "comma", use comma to split string
                    if (subMsg.contains(FENGEFU)) {
                        // For example, "Taxi,35" gives ["Taxi", "35"] and fills both fields, while
                        // "A,B,C" gives three parts, so only "A" is used and the sum is cleared.
                        String[] nameAndSum = subMsg.split(FENGEFU);
                        // loading name info and sum info to edit box
                        pushNameAndSumToEdit(nameAndSum);
                    }
                    // nothing find the "comma"
                    else {
                        String[] nameAndSum = new String[] { subMsg };
                        // loading name info and sum info to edit box
                        pushNameAndSumToEdit(nameAndSum);
                    }
                }
            }, 200);




        }

    }

    // pushing invoice name and invoice sum to edit box
    private void pushNameAndSumToEdit(String[] arryStr) {
        // The name always comes from the first part; the sum is set only when there are exactly
        // two parts and is cleared otherwise.
        if (arryStr != null) {
            EntryFragment.inputText.setText(arryStr[0]);
            if (arryStr.length == 2) {
                EntryFragment.inputSum.setText(arryStr[1]);
            } else {
                EntryFragment.inputSum.setText("");
            }
        }
    }


}
