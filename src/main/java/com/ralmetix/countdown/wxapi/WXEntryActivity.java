/*
 * Takes the result of a login authorization request and, on success, posts the returned code to
 * the server to get the user's openid, nickname and head image, which it saves through IniReader
 * before closing. handleIntent runs from both onCreate and onNewIntent, so each delivered intent
 * is processed. myReader must exist before the first handleIntent call, because every branch uses
 * it.
 */
package com.ralmetix.countdown.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.ralmetix.countdown.IniReader;
import com.ralmetix.countdown.SenResponse;
import com.ralmetix.countdown.SenUtil;

public class WXEntryActivity extends Activity {
    IniReader myReader;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before handleIntent, since every result branch shows a message through it.
        myReader = new IniReader(this, getFilesDir().getPath());

        this.handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Rebuilds the SDK's auth response from the intent extras. Only ERR_OK carries a usable
        // code; every other errCode shows a message and closes at once.
        SendAuth.Resp sendResp = new SendAuth.Resp(intent.getExtras());
        if (sendResp.errCode == BaseResp.ErrCode.ERR_OK) {
            // The activity stays open here and is finished later by whichever HTTP callback runs.
            GetOpenid(sendResp.code);
        } else if (sendResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            myReader.messageBox("用户取消");
            finish();
        } else if (sendResp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
            myReader.messageBox("用户拒绝");
            finish();
        } else {
            myReader.messageBox("登录失败");
            finish();
        }
    }

    void GetOpenid(String code) {
        String url = "https://www.countdown-app.example/api/api.php?callfrom=android&type=get_openid&code=" + code;
        AsyncHttpClient myclient = new AsyncHttpClient();
        RequestParams myParams = new RequestParams();
        myclient.post(url, myParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                SenResponse myResponse = SenUtil.HandleJsonStr(content);
                // RetCode "0" means the server accepted the code; any other value shows the
                // server's Message instead.
                if (myResponse.RetCode.equals("0")) {
                    myReader.setIni("weixin_openid",myResponse.Openid);
                    myReader.setIni("nickname", myResponse.NickName);
                    myReader.setIni("headimage", myResponse.HeadImage);
                    myReader.messageBox("登录成功");
                } else {
                    myReader.messageBox("登录失败：" + myResponse.Message);
                }
                // Finishes in both branches, so the activity closes whatever the server returned.
                WXEntryActivity.this.finish();
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                myReader.messageBox("获取失败，注册需要联网，当前无网络连接");
                WXEntryActivity.this.finish();
            }
        });
    }
}
