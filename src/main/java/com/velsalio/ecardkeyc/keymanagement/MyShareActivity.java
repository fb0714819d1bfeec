/*
 * Lists the numbers the current user has shared keys or cards with, fetched from the server 20
 * rows at a time. getCardList sends cid, offset and limit on a background thread through mNetObj,
 * and mHandler merges each Net_Key_ShareList reply into mCardData from offset on, then refreshes
 * CardAdapter. Scrolling to the footer sends message 2, which advances offset by 20 and fetches
 * the next page; a page shorter than 20 removes the footer. The share button opens
 * ShareKeyActivity for a result, and a RESULT_OK return reloads the page at the current offset.
 */
package com.velsalio.ecardkeyc.keymanagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velsalio.ecardkeyc.R;
import com.velsalio.ecardkeyc.ShareKeyActivity;
import com.velsalio.ecardkeyc.SysApp;
import com.velsalio.ecardkeyc.data.CardObj;
import com.velsalio.ecardkeyc.libs.JsonGet;
import com.velsalio.ecardkeyc.libs.NetInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyShareActivity extends Activity implements OnScrollListener{

	private ImageView imageView1;

	@SuppressWarnings("unused")
	private TextView mAddrView;
	
	private TextView titlestr,operate;
	private List<CardObj> mCardData = new ArrayList<CardObj>();
	/**
	 * offset is the index of the first row the next request asks for, and count is the row total
	 * after the last non-empty page; both start at 0.
	 */
	private int offset = 0, count=0;
    private NetInterface mNetObj;
	// 创建一个 ListView 类实例
	private ListView listView;
	private CardAdapter mCardAdapter;
	// 创建一个 View 类实例——listview视图
	private View moreView;
	// 最后一个可见项的位置
	private int lastItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_share);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		mNetObj = new NetInterface(mHandler);
		moreView = getLayoutInflater().inflate(R.layout.view_load, null);

		titlestr = (TextView) findViewById(R.id.titlestr);
		titlestr.setText(
				String.format(getResources().getString(R.string.cellphone_list)));

		operate=(TextView)findViewById(R.id.operate);
		operate.setText(String.format(getResources().getString(R.string.title_share_key)));
		
		imageView1 = (ImageView) findViewById(R.id.imageView1);
		imageView1.setBackgroundDrawable(getResources().getDrawable(R.drawable.sharecard));

		listView = (ListView) findViewById(R.id.listView1);
		mCardAdapter = new CardAdapter(this);
		// The footer is added before setAdapter, which older Android versions require for ListView
		// footers; it stays visible until a non-empty page arrives.
		listView.addFooterView(this.moreView);
		listView.setAdapter(mCardAdapter);
		listView.setOnScrollListener(this);

		
		getCardList();
	}

	/**
	 * The thread reads offset when it runs, and the reply arrives later on mHandler.
	 */
	private void getCardList() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> datas = new HashMap<String, String>();
				datas.put("cid", String.valueOf(SysApp.getMe().getUserInfo().UID));
				datas.put("offset", String.valueOf(offset));
				datas.put("limit", "20");
				mNetObj.Common(NetInterface.Net_Key_ShareList, datas);
			}
		}).start();
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case NetInterface.Net_Submit_Data_Error:
					Toast.makeText(MyShareActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_IO_Error:
					Toast.makeText(MyShareActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_URL_Error:
					Toast.makeText(MyShareActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
					break;
				case NetInterface.Net_Key_ShareList:
					JSONObject r = (JSONObject) msg.obj;
					int result = JsonGet.getInt(r, "result");
					if (result > 0) {
						// A reply replaces the rows from its offset on: a next page is added, a
						// reload after a share refreshes its own page.
						mCardData.subList(offset, mCardData.size()).clear();
						
						JSONArray data = r.getJSONArray("infos");
						if (data.length() < 20) {
							listView.removeFooterView(moreView);
						}
						for (int ii = 0; ii < data.length(); ii++) {
							CardObj card = new CardObj();
							// Rows without a key_id are taken as cards (Type 2) identified by
							// card_id; the others are keys (Type 1).
							if (((JSONObject) data.get(ii)).isNull("key_id")) {
								card.ID = JsonGet.getInt((JSONObject) data.get(ii), "card_id");
								card.Code = JsonGet.getStr((JSONObject) data.get(ii), "card_number");
								// card_number arrives as a decimal string and is shown in hex, so
								// "255" becomes "ff"; a value that does not parse throws
								// NumberFormatException, which ends in a data-format toast.
								card.Code = Long.toHexString(Long.parseLong(card.Code));
								card.Type = 2;
							} else {
								card.ID = JsonGet.getInt((JSONObject) data.get(ii), "key_id");
								card.Type = 1;
							}
							card.DoorID = JsonGet.getInt((JSONObject) data.get(ii), "lid");
							card.DoorName = JsonGet.getUStr((JSONObject) data.get(ii), "lock_name");
							card.Phone = JsonGet.getStr((JSONObject) data.get(ii), "phone");
							mCardData.add(card);
						}
						if (data.length() > 0) {
							moreView.setVisibility(View.GONE);
							// count becomes the new row total, such as 20 after the first full
							// page, and onScrollStateChanged compares it with lastItem.
							count = mCardAdapter.getCount();
							mCardAdapter.notifyDataSetChanged();
						}
					} else {
						String error = JsonGet.getUStr(r, "error");
						Toast.makeText(MyShareActivity.this, error, Toast.LENGTH_SHORT).show();
					}
					break;
				// Example: after the first page, offset is 0 with 20 rows. This moves offset to
				// 20, and the reply clears rows from 20 on before appending the next rows.
				case 2:
					// 加载下一页
					offset += 20;
					getCardList();
					break;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				mCardAdapter.notifyDataSetChanged();
				Toast.makeText(MyShareActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				// A reply without an "infos" array, or with an element that is not an object, ends
				// paging by dropping the footer.
				e.printStackTrace();
				listView.removeFooterView(moreView);
				mCardAdapter.notifyDataSetChanged();
			}
		}

	};

	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.returnview:
			finish();
			break;
		case R.id.share_key:
			Intent resultIntent = new Intent(this, ShareKeyActivity.class);
			startActivityForResult(resultIntent, 110001);
			break;
		}
	}

	/**
	 * The request code is not compared; any RESULT_OK return reloads the page at the current
	 * offset and replaces its rows with fresh data.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//处理返回信息
		if(resultCode == RESULT_OK){
			getCardList();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Index of the last visible position, footer included; first visible 5 with 16 visible
		// gives 20, the footer's position once 20 rows are loaded.
		lastItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// With count rows the footer sits at position count, so this fires once the footer is
		// reached and scrolling stops. A count of 0 blocks it until the first page arrives; a
		// shown footer blocks it while a page is on its way.
		if (count != 0 && lastItem == count && moreView.getVisibility() != View.VISIBLE
				&& scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			moreView.setVisibility(View.VISIBLE);
			mHandler.sendEmptyMessage(2);
		}
	}
	
	/**
	 * Adapter over mCardData that shows only each row's phone number next to one of five phone
	 * icons.
	 */
	public class CardAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private int[] images = { R.drawable.phone1, R.drawable.phone2,
				R.drawable.phone3, R.drawable.phone4, R.drawable.phone5, };

		public CardAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mCardData.size();
		}

		@Override
		public Object getItem(int index) { // 获得当前项
			// Returns null for an index past the end of mCardData instead of throwing.
			return (index < mCardData.size()) ? mCardData.get(index) : null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItemHolder holder;
			// Rows are recycled: a view is inflated and its holder stored as the tag only when
			// there is no view to reuse.
			if (convertView == null) {
				holder = new ListItemHolder();
				convertView = mInflater.inflate(R.layout.view_cardlist_item,
						null);
				holder.imageView1 = (ImageView) convertView
						.findViewById(R.id.imageView1);
				holder.text2 = (TextView) convertView
						.findViewById(R.id.textView2);
				convertView.setTag(holder);
			} else {
				holder = (ListItemHolder) convertView.getTag();
			}
			// Icons cycle every five rows: position 7 gives 7 % 5 = 2, the phone3 drawable.
			int series = position % 5;
			holder.imageView1.setBackgroundDrawable(getResources().getDrawable(images[series]));
			holder.text2.setText(mCardData.get(position).Phone);
			return convertView;
		}
	}

	/**
	 * Caches a row's two child views so a recycled row does not look them up again.
	 */
	public final class ListItemHolder {
		public ImageView imageView1;

		public TextView text2;
	}
}
