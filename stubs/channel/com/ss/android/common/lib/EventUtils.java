// Stand-in for the analytics SDK (not the real one): records and logs each reported purchase.
package com.ss.android.common.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EventUtils {
    /** Every setPurchase call, as "type,name,id,num,channel,currency,success,amount". */
    public static final List<String> PURCHASES = new ArrayList<>();

    public static void setPurchase(String contentType, String contentName, String contentId, int contentNumber,
                                   String paymentChannel, String currency, boolean isSuccess, int currencyAmount) {
        String call = contentType + "," + contentName + "," + contentId + "," + contentNumber + ","
                + paymentChannel + "," + currency + "," + isSuccess + "," + currencyAmount;
        PURCHASES.add(call);
        Log.i("EventUtils", "setPurchase: " + call);
    }
}
