/*
 * Stand-in for the WeChat app. It takes the intent that the WeChat SDK's IWXAPI.sendReq sends to
 * WeChat and answers as WeChat does: it opens the app's .wxapi.WXEntryActivity with a SendAuth.Resp
 * in the extras, carrying a one-time code that the API stand-in's get_openid accepts, or the error
 * code it is told to give (ERR_USER_CANCEL, ERR_AUTH_DENIED).
 */
package stubs;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class WeChat {

    public static final String PACKAGE = "com.tencent.mm";
    /** The user signed in to this WeChat. */
    public static final String OPENID = "oWeChatUser0001";
    /** How the user answers the next auth request. */
    public static int errCode = BaseResp.ErrCode.ERR_OK;

    public static Intent answer(Intent request) {
        SendAuth.Req req = new SendAuth.Req(request.getExtras());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.state = req.state;
        resp.transaction = req.transaction;
        if (errCode == BaseResp.ErrCode.ERR_OK) resp.code = ApiServer.issueCode(OPENID);
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String app = request.getStringExtra("_mmessage_appPackage");
        return new Intent().setClassName(app, app + ".wxapi.WXEntryActivity").putExtras(extras);
    }
}
