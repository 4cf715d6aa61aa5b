/*
 * Lets a teacher give red flowers to class members or teams, look through each one's flowers,
 * delete them in edit mode, and attach or view photos for them. RequestStudentFlower fills
 * studentfloweModelInfoList, which the list adapter, the grid adapter and the letter index all
 * read. RequestTeamFlower fills teamfloweModelInfoList and puts the team adapter on the same list
 * RecyclerView. Row taps open flower-picking dialogs that call sendFlower, and its reply reloads
 * either that one row through getItemFlowers or the whole member list. Callbacks read the flags
 * set by the radio groups, the edit button and the layout toggle, and they use the row index taken
 * when their request started.
 */
package com.alrebex.redflower.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.alrebex.redflower.R;
import com.alrebex.redflower.adapter.FlowerdialogAdapter;
import com.alrebex.redflower.adapter.LettersAdapter;
import com.alrebex.redflower.adapter.StudentFlowersAdapter;
import com.alrebex.redflower.adapter.StudentGridAdapter;
import com.alrebex.redflower.adapter.StudentInfoAdapter;
import com.alrebex.redflower.adapter.TeamFlowersAdapter;
import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.model.BaseModel;
import com.alrebex.redflower.model.FlowerDetailInfo;
import com.alrebex.redflower.model.PhotoAttachInfo;
import com.alrebex.redflower.model.SafflowerGroupInfo;
import com.alrebex.redflower.model.SchoolSafflower;
import com.alrebex.redflower.model.StudentInfo;
import com.alrebex.redflower.model.StudentfloweModelInfo;
import com.alrebex.redflower.model.TeamfloweModelInfo;
import com.alrebex.redflower.util.ACache;
import com.alrebex.redflower.util.DialogUtil;
import com.alrebex.redflower.util.DisplayUtil;
import com.alrebex.redflower.util.FLStorageUtil;
import com.alrebex.redflower.widget.PopupWindow.CommonPopupWindow;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 发送红花界面;
 */
public class SendFlowerActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the CameraActivity launch; onActivityResult refreshes data only for this
     * code.
     */
    private static final int REQUEST_CAPTUREPHOTO = 1;
    private static final String TAG = "SendFlowerActivity";
    private ImageView btnBack;
    private TextView btnEdit;
    /**
     * Holds the right-hand header controls; member mode shows it and team mode hides it.
     */
    ViewGroup rightvg;
    private ImageView btn_changMode;
    private ImageView btn_sort;
    private RadioGroup radioGroup_flowermode;
    private RadioGroup radioGroup_flowerfilter;
    RecyclerView recyclerViewList;
    StudentFlowersAdapter studentFlowersAdapter;
    StudentGridAdapter studentgridAdapter;
    RecyclerView recyclerViewGrid;
    boolean islistMode = true;//默认显示列表;
    /**
     * True while searchList is showing a filtered subset in the list adapter; RequestStudentFlower
     * reads it to run the search again on freshly loaded rows.
     */
    boolean isSearhMode = false;
    private ViewGroup listVG;
    private ViewGroup gridVG;
    TeamFlowersAdapter teamFlowersAdapter;
    private ViewGroup searchBar;
    RecyclerView recyclerViewSearch;
    LettersAdapter lettersAdapter;
    TextView tvLetter;
    private EditText editTextSearch;
    /**
     * Shared backing list for the member list adapter (when no search is active), the grid adapter
     * and the letter jump. It is cleared and refilled in place so that the adapters holding this
     * reference see the new rows.
     */
    List<StudentfloweModelInfo> studentfloweModelInfoList = new ArrayList<>();
    /**
     * Members whose upper-cased sortCode starts with the search text; rebuilt on every searchList
     * call.
     */
    List<StudentfloweModelInfo> searchstudentList  = new ArrayList<>();
    /**
     * Team rows, refilled in place by RequestTeamFlower; each row also caches its members and
     * flowers once they have been fetched.
     */
    List<TeamfloweModelInfo> teamfloweModelInfoList = new ArrayList<>();
    /**
     * Starts as A to Z and is then replaced by the sorted distinct first letters of the loaded
     * members' sortCode values.
     */
    List<String> letterList = new ArrayList<>();
    boolean isEdit =false;//默认不可编辑状态;

    /**
     * 0 for members, 1 for teams. After a delete or a photo it is passed as the type to
     * getItemFlowers, so it must keep that method's meaning: 0 reads the member list and 1 reads
     * the team list.
     */
    int flowerMode =0;
    /**
     * 0 shows all flowers and 1 shows new flowers; while it is 1 the layout toggle is hidden and
     * the sort button is shown.
     */
    int flowerFilter = 0;
    private TextView btnSend;
    /**
     * The index points into whichever list flowerMode selects when the camera result returns.
     */
    int lastPositionForCapture = 0;//最后一次的位置，拍照编辑完成之后要重新刷新一次红花数据，
    /**
     * One progress overlay shared by the loading and sending requests.
     */
    SVProgressHUD svProgressHUD = null;
    /**
     * The current choice in the sort menu, highlighted there: 1 time, 2 flowers, 3 photos, as sent
     * by RequestStudentFlower. Member mode reloads with it while the new-flower filter is on.
     */
    int sortType = 1;//默认按时间;

    /**
     * InitView must run before the first request, because the request's callbacks use the adapters
     * and the overlay created there.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sendflower);
        InitView();
        // Type 0 sends no sortType or sortDirection parameter.
        RequestStudentFlower(0,true);//获取成员红花
    }

    /**
     * Binds the views and creates the adapters. Some listeners reference fields assigned later in
     * this method; that is fine because they run only after user input.
     */
    private void InitView() {
        svProgressHUD = new SVProgressHUD(this);
        btnBack = (ImageView) findViewById(R.id.btnback);
        btnBack.setOnClickListener(this);
        btnEdit = (TextView) findViewById(R.id.btnedit);
        btnEdit.setOnClickListener(this);
        rightvg = (ViewGroup) findViewById(R.id.rlright);
        btn_changMode = (ImageView) findViewById(R.id.btn_changmode);
        btn_changMode.setOnClickListener(this);
        btn_sort = (ImageView) findViewById(R.id.btn_sorttype);
        btn_sort.setOnClickListener(this);
        // The sort button stays hidden until the new-flower filter is chosen.
        btn_sort.setVisibility(View.GONE);

        radioGroup_flowermode = (RadioGroup) findViewById(R.id.radiogroup_mode);
        radioGroup_flowermode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Member mode restores the list or grid layout according to islistMode and reloads
                // members in the default order, or, while the new-flower filter is on, with the
                // toggle hidden and in the order chosen in the sort menu.
                if(checkedId == R.id.radio_member){
                    flowerMode = 0;
                    searchBar.setVisibility(View.VISIBLE);
                    // The layout toggle is only offered when the all-flowers filter is on.
                    btn_changMode.setVisibility(flowerFilter==0?View.VISIBLE:View.GONE);
                    recyclerViewSearch.setVisibility(View.VISIBLE);
                    rightvg.setVisibility(View.VISIBLE);
                    if(islistMode){//列表;
                        listVG.setVisibility(View.VISIBLE);
                        searchBar.setVisibility(View.VISIBLE);
                        gridVG.setVisibility(View.GONE);
                        radioGroup_flowerfilter.setVisibility(View.VISIBLE);
                        btn_changMode.setImageResource(R.mipmap.ic_switchingmode_grid);
                        studentFlowersAdapter.notifyDataSetChanged();
                    }else{
                        gridVG.setVisibility(View.VISIBLE);
                        listVG.setVisibility(View.GONE);
                        radioGroup_flowerfilter.setVisibility(View.GONE);
                        btn_changMode.setImageResource(R.mipmap.ic_switchingmode_list);
                        studentgridAdapter.notifyDataSetChanged();
                    }
                    RequestStudentFlower(flowerFilter==0?0:sortType,true);
                }else if(checkedId == R.id.radio_team){
                    // Team mode hides search, the letter index, the filter and the grid, and
                    // always uses the list container, because team rows only appear through
                    // teamFlowersAdapter on recyclerViewList.
                    flowerMode = 1;
                    searchBar.setVisibility(View.GONE);
                    recyclerViewSearch.setVisibility(View.GONE);
                    radioGroup_flowerfilter.setVisibility(View.GONE);
                    rightvg.setVisibility(View.GONE);
                    gridVG.setVisibility(View.GONE);
                    listVG.setVisibility(View.VISIBLE);
                    // The list RecyclerView switches to the team adapter only when this request
                    // succeeds; until then the member rows remain.
                    RequestTeamFlower();
                }
            }
        });
        radioGroup_flowerfilter = (RadioGroup)findViewById(R.id.radiogroup_flowerfilter);
        radioGroup_flowerfilter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.radio_allflower){
                    // All flowers reloads with type 0, so no sort parameters are sent.
                    flowerFilter = 0;
                    btn_changMode.setVisibility(View.VISIBLE);
                    btn_sort.setVisibility(View.GONE);
                    RequestStudentFlower(0,true);
                }else if(checkedId == R.id.radio_newflower){
                    // The request asks for time order explicitly, and sortType is reset to 1 so
                    // the sort menu highlights time. The request uses the literal 1, so running it
                    // before the assignment changes nothing.
                    flowerFilter = 1;
                    btn_changMode.setVisibility(View.GONE);
                    btn_sort.setVisibility(View.VISIBLE);
                    RequestStudentFlower(1,true);
                    sortType = 1;//按时间
                }
            }
        });
        searchBar = (ViewGroup) findViewById(R.id.searhbar);
        editTextSearch = (EditText) findViewById(R.id.edittextsearch);
        // The search box cannot take typing until it is tapped; the edittextsearch branch of
        // onClick then makes it focusable.
        editTextSearch.setFocusable(false);//禁止编辑
        editTextSearch.setOnClickListener(this);
        editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action hides the keyboard and disables focus again. Returning false
                // lets the default action handling continue.
                hideSoftInputView(editTextSearch);
                editTextSearch.setFocusable(false);
                return false;
            }
        });
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                length = s.length();
            }
            // Holds the length from before each edit. afterTextChanged compares against it, so a
            // search runs only when the length changes; an edit that keeps the same length, such
            // as replacing one character with another, runs none.
            int length = 0;
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                String keytext = s.toString();
                if (keytext.length()!=length){//添加或删除
                    Log.i(TAG, "afterTextChanged:"+keytext );
                    // Upper-cased because searchList compares against upper-cased sortCode values.
                    final String finalFilter =keytext.toUpperCase();
                    // Each qualifying edit posts its own task 50 ms later, and no earlier task is
                    // cancelled; each task searches with the text it captured.
                    x.task().postDelayed(new Runnable() {//消除抖动
                        @Override
                        public void run() {
                            searchList(finalFilter);
                        }
                    }, 50);
                }
            }
        });
        listVG =(ViewGroup) findViewById(R.id.rllist);
        gridVG =(ViewGroup) findViewById(R.id.llgrid);

        recyclerViewList = (RecyclerView) findViewById(R.id.recycleviewlist);
        recyclerViewList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        studentFlowersAdapter = new StudentFlowersAdapter(this, new  StudentFlowersAdapter.OnItemClickListener() {
            @Override
            public void onShowChildItem(int type, int position) {
                // The row is read through the adapter's own list, so the position matches the row
                // on screen even while a search subset is shown.
                StudentfloweModelInfo studentfloweModelInfo= studentFlowersAdapter.studentfloweModelInfoList.get(position);
                studentfloweModelInfo.isExpend = !studentfloweModelInfo.isExpend;
                // On the first expansion, when dayflowers is still null, the flowers are fetched
                // and getItemFlowers redraws the row in its callback. Otherwise the row just
                // redraws. Collapsing keeps dayflowers, so reopening needs no request.
                if(studentfloweModelInfo.isExpend&&studentfloweModelInfo.dayflowers==null){
                    getItemFlowers(position,0,true);//触发子项;
                }else{
                    studentFlowersAdapter.notifyItemChanged(position);
                }
            }

            @Override
            public void onSendflower(int position) {
                showFlowerDialog(position);
            }
            @Override
            public void OnItemClick(int groupIndex, int childposition) {
                //选中红花;
                FlowerDetailInfo flowerDetailInfo =studentFlowersAdapter.studentfloweModelInfoList.get(groupIndex).dayflowers.get(childposition);
                // Edit mode turns a tap on a flower into a delete confirmation instead of viewing
                // or photographing it.
                if(isEdit){
                    showDialogDelFlower(flowerDetailInfo,groupIndex);
                }else{
                    // A flower without attachId has no photo yet. A busiType 2 flower cannot get a
                    // photo from here, and the user is told to use the team view; any other type
                    // opens the camera with captureType 0.
                    if(TextUtils.isEmpty(flowerDetailInfo.attachId)){//没有作品,拍照上传作品;
                        if(flowerDetailInfo.busiType==2){//小组红花;
                            Toast.makeText(SendFlowerActivity.this,"亲!该红花是小组红花哦,请进小组点红花拍照!",Toast.LENGTH_SHORT).show();
                        }else{
                            Intent intent = new Intent(SendFlowerActivity.this, CameraActivity.class);
                            intent.putExtra("activityId", flowerDetailInfo.activityId);
                            intent.putExtra("captureType", 0);//个人
                            startActivityForResult(intent,REQUEST_CAPTUREPHOTO);
                            // Stored so onActivityResult knows which row to reload; the result
                            // always arrives after this assignment.
                            lastPositionForCapture = groupIndex;
                        }
                    }else{//查看红花作品;
                        openFlower(flowerDetailInfo.activityId);
                    }
                }
            }
        });
        recyclerViewList.setAdapter(studentFlowersAdapter);
        // The adapter shares the activity's list, so the in-place refill in RequestStudentFlower
        // reaches it.
        studentFlowersAdapter.setData(studentfloweModelInfoList);

        teamFlowersAdapter = new TeamFlowersAdapter(this, new TeamFlowersAdapter.OnItemClickListener() {
            @Override
            public void onShowChildItem(int type,int position) {
                // isExpend records which panel is open: 0 none, 1 flowers, 2 members. Opening one
                // panel therefore replaces the other. Flowers are fetched each time panel 1 opens,
                // while members are fetched only while members is still null.
                TeamfloweModelInfo teamfloweModelInfo= teamfloweModelInfoList.get(position);
                if(type ==1){
                    if(teamfloweModelInfo.isExpend==1){
                        teamfloweModelInfo.isExpend = 0;
                    }else{
                        teamfloweModelInfo.isExpend = 1;
                        getItemFlowers(position,1,true);
                    }
                }else if(type ==2){
                    if(teamfloweModelInfo.isExpend==2){
                        teamfloweModelInfo.isExpend = 0;
                    }else{
                        teamfloweModelInfo.isExpend = 2;
                        if(teamfloweModelInfo.members ==null){//加载成员信息;
                            getTeamMember(position);
                        }
                    }
                }
                teamFlowersAdapter.notifyItemChanged(position);
            }



            @Override
            public void onSendflower(int position) {
                showTeamFlowerDialog(position);
            }
            @Override
            public void OnItemClick(int groupIndex, int childposition) {
                // Team rows are read from the activity's list because the team adapter has no
                // search subset.
                FlowerDetailInfo flowerDetailInfo =teamfloweModelInfoList.get(groupIndex).dayflowers.get(childposition);
                if(isEdit){
                    showDialogDelFlower(flowerDetailInfo,groupIndex);
                }else{
                    if(TextUtils.isEmpty(flowerDetailInfo.attachId)){//没有作品,拍照上传作品;
                        // Team flowers always go to the camera when they have no photo, with
                        // captureType 1.
                        Intent intent = new Intent(SendFlowerActivity.this, CameraActivity.class);
                        intent.putExtra("activityId", flowerDetailInfo.activityId);
                        intent.putExtra("captureType", 1);//小组
                        startActivityForResult(intent,REQUEST_CAPTUREPHOTO);
                        lastPositionForCapture = groupIndex;
                    }else{//查看红花作品;
                        openFlower(flowerDetailInfo.activityId);
                    }
                }
            }
        });
        // The team adapter gets its data now but is attached to recyclerViewList only by
        // RequestTeamFlower.
        teamFlowersAdapter.setData(teamfloweModelInfoList);
        recyclerViewSearch = (RecyclerView) findViewById(R.id.recycleviewsearch);
        recyclerViewSearch.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        lettersAdapter = new LettersAdapter(this,new  LettersAdapter.OnItemClickListener(){
            @Override
            public void onItemClick(View view, int position) {
                    // Scans the full member list for the first sortCode starting with the tapped
                    // letter. If none matches, positonForLetter stays 0 and the list scrolls to
                    // the top. The letter bar is hidden while a search is active, so the full list
                    // is the one on screen here.
                    String letter = letterList.get(position);
                    tvLetter.setText(letter);
                Log.i(TAG, letter );
                int positonForLetter = 0;
                for (int i = 0; i < studentfloweModelInfoList.size(); i++) {
                    if (studentfloweModelInfoList.get(i).sortCode.toUpperCase().startsWith(letter)) {
                        positonForLetter = i;
                        break;
                    }
                }
                // The tapped letter appears as a large label for 1000 ms and is then hidden.
                tvLetter.setVisibility(View.VISIBLE);
                tvLetter.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvLetter.setVisibility(View.GONE);
                    }
                }, 1000);
                recyclerViewList.smoothScrollToPosition(positonForLetter);//滚到索引位置
            }
        });

        // 65 + i gives the characters 'A' to 'Z'; this list is only used until the first member
        // reply replaces it.
        for (int i = 0; i < 26; i++) {//默认A-Z;
            letterList.add(String.valueOf((char)(65+i)));
        }
        lettersAdapter.setData(letterList);
        recyclerViewSearch.setAdapter(lettersAdapter);
        tvLetter= (TextView) findViewById(R.id.tvletter);
        tvLetter.setVisibility(View.GONE);

        recyclerViewGrid= (RecyclerView) findViewById(R.id.recycleviewgrid);
        // The member grid shows four columns.
        recyclerViewGrid.setLayoutManager(new GridLayoutManager(this, 4));
        studentgridAdapter = new StudentGridAdapter(this, new  StudentGridAdapter.OnItemClickListener(){

            @Override
            public void onItemClick(View view, int position) {
                // A grid tap only toggles checked; btn_send later collects every checked member.
                studentfloweModelInfoList.get(position).checked =!studentfloweModelInfoList.get(position).checked;
                studentgridAdapter.notifyItemChanged(position);
            }
        });
        recyclerViewGrid.setAdapter(studentgridAdapter);
        studentgridAdapter.setData(studentfloweModelInfoList);
        btnSend = (TextView) findViewById(R.id.btn_send);
        btnSend.setOnClickListener(this);
    }
    /**
     * type 0 sends no sort parameters, and 1 to 3 send that sortType with sortDirection 1;
     * timeType is always 1. showLoading is false only for the quiet reload after a multi-member
     * send.
     */
    private void RequestStudentFlower(int type,final boolean showLoading) {//获取成员红花;
        RequestParams requestParams = new RequestParams(UrlUtil.STUDENT_FINDFLOWER);
        requestParams.addBodyParameter("teacherId", FLStorageUtil.userInfo.id);
        requestParams.addBodyParameter("schoolclassId", FLStorageUtil.classInfo.id);
        requestParams.addBodyParameter("timeType", "1");
        if(type>0){
            requestParams.addBodyParameter("sortType",type+"");//1按时间,2按红花,3按照片
            requestParams.addBodyParameter("sortDirection", "1");
        }
        if(showLoading){
            svProgressHUD.showWithStatus("加载中...");
        }
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if(showLoading){
                    svProgressHUD.dismissImmediately();
                }
                // An empty reply leaves the current rows, letters and search as they were.
                if(TextUtils.isEmpty(result)){
                    return;
                }
                List<StudentfloweModelInfo> flowerlistdata = new Gson().fromJson(result, new TypeToken<List<StudentfloweModelInfo>>() {
                }.getType());
                // The list is refilled in place rather than replaced, because the list adapter,
                // the grid adapter and the letter lookup all hold this reference.
                studentfloweModelInfoList.clear();
                studentfloweModelInfoList.addAll(flowerlistdata);
                // Re-attaching the member adapter switches recyclerViewList back from the team
                // adapter after a visit to team mode.
                recyclerViewList.setAdapter(studentFlowersAdapter);
                studentFlowersAdapter.notifyDataSetChanged();
                // A search in force shows its own list, which is run again on the new rows.
                if(isSearhMode){
                    searchList(editTextSearch.getText().toString().toUpperCase());
                }
                studentgridAdapter.notifyDataSetChanged();
                // The letter index is rebuilt from the new reply. For example, sortCodes "zhang",
                // "li" and "Liu" give the set {Z, L}, which sorts to [L, Z].
                letterList.clear();
                //获取本页展示全部首字母;
                HashSet<String> letters = new HashSet<>();
                for (StudentfloweModelInfo item : flowerlistdata) {
                    String letter =item.sortCode.substring(0,1).toUpperCase();
                    if(!letters.contains(letter)){
                        letters.add(letter);
                    }
                }
                letterList.addAll(letters);
                Collections.sort(letterList);
                lettersAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A failed load only dismisses the overlay; the existing rows stay.
                if(showLoading){
                    svProgressHUD.dismiss();
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }
    /**
     * Always shows the overlay, because this runs only from the team radio button.
     */
    private void RequestTeamFlower(){
        RequestParams requestParams = new RequestParams(UrlUtil.GROUP_FINDFLOWER);
        requestParams.addBodyParameter("teacherId", FLStorageUtil.userInfo.id);
        requestParams.addBodyParameter("schoolclassId", FLStorageUtil.classInfo.id);
        svProgressHUD.showWithStatus("加载中...");
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                svProgressHUD.dismiss();
                if(TextUtils.isEmpty(result)){
                    return;
                }
                List<TeamfloweModelInfo> flowerlistdata = new Gson().fromJson(result, new TypeToken<List<TeamfloweModelInfo>>() {
                }.getType());
                teamfloweModelInfoList.clear();
                teamfloweModelInfoList.addAll(flowerlistdata);
                recyclerViewList.setAdapter(teamFlowersAdapter);
                // Passes the current edit state so that team rows reflect edit mode as soon as
                // they are attached.
                teamFlowersAdapter.setEdited(isEdit);
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                svProgressHUD.dismiss();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }
    /**
     * Shows a 120 dp wide popup under the sort button. Each choice reloads members with its type,
     * stores it in sortType and closes the popup; sortType decides which entry is highlighted the
     * next time the popup opens.
     */
    private void showSortDialog(View v){

        int popwith =  DisplayUtil.dip2px(this,120);
        View view = LayoutInflater.from(this).inflate(R.layout.layout_sortmenu, null);
        final CommonPopupWindow pop = new CommonPopupWindow.Builder(this)
                .setView(view)
                .setWidthAndHeight(popwith, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setAnimationStyle(R.style.AnimDown)
                .setBackGroundLevel(0.75f)
                .setOutsideTouchable(true)
                .create();
        view.findViewById(R.id.tvtime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestStudentFlower(1,true);
                sortType=1;
                pop.dismiss();
            }
        });
        view.findViewById(R.id.tvflower).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestStudentFlower(2,true);
                sortType=2;
                pop.dismiss();
            }
        });
        view.findViewById(R.id.tvphoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestStudentFlower(3,true);
                sortType=3;
                pop.dismiss();
            }
        });
        if(sortType ==1){
            view.findViewById(R.id.tvtime).setSelected(true);
        }else if(sortType ==2){
            view.findViewById(R.id.tvflower).setSelected(true);
        }else if(sortType ==3){
            view.findViewById(R.id.tvphoto).setSelected(true);
        }
        pop.showAsDropDown(v);
    }
    @Override
    public void onClick(View v) {
       if(v.getId() == R.id.btn_sorttype){
            showSortDialog(btn_sort);
        } else if(v.getId() == R.id.btnback){
            finish();
        }else if(v.getId() == R.id.btnedit){//编辑状态切换;
            // The flag goes to both adapters, so edit mode carries over when switching between
            // members and teams.
            isEdit = !isEdit;
           if(isEdit){
               btnEdit.setText("完成");
           }else {
               btnEdit.setText("编辑");
           }
            studentFlowersAdapter.setEdited(isEdit);
            teamFlowersAdapter.setEdited(isEdit);
        }else if(v.getId() == R.id.btn_changmode){
            // The grid layout hides the edit button and the filter, and the list layout brings
            // them back; the icon always shows the layout the toggle would switch to.
            islistMode = !islistMode;
            if(islistMode){
                listVG.setVisibility(View.VISIBLE);
                gridVG.setVisibility(View.GONE);
                radioGroup_flowerfilter.setVisibility(View.VISIBLE);
                btn_changMode.setImageResource(R.mipmap.ic_switchingmode_grid);
                btnEdit.setVisibility(View.VISIBLE);
            }else {
                listVG.setVisibility(View.GONE);
                gridVG.setVisibility(View.VISIBLE);
                btnEdit.setVisibility(View.GONE);
                radioGroup_flowerfilter.setVisibility(View.GONE);
                btn_changMode.setImageResource(R.mipmap.ic_switchingmode_list);
            }
        }else if(v.getId() == R.id.btn_send) {//列表时,拼接选中成员发红花
           // Joins the ids of checked members. For example, checked ids 12 and 15 give "12,15,",
           // and trimming the trailing comma leaves "12,15". With none checked, a toast appears
           // and nothing is sent.
           String studentIds="";
            for (StudentfloweModelInfo item:studentfloweModelInfoList) {
                if(item.checked){
                    studentIds+=item.id;
                    studentIds+=",";
                }
            }
            if(TextUtils.isEmpty(studentIds)){
                Toast.makeText(this,"请选择成员",Toast.LENGTH_SHORT).show();
                return;
            }
            if(studentIds.endsWith(",")){
                studentIds = studentIds.substring(0,studentIds.length()-1);
            }
            showMultiSendFlowerDialog(studentIds);
        }else if(v.getId() == R.id.edittextsearch) {
           // The first tap makes the box editable and focuses it; the editor action makes it
           // unfocusable again.
           editTextSearch.setFocusable(true);
           editTextSearch.setCursorVisible(true);
           editTextSearch.setFocusableInTouchMode(true);
           editTextSearch.requestFocus();
       }
    }
    /**
     * Stores the team's members on the row and redraws it. On error or an empty reply members
     * stays null, so the next time the panel opens the fetch is tried again.
     */
    private void getTeamMember(final int position) {//异步获取小组成员;
        RequestParams requestParams = new RequestParams(UrlUtil.GROUP_FINDMEMBER);
        requestParams.addBodyParameter("id", teamfloweModelInfoList.get(position).id);
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (!TextUtils.isEmpty(result)) {
                    List<StudentInfo> members = new Gson().fromJson(result, new TypeToken<List<StudentInfo>>() { }.getType());
                    teamfloweModelInfoList.get(position).members = members;
                    teamFlowersAdapter.notifyItemChanged(position);
                }
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }
    /**
     * type 0 loads a member row's flowers through the adapter's list; any other type loads a team
     * row's flowers. The team request is built fresh, so it carries only teamId. isExpend true
     * forces the row open when the reply arrives; false leaves its open state as it is.
     */
    private void getItemFlowers(final int position,final int type,final boolean isExpend){
        RequestParams requestParams= new RequestParams(UrlUtil.STUDENT_FINDFLOWERACTIVITY);
        requestParams.addBodyParameter("teacherId",FLStorageUtil.userInfo.id);
        if(type ==0){
            requestParams.addBodyParameter("studentId",studentFlowersAdapter.studentfloweModelInfoList.get(position).id);
        }else{
            requestParams = new RequestParams(UrlUtil.TEAM_FINDFLOWERACTIVITY);
            requestParams.addBodyParameter("teamId",teamfloweModelInfoList.get(position).id);
        }
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The row is looked up by the position captured when the request started, when the
                // reply arrives.
                if(type ==0){
                    List<FlowerDetailInfo> flowerDetailInfos = new Gson().fromJson(result, new TypeToken<List<FlowerDetailInfo>>() {
                    }.getType());
                    StudentfloweModelInfo studentInfo= studentFlowersAdapter.studentfloweModelInfoList.get(position);
                    studentInfo.dayflowers = flowerDetailInfos;
                    if(isExpend){
                        studentInfo.isExpend = true;
                    }
                    studentFlowersAdapter.notifyItemChanged(position);
                }else{
                    List<FlowerDetailInfo> flowerDetailInfos = new Gson().fromJson(result, new TypeToken<List<FlowerDetailInfo>>() {
                    }.getType());
                    TeamfloweModelInfo teamInfo= teamfloweModelInfoList.get(position);
                    teamInfo.dayflowers = flowerDetailInfos;
                    if(isExpend){
                        teamInfo.isExpend = 1;
                    }
                    teamFlowersAdapter.notifyItemChanged(position);
                }
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }
            @Override
            public void onCancelled(CancelledException cex) {

            }
            @Override
            public void onFinished() {
            }
        });

    }
    /**
     * type 0 sends to one member, type 1 to several members (id is the comma-joined list) and type
     * 2 to a team. Types 0 and 1 share the student endpoint and its studentId parameter.
     */
    private void sendFlower(SchoolSafflower safflower,String id,final int type,final int position){
        RequestParams requestParams= new RequestParams(UrlUtil.STUDENT_ADDACTIVITY);
        if(type ==0||type==1){
            requestParams.addBodyParameter("studentId",id);
        }else{
            requestParams = new RequestParams(UrlUtil.TEAM_ADDACTIVITY);
            requestParams.addBodyParameter("teamId",id);
        }
        requestParams.addBodyParameter("teacherId",FLStorageUtil.userInfo.id);
        requestParams.addBodyParameter("schoolclassId",FLStorageUtil.classInfo.id);
        requestParams.addBodyParameter("safflowerId",safflower.id);
        svProgressHUD.showWithStatus("发送中...");
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                svProgressHUD.dismiss();
                BaseModel baseModel = new BaseModel().fromJson(result);
                // Only a parsed reply with error 0 counts as sent.
                if(baseModel!=null&&baseModel.error==0){
                    Toast.makeText(SendFlowerActivity.this,"发送成功",Toast.LENGTH_SHORT).show();
                    // A single member or a team reloads just that row and opens it; a multi-member
                    // send changes several rows, so the whole member list reloads without the
                    // overlay.
                    if(type ==0||type==2){
                        getItemFlowers(position,type,true);
                    }else{
                        RequestStudentFlower(0,false);
                    }
                }else{
                    Toast.makeText(SendFlowerActivity.this,"发送失败",Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                svProgressHUD.dismiss();
                Toast.makeText(SendFlowerActivity.this,"发送失败",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Deletes by activityId. On success it reloads the affected row's flowers through flowerMode,
     * which picks the member or team list, without changing the row's open state.
     */
    private void handlerDelflower(FlowerDetailInfo flowerDetailInfo,final int position){
        RequestParams requestParams= new RequestParams(UrlUtil.DELETEFLOWER);
        requestParams.addBodyParameter("activityId",flowerDetailInfo.activityId);
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // As for a send, only error 0 in the reply counts as deleted.
                BaseModel baseModel = new BaseModel().fromJson(result);
                if(baseModel!=null&&baseModel.error==0){
                    Toast.makeText(SendFlowerActivity.this,"删除红花成功",Toast.LENGTH_SHORT).show();
                    getItemFlowers(position,flowerMode,false);
                }else{
                    Toast.makeText(SendFlowerActivity.this,"删除红花失败",Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(SendFlowerActivity.this,"删除红花失败",Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }
    /**
     * Loads the photo details for a flower and opens PhotoInfoActivity with the parsed object and
     * its category id. An empty reply or an error shows a failure toast instead.
     */
    private void openFlower(String activityId){
        RequestParams requestParams= new RequestParams(UrlUtil.GETFLOWERDEATIL);
        requestParams.addBodyParameter("activityId",activityId);
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if(TextUtils.isEmpty(result)){
                    Toast.makeText(SendFlowerActivity.this,"查询红花失败",Toast.LENGTH_SHORT).show();
                    return;
                }
                PhotoAttachInfo photoAttachInfo = new Gson().fromJson(result,PhotoAttachInfo.class);
                Intent intent = new Intent(SendFlowerActivity.this,PhotoInfoActivity.class);
                // putExtra with an object compiles only because PhotoAttachInfo is Parcelable or
                // Serializable.
                intent.putExtra("photoinfo", photoAttachInfo);
                intent.putExtra("tmplCategoryId", photoAttachInfo.tmplCategoryId);
                startActivity(intent);
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(SendFlowerActivity.this,"查询红花失败",Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }
    /**
     * Empty text restores the full list, shows the letter bar and ends search mode. Otherwise it
     * keeps members whose upper-cased sortCode starts with the text: "LI" matches "liu" and "li"
     * but not "zhangli". The letter bar is hidden while searching.
     */
    private void searchList(String keytext){
            searchstudentList.clear();
            if(TextUtils.isEmpty(keytext)){
              studentFlowersAdapter.setData(studentfloweModelInfoList);
              recyclerViewSearch.setVisibility(View.VISIBLE);
              isSearhMode=false;
            }else{
                recyclerViewSearch.setVisibility(View.GONE);
                for (StudentfloweModelInfo item:studentfloweModelInfoList) {
                    if(item.sortCode.toUpperCase().startsWith(keytext)){
                        searchstudentList.add(item);
                    }
                }
                studentFlowersAdapter.setData(searchstudentList);
                isSearhMode = true;
            }
    }
    /**
     * Shows a full-width, 230 dp bottom dialog of flower types for one member row. The types come
     * from the per-teacher ACache entry, or from FLStorageUtil.schoolSafflowerList when that entry
     * is absent or empty.
     */
    private void showFlowerDialog(final int index){
        View inflate = View.inflate(SendFlowerActivity.this, R.layout.dialog_flower, null);
        final Dialog flowerdialog = new Dialog(this, R.style.Dialog);
        flowerdialog.setContentView(inflate);
        flowerdialog.setCancelable(true);
        TextView tvtitle = (TextView)inflate.findViewById(R.id.tvtitle);
        tvtitle.setText(String.format("给 %s 发红花",studentFlowersAdapter.studentfloweModelInfoList.get(index).name));
        RecyclerView recycleview = (RecyclerView)inflate.findViewById(R.id.recycleview);
        final List<SchoolSafflower> schoolSafflowerList=new ArrayList<>();
        SafflowerGroupInfo asObject = (SafflowerGroupInfo)ACache.get(SendFlowerActivity.this).getAsObject(SafflowerGroupInfo.key(FLStorageUtil.userInfo.id));
        if(asObject!=null&&asObject.schoolSafflowerList!=null&&asObject.schoolSafflowerList.size()>0){
            schoolSafflowerList.addAll(asObject.schoolSafflowerList);
        }else{
            schoolSafflowerList.addAll(FLStorageUtil.schoolSafflowerList);
        }
        FlowerdialogAdapter flowerdialogAdapter = new FlowerdialogAdapter(this, new FlowerdialogAdapter.OnItemClickListener(){
            @Override
            public void onItemClick(View view, int position) {
                            // Type 0 with the row index, so a successful send reloads and opens
                            // that row. The dialog closes at once; the overlay and toasts report
                            // the outcome.
                            sendFlower(schoolSafflowerList.get(position),studentFlowersAdapter.studentfloweModelInfoList.get(index).id,0,index);
                            flowerdialog.dismiss();
            }
        });
        recycleview.setLayoutManager(new GridLayoutManager(this, 5));
        recycleview.setAdapter(flowerdialogAdapter);
        flowerdialogAdapter.setData(schoolSafflowerList);
        Window dialogWindow = flowerdialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics d = getResources().getDisplayMetrics(); // 获取屏幕尺寸
        lp.width = d.widthPixels; // 宽度
        lp.height = DisplayUtil.dip2px(this, 230);
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setAttributes(lp);
        flowerdialog.show();
    }
    /**
     * The same flower picker, but it sends the comma-joined ids as one type 1 request.
     */
    private void showMultiSendFlowerDialog(final String studentIds){
        View inflate = View.inflate(SendFlowerActivity.this, R.layout.dialog_flower, null);
        final Dialog flowerdialog = new Dialog(this, R.style.Dialog);
        flowerdialog.setContentView(inflate);
        flowerdialog.setCancelable(true);
        TextView tvtitle = (TextView)inflate.findViewById(R.id.tvtitle);
        tvtitle.setText("给多人发红花");
        RecyclerView recycleview = (RecyclerView)inflate.findViewById(R.id.recycleview);
        final List<SchoolSafflower> schoolSafflowerList=new ArrayList<>();
        SafflowerGroupInfo asObject = (SafflowerGroupInfo)ACache.get(SendFlowerActivity.this).getAsObject(SafflowerGroupInfo.key(FLStorageUtil.userInfo.id));
        if(asObject!=null&&asObject.schoolSafflowerList!=null&&asObject.schoolSafflowerList.size()>0){
            schoolSafflowerList.addAll(asObject.schoolSafflowerList);
        }else{
            schoolSafflowerList.addAll(FLStorageUtil.schoolSafflowerList);
        }
        FlowerdialogAdapter flowerdialogAdapter = new FlowerdialogAdapter(this, new FlowerdialogAdapter.OnItemClickListener(){
            @Override
            public void onItemClick(View view, int position) {
                // Position 0 is passed but not used, because a type 1 success reloads the whole
                // list.
                sendFlower(schoolSafflowerList.get(position),studentIds,1,0);
                flowerdialog.dismiss();
            }
        });
        recycleview.setLayoutManager(new GridLayoutManager(this, 5));
        recycleview.setAdapter(flowerdialogAdapter);
        flowerdialogAdapter.setData(schoolSafflowerList);
        Window dialogWindow = flowerdialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics d = getResources().getDisplayMetrics(); // 获取屏幕尺寸
        lp.width = d.widthPixels; // 宽度
        lp.height = DisplayUtil.dip2px(this, 230);
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setAttributes(lp);
        flowerdialog.show();

    }
    /**
     * The team flower picker also shows the team's members in a horizontal strip, which is why the
     * dialog is 250 dp tall rather than 230.
     */
    private void showTeamFlowerDialog(final int index){
        View inflate = View.inflate(SendFlowerActivity.this, R.layout.dialog_teamflower, null);
        final Dialog flowerdialog = new Dialog(this, R.style.Dialog);
        flowerdialog.setContentView(inflate);
        flowerdialog.setCancelable(true);
        RecyclerView recycleview = (RecyclerView)inflate.findViewById(R.id.recycleview);
        final List<SchoolSafflower> schoolSafflowerList=new ArrayList<>();
        SafflowerGroupInfo asObject = (SafflowerGroupInfo)ACache.get(SendFlowerActivity.this).getAsObject(SafflowerGroupInfo.key(FLStorageUtil.userInfo.id));
        if(asObject!=null&&asObject.schoolSafflowerList!=null&&asObject.schoolSafflowerList.size()>0){
            schoolSafflowerList.addAll(asObject.schoolSafflowerList);
        }else{
            schoolSafflowerList.addAll(FLStorageUtil.schoolSafflowerList);
        }
        FlowerdialogAdapter flowerdialogAdapter = new FlowerdialogAdapter(this, new FlowerdialogAdapter.OnItemClickListener(){
            @Override
            public void onItemClick(View view, int position) {
                // Type 2 with the team row index, so a successful send reloads and opens that
                // team's flowers.
                sendFlower(schoolSafflowerList.get(position),teamfloweModelInfoList.get(index).id,2,index);
                flowerdialog.dismiss();
            }
        });
        recycleview.setLayoutManager(new GridLayoutManager(this, 5));
        recycleview.setAdapter(flowerdialogAdapter);
        flowerdialogAdapter.setData(schoolSafflowerList);
        final StudentInfoAdapter studentInfoAdapter = new StudentInfoAdapter(this, new StudentInfoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
            }
        },1);
        RecyclerView recyclerViewMember =(RecyclerView) inflate.findViewById(R.id.recycleview_member);
        recyclerViewMember.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerViewMember.setAdapter(studentInfoAdapter);
        // Uses members already cached on the row. Otherwise it fetches them and stores them on the
        // row too, so a later members panel skips getTeamMember.
        if(teamfloweModelInfoList.get(index).members!=null){//如果本地成员没获取到再请求数据;
            studentInfoAdapter.setData(teamfloweModelInfoList.get(index).members,false);
        }else{
            RequestParams requestParams = new RequestParams(UrlUtil.GROUP_FINDMEMBER);
            requestParams.addBodyParameter("id", teamfloweModelInfoList.get(index).id);
            x.http().post(requestParams, new Callback.CommonCallback<String>() {
                 @Override
                 public void onSuccess(String result) {
                     if (!TextUtils.isEmpty(result)) {
                         List<StudentInfo> members = new Gson().fromJson(result, new TypeToken<List<StudentInfo>>() { }.getType());
                         teamfloweModelInfoList.get(index).members = members;
                         studentInfoAdapter.setData(members,false);
                     }
                 }
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                }
                @Override
                public void onCancelled(CancelledException cex) {

                }
                @Override
                public void onFinished() {

                }
                });
        }
        Window dialogWindow = flowerdialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics d = getResources().getDisplayMetrics(); // 获取屏幕尺寸
        lp.width = d.widthPixels; // 宽度
        lp.height = DisplayUtil.dip2px(this, 250);
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setAttributes(lp);
        flowerdialog.show();
    }
    /**
     * Asks for confirmation first; only the right-hand button deletes, and the left one does
     * nothing.
     */
    private void showDialogDelFlower(final FlowerDetailInfo flowerDetailInfo,final int itemIndex) {//删除红花;
        DialogUtil.showMessageDialog(SendFlowerActivity.this, "删除红花", "删除后将无法恢复，是否继续删除?", new DialogUtil.MessageDialogListener() {
            @Override
            public void onClickRight(View v) {
                handlerDelflower(flowerDetailInfo,itemIndex);
            }

            @Override
            public void onClickLeft(View v) {
            }
        }, "取消", "删除", false);
    }

    /**
     * 拍照结束回调，刷新当前数据
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return from the camera reloads the row. flowerMode at the time of
        // return chooses between the member and team lists, with the open state left unchanged.
        if (requestCode==REQUEST_CAPTUREPHOTO){
            if (resultCode==RESULT_OK){//重新刷新数据
                getItemFlowers(lastPositionForCapture,flowerMode,false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hides the keyboard attached to the window of the given view.
     */
    protected void hideSoftInputView(View v) {//隐藏软键盘
        InputMethodManager manager = ((InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE));
        manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
