/*
 * Receives MasterAPI.exit's result code and message after its dialog closes.
 */
package com.sp.sdk.core.callback;

public interface ExitListener {
    void onExit(int code, String msg);
}
