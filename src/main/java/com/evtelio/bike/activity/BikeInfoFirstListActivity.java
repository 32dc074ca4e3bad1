/*
 * Shows the first level of bike parameter groups for the current bike. onCreate reads the car
 * number from AppParams and sends it as bike_id in a GET request to the bike models endpoint. The
 * callback hides the loading indicator, then either fills the ListView through showBikeModelList
 * and tints it by row count, or shows a toast. Tapping a data row starts
 * BikeInfoSecendListActivity with the row's id and title as extras, and that screen uses them to
 * load the next level.
 */
package com.evtelio.bike.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.evtelio.bike.constants.ApiUrls;
import com.evtelio.bike.adapter.ItemBikeModelFirstListAdapter;
import com.evtelio.bike.base.BaseActivity;
import com.evtelio.bike.network.CoreNetRequest;
import com.evtelio.bike.network.Session;
import com.evtelio.bike.network.RequestManager;
import com.evtelio.bike.network.SessionCallback;
import com.evtelio.bike.pojo.AppParams;
import com.evtelio.bike.pojo.BikeModel;
import com.evtelio.bike.pojo.BikeModelItem;
import com.evtelio.bike.util.LogUtil;
import com.evtelio.bike.util.StatisticsUtils;
import com.evtelio.bike.util.ToastUtil;
import com.evtelio.kupper.R;

import java.util.List;

public class BikeInfoFirstListActivity extends BaseActivity implements View.OnClickListener {

    private ListView listView;

    /**
     * Created on the first successful load and reused afterwards. Until then it is null and the
     * list shows nothing.
     */
    private ItemBikeModelFirstListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bikeinfo_first_list);


        initViews();
        // The catch covers a null car info from AppParams: getCarNumber() then throws, no request
        // is sent, and the screen stays empty apart from its title.
        try {
            String carName = AppParams.getInstance().getCarInfo().getCarNumber();
            // A null or empty car number also skips the request.
            if(!TextUtils.isEmpty(carName))
                loadBikeModels(carName);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        StatisticsUtils.initAnalytics(this);
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.lv_bike_info);
        TextView headerTitle = (TextView)findViewById(R.id.tv_header_title);
        headerTitle.setText(R.string.bicycle_bikeparam);
    }

    private void showBikeModelList(BikeModel bikeModel, List<BikeModelItem> bikeModelContents) {
        // Returns without touching the list when the model or its rows are null or empty, so an
        // empty response adds no header.
        if (bikeModel == null || bikeModelContents == null || bikeModelContents.size() < 1)
            return;

        View headerView = LayoutInflater.from(this).inflate(R.layout.item_bike_model_first_list_view, null);
        TextView titleText = (TextView) headerView.findViewById(R.id.tv_title);
        // Without car info the header title keeps the text from the inflated layout.
        if (AppParams.getInstance().getCarInfo() != null)
            titleText.setText(AppParams.getInstance().getCarInfo().getName());
        ImageView indicatorImageView = (ImageView) headerView.findViewById(R.id.tv_arrow);
        indicatorImageView.setVisibility(View.GONE);
        // Each call adds one more header. On the first call the header is added before setAdapter,
        // which is the order older ListView versions require.
        listView.addHeaderView(headerView);

        if (adapter == null) {
            adapter = new ItemBikeModelFirstListAdapter(context);

            listView.setAdapter(adapter);
        }
        adapter.setItems(bikeModelContents);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtil.log("onItemClick ---> position :" + position + " / lv_bike_info.getHeaderViewsCount() :" + listView.getHeaderViewsCount());

                // ListView positions count header rows first. With the one header added above,
                // tapping the header gives position 0 and itemPos -1, which is ignored. Tapping
                // position 3 opens adapter item 2.
                int itemPos = position - listView.getHeaderViewsCount();
                if (itemPos >= 0) {
                    BikeModelItem currentItem = adapter.getModelItem(itemPos);
                    if (currentItem != null) {

                        LogUtil.log("Bike info first click :" + currentItem.title);
                        // The extra keys model_id and model_title must match the keys
                        // BikeInfoSecendListActivity reads in its onCreate.
                        Intent intent = new Intent(BikeInfoFirstListActivity.this,BikeInfoSecendListActivity.class);
                        intent.putExtra("model_id",currentItem.id);
                        intent.putExtra("model_title",currentItem.title);
                        startActivity(intent);
                    }
                }
            }


        });
    }

    /**
     * 获取自行车的参数
     *
     * @param bikeId
     */
    private void loadBikeModels(String bikeId) {
        // The indicator shown here is hidden at the top of the callback, on success and on failure
        // alike.
        showLoading();
        CoreNetRequest request = new CoreNetRequest(ApiUrls.BIKE_MODELS_URL, new SessionCallback() {
            @Override
            public void onSession(Session session) {
                hideLoading();
                if (LogUtil.isSuccess(session)) {
                    // The cast holds because execute() below is given a TypeToken for BikeModel.
                    BikeModel bikeModels = (BikeModel) session.getResponse().getData();
                    if(bikeModels!=null&&bikeModels.content!=null&&bikeModels.content.size()>0){
                        showBikeModelList(bikeModels, bikeModels.content);
                        updateRowBackground(bikeModels.content.size());
                    }
                } else{
                    // Prefers the server's own message. With no session, no response or an empty
                    // message, it falls back to the generic network failure text.
                    if(session != null && session.getResponse() != null
                            &&! TextUtils.isEmpty(session.getResponse().getMessage())) {
                        ToastUtil.showToast(context, session.getResponse().getMessage());
                    } else {
                        ToastUtil.showToast(context, R.string.network_connect_fail);
                    }
                }
            }
        });
        // Sends bike_id as a parameter of a GET request.
        request.setMothed("get");
        request.put("bike_id", bikeId);
        RequestManager.getInstance().execute(request, new TypeToken<BikeModel>() {
        }.getType());
    }

    /**
     * Picks the list background from the parity of the row count: 5 rows give grey and 4 give
     * black. BikeInfoSecendListActivity uses the opposite mapping.
     */
    private void updateRowBackground(int pageSize) {
        if (pageSize % 2 != 0) {
            listView.setBackgroundColor(getResources()
                    .getColor(R.color.kupper_bike_page_background_grey));
        } else {
            listView.setBackgroundColor(getResources()
                    .getColor(R.color.kupper_bike_page_background_black));
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button id is handled, and it closes this screen.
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
        // Every touch is reported to analytics first, and the default dispatch result is returned
        // unchanged.
        StatisticsUtils.dispatchTouchEvent(this, ev);
        return super.dispatchTouchEvent(ev);
    }

}
