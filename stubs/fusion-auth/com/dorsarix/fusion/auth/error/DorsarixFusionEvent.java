/*
 * Stand-in for the one-tap login SDK's event (com.dorsarix.fusion.auth, not served by any
 * registry). The stand-in SDK hands one to each callback; errorMsg says what went wrong and is
 * null on success.
 */
package com.dorsarix.fusion.auth.error;

public class DorsarixFusionEvent {

    private final String errorMsg;

    public DorsarixFusionEvent(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
