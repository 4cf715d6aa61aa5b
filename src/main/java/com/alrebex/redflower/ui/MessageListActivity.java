/*
 * Lists the user's messages from the server and opens a tapped one in BrowserActivity. onCreate
 * binds the adapter to messageInfoList, then RequestMessages fills that list once. A tap fires
 * RequestSetRead and, without waiting for it, starts the browser on an address built from the
 * message id and user id. Every request reads FLStorageUtil.userInfo.id, which must be set before
 * this screen opens.
 */
package com.alrebex.redflower.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.alrebex.redflower.R;
import com.alrebex.redflower.adapter.MessageAdapter;
import com.alrebex.redflower.common.UrlUtil;
import com.alrebex.redflower.model.MessageInfo;
import com.alrebex.redflower.util.FLStorageUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 消息通知: the school's messages for this user. A tap marks the message read and opens it in
 * BrowserActivity.
 */
public class MessageListActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "MessageListActivity";

    ImageView btnBack;
    RecyclerView recyclerView;
    MessageAdapter messageAdapter;
    SVProgressHUD svProgressHUD = null;

    /**
     * Shared with the adapter from InitView onward; RequestMessages refills it in place.
     */
    List<MessageInfo> messageInfoList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messagelist);

        InitView();

        // Runs once per creation; coming back from the browser does not reload the list.
        RequestMessages();
    }

    private void InitView() {
        // Made before any request, since RequestMessages shows it straight away.
        svProgressHUD = new SVProgressHUD(this);

        btnBack = (ImageView) findViewById(R.id.btnback);
        btnBack.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycleview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        messageAdapter = new MessageAdapter(this, new MessageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int pos) {
                // pos is -1 while the list is being rebuilt.
                if (pos < 0 || pos >= messageInfoList.size()) {
                    return;
                }
                MessageInfo messageInfo = messageInfoList.get(pos);

                // The browser opens whatever the outcome of marking read, since that answer is
                // never looked at.
                RequestSetRead(messageInfo.id);

                // Example: message "m1" and user "u9" give OPENUSERMESSAGE followed by
                // "?id=m1&userId=u9"; the ids are inserted as they are, without URL encoding.
                String url = String.format("%s?id=%s&userId=%s", UrlUtil.OPENUSERMESSAGE, messageInfo.id, FLStorageUtil.userInfo.id);
                Intent intent = new Intent(MessageListActivity.this, BrowserActivity.class);
                intent.putExtra("title", messageInfo.title);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(messageAdapter);
        // The adapter gets the list object itself, so the later clear and addAll appear after
        // notifyDataSetChanged.
        messageAdapter.setData(messageInfoList);
    }

    private void RequestMessages() {
        RequestParams params = new RequestParams(UrlUtil.GETUSERMESSAGE);
        params.addBodyParameter("userId", FLStorageUtil.userInfo.id);

        Log.i(TAG, "request:" + params.toString());
        svProgressHUD.showWithStatus("加载中...");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Dismissed first so an empty body also closes the HUD.
                svProgressHUD.dismiss();
                if (TextUtils.isEmpty(result)) {
                    return;
                }
                List<MessageInfo> messageInfos = new Gson().fromJson(result, new TypeToken<List<MessageInfo>>() {
                }.getType());
                // Parsing happens before clear, so a body Gson cannot read throws before the shown
                // list is touched.
                messageInfoList.clear();
                messageInfoList.addAll(messageInfos);
                messageAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Closes the loading status so the error status can take its place on the same
                // HUD.
                svProgressHUD.dismissImmediately();
                svProgressHUD.showErrorWithStatus("加载失败");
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
     * Marks one message read for this user. The list does not show the read state, so the answer
     * is not needed.
     */
    private void RequestSetRead(String messageId) {
        RequestParams params = new RequestParams(UrlUtil.SETUSERMESSAGESTATUS);
        params.addBodyParameter("id", messageId);
        params.addBodyParameter("userId", FLStorageUtil.userInfo.id);

        Log.i(TAG, "request:" + params.toString());
        // All four callbacks are empty, so neither success nor failure changes the screen.
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {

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

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnback) {
            finish();
        }
    }
}
