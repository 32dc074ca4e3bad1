/*
 * Shows ride histories in a pull-to-refresh list that loads page by page, and lets the user select
 * and delete entries. loadHistories requests the page held in the page field; its callback sets
 * hasMore and passes the items to showHistories, which replaces the list on page 1 and appends
 * otherwise. Pulling down, resuming or a finished deletion resets page to 1, and reaching the last
 * row advances it. The delete button toggles an edit mode in which refresh and paging are
 * suspended, the back button becomes a select-all toggle and the footer's button deletes the
 * selection one request at a time.
 */
package com.evtelio.bike.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evtelio.bike.constants.ApiUrls;
import com.evtelio.bike.constants.AppConstants;
import com.evtelio.bike.adapter.ItemHistoryListAdapter;
import com.evtelio.bike.base.BaseActivity;
import com.evtelio.bike.network.CoreNetRequest;
import com.evtelio.bike.network.RequestManager;
import com.evtelio.bike.network.Session;
import com.evtelio.bike.network.SessionCallback;
import com.evtelio.bike.pojo.BikeHistoryInfo;
import com.evtelio.bike.pojo.BikeHistoryRoot;
import com.evtelio.bike.pojo_https.ApiResponse;
import com.evtelio.bike.util.LogUtil;
import com.evtelio.bike.util.StatisticsUtils;
import com.evtelio.bike.util.ToastUtil;
import com.evtelio.bike.view.CustomDialog;
import com.evtelio.kupper.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HistoryListActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Pull-to-refresh list whose item click positions are shifted by one against adapter indexes,
	 * see the click listener in showHistories.
	 */
	private PullToRefreshListView listView;

	/**
	 * Empty-state view, inflated in initViews and attached as the list's empty view only when page
	 * 1 comes back empty.
	 */
	private View noHistoryView;
	
	private Button deleteButton,backButton,deleteSelectButton;
	
	/**
	 * True while the user is selecting rows for deletion; refresh and paging are suspended and the
	 * back button toggles select all.
	 */
	private boolean editMode;
	
	private LinearLayout footerLayout;


	private ItemHistoryListAdapter adapter;
	/**
	 * Items chosen for deletion, reassigned from adapter.getSelectedItems() in several places; its
	 * first entry is the one deleteHistory sends next.
	 */
	private List<BikeHistoryInfo>  selectedHistories;

	/**
	 * One-based page requested by loadHistories; set to 1 before every full reload, incremented
	 * for paging and stepped back when a later page fails.
	 */
	private int page = 1;

	/**
	 * Becomes false once a page comes back shorter than a full page, which stops onLastItemVisible
	 * from asking for more.
	 */
	private boolean hasMore = true;
	
	/**
	 * When true the next select-all press selects every item and the back button shows the
	 * select-all text; when false the press clears the selection. It is true at start and after
	 * the selection becomes empty, and false after every item is selected.
	 */
	private boolean allSelected = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		editMode = false;
		setContentView(R.layout.activity_history_list);
		initViews();
		selectedHistories=new ArrayList<>();
		listView = (PullToRefreshListView) findViewById(R.id.lv_history_info);
		// In edit mode a pull does not load anything; the refresh indicator is closed after 100
		// ms.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if(!editMode) {
					page = 1;
					loadHistories();
					LogUtil.log("onRefresh========");
				}else{
					listView.postDelayed(new Runnable() {
						@Override
						public void run() {
							listView.onRefreshComplete();
						}
					},100);

				}
			}

		});
		// The next page is requested only when hasMore holds and edit mode is off; otherwise just
		// the refresh indicator is closed.
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (hasMore && !editMode) {
					page++;
					loadHistories();
					LogUtil.log("PullToRefreshBase========");
				}else{
					listView.onRefreshComplete();
				}
			}
		});
		// First page request; the adapter is created when its reply reaches showHistories.
		loadHistories();
		StatisticsUtils.initAnalytics(this);
	}
	/**
	 * Binds header and footer views; the footer holding the delete-selection button stays hidden
	 * until edit mode is entered.
	 */
	private void initViews(){
		TextView title = (TextView) findViewById(R.id.tv_header_title);
		deleteButton = (Button) findViewById(R.id.btn_delete_history);
		footerLayout = (LinearLayout) findViewById(R.id.layout_footer_delete);
		backButton = (Button) findViewById(R.id.btn_back);
		deleteSelectButton = (Button) findViewById(R.id.btn_delete_select_history);
		deleteSelectButton.setOnClickListener(this);
		footerLayout.setVisibility( View.GONE);
		title.setText(R.string.history_ridehistory);
		noHistoryView = LayoutInflater.from(context).inflate(R.layout.view_no_ride_history, null);
	}
	/**
	 * Creates the adapter on the first reply, then replaces the items for page 1 or appends them
	 * for later pages; a null or empty later page changes nothing. An empty page 1 still goes to
	 * setItems so old rows go away, and the empty view is attached.
	 */
	private  void showHistories(List<BikeHistoryInfo> histories) {

		if (adapter == null) {
			adapter = new ItemHistoryListAdapter(context);
			// Checkbox changes update the select-all text; a tap on a row with an item opens the
			// detail screen under request code 4007.
			adapter.setListener(new ItemHistoryListAdapter.OnHistoryItemListener() {
				@Override
				public void onSelectionChanged() {
					refreshSelectState();
				}

				@Override
				public void onItemClick(BikeHistoryInfo item) {
					if(item!=null){
						HistoryInfoActivity.startForResult(HistoryListActivity.this,item,4007);
					}
				}
			});
			listView.setAdapter(adapter);

		}
		if (page == 1) {

			if (histories != null && histories.size() > 0) {
				adapter.setItems(histories);
				noHistoryView.setVisibility(View.GONE);
			} else {
				adapter.setItems(histories);
				noHistoryView.setVisibility(View.VISIBLE);
				listView.setEmptyView(noHistoryView);
			}

		} else {
			if (histories != null && histories.size() > 0) {
				adapter.addItems(histories);
			}
		}
		// Set again on every call, replacing the previous listener. Position 1 maps to adapter
		// index 0 because the list counts a header row first.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BikeHistoryInfo historyinfo = adapter.getHistoryItem(position-1);
				HistoryInfoActivity.startForResult(HistoryListActivity.this,historyinfo,4007);
			}
		});
	}

	
	/**
	 * Shows the loading indicator and sends a GET for the current page, newest first. Parameters
	 * are read while the request is built, so page must be set before the call. The callback hides
	 * the indicator, updates hasMore and the list or shows a toast, and ends the refresh indicator
	 * in every case.
	 */
	private void loadHistories() {
		showLoading();
		CoreNetRequest request = new CoreNetRequest(ApiUrls.RIDE_HISTORIES_URL, new SessionCallback() {
			@Override
			public void onSession(Session session) {
				hideLoading();
				if (LogUtil.isSuccess(session)) {
					BikeHistoryRoot historyRoot = (BikeHistoryRoot) session.getResponse().getData();
					LogUtil.log("historyRoot"+historyRoot);
					// hasMore is set back to true only when a full page arrived, as many items as the
					// per_page value below. A shorter page stops paging.
					hasMore = false;
					if (historyRoot != null
							&& historyRoot.getHistories() != null
							&& historyRoot.getHistories().size() > 0) {
						for (BikeHistoryInfo item : historyRoot.getHistories()) {
							// Each item's calculteModel runs before the items reach the adapter.
							item.calculteModel();
						}
						if(historyRoot.getHistories().size()==AppConstants.PAGE_SIZE_DEFAULT)
						{
							hasMore=true;
						}
					}
					// A null root passes null, which on page 1 shows the empty view.
					showHistories(historyRoot == null ? null : historyRoot.getHistories());
				} else {
					// A page that failed is asked for again on the next scroll.
					if (page > 1) {
						page--;
					}
					// Prefers the server's message and falls back to a generic connection error
					// when the session, response or message is missing.
					if (session != null && session.getResponse() != null && !TextUtils.isEmpty(session.getResponse().getMessage())) {
						ToastUtil.showToast(context, session.getResponse().getMessage());
					} else {
						ToastUtil.showToast(context, R.string.network_connect_fail);
					}
				}
				listView.onRefreshComplete();
			}
		});
		request.setMothed("get");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("page", page);
		params.put("per_page", AppConstants.PAGE_SIZE_DEFAULT);
		params.put("order", "timenew");
		request.setParams(params);
		RequestManager.getInstance().execute(request, new TypeToken<BikeHistoryRoot>() {
		}.getType());
	}
	
	/**
	 * Sends a DELETE for one history by id. On success the item leaves the adapter and the caller
	 * gets RESULT_OK; while selectedHistories has entries its first one is deleted next, so
	 * deletions run one request at a time, and once it is empty page 1 is reloaded. A failure
	 * shows the error and ends the chain without a reload.
	 */
	private void deleteHistory(final BikeHistoryInfo historyInfo){
		CoreNetRequest request = new CoreNetRequest( String.format("%s?history_id=%s", ApiUrls.DELETE_RIDE_HISTORY_URL,historyInfo.getId()), new SessionCallback() {
			@Override
			public void onSession(Session session) {
				hideLoading();
				if (LogUtil.isSuccess(session)) {
					setResult(RESULT_OK);
					adapter.removeItem(historyInfo);
					if(selectedHistories!=null&&selectedHistories.size()>0){
						BikeHistoryInfo next=selectedHistories.get(0);
						deleteHistory(next);
					}else{
						hideLoading();
						page = 1;
						loadHistories();
					}

				} else {
					LogUtil.showError(context, session);
				}
			}
		});
		request.setMothed("delete");
		RequestManager.getInstance().execute(request, new TypeToken<ApiResponse>(){}.getType());
	}

	/**
	 * The three id checks are separate ifs, but the ids differ, so at most one of them acts per
	 * click.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id==R.id.btn_back){
			if(editMode){
				toggleSelectAll();
			}else {
				finish();
			}
		}
		// Nothing can be selected or deleted before a page has loaded.
		if (id==R.id.btn_delete_select_history && adapter != null) {
			// Takes a fresh selection from the adapter; an empty selection opens no dialog.
			selectedHistories = adapter.getSelectedItems();
			if(selectedHistories!=null&&selectedHistories.size()>0){
				showDeleteDialog();
			}
		}
		if (id==R.id.btn_delete_history && adapter != null) {
			// Entering edit mode shows the footer, turns the delete button into a cancel label,
			// shows the select-all text and disables pull-to-refresh; leaving it restores both
			// button icons and clears their texts.
			editMode = !editMode;
			refreshSelectState();
			adapter.setSelectionMode(editMode);
			if(editMode){
				footerLayout.setVisibility(View.VISIBLE);
				deleteButton.setText(R.string.bicycle_cancel);
				deleteButton.setPadding(5,5,5,5);
				deleteButton.setBackgroundColor(getResources().getColor(R.color.transparent));
				updateSelectAllText();
				backButton.setBackgroundColor(getResources().getColor(R.color.transparent));
				listView.setPullToRefreshEnabled(false);

			}else{
				listView.setPullToRefreshEnabled(true);
				footerLayout.setVisibility( View.GONE);
				deleteButton.setText("");
				deleteButton.setPadding(0,0,0,0);
				deleteButton.setBackgroundResource(R.drawable.delete_dark);
				backButton.setText("");
				backButton.setBackgroundResource(R.drawable.back_white_click);
			}
		}
	}


	/**
	 * The text names the next action: select all while allSelected is true, cancel all otherwise.
	 */
	private void updateSelectAllText(){
        if(allSelected){
			backButton.setText(R.string.history_all_select);
        }else{
			backButton.setText(R.string.history_cancle_all_select);
        }
	}
	
    /**
     * Syncs allSelected with the adapter's selection. Example with 5 items: 5 selected sets it
     * false, 0 selected sets it true, 3 selected leaves it as it was. With no items nothing
     * changes.
     */
    private void refreshSelectState(){
    	selectedHistories = adapter.getSelectedItems();
    	if(adapter.items!=null&&adapter.items.size()>0){
    		if(selectedHistories!=null&&selectedHistories.size()==adapter.items.size()){
    			allSelected=false;
    			updateSelectAllText();
    		}
    		if(selectedHistories==null||selectedHistories.size()==0){
    			allSelected=true;
    			updateSelectAllText();
    		}
    	}
    }
	
	/**
	 * When allSelected is true, each item not yet selected is added to both the local list and the
	 * adapter's selection, then the list redraws; otherwise the adapter's selection is cleared and
	 * read back. The flag flips in both branches, even for an empty list.
	 */
	private void toggleSelectAll(){
		if(allSelected){
			selectedHistories = adapter.getSelectedItems();
			if(adapter.items!=null&&adapter.items.size()>0){
				for (BikeHistoryInfo historyInfo : adapter.items) {
					if(!selectedHistories.contains(historyInfo)){
						selectedHistories.add(historyInfo);
						adapter.addSelectedItem(historyInfo);
					}
				}
				adapter.notifyDataSetChanged();	
			}
		} else {
			adapter.clearSelectedItems();
			selectedHistories = adapter.getSelectedItems();
			adapter.notifyDataSetChanged();	
		}
		allSelected = !allSelected;
		updateSelectAllText();
	}
	
	/**
	 * Confirming reads the selection again and, under the loading indicator, starts the delete
	 * chain from its first item; cancelling only dismisses the dialog.
	 */
	private void showDeleteDialog(){
		CustomDialog dialog=new CustomDialog(context);
		CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(context);
		builder.setMessage(R.string.history_deleteridehistory);
		builder.setPositiveButton(R.string.etfragment_btn_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialoginterface, int position) {
						dialoginterface.dismiss();
						selectedHistories = adapter.getSelectedItems();
						if(selectedHistories!=null&&selectedHistories.size()>0){
							showLoading();
							BikeHistoryInfo item=selectedHistories.get(0);
							deleteHistory(item);
						}
					}
				});

		builder.setNegativeButton(R.string.etfragment_btn_no,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 4007 is the request code used when an item opens HistoryInfoActivity. A RESULT_OK from
		// that screen reloads the list from page 1 and passes RESULT_OK on to this screen's caller.
		if (4007 == requestCode
				&& resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			page = 1;
			loadHistories();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		StatisticsUtils.onResume(this);
		try {
			// The list reloads from page 1 on every resume. Exceptions from starting the request
			// are only logged.
			page = 1;
			loadHistories();
		}catch (Exception e) {
			LogUtil.log(e.getLocalizedMessage());
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		StatisticsUtils.onPause(this);
	}

	/**
	 * Every touch is passed to StatisticsUtils before normal dispatch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		StatisticsUtils.dispatchTouchEvent(this, ev);
		return super.dispatchTouchEvent(ev);
	}
}
