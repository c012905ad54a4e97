/*
 * Handles the confirm button on the exit MainDialog: it reports status 1 with the message 退出游戏 to
 * the ExitListener and dismisses the dialog; it does not finish the activity or end the process
 * itself.
 */
package com.sp.channel;

import android.view.View;

import com.sp.sdk.activity.MainDialog;
import com.sp.sdk.core.callback.ExitListener;

class ConfirmExitClickListener implements View.OnClickListener {
    final MainDialog dialog;
    final ExitListener chExitListener;
    final SPChannelAPI channelApi;

    ConfirmExitClickListener(SPChannelAPI channelApi, ExitListener chExitListener, MainDialog dialog) {
        this.channelApi = channelApi;
        this.chExitListener = chExitListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        chExitListener.onExit(1, "退出游戏");
        dialog.dismiss();
    }
}
