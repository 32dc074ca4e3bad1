/*
 * Shows the second level of bike parameters for one model chosen on the first list. onCreate reads
 * model_id (default -1) and model_title from the launching intent and puts the title in the
 * header. When both the car number and a model id are present, it sends a GET to the model show
 * endpoint with bike_id and model_id. A successful response fills the ListView through the adapter
 * and tints the list by row count, while failures go to LogUtil.showError. Row taps only write a
 * log line.
 */
package com.evtelio.bike.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.evtelio.bike.constants.ApiUrls;
import com.evtelio.bike.adapter.ItemBikeModelSecendListAdapter;
import com.evtelio.bike.base.BaseActivity;
import com.evtelio.bike.network.CoreNetRequest;
import com.evtelio.bike.network.Session;
import com.evtelio.bike.network.RequestManager;
import com.evtelio.bike.network.SessionCallback;
import com.evtelio.bike.pojo.AppParams;
import com.evtelio.bike.pojo.BikeModelContent;
import com.evtelio.bike.pojo.BikeModelContentItem;
import com.evtelio.bike.util.LogUtil;
import com.evtelio.bike.util.StatisticsUtils;
import com.evtelio.bike.util.ToastUtil;
import com.evtelio.kupper.R;

import java.util.List;

public class BikeInfoSecendListActivity extends BaseActivity implements View.OnClickListener {

    private ListView listView;

    /**
     * Holds -1 when the launching intent carried no model_id extra, and that value blocks the
     * request in onCreate.
     */
    private int modelId;
    private String modelTitle;
    private ItemBikeModelSecendListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bikeinfo_secend_list);

        modelId = getIntent().getIntExtra("model_id", -1);
        // Read before initViews, which needs modelTitle for the header.
        modelTitle = getIntent().getStringExtra("model_title");
        initViews();
        // A null car info from AppParams makes getCarNumber() throw. The catch then leaves the
        // screen without data.
        try {
            String carName = AppParams.getInstance().getCarInfo().getCarNumber();
            if(!TextUtils.isEmpty(carName) && modelId != -1) {
                loadModelContents(carName,modelId);
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        StatisticsUtils.initAnalytics(this);
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.lv_bike_info);
        // Without a title the header keeps the text defined by the layout.
        if(!TextUtils.isEmpty(modelTitle)) {
            TextView headerTitle = (TextView) findViewById(R.id.tv_header_title);
            headerTitle.setText(modelTitle);
        }
    }

    /**
     * No header view is added on this screen, so getHeaderViewsCount() is 0 and a row's position
     * equals its adapter index.
     */
    private void showModelContentList(BikeModelContent bikeModelContent, List<BikeModelContentItem> bikeModelContents) {
        if (bikeModelContent == null || bikeModelContents == null || bikeModelContents.size() < 1)
            return;

        // The adapter is created once, and later loads only replace its items.
        if (adapter == null) {
            adapter = new ItemBikeModelSecendListAdapter(context);

            listView.setAdapter(adapter);
        }
        adapter.setItems(bikeModelContents);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtil.log("onItemClick ---> position :" + position + " / lv_bike_info.getHeaderViewsCount() :" + listView.getHeaderViewsCount());

                int itemPos = position - listView.getHeaderViewsCount();
                // Negative indices are skipped. A selected item is only logged and no screen is
                // opened.
                if (itemPos >= 0) {
                    BikeModelContentItem currentItem = adapter.getModelItem(itemPos);
                    if (currentItem != null) {
                        LogUtil.log("Bike info first click :" + currentItem.title);
                    }
                }
            }


        });
    }

    /**
     * 获取自行车的参数
     *
     * @param bikeId
     * @param modelId
     */
    private void loadModelContents(String bikeId,int modelId) {
        showLoading();
        CoreNetRequest request = new CoreNetRequest(ApiUrls.BIKE_MODEL_SHOW_URL, new SessionCallback() {
            @Override
            public void onSession(Session session) {
                // Runs first on both outcomes, so the indicator from showLoading() does not stay
                // up after a response.
                hideLoading();
                if (LogUtil.isSuccess(session)) {
                    // The cast relies on the TypeToken for BikeModelContent passed to execute()
                    // below.
                    BikeModelContent bikeModelContent = (BikeModelContent) session.getResponse().getData();
                    // An empty content list leaves the list untouched and its background
                    // unchanged.
                    if(bikeModelContent!=null&&bikeModelContent.content!=null&&bikeModelContent.content.size()>0){
                        showModelContentList(bikeModelContent, bikeModelContent.content);
                        updateRowBackground(bikeModelContent.content.size());
                    }
                } else{
                    LogUtil.showError(context, session);
                }
            }
        });
        request.setMothed("get");
        request.put("bike_id", bikeId);
        // modelId has already been checked against -1 in onCreate before this method is reached.
        request.put("model_id", modelId);
        RequestManager.getInstance().execute(request, new TypeToken<BikeModelContent>() {
        }.getType());
    }

    /**
     * Even row counts give grey and odd counts give black, the reverse of
     * BikeInfoFirstListActivity. For example, 4 rows are grey here but black there.
     */
    private void updateRowBackground(int pageSize) {
        if (pageSize % 2 == 0) {
            listView.setBackgroundColor(getResources()
                    .getColor(R.color.kupper_bike_page_background_grey));
        } else {
            listView.setBackgroundColor(getResources()
                    .getColor(R.color.kupper_bike_page_background_black));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatisticsUtils.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        StatisticsUtils.onPause(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches go to analytics before normal dispatch, and the dispatch result is returned as
        // is.
        StatisticsUtils.dispatchTouchEvent(this, ev);
        return super.dispatchTouchEvent(ev);
    }

}
