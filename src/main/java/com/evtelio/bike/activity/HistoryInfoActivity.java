/*
 * Shows one ride record as a distance, time, square picture, route drawing and an 80-character
 * note, in two modes chosen by historyId. Launched with a BikeHistoryInfo whose id is positive, it
 * fetches the full record from the server, shows the detail header and footer, uploads a newly
 * cropped picture at once and saves edited fields through finish(). Launched with a
 * BikeHistoryDetailInfo, it shows that record directly, copies its bundled picture into a cache
 * file and sends everything as a new ride when the save button is pressed. Picture choice runs
 * camera or gallery, then crop, through request codes 200, 201 and 202, and sharing captures the
 * content layout as a bitmap.
 */
package com.evtelio.bike.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.evtelio.bike.constants.ApiUrls;
import com.evtelio.bike.constants.DateFormats;
import com.evtelio.bike.base.BaseActivity;
import com.evtelio.bike.base.BaseDialogFragment;
import com.evtelio.bike.customview.RoutePathView;
import com.evtelio.bike.image.ImageDisplayHelper;
import com.evtelio.bike.fragment.dialog.ShareDialog;
import com.evtelio.bike.fragment.dialog.SingleChoiceDialog;
import com.evtelio.bike.network.CoreNetRequest;
import com.evtelio.bike.network.RequestManager;
import com.evtelio.bike.network.Session;
import com.evtelio.bike.network.SessionCallback;
import com.evtelio.bike.pojo.AppParams;
import com.evtelio.bike.pojo.BikeHistoryDetailInfo;
import com.evtelio.bike.pojo.BikeHistoryInfo;
import com.evtelio.bike.pojo.ShareModel;
import com.evtelio.bike.pojo.SingleChoiceEntity;
import com.evtelio.bike.pojo_https.ApiResponse;
import com.evtelio.bike.util.FileUtil;
import com.evtelio.bike.util.ImageUploader;
import com.evtelio.bike.util.ImageUtils;
import com.evtelio.bike.util.LogUtil;
import com.evtelio.bike.util.ScreenUtils;
import com.evtelio.bike.util.ShareUtils;
import com.evtelio.bike.util.StatisticsUtils;
import com.evtelio.bike.util.ToastUtil;
import com.evtelio.bike.view.CustomDialog;
import com.evtelio.kupper.R;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 历史骑行详细信息
 */
public class HistoryInfoActivity extends BaseActivity implements View.OnClickListener, BaseDialogFragment.OnActionListener{
    private static final String TAG = "HistoryInfoActivity";
    /**
     * Intent extra keys; onCreate checks the summary key first and reads the detail key only when
     * no summary is present.
     */
    public static final String HISTORY_INFO_KEY_NAME = "HISTORY_INFO_KEY";
    public static final String HISTORY_DETAIL_INFO_KEY_NAME = "HISTORY_DETAIL_INFO_KEY";

    /**
     * Kept so showPhotoChooser can skip opening a second chooser while this one is still visible.
     */
    private SingleChoiceDialog photoDialog;

    private EditText editText;
    private RoutePathView routePathView;
    /**
     * Record being shown and edited; the text watcher and the picture flow write to it, and the
     * save, upload, update and delete requests read their fields from it, so those paths assume it
     * is non-null.
     */
    private BikeHistoryDetailInfo detailInfo;
    private ImageView pictureView;
    private TextView distanceText;
    private TextView timeText;
    private TextView wordCountText;

    /**
     * Working image file in the cache directory: filled from the bundled asset or by the crop
     * step, uploaded from, and deleted and set to null after a successful upload so the next crop
     * creates a fresh timestamped file.
     */
    private File cacheFile;

    private RelativeLayout submitHeader;
    private RelativeLayout detailFooter;
    private LinearLayout submitFooter;
    private View header;
    private LinearLayout contentLayout;

    /**
     * Positive only when launched with a summary whose id is positive; it selects existing-record
     * mode (header and detail footer, immediate picture upload, save on finish) over submit mode.
     */
    private int historyId;
    /**
     * Set by the text watcher; finish() reads it to decide whether to save to the server before
     * closing, and the callbacks that close the screen clear it first so their finish call goes
     * through.
     */
    private boolean edited;

    /**
     * Opens the screen for an existing record; only the summary's id is used, and the full record
     * is then fetched by loadDetail.
     */
    public static void startWithInfo(Context context, BikeHistoryInfo info){
        Intent intent = new Intent();
        intent.putExtra(HISTORY_INFO_KEY_NAME, info);
        intent.setClass(context, HistoryInfoActivity.class);

        context.startActivity(intent);
    }

    public static void startWithDetailInfo(Context context, BikeHistoryDetailInfo info){
        Intent intent = new Intent();
        intent.putExtra(HISTORY_DETAIL_INFO_KEY_NAME, info);
        intent.setClass(context, HistoryInfoActivity.class);

        context.startActivity(intent);
    }

    /**
     * Same as startWithInfo but returns a result to the calling activity; the picture upload and
     * delete callbacks set RESULT_OK.
     */
    public static void startForResult(Activity context, BikeHistoryInfo info, int request){
        Intent intent = new Intent();
        intent.putExtra(HISTORY_INFO_KEY_NAME, info);
        intent.setClass(context, HistoryInfoActivity.class);

        context.startActivityForResult(intent, request);
    }

    /**
     * Fragment variant; the result is delivered to the fragment passed in.
     */
    public static void startForResultFromFragment(Fragment context, BikeHistoryInfo info, int request){
        Intent intent = new Intent();
        intent.putExtra(HISTORY_INFO_KEY_NAME, info);
        intent.setClass(context.getContext(), HistoryInfoActivity.class);

        context.startActivityForResult(intent, request);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //获取启动intent的参数
        BikeHistoryInfo historyInfo = (BikeHistoryInfo) getIntent().getSerializableExtra(HISTORY_INFO_KEY_NAME);
        // historyId stays 0 unless a summary is present, and detailInfo is read from the intent
        // only when it is absent; in existing-record mode detailInfo is filled later by
        // loadDetail.
        if (historyInfo != null){
            historyId = historyInfo.getId();
        }else{
            detailInfo = (BikeHistoryDetailInfo) getIntent().getSerializableExtra(HISTORY_DETAIL_INFO_KEY_NAME);
        }

        setContentView(R.layout.activity_history_info);

        // Runs after setContentView and before the branch below: showDetail writes into the views
        // looked up here, and the layout mode is chosen from the historyId set just above.
        initViews();

        //获取详细信息
        if (historyInfo != null){
            loadDetail();
        }else{
            // The asset copy needs detailInfo's picture name, so this branch relies on the detail
            // extra having been present.
            copyAssetToCache();
            showDetail(detailInfo);
         }
        StatisticsUtils.initAnalytics(this);
    }

    /**
     * Looks up the views, shows one header and footer pair according to historyId, and wires the
     * clicks, the square picture sizing, the cursor behaviour and the text watcher that keeps
     * detailInfo's ride text in step with the edit box.
     */
    private void initViews() {
        distanceText = (TextView) findViewById(R.id.tv_id_distance);
        timeText = (TextView) findViewById(R.id.tv_id_time);

        submitHeader = (RelativeLayout) findViewById(R.id.submit_header);
        submitFooter = (LinearLayout) findViewById(R.id.submit_footer);
        detailFooter = (RelativeLayout) findViewById(R.id.detail_footer);
        header = findViewById(R.id.header);
        contentLayout = (LinearLayout) findViewById(R.id.layout_content);
        findViewById(R.id.btn_submit_share_history).setOnClickListener(this);
        findViewById(R.id.btn_give_history).setOnClickListener(this);
        findViewById(R.id.btn_save_history).setOnClickListener(this);

        // Existing records show the header and detail footer; submit mode hides them and shows the
        // submit header and footer instead.
        if (historyId > 0){
            detailFooter.setVisibility(View.VISIBLE);
            header.setVisibility(View.VISIBLE);
            submitFooter.setVisibility(View.GONE);
            submitHeader.setVisibility(View.GONE);
        }else{
            detailFooter.setVisibility(View.GONE);
            header.setVisibility(View.GONE);
            submitFooter.setVisibility(View.VISIBLE);
            submitHeader.setVisibility(View.VISIBLE);
        }

        pictureView = (ImageView)findViewById(R.id.img_history_info);
        // Before each draw the picture's height is set to its measured width, keeping it square; a
        // width of 1080 px gives 1080 × 1080. Returning true lets the draw proceed, and the
        // listener stays registered, so this repeats on every frame.
        pictureView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                pictureView.getMeasuredHeight();
                int wdith = pictureView.getMeasuredWidth();

                ViewGroup.LayoutParams params = pictureView.getLayoutParams();
                params.width = wdith;
                params.height= wdith;
                pictureView.setLayoutParams(params);
                return true;

            }
        });
        wordCountText = (TextView) findViewById(R.id.left_text_number);
        pictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoChooser();
            }
        });
        findViewById(R.id.btn_delete_history).setOnClickListener(this);
        findViewById(R.id.btn_share_history).setOnClickListener(this);

        editText = (EditText) findViewById(R.id.edit_info_text);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The cursor stays hidden until the first touch; returning false from the touch listener
        // leaves the EditText to handle the touch itself, so focus and typing still work.
        editText.setCursorVisible(false);
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    editText.setCursorVisible(true);
                }
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Without a loaded record there is nothing to edit.
                if (detailInfo == null) {
                    return;
                }
                String string =s.toString();
                // Empty text skips the trimming below, so in submit mode detailInfo keeps its
                // previous ride text; in existing-record mode the step after this block still
                // copies the empty text across.
                if (!TextUtils.isEmpty(string)){

                    // A trailing newline removes every newline in the text, e.g. "ab\ncd\n"
                    // becomes "abcd"; setText re-enters this watcher with the cleaned string
                    // before this call continues.
                    if (string.endsWith("\n")){
                        string = string.replace("\n", "");
                        editText.setText(string);
                        ToastUtil.moveCursorToEnd(editText);
                    }
                    // The note is capped at 80 characters and the counter shows what is left: 50
                    // characters show 30. An 85-character paste is cut to its first 80, written
                    // back to the box (re-entering this watcher) and the counter set to 0.
                    if (string.length() <= 80) {
                        detailInfo.setRide_text(string);
                        wordCountText.setText(String.valueOf(80 - s.toString().length()));
                    } else {
                        detailInfo.setRide_text(string.substring(0, 80));
                        editText.setText(string.substring(0, 80));
                        wordCountText.setText("0");
                        ToastUtil.moveCursorToEnd(editText);
                    }
                }
                // For existing records the stored text is refreshed from the box itself, which
                // also covers the empty case skipped above.
                if (historyId > 0) {
                    detailInfo.setRide_text(editText.getText().toString());
                }
                // Every pass sets the flag, including the pass triggered when showDetail fills the
                // box, so finish() sees the record as edited from then on.
                edited = true;
            }
        });

        routePathView = (RoutePathView) findViewById(R.id.route_path_view);
    }

    private void copyAssetToCache() {
        // Reuses an existing cache file; otherwise a new timestamped path is made.
        if (cacheFile == null) {
            cacheFile = new File(createImagePath());
        }

        InputStream inputStream = getClass().getResourceAsStream(String.format("/assets/%s",
                detailInfo.getRide_pic().substring("assets://".length(), detailInfo.getRide_pic().length())));

        FileUtil.writeStreamToFile(inputStream, cacheFile);
    }

    /**
     * Fills the views from a record. The distance string is parsed as a float and printed with two
     * decimals, e.g. "3.5" becomes "3.50km". Picture paths starting with "/" go through
     * displayUrl, anything else through display. Setting the text also runs the text watcher, and
     * the route is redrawn from the record's point array with a 50 dp value converted to pixels.
     */
    private void showDetail(BikeHistoryDetailInfo info){
        distanceText.setText(String.format("%.2fkm", Float.valueOf(info.getRide_distance())));
        timeText.setText(info.getRideTime());
        if(info.getRide_pic().startsWith("/")) {
            ImageDisplayHelper.displayUrl(info.getRide_pic(), pictureView);
        }else{
            ImageDisplayHelper.display(detailInfo.getRide_pic(), pictureView);
        }
        editText.setText(info.getRide_text());
        ToastUtil.moveCursorToEnd(editText);

        routePathView.setPath(info.getPathArrayFromInfo(), ScreenUtils.dpToPx(context, 50));
        routePathView.invalidate();
    }

    /** 加载骑行历史的详细信息 */
    private void loadDetail(){
        // Fetches the full record by historyId with a GET; loading shows until the callback, which
        // on success stores the result in detailInfo, runs calculteModel on it and only then shows
        // it, and otherwise shows the session's error.
        showLoading();

        CoreNetRequest showRideHistoryRequest = new CoreNetRequest(ApiUrls.SHOW_RIDE_HISTORY_URL, new SessionCallback() {
            @Override
            public void onSession(Session session) {
                hideLoading();
                if(LogUtil.isSuccess(session)){
                    detailInfo = (BikeHistoryDetailInfo) session.getResponse().getData();
                    detailInfo.calculteModel();
                    showDetail(detailInfo);
                }else{
                    LogUtil.showError(context, session);
                }

            }
        });

        showRideHistoryRequest.setMothed("get");
        HashMap<String, Object> params = new HashMap<>();
        params.put("history_id", historyId);
        showRideHistoryRequest.setParams(params);

        // The TypeToken tells the request manager to parse the response data as
        // BikeHistoryDetailInfo, which the callback casts back.
        RequestManager.getInstance().execute(showRideHistoryRequest, new TypeToken<BikeHistoryDetailInfo>() {}.getType());
    }

    /**
     * Sends a newly cropped picture for an existing record at once, as a ride_pic file part to the
     * update URL together with the record's current fields, so the text and route go out again
     * with it.
     */
    private void uploadHistoryPicture(String filePath){
        showLoading();
        ImageUploader uploader = ImageUploader.getInstance();
        uploader.setUploadListener(new ImageUploader.UploadListener() {
            @Override
            public void onUploadInit(int responseCode) {

            }

            @Override
            public void onUploadProgress(int responseCode) {

            }

            @Override
            public void onUploadDone(int responseCode, String message) {
                hideLoading();
                // RESULT_OK is set whatever the response code, once the upload reports back.
                setResult(RESULT_OK);
                LogUtil.log("onUploadDone ----> responseCode" + responseCode + " / message :" + message);
                // Response code 1 counts as success: the cache file is deleted and cleared so a
                // later crop writes to a new file.
                if (responseCode == 1) {
                    if (cacheFile != null) {
                        cacheFile.delete();
                        cacheFile = null;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(message);
                        if (jsonObject.has("profile_image_url")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                }
                            });
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Other codes show a network failure toast, posted with runOnUiThread so it
                    // runs on the main thread.
                    HistoryInfoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(context, R.string.network_connect_fail);
                        }
                    });
                }
            }
        });
        Map<String, String> params = new HashMap<String, String>();
        params.put("bike_id", AppParams.getInstance().getCarInfo().getCarNumber());
        params.put("ride_datetime", detailInfo.getRide_date());
        params.put("history_id", String.valueOf(detailInfo.getId()));
        params.put("ride_distance", detailInfo.getRide_distance());
        params.put("ride_text", detailInfo.getRide_text());
        params.put("ride_locations", detailInfo.getRide_locations());

        uploader.upload(filePath, "ride_pic", ApiUrls.UPDATE_RIDE_HISTORY_URL, params);
    }

    /**
     * 更新骑行历史记录
     */
    private void updateHistory(){
        // Posts the record's current fields to the update URL. This is the save step behind
        // finish() in existing-record mode: on success with edited still set it clears the flag
        // and calls finish() again, which now reaches super.finish() and closes the screen.
        showLoading();

        CoreNetRequest updateHistoryRequest = new CoreNetRequest(ApiUrls.UPDATE_RIDE_HISTORY_URL, new SessionCallback() {
            @Override
            public void onSession(Session session) {
                if (LogUtil.isSuccess(session)) {
                    LogUtil.log("HistoryInfoActivity", "保存成功====");
                    hideLoading();
                    if (edited){
                        edited = false;
                        finish();
                    }
                } else {
                    // The user is told; leaving again closes the screen without another save.
                    hideLoading();
                    edited = false;
                    LogUtil.showError(context, session);
                }

            }
        });

        // Fields go in the request body here, whereas deleteHistory puts the id in the URL.
        updateHistoryRequest.setMothed("post");
        updateHistoryRequest.put("bike_id", AppParams.getInstance().getCarInfo().getCarNumber());
        updateHistoryRequest.put("ride_datetime", detailInfo.getRide_date());
        updateHistoryRequest.put("history_id", String.valueOf(detailInfo.getId()));
        updateHistoryRequest.put("ride_distance", detailInfo.getRide_distance());
        updateHistoryRequest.put("ride_text", detailInfo.getRide_text());
        updateHistoryRequest.put("ride_locations", detailInfo.getRide_locations());

        RequestManager.getInstance().execute(updateHistoryRequest, new TypeToken<ApiResponse>() {}.getType());
    }

    /**
     * Creates a new ride on the server from submit mode: the cache file is uploaded as ride_pic to
     * the rides URL with the record's fields, and the screen closes only when the reply's JSON
     * code is 1.
     */
    private void submitHistoryInfo() {
        showLoading();

        ImageUploader uploader = ImageUploader.getInstance();
        uploader.setUploadListener(new ImageUploader.UploadListener() {
            @Override
            public void onUploadInit(int responseCode) {

            }

            @Override
            public void onUploadProgress(int responseCode) {

            }

            @Override
            public void onUploadDone(int responseCode, String message) {
                hideLoading();
                setResult(RESULT_OK);
                LogUtil.log("onUploadDone ----> responseCode" + responseCode + " / message :" + message);
                // Response code 1 means the upload came back; the body is then read as JSON and
                // its own code decides the outcome, e.g. code 1 deletes the cache file and closes,
                // any other code leaves the screen open with the file kept.
                if (responseCode == 1) {

                    try {
                        JSONObject object = new JSONObject(message);

                        if (object.has("code")) {
                            final int code = (Integer) object.get("code");
                            final String msg = (String) object.get("msg");
                            // Deleting the file and finishing run on the main thread; finish
                            // closes directly because historyId is not positive in this mode.
                            HistoryInfoActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (code == 1) {
                                        if (cacheFile != null){
                                            cacheFile.delete();
                                            cacheFile = null;
                                        }
                                        finish();
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    HistoryInfoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(context, R.string.network_connect_fail);
                        }
                    });
                }

            }
        });
        Map<String, String> params = new HashMap<String, String>();
        params.put("bike_id", AppParams.getInstance().getCarInfo().getCarNumber());
        // The ride date sent is the current time in DATE_TIME_FORMAT, not a date taken from the
        // record.
        params.put("ride_datetime", DateFormats.DATE_TIME_FORMAT.format(new Date()));
        params.put("ride_distance", detailInfo.getRide_distance());
        params.put("history_id", String.valueOf(detailInfo.getId()));
        params.put("ride_time", String.valueOf(detailInfo.getRide_time()));
        // Ride text is sent only when the box has text; an empty box leaves the field out rather
        // than sending an empty string.
        if (!TextUtils.isEmpty(editText.getText().toString())) {
            detailInfo.setRide_text(editText.getText().toString());
            params.put("ride_text", detailInfo.getRide_text());
        }
        params.put("ride_locations", detailInfo.getRide_locations());

        try {
            // cacheFile must already exist here, filled by copyAssetToCache or the crop step; the
            // canonical path can throw IOException, which is only logged.
            uploader.upload(cacheFile.getCanonicalPath(), "ride_pic", ApiUrls.RIDES_URL, params);
        } catch (IOException e) {
            LogUtil.log("submitHistoryInfo " + e.getLocalizedMessage());
        }

    }


    /** 弹出图片选择框 */
    private void showPhotoChooser() {
        // A new chooser is built only when none exists or the last one is not visible. Its entries
        // have ids 0 (camera) and 1 (gallery), which the listener maps to request codes 201 and
        // 200.
        if (photoDialog == null || !photoDialog.isVisible()) {
            List<SingleChoiceEntity> chooserList = new ArrayList<>(2);
            chooserList.add(new SingleChoiceEntity(0, getResources().getString(R.string.setting_head_select_camera)));
            chooserList.add(new SingleChoiceEntity(1, getResources().getString(R.string.setting_head_select_pic)));

            photoDialog = SingleChoiceDialog.newInstance();
            photoDialog.setActionListener(new BaseDialogFragment.OnActionListener() {
                @Override
                public void onAction(Bundle bundle, String tag) {
                    if (bundle != null) {
                        SingleChoiceEntity item = (SingleChoiceEntity) bundle.getSerializable("item");
                        if (item != null) {
                            LogUtil.log("item.getName() : " + item.getName());
                            switch (item.getId()) {
                                case 0:
                                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // 指定调用相机拍照后照片的储存路径
                                    if (FileUtil.isExternalStorageReady()) {
                                        // The photo is written to the fixed _input.png path in the
                                        // cache directory; without ready storage no output file is
                                        // named, and the 201 handler later shows a no-storage
                                        // toast instead of cropping.
                                        cameraIntent
                                                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getCameraImagePath())));
                                    }

                                    // Both cases continue in onActivityResult, keyed by these
                                    // request codes.
                                    startActivityForResult(cameraIntent, 201);
                                    break;
                                case 1:
                                    Intent galleryIntent = new Intent(Intent.ACTION_PICK);
                                    galleryIntent.setType("image/*");
                                    startActivityForResult(galleryIntent, 200);
                                    break;
                            }
                        }
                    }
                }
            });
            Bundle args = new Bundle();
            // The choice list is passed as a Serializable argument under "list", and the chosen
            // entry comes back under "item".
            args.putSerializable("list", (Serializable) chooserList);
            photoDialog.setArguments(args);
            photoDialog.show(getSupportFragmentManager(), "SingleChoiceFragmentDialog");
        }

    }


    /** 弹出分享选择框 */
    private void showShareDialog(){
        // Results arrive in this activity's onAction, which only acts on the ShareDialog mark
        // matching the tag used here.
        ShareDialog showDialog = ShareDialog.newInstance();
        showDialog.setActionListener(this);
        showDialog.show(getSupportFragmentManager(), "ShareDialog");
    }

    /**
     * Asks before deleting; only the positive button calls deleteHistory, and both buttons dismiss
     * the dialog first.
     */
    private void showDeleteConfirm() {
        CustomDialog customDialog = new CustomDialog(context);
        CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(context);
        builder.setMessage(R.string.history_deleteridehistory);
        builder.setPositiveButton(R.string.etfragment_btn_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        deleteHistory();

                    }
                });

        builder.setNegativeButton(R.string.etfragment_btn_no,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        customDialog = builder.create();
        customDialog.show();
    }

    /**
     * <h3 colore="red">删除骑行记录</h3>
     */
    private void deleteHistory(){
        // Sends a DELETE with the id in the query string, e.g. id 42 appends ?history_id=42 to the
        // delete URL. On success it sets RESULT_OK and clears edited before finish so closing is
        // not turned into an update; failure leaves the screen open.
        CoreNetRequest deleteRequest = new CoreNetRequest(String.format("%s?history_id=%s",
                ApiUrls.DELETE_RIDE_HISTORY_URL,
                detailInfo.getId()), new SessionCallback() {
            @Override
            public void onSession(Session session) {
                hideLoading();
                if (LogUtil.isSuccess(session)) {
                    setResult(RESULT_OK);
                    hideLoading();
                    edited = false;
                    finish();
                }

            }
        });

        deleteRequest.setMothed("delete");
        RequestManager.getInstance().execute(deleteRequest, new TypeToken<ApiResponse>(){}.getType());
    }


    /** 获取相机捕获的图片 */
    private String getCameraImagePath() {
        // Fixed file name in the cache directory, so each camera photo overwrites the last; a
        // missing trailing slash is added, e.g. /cache becomes /cache/_input.png.
        String cacheRoot = FileUtil.getCacheDirectory();
        if (!cacheRoot.endsWith("/")) {
            cacheRoot = cacheRoot + "/";
        }
        return cacheRoot + "_input.png";
    }

    /** 创建图片路径 */
    private String createImagePath() {
        // Timestamped name in COMPACT_DATE_TIME_FORMAT plus .png, so each new cacheFile gets its
        // own path.
        String cacheRoot = FileUtil.getCacheDirectory();
        if (!cacheRoot.endsWith("/")) {
            cacheRoot = cacheRoot + "/";
        }
        return cacheRoot + DateFormats.COMPACT_DATE_TIME_FORMAT.format(new Date()) + ".png";
    }

    /** 图片裁剪 */
    private void cropImage(final Uri imagePath) {
        // Asks the system crop activity for a square (1:1) crop scaled to a 500 × 500 px PNG.
        // return-data false with EXTRA_OUTPUT makes it write into cacheFile instead of returning a
        // bitmap; the result arrives as request 202.
        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(imagePath, "image/*");
        intent.putExtra("crop", true);
        // // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是剪裁图片的宽高
        intent.putExtra("outputX", 500);
        intent.putExtra("outputY", 500);
        intent.putExtra("noFaceDetection", true);

        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());

        // cacheFile is created only when absent, so a picture cropped again before a successful
        // upload overwrites the same file.
        if (cacheFile == null) {
            cacheFile = new File(createImagePath());
        }
        LogUtil.log("SettingActivity ----> crop outPut path :" + cacheFile.getPath());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cacheFile));
        startActivityForResult(intent, 202);
    }

    @Override
    public void onClick(View v) {
        // Separate if statements rather than else-if; each id matches at most one branch, and
        // btn_give_history and btn_back both call finish(), which may save first in
        // existing-record mode.
        int id = v.getId();
        if(id == R.id.btn_delete_history){
            showDeleteConfirm();
        }
        if(id == R.id.btn_give_history){
            finish();
        }
        if(id == R.id.btn_save_history){
            submitHistoryInfo();
        }
        if(id == R.id.btn_share_history || id == R.id.btn_submit_share_history){
            showShareDialog();
        }
        if (id == R.id.btn_back){
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Completes the picture flow: 200 (gallery) and 201 (camera) hand a picture URI to
        // cropImage, and 202 (crop) takes the cropped cacheFile as the record's picture.
        LogUtil.log("SettingActivity ----> requestCode :" + requestCode);
        switch (requestCode) {
            case 200:
                LogUtil.log("SettingActivity ----> 获取画廊中的图片");
                // A null intent, as when the picker returns no data, skips the crop.
                if (data != null) {
                    Uri imagePath = data.getData();
                    LogUtil.log("SettingActivity ----> gallery imagePath is ：" + imagePath);
                    cropImage(imagePath);
                } else {
                    LogUtil.log("SettingActivity ----> gallery data is null.");
                }
                break;
            case 201:
                // Camera output is sent to getCameraImagePath only when storage is ready, so the
                // crop reads that file under the same condition. A cancelled camera crops nothing.
                if (resultCode != RESULT_OK) {
                    break;
                }
                if (FileUtil.isExternalStorageReady()) {
                    Uri cameraImagePath = Uri.fromFile(new File(getCameraImagePath()));
                    LogUtil.log("SettingActivity ----> camera imagePath is :" + cameraImagePath);
                    cropImage(cameraImagePath);
                } else {
                    ToastUtil.showToast(context, R.string.update_soft_manager_no_sdcard);
                }
                break;
            case 202:
                LogUtil.log("SettingActivity ----> 获取剪切后的图片");
                try {
                    // The cropped file's canonical path becomes ride_pic; existing records upload
                    // it at once, while submit mode keeps it in cacheFile until save. The preview
                    // is decoded from the file, so it shows without waiting for the upload; any
                    // exception here is only logged.
                    if (data != null) {
                        LogUtil.log("cacheImg. : " + cacheFile.getCanonicalPath());
                        detailInfo.setRide_pic(cacheFile.getCanonicalPath());
                        if (historyId > 0) {
                            uploadHistoryPicture(cacheFile.getCanonicalPath());
                        }
                        Bitmap pictureBitmap = ImageUtils.decodeFileBitmap(cacheFile.getCanonicalPath());
                        pictureView.setImageBitmap(pictureBitmap);
                    } else {
                        LogUtil.log("SettingActivity ----> cacheImg is null!!!!");
                    }
                } catch (Exception e) {
                    LogUtil.log("SettingActivity ----> err :" + e.toString());
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAction(Bundle data, String mark) {
        // Only share dialog results are handled, and platform 102 gets a preset hashtag text. The
        // cursor is hidden and the read-only style applied first, and the capture is posted 100 ms
        // later on the edit box so the restyled layout is drawn before shareWithPlatform snapshots
        // it.
        if (TextUtils.equals(mark, "ShareDialog")){
            final ShareModel shareModel = new ShareModel();
            final int sharePlatform = data.getInt("SharePlatform");
            if (sharePlatform == 102) {
                shareModel.setText("#同一程出行，多一程风景#");
            }

            editText.setCursorVisible(false);
            showReadonlyEdit();
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    shareWithPlatform(shareModel, sharePlatform);
                }
            }, 100);
        }
    }

    /**
     * Snapshot of the content layout sent with the share.
     */
    private Bitmap shareBitmap;

    private void shareWithPlatform(ShareModel shareModel, int sharePlatform) {
        // Captures the content layout in its read-only style, restores the editing style right
        // after the capture, then hands the bitmap and platform number to ShareUtils with a
        // listener that only logs the result, error or cancel.
        contentLayout.setDrawingCacheEnabled(true);
        shareBitmap = ImageUtils.captureView(contentLayout);
        showEditingStyle();
        shareModel.setBitmap(shareBitmap);
        ShareUtils.shareToPlatform(sharePlatform, this, new UMShareListener(){

            @Override
            public void onResult(SHARE_MEDIA share_media) {
                LogUtil.log("onResult", share_media + "");
            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                LogUtil.log("onError", share_media+throwable.getLocalizedMessage());
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {
                LogUtil.log("onCancel", share_media + "");
            }
        }, shareModel);
    }

    /**
     * Makes the note look like plain text for the snapshot: the counter is hidden, an empty note
     * hides the box entirely, and a non-empty one becomes white text on black.
     */
    private void showReadonlyEdit() {
        wordCountText.setVisibility(View.GONE);
        if (TextUtils.isEmpty(editText.getText().toString())) {
            editText.setVisibility(View.GONE);
        } else {
            editText.setBackgroundResource(R.color.black);
            editText.setTextColor(getResources().getColor(R.color.white));
        }

    }

    /**
     * Undoes showReadonlyEdit, showing the counter and box again in the grey editing colours.
     */
    private void showEditingStyle() {
        wordCountText.setVisibility(View.VISIBLE);
        editText.setVisibility(View.VISIBLE);
        editText.setBackgroundResource(R.color.gray_header);
        editText.setTextColor(getResources().getColor(R.color.gray_text));
    }

    @Override
    public void finish() {
        // In existing-record mode an edited record is saved first: updateHistory calls finish()
        // again after clearing edited, which then closes. Without edits, or in submit mode, the
        // screen closes at once.
        if (historyId > 0 && edited) {
            updateHistory();
        } else {
            super.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports resume and pause to StatisticsUtils, alongside initAnalytics in onCreate.
        StatisticsUtils.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatisticsUtils.onPause(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch event is passed to StatisticsUtils before normal dispatch, and the return
        // value comes from the normal dispatch alone.
        StatisticsUtils.dispatchTouchEvent(this, ev);
        return super.dispatchTouchEvent(ev);
    }
}
