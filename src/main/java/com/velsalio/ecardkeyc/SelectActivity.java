/*
 * Shows the current user's lock entries in a list that loads 20 at a time, and lets the user pick
 * one to get its passphrase before opening the main screen. onCreate builds the list with a
 * loading footer and asks for the first page. Each server reply arrives on mHandler, which appends
 * pages to nameData, the array the adapter reads rows from. Scrolling the footer into view posts
 * message 2, which moves offset on and asks for the next page. Tapping a row asks for
 * confirmation, then sends a select request whose reply saves the passphrase and starts
 * MainActivity.
 */
package com.velsalio.ecardkeyc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources.NotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velsalio.ecardkeyc.libs.JsonGet;
import com.velsalio.ecardkeyc.libs.NetInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectActivity extends Activity implements OnScrollListener {
	private NetInterface mNetObj;
	/**
	 * Index of the last visible row, footer included, as set by onScroll and read by
	 * onScrollStateChanged.
	 */
	private int lastItem;
    private ListView listView;
    private TextView titlestr;
    private TextView mAddrView;
    private View moreView;
    private BuildingAdapter buildingadapter;
    /**
     * Start index sent with the next page request; only case 2 of mHandler moves it.
     */
    private int offset = 0;
    /**
     * Row count after the last non-empty page. It stays 0 until the first page arrives, which
     * keeps paging from starting early.
     */
    private int count=0;
    /**
     * Every row loaded so far. The handler appends to it and the adapter reads it, both on the
     * main thread.
     */
    JSONArray nameData = new JSONArray();
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		mNetObj = new NetInterface(mHandler);
		
		
		moreView = getLayoutInflater().inflate(R.layout.view_load, null);
		listView = (ListView) findViewById(R.id.listView1);
		buildingadapter = new BuildingAdapter(this);
        // The footer is added before setAdapter, as older ListView versions require.
        listView.addFooterView(moreView);
        listView.setAdapter(buildingadapter);
        listView.setOnScrollListener(this);
        getbuildingList();
        
	}
	/**
	 * The request runs off the UI thread, and NetInterface reports back through mHandler. The
	 * reply is handled in the Net_Door_GetList case below.
	 */
	private void getbuildingList() {
		Runnable runnable = new Runnable() {
			public void run() {
				Map<String, String> datas = new HashMap<String, String>();
				datas.put("cid", String.valueOf(SysApp.getMe().getUserInfo().UID));
				datas.put("offset", offset+"");
				datas.put("limit", "20");
				mNetObj.Common(NetInterface.Net_Door_GetList, datas);
			}
		};
		new Thread(runnable).start();
	}
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, first visible row 15 with 6 rows shown gives 20, the footer's index once 20
		// rows are loaded.
		lastItem = firstVisibleItem + visibleItemCount - 1;
	}

	/**
	 * Paging starts only once the first page has arrived (count != 0) and the list comes to rest
	 * with the footer as the last visible row. The footer sits after the data rows, so with 20
	 * rows it is at index 20, and lastItem == count means it is on screen. While the footer
	 * shows, a page is on its way, and no other is asked for.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (count != 0 && (lastItem == count) && moreView.getVisibility() != View.VISIBLE
				&& scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			moreView.setVisibility(View.VISIBLE);
			// load the next page
			mHandler.sendEmptyMessage(2);
		}
	}
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			String errStr;
			try {
				switch (msg.what) {
				
                case NetInterface.Net_Door_GetList:// 获取小区名称列表
					JSONObject recRoot = (JSONObject) msg.obj;
					int result = JsonGet.getInt(recRoot, "result");
					if (result > 0) {
						
						// The page just received is added after the rows already listed.
						JSONArray page = recRoot.getJSONArray("infos");
						for (int i = 0; i < page.length(); i++) {
							nameData.put(page.get(i));
						}
						// A page shorter than 20 means there is nothing more to load. With the
						// footer gone the last index is count-1, so lastItem never equals count
						// again and paging stops. For example, 45 rows arrive as 20, 20 and 5, and
						// the third page removes the footer.
						if(page.length()<20){
							listView.removeFooterView(moreView);
						}
						if(page.length()>0){
							moreView.setVisibility(View.GONE);
							// count is read after appending, so it is the total, e.g. 40 after two
							// full pages, and it matches the footer's index.
							count = buildingadapter.getCount();
							buildingadapter.notifyDataSetChanged();
						}
						
					} else {
						errStr = JsonGet.getUStr(recRoot, "error");
						Toast.makeText(SelectActivity.this, errStr,
								Toast.LENGTH_SHORT).show();
					}

					break;
                case 2:
                	// Paging only reaches here after a full page, so the step is a fixed 20 and
                	// matches the limit sent: offsets go 0, 20, 40.
                	offset += 20;
					
					getbuildingList();
					break;
				case NetInterface.Net_Select_Door:
					//接收下载的KEY
					JSONObject rootObject = (JSONObject) msg.obj;
					 // result is reused from the list case, since both cases share one switch
					 // scope.
					 result = JsonGet.getInt(rootObject, "result");
					if (result > 0) {
						//获取解密密码
						String passphrase = JsonGet.getStr(rootObject, "passphrase");
						// The key list is empty when no key was fetched yet (login, then this screen).
						if (!SysApp.getMe().getKeys().isEmpty()) {
							// Only the first stored key gets the new passphrase. It is also saved
							// to config below, so a later screen can still read it.
							SysApp.getMe().getKeys().get(0).PassWord = passphrase;
						}
						SysApp.getMe().getConfig().saveData("passphrase", passphrase);
						Intent intent = new Intent(SelectActivity.this,
								MainActivity.class);
						intent.putExtra("login", "login");
						startActivity(intent);
						// finish removes this screen, so going back from MainActivity does not
						// return here.
						finish();
					} else {
						errStr = JsonGet.getUStr(rootObject, "error");
						Toast.makeText(SelectActivity.this, errStr,
								Toast.LENGTH_SHORT).show();
					}
					break;
				case NetInterface.Net_Submit_Data_Error:
					// 提交出错
					Toast.makeText(SelectActivity.this,
							R.string.str_error_net_submit, Toast.LENGTH_SHORT)
							.show();
					break;
				case NetInterface.Net_URL_Error:
					// 网址出错
					Toast.makeText(SelectActivity.this,
							R.string.str_error_net_url, Toast.LENGTH_SHORT)
							.show();
					break;
				case NetInterface.Net_IO_Error:
					// 网络传输出错
					Toast.makeText(SelectActivity.this,
							R.string.str_error_net_io, Toast.LENGTH_SHORT)
							.show();
					break;

				}

			} catch (NumberFormatException e) {
				// A malformed number in a reply only shows a toast and leaves the list as it is.
				e.printStackTrace();
				Toast.makeText(SelectActivity.this,
						R.string.str_error_data_format, Toast.LENGTH_SHORT)
						.show();
			}  catch (JSONException e) {
			
				e.printStackTrace();
				// A reply missing infos or holding bad JSON removes the footer, which stops
				// further paging just like a short page.
				listView.removeFooterView(moreView);
			}
		}
	};
	public final class ListItemHolder {
		public TextView text1;
	}

	

	public class BuildingAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public BuildingAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
         //获取列表条数
		public int getCount() {
			// Only data rows are counted. ListView adds the footer on top of this number.
			return nameData.length();
		}

		public long getItemId(int position) {
			return 0;
		}
        //获取当前条目信息
		public Object getItem(int i) {

			Object obj = null;
			// A position past the data gives null. A JSON error gives the position itself as the
			// item.
			if (i < nameData.length()) {
				try {
					obj = nameData.get(i);
				} catch (JSONException e) {
					e.printStackTrace();
					obj = i;
				}
			}

			return obj;
		}
        //填写列表条目视图
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ListItemHolder holder = null;
			// A recycled view keeps its holder in the tag, so findViewById runs once per inflated
			// row.
			if (convertView == null) {
				holder = new ListItemHolder();
				convertView = mInflater.inflate(R.layout.view_select_name, null);

				holder.text1 = (TextView) convertView
						.findViewById(R.id.lock_name);
				convertView.setTag(holder);
			} else {
				holder = (ListItemHolder) convertView.getTag();
			}
			try {
				holder.text1.setText(nameData.getJSONObject(position)
						.getString("lock_name"));
				
				// The listener is set again on every bind, so a recycled view always acts on its
				// current position.
				convertView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						
						try {
							String resourceMsg = SelectActivity.this.getResources().getString(R.string.select_prompt_content);
							// The row's lock_name is put into the prompt text from resources.
							String substance =String.format(resourceMsg,nameData.getJSONObject(position).getString("lock_name"));
							final AlertDialog.Builder normalDialog= new AlertDialog.Builder(SelectActivity.this);
							normalDialog.setTitle(SelectActivity.this.getResources().getString(R.string.reminder_str));
							normalDialog.setMessage(substance);
							normalDialog.setPositiveButton(SelectActivity.this.getResources().getString(R.string.confirm_str),
							new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
										Map<String, String> datas = new HashMap<String, String>();
										datas.put("cid", String.valueOf(SysApp.getMe().getUserInfo().UID));
										try {
											// If lid cannot be read, the request still goes out,
											// only without lid.
											datas.put("lid", String.valueOf(nameData.getJSONObject(position).getString("lid")));
										} catch (JSONException e) {
											e.printStackTrace();
										}
										// This call is made straight from the dialog callback, not
										// on a worker thread. Its reply comes back to mHandler as
										// Net_Select_Door.
										mNetObj.Common(NetInterface.Net_Select_Door, datas);
										
									}
								});
							            normalDialog.setNegativeButton(SelectActivity.this.getResources().getString(R.string.cancel_str),
							                    new DialogInterface.OnClickListener() {
							                        @Override
							                        public void onClick(DialogInterface dialog, int which) {
							                            dialog.dismiss();
							                        }
							                    });
							            normalDialog.show();
						} catch (NotFoundException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}

				});

			} catch (JSONException e) {

				e.printStackTrace();
			}

			return convertView;
		}
	}
}
