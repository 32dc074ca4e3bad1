/*
 * Hosts the main screen: a bottom bar with three tabs, each backed by a fragment created on first
 * selection and afterwards hidden or shown in the same container. switchTab is the one path for
 * changing tabs, and tabs 1 and 2 send a logged-out user to LoginActivity instead. The shared
 * ActivityHelper is registered with the fragments of tabs 0 and 1, started after login in onCreate
 * and released on exit or destroy. selectedTab, which is also each fragment's tag, routes activity
 * results and touch events to the shown fragment, and the back key exits only on a second press
 * within two seconds.
 */
package com.evtelio.bike.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;

import com.evtelio.bike.base.BaseActivity;
import com.evtelio.bike.base.BaseFragment;
import com.evtelio.bike.fragment.BikeFragment;
import com.evtelio.bike.fragment.ControlFragment;
import com.evtelio.bike.fragment.MeFragment;
import com.evtelio.bike.manager.ActivityHelper;
import com.evtelio.bike.pojo.AppParams;
import com.evtelio.bike.util.AnimationUtil;
import com.evtelio.bike.util.LogUtil;
import com.evtelio.bike.util.StatisticsUtils;
import com.evtelio.bike.util.ToastUtil;
import com.evtelio.bike.view.BottomBar;
import com.evtelio.kupper.R;

public class HomeActivity extends BaseActivity {
    /**
     * Contract for a receiver that consumes a touch event and returns whether it handled it.
     */
    public interface TouchListener {
        boolean onTouch(MotionEvent event);
    }

    private FragmentManager fragmentManager;

    private BottomBar bottomBar;
    private View bottomBarLayout;

    private BikeFragment homeTabFragment;
    private ControlFragment controlFragment;
    private MeFragment meFragment;
    private ActivityHelper appManager;
    /**
     * Time in ms of the back press that showed the exit toast; it starts at 0, so the first press
     * always only shows the toast.
     */
    private long lastBackPressTime;
    /**
     * -1 until a tab is chosen, then 0 to 2; it is also the tag each tab's fragment is added
     * under.
     */
    private int selectedTab = -1;
    private BaseFragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        appManager = ActivityHelper.getInstance(this);
        fragmentManager = getSupportFragmentManager();
        // After a rotation or a restart the tabs are added afresh below, so the restored ones go.
        if (savedInstanceState != null) {
            FragmentTransaction restored = fragmentManager.beginTransaction();
            for (Fragment fragment : fragmentManager.getFragments()) {
                restored.remove(fragment);
            }
            restored.commitNow();
        }
        bottomBarLayout = findViewById(R.id.main_bottom_bar_layout);
        bottomBar = (BottomBar) findViewById(R.id.main_bottom_bar);
        // The bar's selection request goes to switchTab, and its result is handed back to the bar.
        bottomBar.setTabSelectListener(new BottomBar.TabSelectListener() {

            @Override
            public boolean onTabSelect(int flag) {
                return switchTab(flag);
            }
        });

        // Chooses the starting tab by login state: 1 when logged in, 0 otherwise.
        if (AppParams.getInstance().isLogin())
            bottomBar.canSelectTab(1);
        else
            bottomBar.canSelectTab(0);

        // The helper is started here only for a logged-in user.
        if (AppParams.getInstance().isLogin()) {
            appManager.start();
        }
        StatisticsUtils.initAnalytics(this);
    }

    /**
     * Hides every created fragment, then adds the chosen one on first use or shows it, all in one
     * transaction committed at the end. Choosing the current tab returns false before any
     * transaction. For tabs 1 and 2 without login, LoginActivity opens with fromActivity 50002 and
     * false is returned; the begun transaction is never committed, so the visible tab stays as it
     * was.
     */
    private boolean switchTab(int flag) {
        if (flag == selectedTab)
            return false;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        hideFragments(fragmentTransaction);
        LogUtil.log("MainActivity ----> showDetails : " + flag);
        switch (flag) {
            case 0:
                selectedTab = flag;
                if (homeTabFragment == null) {
                    homeTabFragment = new BikeFragment();
                    // The tag "0" lets onActivityResult find this fragment through selectedTab.
                    fragmentTransaction.add(R.id.details, homeTabFragment, String.valueOf(flag));
                    // Tabs 0 and 1 are registered with, and handed, the same ActivityHelper
                    // instance.
                    appManager.register(homeTabFragment);
                    homeTabFragment.setBleManager(appManager);
                } else {
                    fragmentTransaction.show(homeTabFragment);
                }
                break;

            case 1:
                if (!AppParams.getInstance().isLogin()) {
                    Intent loginIntent = new Intent(this, LoginActivity.class);
                    loginIntent.putExtra("fromActivity", 50002);
                    startActivity(loginIntent);
                    return false;
                }
                selectedTab = flag;
                if (controlFragment == null) {
                    controlFragment = new ControlFragment();
                    appManager.register(controlFragment);
                    fragmentTransaction.add(R.id.details, controlFragment, String.valueOf(flag));
                    controlFragment.setBikeManager(appManager);
                } else {
                    fragmentTransaction.show(controlFragment);
                }
                currentFragment = controlFragment;
                break;

            case 2:
                if (!AppParams.getInstance().isLogin()) {
                    Intent loginIntent = new Intent(this, LoginActivity.class);
                    loginIntent.putExtra("fromActivity", 50002);
                    startActivity(loginIntent);
                    return false;
                }
                selectedTab = flag;
                if (meFragment == null) {
                    meFragment = new MeFragment();
                    fragmentTransaction.add(R.id.details, meFragment, String.valueOf(flag));
                } else {
                    fragmentTransaction.show(meFragment);
                    // Tab 2 refreshes on every later selection; on the first its view loads the
                    // same data once it exists, so no reply can reach it before its views do.
                    meFragment.refresh();
                }
                break;
        }
        bottomBar.selectTab(selectedTab);
        fragmentTransaction.commit();
        return true;
    }


    /**
     * Hides only fragments already created; the one being selected is shown again later in the
     * same transaction.
     */
    private void hideFragments(FragmentTransaction fragmentTransaction) {
        if (homeTabFragment != null)
            fragmentTransaction.hide(homeTabFragment);
        if (controlFragment != null)
            fragmentTransaction.hide(controlFragment);
        if (meFragment != null)
            fragmentTransaction.hide(meFragment);
    }

    /**
     * Sets the bar visible first, then animates it in. Nothing happens unless the bar is GONE, and
     * during a hide animation it is still VISIBLE, so a call then has no effect.
     */
    public void showBottomBar() {
        if (bottomBarLayout != null && bottomBarLayout.getVisibility() == View.GONE) {
            bottomBarLayout.setVisibility(View.VISIBLE);
            AnimationUtil.showWithAnimation(bottomBarLayout, new AnimationUtil.AnimationListener() {
                @Override
                public void onAnimationEnd() {
                }
            });
        }
    }

    /**
     * The bar stays VISIBLE while the animation runs and becomes GONE only when it ends.
     */
    public void hideBottomBar() {
        if (bottomBarLayout != null && bottomBarLayout.getVisibility() == View.VISIBLE) {
            AnimationUtil.hideWithAnimation(bottomBarLayout, new AnimationUtil.AnimationListener() {
                @Override
                public void onAnimationEnd() {
                    bottomBarLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.log("HomeActivity ----> onNewIntent");

        // Reads the shared helper and fragment manager again when the running instance receives a
        // new intent.
        appManager = ActivityHelper.getInstance(this);
        fragmentManager = getSupportFragmentManager();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards the result of a request this activity made to the fragment tagged with the
        // current tab; a fragment's own request (its index in the upper 16 bits) reached it through
        // super already. This needs a tab to have been selected, since no fragment carries "-1".
        if ((requestCode >> 16) == 0)
            fragmentManager.findFragmentByTag(String.valueOf(selectedTab)).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // While riding with tab 1 created, back only shows a hint. Otherwise a first press toasts
        // and records the time, and a second press within 2000 ms exits the app and releases the
        // helper. Example: presses at 10000 and 11500 ms exit; at 10000 and 12500 ms the second
        // only toasts again.
        if (controlFragment != null && appManager.isRiding()) {
            ToastUtil.showToast(this, R.string.main_toast_tips_stop_can_exit);
        } else {
            if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
                ToastUtil.showToast(context,getResources().getString(R.string.back_exit));
                lastBackPressTime = System.currentTimeMillis();
            } else {
                application.exit();
                if (appManager!=null) {
                    appManager.release();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the helper and drops the reference so later calls here find null.
        super.onDestroy();
        if (appManager!=null){
            appManager.release();
            appManager = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // forward touch events to the fragment of tab 1 while it is shown
        if (selectedTab == 1 && controlFragment != null)
            return controlFragment.onTouch(event);
        else
            return super.onTouchEvent(event);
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
        StatisticsUtils.dispatchTouchEvent(this,ev);
        return super.dispatchTouchEvent(ev);
    }
}
