package org.hr.verc;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.facebook.drawee.backends.pipeline.Fresco;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The application class. The static context is set in attachBaseContext, so it is usable before
 * onCreate (WorkManager may build a worker right after process start). executor runs the
 * ViewModels' blocking network calls.
 */
public class ApplicationContext extends Application implements Configuration.Provider {

    private static Context context;

    public final Executor executor = Executors.newFixedThreadPool(4);

    public static Context getContext() {
        return context;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        context = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
