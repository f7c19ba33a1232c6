/*
 * Sends a WeChat sign-in request for the user-info scope and then waits, because the reply goes to
 * another activity, which stores weixin_openid. Each time this screen returns to the front,
 * onResume checks that key and closes the screen once it is set.
 */
package com.ralmetix.countdown;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** Sign-in: asks WeChat for an auth code, which WeChat hands to wxapi.WXEntryActivity. */
public class RegistActivity extends Activity {

    public static final String APP_ID = "wx5c7f3e0a12d4b689";

    IniReader myReader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist);
        myReader = new IniReader(this, getFilesDir().getPath());
        findViewById(R.id.weixin_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The API object is created and registered again on every tap, so each attempt
                // starts with no state from the one before.
                IWXAPI api = WXAPIFactory.createWXAPI(RegistActivity.this, APP_ID, false);
                api.registerApp(APP_ID);
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "countdown";
                api.sendReq(req);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getIni returns an empty string for an absent key, so a length of zero means no one is
        // signed in yet.
        if (myReader.getIni("weixin_openid").length() > 0) {
            finish();
        }
    }
}
