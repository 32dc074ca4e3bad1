/*
 * Shows the user's profile header and a paged grid of ride histories. onCreateView inflates the
 * layout, binds the grid, builds the header and an empty-history footer, then sends the user-info
 * and page-1 history requests; each answer arrives in a SessionCallback that updates the views.
 * Paging is driven by the shared fields page and hasMorePages: stopping a scroll near the bottom
 * advances page and requests it, and the history callback decides from the page size whether more
 * pages exist. Returning from settings, the history list or a history detail with RESULT_OK, or
 * calling refresh, goes back to page 1 and reloads.
 */
package com.evtelio.bike.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.gson.reflect.TypeToken;
import com.evtelio.bike.activity.HistoryInfoActivity;
import com.evtelio.bike.activity.HistoryListActivity;
import com.evtelio.bike.activity.SettingActivity;
import com.evtelio.bike.adapter.HistoryImageAdapter;
import com.evtelio.bike.base.BaseFragment;
import com.evtelio.bike.constants.ApiUrls;
import com.evtelio.bike.constants.AppConstants;
import com.evtelio.bike.image.ImageDisplayHelper;
import com.evtelio.bike.network.CoreNetRequest;
import com.evtelio.bike.network.RequestManager;
import com.evtelio.bike.network.Session;
import com.evtelio.bike.network.SessionCallback;
import com.evtelio.bike.pojo.AppParams;
import com.evtelio.bike.pojo.BikeHistoryInfo;
import com.evtelio.bike.pojo.BikeHistoryRoot;
import com.evtelio.bike.pojo.User;
import com.evtelio.bike.util.LogUtil;
import com.evtelio.bike.util.ToastUtil;
import com.evtelio.bike.view.CircleImageView;
import com.evtelio.kupper.R;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.HashMap;
import java.util.List;

public class MeFragment extends BaseFragment {
	
	private Context context;

	private HistoryImageAdapter historyAdapter;

	private User user;

	private TextView nicknameView;

	private CircleImageView avatarView;

	private TextView signatureView;

	@Bind(R.id.grid_history)
	GridViewWithHeaderAndFooter historyGridView;

	private View rootView;

	/**
	 * 1-based page last requested; sent as the "page" parameter and read by showHistory to choose
	 * between replacing and appending, so it must match the page whose answer is being shown.
	 */
	private int page = 1;

	/**
	 * isNearBottom is written by onScroll and read when scrolling stops; hasMorePages also serves
	 * as a guard against overlapping page requests.
	 */
	private boolean isNearBottom = false, hasMorePages = true;

	View noHistoryView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_me, null);
		ButterKnife.bind(this, rootView);
		initHeader(rootView);
		// Only the user-info callback calls hideLoading, so the indicator stays until that request
		// answers.
		showLoading();
		loadUserInfo();
		loadHistory();
		return rootView;
	}

	private void initHeader(View rootView) {
		View headerView = LayoutInflater.from(context).inflate(R.layout.view_me_header, null);
		// The setting button, back button and title live in rootView, while the avatar, signature
		// and ride-history button live in the separately inflated header, so each must be looked
		// up in its own view.
		rootView.findViewById(R.id.btn_setting).setOnClickListener(this);
		rootView.findViewById(R.id.btn_back).setVisibility(View.INVISIBLE);
		nicknameView = (TextView) rootView.findViewById(R.id.tv_header_title);
		avatarView = (CircleImageView) headerView.findViewById(R.id.img_user_profile);
		avatarView.setOnClickListener(this);
		signatureView = (TextView) headerView.findViewById(R.id.text_user_profile);
		headerView.findViewById(R.id.layout_btn_ride_history).setOnClickListener(this);

		noHistoryView = LayoutInflater.from(context).inflate(R.layout.view_no_ride_history, null);
		// The adapter is attached later, in showHistory.
		historyGridView.addHeaderView(headerView);
		historyGridView.addFooterView(noHistoryView);
		historyGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE && isNearBottom) {
					LogUtil.log("加载更多＝＝＝＝＝＝");
					if (hasMorePages) {
						// No further page is asked for until this one is answered.
						hasMorePages = false;
						page++;
						loadHistory();
					}
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Example: 20 items in total with the first visible at 15 and 4 visible gives 19
				// >= 19, so the flag is set one item before the end.
				isNearBottom = (totalItemCount > 0)
						&& (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
			}
		});
	}
	private void updateUserInfo() {
		nicknameView.setText(user.getNickname());
		if (user.getSignature() != null) {
			signatureView.setText(user.getSignature());
		} else {
			signatureView.setText(R.string.set_freedom);
		}
		// The server's default avatar path is shown as the bundled icon; any other path goes
		// through displayPath, which adds the host.
		if (user.getProfile_image_url().equals("/img/admin/avatar.png")) {
			LogUtil.log("----------默认头像-----------");
			avatarView.setImageDrawable(getResources().getDrawable(R.drawable.kupper_icon));
		} else {
			ImageDisplayHelper.displayPath(user.getProfile_image_url(), avatarView);
		}
	}

	private void showHistory(List<BikeHistoryInfo> histories) {
		if (historyAdapter == null) {
			historyAdapter = new HistoryImageAdapter(context);
			historyGridView.setAdapter(historyAdapter);
		}
		// An empty page 1 empties the grid and shows the "no history" footer; null (no answer)
		// leaves the items and the footer as they are. An empty later page leaves the current list unchanged.
		if (histories != null && histories.size() > 0) {
			if (page == 1) {
				historyAdapter.setItems(histories);
			} else {
				historyAdapter.addItems(histories);
			}
			noHistoryView.setVisibility(View.GONE);
		} else if (page == 1) {
			if (histories != null) {
				historyAdapter.setItems(histories);
				noHistoryView.setVisibility(View.VISIBLE);
			}
		}
		historyAdapter.notifyDataSetChanged();
		// The click listener is set again on each call; the position check keeps getHistoryItem
		// inside the adapter's item count.
		historyGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < historyAdapter.getCount()) {
					BikeHistoryInfo history = historyAdapter.getHistoryItem(position);
					if (history != null) {
                        // 4007 is the request code onActivityResult checks to reload after this
                        // detail screen.
                        HistoryInfoActivity.startForResultFromFragment(MeFragment.this, history, 4007);
					}
				}
			}
		});
	}
	private void loadUserInfo() {
		CoreNetRequest request = new CoreNetRequest(ApiUrls.USER_INFO_URL, new SessionCallback() {
			@Override
			public void onSession(Session session) {
				hideLoading();
				if (LogUtil.isSuccess(session)) {
					User tempUser = (User) session.getResponse().getData();
					// The user is stored in the AppParams singleton and then read back from it for
					// the header.
					AppParams.getInstance().setUser(tempUser);
					user = AppParams.getInstance().getUser();
					updateUserInfo();
					// With null no items change; this only ensures the adapter exists and is
					// notified.
					showHistory(null);
				} else if (session != null && session.getResponse() != null
						&& !TextUtils.isEmpty(session.getResponse().getMessage())) {
					ToastUtil.showToast(context, session.getResponse().getMessage());
				} else {
					ToastUtil.showToast(context, R.string.network_connect_fail);
				}
			}
		});
		request.setMothed("get");
		RequestManager.getInstance().execute(request, new TypeToken<User>() {
		}.getType());
	}

	private void loadHistory() {
		CoreNetRequest request = new CoreNetRequest(ApiUrls.RIDE_HISTORIES_URL, new SessionCallback() {
			@Override
			public void onSession(Session session) {
				// Called with null first so the adapter exists even when the request failed.
				showHistory(null);
				// A page that failed is asked for again on the next scroll.
				if (!LogUtil.isSuccess(session) && page > 1) {
					// Example: page 3 fails, page falls back to 2 and hasMorePages returns to
					// true, so the next stop at the bottom asks for page 3 again.
					page--;
					hasMorePages = true;
				}
				if (LogUtil.isSuccess(session)) {
					BikeHistoryRoot historyRoot = (BikeHistoryRoot) session.getResponse().getData();
					LogUtil.log("historyRoot" + historyRoot);

					// Paging continues only after a page of exactly PAGE_SIZE_DEFAULT items; a
					// shorter page ends it. If the last page is exactly full, one more request
					// returns an empty page, which leaves the list unchanged and stops paging.
					hasMorePages = false;
					if (historyRoot != null && historyRoot.getHistories() != null) {
						showHistory(historyRoot.getHistories());

						if (historyRoot.getHistories() != null
								&& historyRoot.getHistories().size() == AppConstants.PAGE_SIZE_DEFAULT) {
							hasMorePages = true;

						}
					}
				} else if (session != null && session.getResponse() != null
						&& !TextUtils.isEmpty(session.getResponse().getMessage())) {
					ToastUtil.showToast(context, session.getResponse().getMessage());
				} else {
					ToastUtil.showToast(context, R.string.network_connect_fail);
				}
			}
		});
		request.setMothed("get");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("page", page);
		// Must match the page size checked above, or paging stops early or never.
		params.put("per_page", AppConstants.PAGE_SIZE_DEFAULT);
		params.put("order", "timenew");
		request.setParams(params);
		RequestManager.getInstance().execute(request, new TypeToken<BikeHistoryRoot>() {
		}.getType());
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		// Both the setting button and the avatar open settings under request code 4000.
		if (viewId == R.id.btn_setting || viewId == R.id.img_user_profile) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), SettingActivity.class);
			startActivityForResult(intent, 4000);
		}
		if (viewId == R.id.layout_btn_ride_history) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), HistoryListActivity.class);
			startActivityForResult(intent, 4006);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK triggers a reload, which starts again from page 1.
		if (resultCode == Activity.RESULT_OK) {
			// The reset comes before any reload, so the reply replaces the grid's items instead of
			// being appended to them.
			page = 1;
		}
		if (requestCode == 4006 
				&& resultCode == Activity.RESULT_OK) {
			loadHistory();
		} 
		if (requestCode == 4000 
				&& resultCode == Activity.RESULT_OK) {
			// Settings can change the profile, so both the user info and the history are reloaded.
			loadUserInfo();
			loadHistory();
		}
		if (requestCode == 4007 
				&& resultCode == Activity.RESULT_OK) {
			loadHistory();
		}
	}
	
	/** 刷新数据  */
	public void refresh() {
		// Same reload as returning from settings, but without showing the loading indicator.
		page = 1;
		loadUserInfo();
		loadHistory();
	}
	@Override
	public void onResume() {
		super.onResume();
	}

}
