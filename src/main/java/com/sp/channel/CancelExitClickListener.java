/*
 * Handles a button on the exit MainDialog: it tells the ExitListener that exit was cancelled, with
 * status 404 and the message 取消退出, then dismisses the dialog, so the game keeps running.
 */
package com.sp.channel;

import android.view.View;

import com.sp.sdk.activity.MainDialog;
import com.sp.sdk.core.callback.ExitListener;

class CancelExitClickListener implements View.OnClickListener {
    final MainDialog dialog;
    final ExitListener chExitListener;
    final SPChannelAPI channelApi;

    CancelExitClickListener(SPChannelAPI channelApi, ExitListener chExitListener, MainDialog dialog) {
        this.channelApi = channelApi;
        this.chExitListener = chExitListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        chExitListener.onExit(404, "取消退出");
        dialog.dismiss();
    }
}
