/*
 * Adapts a list of Good objects, held by reference, to goods_item rows. Each getView binds one
 * Good and gives its buttons listeners that change that Good's count and then call
 * notifyDataSetChanged. Redrawn rows and any observers therefore read the new count from the
 * model.
 */
package cn.jalvovio.vo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jalvovio.FTDIInput.R;

import java.util.List;

/**
 * Rows of the subscription list: image, name, price and count, with - and + buttons that change the
 * count (never below 0) and notify the adapter's observers.
 */
public class GoodsAdapter extends BaseAdapter {
	private Context context;
	private List<Good> goods;

	public GoodsAdapter(Context context, List<Good> goods) {
		this.context = context;
		this.goods = goods;
	}

	@Override
	public int getCount() {
		return goods.size();
	}

	@Override
	public Object getItem(int position) {
		return goods.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A reused row is rebound fully, listeners included, so a recycled row never acts on the
		// Good it showed before.
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.goods_item, parent, false);
		// final so the listeners below capture this Good. The price shows two decimals, so 5f
		// reads ¥5.00.
		final Good good = goods.get(position);
		((ImageView) row.findViewById(R.id.goods_image)).setImageResource(good.getImage());
		((TextView) row.findViewById(R.id.goods_name)).setText(good.getName());
		((TextView) row.findViewById(R.id.goods_price)).setText(String.format("¥%.2f", good.getPrice()));
		((TextView) row.findViewById(R.id.goods_count)).setText(String.valueOf(good.getCount()));
		row.findViewById(R.id.goods_minus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At 0 a press changes nothing and sends no notification.
				if (good.getCount() > 0) {
					good.setCount(good.getCount() - 1);
					notifyDataSetChanged();
				}
			}
		});
		row.findViewById(R.id.goods_plus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				good.setCount(good.getCount() + 1);
				notifyDataSetChanged();
			}
		});
		return row;
	}
}
