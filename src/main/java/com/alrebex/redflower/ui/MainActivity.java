/*
 * Hosts the main screen, where a RadioGroup toolbar swaps one fragment at a time into
 * R.id.framelayout and sets the status bar colour for each tab. The home fragment is placed on
 * creation, and each later tab change builds a new fragment instance. The two web tabs receive a
 * url argument taken from FLStorageUtil. The middle tab's icon and label follow
 * FLStorageUtil.roleType, and back must be pressed twice within 800 ms to leave.
 */
package com.alrebex.redflower.ui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.alrebex.redflower.R;
import com.alrebex.redflower.util.FLStorageUtil;
import com.jaeger.library.StatusBarUtil;

import org.xutils.x;

public class MainActivity extends BaseActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    RadioGroup radioGroupToolbar = null;
    RadioButton radioMidButton;

    HomeFragment homeFragment = null;
    AlbumFragment albumFragment = null;
    WebFragment webRankingFragment = null;
    WebFragment webMemberOrUsingFragment = null;
    UserFragment userFragment = null;
    FragmentManager fm = getSupportFragmentManager();

    int m_checkedId = R.id.radiobtn_home;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        InitView();


        // The screen metrics are used only to build the log line written below.
        int dpi = getResources().getDisplayMetrics().densityDpi;
        float density = getResources().getDisplayMetrics().density;
        int wpx = getResources().getDisplayMetrics().widthPixels;
        int hpx = getResources().getDisplayMetrics().heightPixels;
        String dm = String.format("dpi:%d(%f) %dx%d", dpi, density, wpx, hpx);


        // Places the home fragment directly instead of going through SetToolBarIndex, so no status
        // bar colour is set at this point.
        homeFragment = new HomeFragment();
        fm.beginTransaction().replace(R.id.framelayout, homeFragment)
                .show(homeFragment).commit();

        Log.i(TAG, dm);
    }

    private void InitView() {
        radioGroupToolbar = (RadioGroup) findViewById(R.id.toolbar);
        radioGroupToolbar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SetToolBarIndex(checkedId);
            }
        });

        radioMidButton = (RadioButton) findViewById(R.id.radiobtn_member);

        // onCreate runs before layout, so the button's measured height is 0 here and the icon gets
        // zero bounds until the global-layout listener below resizes it.
        setRoleRadioButton(FLStorageUtil.roleType);

        //设置图标大小为TextView的60%

        radioGroupToolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // For each RadioButton child, sizes its top drawable to a square 60% of the
                // button's measured height, for example 30x30 for a 50 px button. The listener
                // then removes itself, so this runs once.
                int childcount = radioGroupToolbar.getChildCount();
                for (int i = 0; i < childcount; i++) {
                    View view = radioGroupToolbar.getChildAt(i);
                    if (view instanceof RadioButton) {
                        RadioButton radioButton = (RadioButton) view;
                        Drawable dra[] = radioButton.getCompoundDrawables();
                        if (dra[1] != null) {
                            int width = (int) (radioButton.getMeasuredHeight() * 0.6);
                            int height = (int) (radioButton.getMeasuredHeight() * 0.6);
                            dra[1].setBounds(0, 0, width, height);
                        }
                        radioButton.setCompoundDrawables(dra[0], dra[1], dra[2], dra[3]);
                    }


                }

                radioGroupToolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Each call builds a new fragment and replaces the container's content, so a tab's earlier
     * fragment is not reused. The ranking and member tabs share WebFragment and differ only in the
     * url placed in their arguments.
     */
    private void SetToolBarIndex(int checkedId) {
        m_checkedId = checkedId;
        if (checkedId == R.id.radiobtn_home) {
            StatusBarUtil.setColor(this, Color.WHITE);
            homeFragment = new HomeFragment();
            fm.beginTransaction().replace(R.id.framelayout, homeFragment)
                    .show(homeFragment).commit();
        } else if (checkedId == R.id.radiobtn_ranking) {
            StatusBarUtil.setColor(this, 0xFFFFA940);
            webRankingFragment = new WebFragment();

            Bundle bundle = new Bundle();
            String url = FLStorageUtil.getRankingUrl();
            bundle.putString("url", url);
            webRankingFragment.setArguments(bundle);

            fm.beginTransaction().replace(R.id.framelayout, webRankingFragment)
                    .show(webRankingFragment).commit();
        } else if (checkedId == R.id.radiobtn_member) {
            StatusBarUtil.setColor(this, Color.WHITE);
            webMemberOrUsingFragment = new WebFragment();

            Bundle bundle = new Bundle();
            String url = FLStorageUtil.getClassMemberORTeacherUseUrl();
            bundle.putString("url", url);
            webMemberOrUsingFragment.setArguments(bundle);


            fm.beginTransaction().replace(R.id.framelayout, webMemberOrUsingFragment)
                    .show(webMemberOrUsingFragment).commit();
        } else if (checkedId == R.id.radiobtn_album) {
            StatusBarUtil.setColor(this, Color.WHITE);
            albumFragment = new AlbumFragment();
            fm.beginTransaction().replace(R.id.framelayout, albumFragment)
                    .show(albumFragment).commit();
        } else if (checkedId == R.id.radiobtn_me) {
            StatusBarUtil.setColor(this, 0xFFFFA940);
            userFragment = new UserFragment();
            fm.beginTransaction().replace(R.id.framelayout, userFragment)
                    .show(userFragment).commit();
        }
    }

    /**
     * A roletype of 0 shows the class-member icon and label, and any other value shows the usage
     * ones. The icon's bounds come from the button's current measured height.
     */
    public void setRoleRadioButton(int roletype) {
        if (roletype == 0) {
            Drawable drawable = getResources().getDrawable(R.drawable.radioitem_member);
            drawable.setBounds(0, 0, (int) (radioMidButton.getMeasuredHeight() * 0.6), (int) (radioMidButton.getMeasuredHeight() * 0.6));
            radioMidButton.setCompoundDrawables(null, drawable, null, null);
            radioMidButton.setText("班级成员");
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.radioitem_useage);
            drawable.setBounds(0, 0, (int) (radioMidButton.getMeasuredHeight() * 0.6), (int) (radioMidButton.getMeasuredHeight() * 0.6));
            radioMidButton.setCompoundDrawables(null, drawable, null, null);
            radioMidButton.setText("使用情况");
        }

    }

    /**
     * Counts back presses; each press posts its own reset to 0 after 800 ms.
     */
    private int closeflag = 0;

    @Override
    public void onBackPressed() {
        // The first press only shows the hint, and a press made while the count is still above 0
        // finishes the activity.
        if (closeflag < 1) {
            Toast.makeText(this, "按两次返回键退出程序", Toast.LENGTH_SHORT).show();
        } else {
            this.finish();
        }

        closeflag++;
        x.task().postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                     closeflag = 0;
                                 }
                             },
                800);
    }
}
