/*
 * Shows the card list for the user held in SysApp in pages of 20, with a footer row that loads the
 * next page when scrolling stops on it. Requests go through NetInterface on background threads.
 * Each reply comes back to mHandler on the main thread, which parses the rows into mCardData, the
 * list the adapter draws. offset marks where the page being loaded starts. count holds the row
 * total after the last non-empty reply, and onScrollStateChanged uses it to tell that the footer
 * is in view. A successful return from the QR scanner reloads the page at the current offset.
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

import com.velsalio.ecardkeyc.AppConfig;
import com.velsalio.ecardkeyc.R;
import com.velsalio.ecardkeyc.SysApp;
import com.velsalio.ecardkeyc.data.CardObj;
import com.velsalio.ecardkeyc.libs.JsonGet;
import com.velsalio.ecardkeyc.libs.NetInterface;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MycadeActivity extends Activity implements OnScrollListener {

	private TextView operate;
	private TextView titlestr;
	private TextView mAddrView = null;
	private ListView listView = null;
	private View moreView = null;
	private ImageView imageView1 = null;	
	/**
	 * Position of the last visible row, counting the footer, updated on every scroll event.
	 */
	private int lastItem = 0;
	private CardAdapter mCardAdapter = null;
	/**
	 * Card rows in display order; they are changed only in mHandler, on the main thread.
	 */
	private List<CardObj> mCardData = new ArrayList<CardObj>();
	/**
	 * offset is the start of the page being requested, in steps of 20; count stays 0 until a reply
	 * adds rows, which keeps paging off before the first page arrives.
	 */
	private int offset = 0, count = 0;
	private NetInterface mNetObj = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_share); 			
		 
		//软件盘不自动弹出
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);		
		
		// Replies arrive as Messages on mHandler, which already exists because field initializers
		// run before onCreate.
		mNetObj = new NetInterface(mHandler);
		moreView = getLayoutInflater().inflate(R.layout.view_load, null);		
        
		titlestr 		= (TextView)findViewById(R.id.titlestr);        
        titlestr.setText(String.format(getResources().getString(R.string.card_list)));
        
        operate 		= (TextView)findViewById(R.id.operate);        
        operate.setText(String.format(getResources().getString(R.string.binding_card)));
        
        imageView1 	= (ImageView)findViewById(R.id.imageView1);
        imageView1.setBackgroundDrawable(getResources().getDrawable(R.drawable.scanimg));
        
        listView       = (ListView) findViewById(R.id.listView1);
        mCardAdapter   = new CardAdapter(this);
        // The footer is added before setAdapter, which older Android versions require for footers.
        listView.addFooterView(moreView);
        listView.setAdapter(mCardAdapter);
        listView.setOnScrollListener(this); 
        
        getCardList();   
	}
		
	private void getCardList() {
		// This thread only builds the parameters; NetInterface.Common starts its own thread for
		// the post. offset is read when the thread runs, not when it is started.
		new Thread(new Runnable(){
			@Override
			public void run() {	
				Map<String, String> datas = new HashMap<String, String>();				
				datas.put("cid", String.valueOf(SysApp.getMe().getUserInfo().UID));	
				datas.put("offset", "" + offset);
	    		datas.put("limit", "20");
				
				mNetObj.Common(NetInterface.Net_Card_GetList, datas);
			} 		
		}).start();	
	}
	
	public void ButtonClick(View v) {
		Intent resultIntent;
		
		switch(v.getId()){
		// Opens the scanner and waits for its result in onActivityResult.
		case R.id.share_key:			
			resultIntent = new Intent(this, CaptureActivity.class); 
			startActivityForResult(resultIntent, AppConfig.SCAN_QR_RESULT);
			break;
		case R.id.returnview: 
			finish();		
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Any request code is accepted; on RESULT_OK the page at the current offset is fetched
			// again, and the reply handler replaces that page's rows.
			if (resultCode == RESULT_OK) {
				getCardList();      
			}
	}
	
	@Override
	public void onScroll(AbsListView arg0, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: with 20 cards the footer is at index 20, and rows 12 to 20 in view give 12 + 9
		// - 1 = 20, which matches count.
		lastItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// No reply has added rows yet, so there is no footer position to compare with.
		if(count == 0){
			return;
		}
		// lastItem equals count only on the footer row, so a load starts only when scrolling stops
		// with the footer in view, and not while the footer shows that a page is on its way.
		if(lastItem == count && moreView.getVisibility() != View.VISIBLE && scrollState == OnScrollListener.SCROLL_STATE_IDLE){
			moreView.setVisibility(View.VISIBLE);
			// Goes through the handler, which adds 20 to offset before the request, so offset only
			// changes on the main thread.
			mHandler.sendEmptyMessage(2);
		}
	}
	
	Handler mHandler = new Handler() {
    	@Override
		public void handleMessage(final Message msg) {
			try{
				switch(msg.what){
				case NetInterface.Net_Card_GetList:						
					{
						// Success path of NetInterface.Common, where obj is the parsed reply.
						JSONObject recRoot = (JSONObject)msg.obj;
						int ret = JsonGet.getInt(recRoot, "result");
						if(ret <= 0){
		            		String errStr = JsonGet.getUStr(recRoot, "error");
		            		Toast.makeText(MycadeActivity.this, errStr, Toast.LENGTH_SHORT).show();
		            	}else{	
		            		// A reply replaces the rows from its offset on: a next page is added, a
		            		// reload after a bind refreshes its own page.
		            		mCardData.subList(offset, mCardData.size()).clear();
		            		
		            		JSONArray recData = recRoot.getJSONArray("infos");
		            		// A page shorter than 20 rows is taken as the last one, so the footer
		            		// is removed and paging cannot start again.
		            		if(recData.length() < 20)
		            			listView.removeFooterView(moreView);
		            		for (int ii = 0; ii < recData.length(); ii++) {		            		
		            			CardObj card = new CardObj();	
		            			// Rows without a key_id are cards of type 2 with their ID from
		            			// card_id; the other rows are keys of type 1 identified by key_id,
		            			// and this code sets no Code for them.
		            			if(((JSONObject) recData.get(ii)).isNull("key_id")){
		            				card.ID 		= JsonGet.getInt((JSONObject) recData.get(ii), "card_id");
				            		
				            		card.Code 	= JsonGet.getStr((JSONObject) recData.get(ii), "card_number"); 
				            		// The card number is parsed as a decimal long and shown in
				            		// hex, e.g. "255" becomes "ff"; an empty or non-decimal number
				            		// throws NumberFormatException, caught below.
				            		card.Code = Long.toHexString(Long.parseLong(card.Code));		            			
				            		card.Type 		= 2;	            		
				            	}else{
				            		card.ID 		= JsonGet.getInt((JSONObject) recData.get(ii), "key_id");
				            		card.Type 		= 1;	
				            		
				            	}
		            			
		            			card.DoorID 	= JsonGet.getInt((JSONObject) recData.get(ii), "lid");		            		 		            	
		            			card.DoorName 	= JsonGet.getUStr((JSONObject) recData.get(ii), "lock_name");
		            			card.Phone 		= JsonGet.getStr((JSONObject) recData.get(ii), "phone");
		            			
				            	mCardData.add(card);
				            }
		            		
		            		// An empty page skips this, leaving count and the adapter untouched;
		            		// the length check above has already removed the footer.
		            		if(recData.length() > 0){
			            		moreView.setVisibility(View.GONE);
			            		// count equals mCardData.size(), which is the footer's index for
			            		// the next scroll check.
			            		count = mCardAdapter.getCount();
			                	mCardAdapter.notifyDataSetChanged();
		            		}
		            	}
					}
					break;				
				case 2:
					// Example: asking for the second page moves offset from 0 to 20.
					offset = offset + 20;
					getCardList();  
					break;
				case NetInterface.Net_Submit_Data_Error:
					Toast.makeText(MycadeActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
					break;	
				case NetInterface.Net_IO_Error:
					Toast.makeText(MycadeActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
					break;	
				case NetInterface.Net_URL_Error:
					Toast.makeText(MycadeActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
					break;					
				}
			}catch (NumberFormatException e){
				e.printStackTrace();							
				mCardAdapter.notifyDataSetChanged();
				Toast.makeText(MycadeActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				e.printStackTrace();
				// Removing the footer stops further paging after a malformed reply.
				listView.removeFooterView(moreView);								
				mCardAdapter.notifyDataSetChanged();
			}				
		}
	};
	
	/**
	 * Reads mCardData directly, so every change to that list must be followed by
	 * notifyDataSetChanged.
	 */
	public class CardAdapter extends BaseAdapter {
        private LayoutInflater mInflater;       
        
        /**
         * Six backgrounds, used in turn by row position.
         */
        private int[] images = new int[]{
        		R.drawable.card1, R.drawable.card2, R.drawable.card3,
                R.drawable.card4, R.drawable.card5, R.drawable.card6,
        };
		 
        public CardAdapter(Context context) {
        	super(); 
        	mInflater = LayoutInflater.from(context);
        }
        
		@Override
		public int getCount() {
			return mCardData.size();
		}

		@Override
		public Object getItem(int index) {
			// An out-of-range index returns null instead of throwing.
			if(index < mCardData.size())
				return mCardData.get(index);
			else 
				return null;
		}

		@Override
		public long getItemId(int index) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItemHolder holder;
			// A recycled row reuses the child views found when it was first inflated, which are
			// kept in its tag.
			if (convertView == null){
				holder = new ListItemHolder();
				convertView = mInflater.inflate(R.layout.view_cardlist_item, null);
				holder.imageView1 	= (ImageView)convertView.findViewById(R.id.imageView1);
				holder.text2 		= (TextView)convertView.findViewById(R.id.textView2);

				convertView.setTag(holder);
			}else{
				holder = (ListItemHolder)convertView.getTag(); 
			}   
						
			// Example: position 7 gives 7 % 6 = 1, the second image, card2.
			int series = position % 6;
			holder.imageView1.setBackgroundDrawable(getResources().getDrawable(images[series]));
			// The handler sets Code only for card rows (type 2).
			holder.text2.setText(mCardData.get(position).Code);       
			return convertView;
		}
	}

	/**
	 * Holds a row's child views so getView can skip findViewById when a row is reused.
	 */
	public final class ListItemHolder {
		public ImageView imageView1;
		public TextView  text2;
	}
}
