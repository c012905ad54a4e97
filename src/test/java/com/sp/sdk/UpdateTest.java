/*
 * Checks the update path that the server's config turns on. The covered steps are the update
 * dialog, the mobile-data question and the not-connected toast. They also include the download
 * into external storage's Download/game.apk, the content check that rejects a non-package, a
 * resume from a partial file with a progress dialog, and the install intent through a FileProvider
 * content URI. offerUpdate sets the server's download_url and update_switch and the active network
 * before start(). Each test deletes or prepares the file first because the path is shared.
 * awaitInstall is the common end: it waits for the ACTION_VIEW intent and compares the file with
 * the bytes the server serves.
 */
package com.sp.sdk;

import static com.sp.example.ExampleRun.await;
import static com.sp.example.ExampleRun.clickDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.sp.sdk.activity.MainDialog;
import com.sp.sdk.view.MainLoadingDialog;

import org.evvovia.lib.R;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Update dialog, mobile-data warning, download with resume and progress, install through the FileProvider. */
public class UpdateTest extends SdkTestBase {
    private final File apk = new File(Environment.getExternalStorageDirectory() + "/Download", "game.apk");

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider keeps its path roots per authority in the static sCache. Clearing it before
        // each test makes it rebuild them for the current test's application and storage.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void serveTheGamePackage() throws IOException {
        // This serves a real package built with the app, so the content check passes; otherwise
        // the server sends bytes that are not a package.
        server.apk = Files.readAllBytes(new File("target/resources.ap_").toPath());
    }

    private void offerUpdate(int updateSwitch, int networkType) {
        server.downloadUrl = server.url() + "download/game.apk";
        server.updateSwitch = updateSwitch;
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network at all, given as a null NetworkInfo.
        shadowOf(manager).setActiveNetworkInfo(networkType < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, networkType, 0, true, NetworkInfo.State.CONNECTED));
        // The dialog texts are read right after start, so the server fields and the network must
        // be set first.
        start();
    }

    /**
     * Returns the text of a view, found by resource id, in the most recently shown dialog.
     */
    private static String text(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private byte[] serverApk() throws IOException {
        // The request sends no Range header, so this is always the whole package.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(server.downloadUrl).build()).execute()) {
            return response.body().bytes();
        }
    }

    private void awaitInstall() throws IOException {
        await(() -> {
            // peek leaves the intent queued so the poll can repeat; the intent it finds is then
            // taken below.
            Intent started = shadowOf(game).peekNextStartedActivity();
            return started != null && Intent.ACTION_VIEW.equals(started.getAction());
        });
        Intent install = shadowOf(game).getNextStartedActivity();
        // The URI is the FileProvider authority plus the download root, not a file path.
        assertEquals("content://com.minenix.sp.fileprovider/download/game.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The downloaded file must equal the served bytes exactly, so a resumed download passes
        // only if the rest was joined on correctly.
        assertArrayEquals(serverApk(), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void updateOnWifiDownloadsAndInstalls() throws IOException {
        // With no earlier file, the download starts from byte 0.
        apk.delete();
        // With switch 0 the game asks first: button 1 is "later" and button 2 installs now.
        offerUpdate(0, ConnectivityManager.TYPE_WIFI);
        assertEquals("下次再说", text(R.id.mydialog_btn1));
        assertEquals("立即安装", text(R.id.mydialog_btn2));
        clickDialog(R.id.mydialog_btn2);
        assertEquals("将在后台下载,请稍后...", ShadowToast.getTextOfLatestToast());
        awaitInstall();
    }

    @Test
    public void mobileDataAsksFirstAndNoNetworkToasts() throws IOException {
        apk.delete();
        offerUpdate(0, ConnectivityManager.TYPE_MOBILE);
        // On mobile data the first install click does not download; it opens a second dialog
        // asking whether to go on, whose button 2 confirms.
        clickDialog(R.id.mydialog_btn2);
        assertEquals("当前为使用数据流量,是否安装?", text(R.id.mydialog_message));
        clickDialog(R.id.mydialog_btn2);
        awaitInstall();

        apk.delete();
        ((MainDialog) ShadowDialog.getLatestDialog()).dismiss();
        // The first game is torn down so that the second start runs on a fresh activity with no
        // network.
        controller.pause().stop().destroy();
        offerUpdate(0, -1);
        server.shutdown();
        clickDialog(R.id.mydialog_btn2);
        clickDialog(R.id.mydialog_btn2);
        // With no active network, the attempt ends in the not-connected toast.
        await(() -> "网络未连接,请检查网络设置".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void packageThatIsNotTheGamesIsDeletedNotInstalled() {
        apk.delete();
        // 4096 zero bytes, which the content check rejects.
        server.apk = new byte[4096];
        offerUpdate(0, ConnectivityManager.TYPE_WIFI);
        clickDialog(R.id.mydialog_btn2);
        await(() -> "安装包校验失败".equals(ShadowToast.getTextOfLatestToast()));
        // The rejected file is deleted rather than left for a later resume.
        assertFalse(apk.exists());
        // Drains every started activity to prove that no install intent was sent.
        for (Intent started; (started = shadowOf(game).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_VIEW, started.getAction());
        }
    }

    @Test
    public void partialDownloadResumesWithProgressDialog() throws IOException {
        // Set before offerUpdate so that serverApk() can fetch the full package from which the
        // partial file is cut.
        server.downloadUrl = server.url() + "download/game.apk";
        apk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // The first 1000 bytes act as an unfinished earlier download.
            out.write(Arrays.copyOf(serverApk(), 1000));
        }
        // With switch 1 the download runs without any dialog click here. The server honours a
        // Range of bytes=1000- with a 206 and only the rest of the file.
        offerUpdate(1, ConnectivityManager.TYPE_WIFI);
        awaitInstall();
        Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof MainLoadingDialog
                && findText(d.getWindow().getDecorView(), "下载中 0m/0m") != null).findFirst().get();
        // Once install starts, the progress dialog's window is hidden.
        assertEquals(View.GONE, progress.getWindow().getDecorView().getVisibility());
    }
}
