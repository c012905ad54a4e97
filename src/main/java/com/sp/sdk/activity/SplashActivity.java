/*
 * Shows the drawable named by the "splashImgName" extra, center-cropped across the screen in the
 * orientation from the "orientation" extra (0 when absent), and finishes itself 2000 ms later
 * through a main-thread Handler.
 */
package com.sp.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

/**
 * 闪屏: 显示splashImgName指定的图片, 2秒后关闭
 */
public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(getIntent().getIntExtra("orientation", 0));
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(getResources().getIdentifier(getIntent().getStringExtra("splashImgName"), "drawable", getPackageName()));
        setContentView(imageView);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }
}
