/*
 * Callback that hands a PayOrder back to callers of pay.
 */
package com.sp.sdk.core.callback;

import com.sp.sdk.entity.PayOrder;

public interface PayCallback {
    void onResult(PayOrder payOrder);
}
