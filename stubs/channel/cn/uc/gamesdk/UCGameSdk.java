// Stand-in for the channel SDK (not the real one): a plain sign-in/billing stand-in that
// answers on the UI thread through the registered SDKEventReceiver's @Subscribe methods:
// init 1 (2 on a bad game id), login 4 with a token made from the game id, logout 13,
// pay 7 with the order then 8 (no order = unpaid, unless a test called setPaid(true)),
// exit asks "退出游戏?" and sends 15 (quit) or 16 (stay).
package cn.uc.gamesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.param.SDKParams;

public class UCGameSdk {
    private static final UCGameSdk INSTANCE = new UCGameSdk();
    private static boolean paid;
    private final List<SDKEventReceiver> receivers = new ArrayList<>();
    private int gameId;
    private boolean initialized;

    public static UCGameSdk defaultSdk() {
        return INSTANCE;
    }

    /** Only for a test: whether the next pay screens end paid. */
    public static void setPaid(boolean isPaid) {
        // The real channel SDK has no such switch. Here every later pay call ends paid or unpaid
        // by this static flag alone, not by a player paying.
        paid = isPaid;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.add(receiver);
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
        if (activity == null) {
            throw new AliLackActivityException();
        }
        ParamInfo info = (ParamInfo) params.get("gameParams");
        gameId = info == null ? 0 : info.getGameId();
        initialized = gameId > 0;
        send(initialized ? 1 : 2, initialized ? null : "bad game id " + gameId);
    }

    public void login(Activity activity, SDKParams params) throws AliNotInitException, AliLackActivityException {
        check(activity);
        // Unlike the real channel SDK, no sign-in screen opens. Event 4 is posted straight away
        // with a token made from the game id and a random hex string.
        send(4, gameId + "-" + UUID.randomUUID().toString().replace("-", ""));
    }

    public void logout(Activity activity, SDKParams params) throws AliNotInitException, AliLackActivityException {
        check(activity);
        send(13);
    }

    public void pay(Activity activity, SDKParams params) throws AliNotInitException, AliLackActivityException {
        check(activity);
        for (String key : new String[]{"amount", "cpOrderId", "accountId", "sign"}) {
            if (params.get(key) == null || params.get(key).toString().isEmpty()) {
                throw new IllegalArgumentException("missing " + key);
            }
        }
        OrderInfo order = new OrderInfo("UC" + params.get("cpOrderId"),
                Float.parseFloat(params.get("amount").toString()), 1, "stand-in pay");
        // Unlike the real channel SDK, no pay screen opens. Events 7 and 8 are posted at once, and
        // 8 carries the order only after setPaid(true).
        send(7, order);
        send(8, paid ? order : null);
    }

    public void submitRoleData(Activity activity, SDKParams params) throws AliNotInitException, AliLackActivityException {
        check(activity);
        for (String key : new String[]{"roleId", "roleName", "roleLevel", "zoneId", "zoneName"}) {
            if (params.get(key) == null) {
                throw new IllegalArgumentException("missing " + key);
            }
        }
    }

    public void exit(Activity activity, SDKParams params) throws AliNotInitException, AliLackActivityException {
        check(activity);
        new AlertDialog.Builder(activity).setMessage("退出游戏?")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        send(15);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        send(16);
                    }
                }).show();
    }

    private void check(Activity activity) throws AliNotInitException, AliLackActivityException {
        if (!initialized) {
            throw new AliNotInitException();
        }
        if (activity == null) {
            throw new AliLackActivityException();
        }
    }

    /** Calls each receiver's @Subscribe(event) methods on the UI thread, with the argument when they take one. */
    private void send(final int event, final Object... args) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (SDKEventReceiver receiver : new ArrayList<>(receivers)) {
                    for (Method method : receiver.getClass().getDeclaredMethods()) {
                        Subscribe subscribe = method.getAnnotation(Subscribe.class);
                        if (subscribe != null && subscribe.event() == event) {
                            try {
                                method.setAccessible(true);
                                method.invoke(receiver, method.getParameterTypes().length == 0 ? new Object[0] : new Object[]{args.length > 0 ? args[0] : null});
                            } catch (ReflectiveOperationException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }
            }
        });
    }
}
