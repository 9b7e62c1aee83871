/*
 * Stand-in for the one-tap login SDK (com.dorsarix.fusion.auth, not served by any registry): a
 * plain carrier sign-in with no UI, holding only the members that auth/DorsarixFusionBusiness.kt
 * calls. initWithToken keeps the auth token that the app's server issued. Once the callback is set
 * (the app sets it right after initWithToken), the token check is posted to the main looper and
 * reports onSDKTokenAuthSuccess, or onSDKTokenAuthFailure when the token is blank.
 * startSceneWithTemplateId posts onVerifySuccess with the verify token "verify:" + authToken, which
 * the stand-in server's users/aliyun/login accepts only for auth tokens it issued. destory drops
 * the callback, so nothing more is delivered.
 */
package com.dorsarix.fusion.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorsarix.fusion.auth.error.DorsarixFusionEvent;
import com.dorsarix.fusion.auth.token.DorsarixFusionAuthToken;

public class DorsarixFusionBusiness {

    private static final String VERIFY_TOKEN_PREFIX = "verify:";
    private static final String MODULE_LOGIN = "login";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read again by every posted delivery, so a callback dropped by destory receives nothing.
     */
    private volatile DorsarixFusionAuthCallBack callBack;
    private volatile String authToken;
    /**
     * Set by initWithToken and cleared once the token check has been posted, so each
     * initialization reports exactly one token result.
     */
    private boolean tokenCheckPending;

    public void initWithToken(Context context, String schemeCode, DorsarixFusionAuthToken token) {
        authToken = token == null ? null : token.getAuthToken();
        synchronized (this) {
            tokenCheckPending = true;
        }
        postTokenCheckWhenReady();
    }

    public void setDorsarixFusionAuthCallBack(DorsarixFusionAuthCallBack callBack) {
        this.callBack = callBack;
        postTokenCheckWhenReady();
    }

    public void startSceneWithTemplateId(Context context, String templateId) {
        final String verifyToken = VERIFY_TOKEN_PREFIX + authToken;
        mainHandler.post(() -> {
            DorsarixFusionAuthCallBack current = callBack;
            if (current != null) {
                current.onVerifySuccess(verifyToken, MODULE_LOGIN, new DorsarixFusionEvent(null));
            }
        });
    }

    public void destory() {
        callBack = null;
    }

    private void postTokenCheckWhenReady() {
        synchronized (this) {
            if (!tokenCheckPending || callBack == null) return;
            tokenCheckPending = false;
        }
        final String token = authToken;
        mainHandler.post(() -> {
            DorsarixFusionAuthCallBack current = callBack;
            if (current == null) return;
            if (token == null || token.trim().isEmpty()) {
                DorsarixFusionAuthToken rejected = new DorsarixFusionAuthToken();
                rejected.setAuthToken(token);
                current.onSDKTokenAuthFailure(
                        rejected, new DorsarixFusionEvent("认证Token为空，无法完成本机号码认证"));
            } else {
                current.onSDKTokenAuthSuccess();
            }
        });
    }
}
