/*
 * Initializes the shared ImageLoader with default settings once per process, before any activity
 * starts.
 */
package com.zentevel.smartcloudlock;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 应用入口：初始化界面所需的 ImageLoader
 */
public class SmartCloudLockApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Universal Image Loader must be initialized before it displays images.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
