/*
 * Shows a fixed one-item service order with its running total and starts a payment for it.
 * onActivityCreated builds the goods list and binds it to a GoodsAdapter, and the total is
 * recalculated whenever the adapter reports a change. It also sets which payment channels
 * PayActivity will offer. A tap on the pay button turns the list into a bill JSON and passes it,
 * with URL, to PayActivity. The bill carries a time-based order number, the amount in hundredths
 * and the stored user's uid. The outcome comes back through onActivityResult.
 */
package cn.jalvovio.FTDIInput.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvovio.FTDIInput.R;
import cn.jalvovio.api.PreferenceHelper;
import cn.jalvovio.vo.Good;
import cn.jalvovio.vo.GoodsAdapter;
import cn.jalvovio.vo.UserInfo;

import com.pingplusplus.android.PingppLog;
import com.pingplusplus.libone.PayActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptFragment extends Fragment  implements View.OnClickListener {
    public static final String URL = "http://api.example/mavenapi/onepay/pay";
    private Activity mainActivity;
    private ListView mListView;
    private List<Good> mList;
    private GoodsAdapter myAdapter;
    private TextView amountView;

    private Context context;


    public SubscriptFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_subscript, container, false);
        // The container's context is kept for building the adapter and for the result toast.
        context = container.getContext();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)  {
        super.onActivityCreated(savedInstanceState);

        mainActivity = getActivity();
        mListView = (ListView) mainActivity.findViewById(R.id.listView);
        amountView = (TextView) mainActivity.findViewById(R.id.textview_amount);

        mList = new ArrayList<Good>();
        // The single item has count 3 at price 5.00, so calculate shows 15.00.
        mList.add(new Good("增值服务包", R.drawable.zhutu, 3, 5.00f));
        calculate();

        myAdapter = new GoodsAdapter(context, mList);
        mListView.setAdapter(myAdapter);

        mainActivity.findViewById(R.id.button).setOnClickListener(this);
        // Any change the adapter reports recomputes the displayed total before the default
        // handling runs.
        myAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                calculate();
                super.onChanged();
            }
        });
        // These are static switches on PayActivity: two channels are shown and two hidden for
        // every payment screen opened afterwards.
        PayActivity.SHOW_CHANNEL_WECHAT = true;
        PayActivity.SHOW_CHANNEL_UPMP = false;
        PayActivity.SHOW_CHANNEL_BFB = false;
        PayActivity.SHOW_CHANNEL_ALIPAY = true;

        PingppLog.DEBUG = true;

    }

    /**
     * Sums price times count over every item and shows the result with two decimals; an empty list
     * shows 0.00.
     */
    private void calculate() {
        float amount = 0;
        for (Good good : mList) {
            amount += good.getPrice() * good.getCount();
        }
        amountView.setText(String.format("%.2f", amount));
    }

    @Override
    public void onClick(View view) {
        // The order number is the current local time to the second, as 14 digits.
        String no = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        int amount = 0;
        JSONArray billList = new JSONArray();
        for (Good good : mList) {
            // The compound assignment narrows each item's float total times 100 to int, so 5.00 ×
            // 3 × 100 adds 1500.
            amount += good.getPrice() * good.getCount() * 100;
            billList.put(good.getName() + " x " + good.getCount());
        }

        JSONObject extras = new JSONObject();
        UserInfo userinfo = PreferenceHelper.getManager(mainActivity).loadUserSetting();
        try {
            extras.put("extra1", "发票输入服务订阅");
            extras.put("extra2", "明细");
            extras.put("uid", userinfo.uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject bill = new JSONObject();
        JSONObject displayItem = new JSONObject();
        try {
            displayItem.put("name", "服务订阅");
            displayItem.put("contents", billList);
            JSONArray display = new JSONArray();
            display.put(displayItem);
            bill.put("order_no", no);
            bill.put("amount", amount);
            bill.put("display", display);
            bill.put("extras", extras);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PayActivity.CallPayActivity(mainActivity, bill.toString(), URL);
    }

    // callback
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the pair requestCode 100 and resultCode 101 is handled; the toast shows the
        // returned result string followed by its code.
        if (requestCode == 100 && resultCode == 101) {
            Toast.makeText(context, intent.getExtras().getString("result") + "  " + intent.getExtras().getInt("code"), Toast.LENGTH_LONG).show();
        }
    }



}
