/*
 * Decides at launch whether to show a six-page swipe intro or skip it, based on flags in
 * SessionPrefs. If the intro was already seen and a pkid is stored, it reports the push
 * registration id (request 2000) and posts a fast-login request (request 1000). The response,
 * error and retry callbacks then route to MainActivity or Login_Activity depending on the outcome.
 * On a first run, initViews builds the pager pages and indicator dots, and the last page's button
 * records that the guide was seen and opens the login screen.
 */
package com.ixrovex.rtaxhelp.AppStart;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.ixrovex.rtaxhelp.AppStart.Adapter.LeadInPagesPagerAdapter;
import com.ixrovex.rtaxhelp.BaseClass.AppManager;
import com.ixrovex.rtaxhelp.BaseClass.BaseActivity;
import com.ixrovex.rtaxhelp.BaseClass.SessionPrefs;
import com.ixrovex.rtaxhelp.JS.MainActivity;
import com.ixrovex.rtaxhelp.Model.ResponseModel;
import com.ixrovex.rtaxhelp.R;
import com.ixrovex.rtaxhelp.Utils.AppUtils;
import com.ixrovex.rtaxhelp.Utils.DensityUtils;
import com.ixrovex.rtaxhelp.Utils.StringUtils;
import com.ixrovex.rtaxhelp.network.UrlBuilder;

import java.util.ArrayList;
import java.util.List;

import okhttp.okhttputils.OkHttpUtils;

import okhttp3.Call;

public class Guide_Activity extends BaseActivity {

    private ViewPager viewPager;
    private LinearLayout indicatorLayout;
    private List<View> pageViews = new ArrayList<>();
    private List<TextView> indicatorPoints = new ArrayList<>();

    @Override
    public int getLayoutId() {
        // getLayoutId doubles as the launch router: when the guide flag is set it starts fast
        // login or the login screen and falls through to return 0 instead of a layout, so only a
        // first run gets the guide layout.
        if (SessionPrefs.getInstance().isGuide()) {
            if (SessionPrefs.getInstance().getPkid() != null) {
                // fastLogin only posts the request; navigation happens later in handleResponse,
                // handleRequestError or onRequestRetry when they see request id 1000.
                fastLogin();
            } else {
                startActivity(new Intent(this, Login_Activity.class));
                unregisterEvents();
            }
        } else {
            return R.layout.activity_guide_layout;
        }
        return 0;
    }


    @Override
    public String getTitleText() {
        return null;
    }

    /**
     * 快速登陆
     **/
    private void fastLogin() {
        //上报极光唯一码
        reportRegistrationId();

        // The stored pkid is the only parameter of the fast-login call, and id 1000 is what the
        // three callbacks below match on to tell this reply from the registration report (id
        // 2000).
        String pkid = SessionPrefs.getInstance().getPkid();
        OkHttpUtils.post()
                .url(UrlBuilder.buildUrl("webs/login_fast_app"))
                .addParams("pkid", pkid)
                .tag(this)
                .id(1000)
                .build().execute(new HttpCallback(true, "正在获取数据"));
    }

    //上报极光推送注册ID
    private void reportRegistrationId() {
        String regid = JPushInterface.getRegistrationID(this);

        // With no registration id yet, nothing is saved or reported, and fast login still
        // proceeds.
        if (StringUtils.isEmpty(regid)) {
            return;
        }
        // The id is written to prefs first because the request reads it back from SessionPrefs
        // rather than using the local variable.
        SessionPrefs.getInstance().setRegistrationId(regid);
        // Request id 2000 has no branch in the handlers below, so its reply only reaches the base
        // class implementations.
        OkHttpUtils.post()
                .url(UrlBuilder.buildUrl("webs/queryOpenState"))
                .addParams("build", AppUtils.getVersionCode(this) + "")
                .addParams("registration_id",
                        SessionPrefs.getInstance().getRegistrationId())
                .addParams("ckey", SessionPrefs.getInstance().getCkey())
                .tag(this)
                .id(2000)
                .build().execute(new HttpCallback(false, ""));
    }


    /**
     * 登陆
     *
     * @param responseModel response
     * @param requestId     请求标记
     */
    @Override
    public void handleResponse(ResponseModel responseModel, int requestId) {
        super.handleResponse(responseModel, requestId);
        logInfo("快速登陆-===" + responseModel);
        // Only a successful reply to request 1000 navigates; an unsuccessful 1000 reply leaves
        // this screen as it is.
        if (responseModel.isSuc() && requestId == 1000) {

            // A successful reply without a ckey still counts as a failed fast login and sends the
            // user to the login screen.
            if (responseModel.getCkey() != null) {
                SessionPrefs.getInstance().setCkey(responseModel.getCkey());
                startActivity(new Intent(this, MainActivity.class));
            } else {
                startActivity(new Intent(this, Login_Activity.class));
            }
            unregisterEvents();
        }
    }

    @Override
    public void onRequestRetry(int requestCode) {
        super.onRequestRetry(requestCode);
        // Retry and error on request 1000 both clear ckey and pkid, so the next launch finds no
        // pkid and goes straight to Login_Activity, because the guide flag stays set.
        if (requestCode == 1000) {
            //清除用户信息
            SessionPrefs.getInstance().setCkey(null);
            SessionPrefs.getInstance().setPkid(null);
            startActivity(new Intent(this, Login_Activity.class));
            unregisterEvents();
        }
    }

    @Override
    public void handleRequestError(Call call, Exception e, int requestCode) {
        super.handleRequestError(call, e, requestCode);
        if (requestCode == 1000) {

            //清除用户信息
            SessionPrefs.getInstance().setCkey(null);
            SessionPrefs.getInstance().setPkid(null);
            startActivity(new Intent(this, Login_Activity.class));
            unregisterEvents();
        }
    }

    @Override
    public void initViews() {

        setFullScreen();
        // Six pages in swipe order, indices 0 to 5; the position == 5 check and the six dots built
        // in updateIndicator both rely on this count.
        pageViews.add(LayoutInflater.from(this).inflate(R.layout.guide_one, null));
        pageViews.add(LayoutInflater.from(this).inflate(R.layout.guide_two, null));
        pageViews.add(LayoutInflater.from(this).inflate(R.layout.guide_three, null));
        pageViews.add(LayoutInflater.from(this).inflate(R.layout.guide_four, null));
        pageViews.add(LayoutInflater.from(this).inflate(R.layout.guide_five, null));
        pageViews.add(LayoutInflater.from(this).inflate(R.layout.guide_six, null));

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        indicatorLayout = (LinearLayout) findViewById(R.id.indicate_linearlayout);
        viewPager.setAdapter(new LeadInPagesPagerAdapter(pageViews));
        // The indicator is driven from onPageScrolled, which fires repeatedly while dragging, so
        // position is the page currently left of the scroll offset; onPageSelected is left empty.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                updateIndicator(position);

                // On the last page the click listener is set again on every scroll callback, each
                // call replacing the previous listener on the same button.
                if (position == 5) {
                    Button button = (Button) pageViews.get(position).findViewById(R.id.welcome_button);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The guide flag is saved before leaving so the next getLayoutId skips
                            // the intro.
                            SessionPrefs.getInstance().setGuide(true);
                            startActivity(new Intent(Guide_Activity.this, Login_Activity.class));
                            unregisterEvents();

                        }
                    });
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // This first call creates the dots with the first one highlighted, since the pager starts
        // at page 0.
        updateIndicator(0);
    }

    /**
     * 全屏显示
     **/
    public void setFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void updateIndicator(int index) {

        // These null checks matter because onDestroy nulls the fields while scroll callbacks may
        // still arrive.
        if (indicatorLayout == null || indicatorPoints == null) {
            return;
        }

        // The first call creates six 5dp dots and highlights index; later calls only restyle them.
        // For example, updateIndicator(2) afterwards gives dot 2 the selected drawable and dots 0,
        // 1, 3, 4 and 5 the plain one.
        if (indicatorPoints.size() == 0 || indicatorLayout.getChildCount() == 0) {
            for (int i = 0; i < 6; i++) {
                TextView view = new TextView(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                params.width = DensityUtils.dp2px(this, 5.0F);
                params.height = DensityUtils.dp2px(this, 5.0F);

                if (i == index) {
                    view.setBackgroundResource(R.drawable.guide_point_select);
                } else {
                    view.setBackgroundResource(R.drawable.guide_point);
                }
                // The margins are raw pixels, unlike the dot size, which is converted from dp.
                params.setMargins(5, 0, 5, 0);
                view.setLayoutParams(params);
                indicatorLayout.addView(view);
                indicatorPoints.add(view);
            }
        } else {
            for (int i = 0; i < indicatorPoints.size(); i++) {
                if (index == i) {
                    indicatorPoints.get(i).setBackgroundResource(R.drawable.guide_point_select);
                } else {
                    indicatorPoints.get(i).setBackgroundResource(R.drawable.guide_point);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 是否触发按键为back键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed and handed to AppManager.exitApp instead of the default back
            // behaviour.
            AppManager.getInstance().exitApp(this);// 返回事件的处理方法
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //清除数据
        if (viewPager != null) {
            viewPager = null;
        }
        // pageViews needs no null check here because it is initialised at its declaration, so it
        // is non-null until this point.
        pageViews.clear();
        pageViews = null;
        if (indicatorPoints != null) {
            indicatorPoints.clear();
            indicatorPoints = null;
        }
        if (indicatorLayout != null) {
            indicatorLayout.removeAllViews();
            indicatorLayout = null;
        }
    }
}
