/*
 * Stand-in for the one-tap login SDK's callback interface (com.dorsarix.fusion.auth, not served
 * by any registry), with the ten methods that auth/DorsarixFusionBusiness.kt overrides. The
 * stand-in SDK calls them on the main thread.
 */
package com.dorsarix.fusion.auth;

import com.dorsarix.fusion.auth.error.DorsarixFusionEvent;
import com.dorsarix.fusion.auth.token.DorsarixFusionAuthToken;

public interface DorsarixFusionAuthCallBack {

    DorsarixFusionAuthToken onSDKTokenUpdate();

    void onSDKTokenAuthSuccess();

    void onSDKTokenAuthFailure(DorsarixFusionAuthToken token, DorsarixFusionEvent event);

    void onVerifySuccess(String verifyToken, String moduleName, DorsarixFusionEvent event);

    void onHalfWayVerifySuccess(String nodeName, String verifyToken, DorsarixFusionEvent event, HalfWayVerifyResult result);

    void onVerifyFailed(DorsarixFusionEvent event, String verifyToken);

    void onTemplateFinish(DorsarixFusionEvent event);

    void onAuthEvent(DorsarixFusionEvent event);

    String onGetPhoneNumberForVerification(String phoneNumber, DorsarixFusionEvent event);

    void onVerifyInterrupt(DorsarixFusionEvent event);
}
