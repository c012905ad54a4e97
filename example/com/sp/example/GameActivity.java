/*
 * Example activity that wires the SDK into a game. onCreate loads configuration through
 * MainSDK.init before handing the activity to MainController with landscape orientation, an init
 * callback and a logout listener; every lifecycle and result callback is then forwarded to
 * MainController. Each SDK callback becomes one text line through print, which appends it to
 * results and echoes it to stdout, and ExampleRun waits on those lines by prefix. login, pay,
 * enterGame and exitGame are the game's calls into the SDK.
 */
package com.sp.example;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.sp.sdk.core.MainController;
import com.sp.sdk.core.MainSDK;
import com.sp.sdk.core.callback.ExitListener;
import com.sp.sdk.core.callback.InitCallback;
import com.sp.sdk.core.callback.LoginCallback;
import com.sp.sdk.core.callback.LogoutCallback;
import com.sp.sdk.core.callback.PayCallback;
import com.sp.sdk.entity.GameData;
import com.sp.sdk.entity.LoginResult;
import com.sp.sdk.entity.PayOrder;

import java.util.ArrayList;
import java.util.List;

/**
 * 示例游戏: 接入SDK的游戏Activity, 打印每个回调的结果
 */
public class GameActivity extends Activity {
    /**
     * Lines are kept in callback order; ExampleRun.awaitLine removes the first one matching a
     * prefix.
     */
    public final List<String> results = new ArrayList<>();

    public void print(String line) {
        results.add(line);
        System.out.println("[game] " + line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MainSDK.init must come first: it loads the assets' properties and gives MainController
        // its channel API before MainController.onCreate runs.
        MainSDK.init(this);
        MainController.getInstance().onCreate(this, savedInstanceState, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, new InitCallback() {
            @Override
            public void onResult(int code, String msg) {
                print("init " + code + " " + msg);
            }
        });
        MainController.getInstance().setLogoutListener(new LogoutCallback() {
            @Override
            public void onResult() {
                print("logout");
            }
        });
    }

    public void login() {
        MainController.getInstance().login(new LoginCallback() {
            @Override
            public void onResult(LoginResult result) {
                // Printed as "login <status> <msg> <username> <session_id> <token>"; ExampleRun
                // matches on the status, for example "login 1".
                print("login " + result.getStatus() + " " + result.getMsg() + " " + result.getUsername()
                        + " " + result.getSession_id() + " " + result.getToken());
            }
        });
    }

    public void pay(String productId, String productName, String money) {
        // The description is built from the name, so "60钻石" gives "用于购买60钻石"; money stays a string
        // such as "6".
        MainController.getInstance().pay(productId, productName, "用于购买" + productName, money, new PayCallback() {
            @Override
            public void onResult(PayOrder order) {
                print("pay " + order.getStatus() + " " + order.getMsg() + " " + order.getOrderid() + " " + order.getMoney());
            }
        });
    }

    public void enterGame(String roleId, String roleName, String level, String serverId, int dataType) {
        GameData gameData = new GameData();
        gameData.setRoleId(roleId);
        gameData.setRoleName(roleName);
        gameData.setLevel(level);
        // Creation time in whole seconds: 12345678 ms becomes "12345".
        gameData.setRoleCTime(String.valueOf(System.currentTimeMillis() / 1000));
        gameData.setServerid(serverId);
        // The server name is the id followed by 服, so "s1" becomes "s1服".
        gameData.setServerName(serverId + "服");
        MainController.getInstance().setGameData(gameData, dataType);
    }

    public void exitGame() {
        MainController.getInstance().exit(new ExitListener() {
            @Override
            public void onExit(int code, String msg) {
                print("exit " + code + " " + msg);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        MainController.getInstance().onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainController.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        // The SDK is told before super on pause, stop and destroy, and after super on start,
        // resume, restart and new intents.
        MainController.getInstance().onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        MainController.getInstance().onStop(this);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        MainController.getInstance().onRestart(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MainController.getInstance().onNewIntent(this, intent);
    }

    @Override
    public void onBackPressed() {
        MainController.getInstance().onBackPressed(this);
        // super.onBackPressed is not called, so back opens the SDK exit flow instead of finishing
        // the activity.
        exitGame();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MainController.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        MainController.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        MainController.getInstance().onDestroy(this);
        super.onDestroy();
    }
}
