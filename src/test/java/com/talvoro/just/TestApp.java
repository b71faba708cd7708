package com.talvoro.just;

import android.app.Application;
import android.content.res.Resources;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadow.api.Shadow;

/**
 * The tests' Application (robolectric.properties): resource settings that a test puts in
 * {@link #settings} by entry name replace the shipped ones; the rest read as shipped.
 */
public class TestApp extends Application {
    public static final Map<String, Object> settings = new HashMap<>();
    private Resources resources;

    @Override
    public Resources getResources() {
        Resources base = super.getResources();
        if (resources == null) {
            resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public boolean getBoolean(int id) {
                    return (Boolean) settings.getOrDefault(base.getResourceEntryName(id), base.getBoolean(id));
                }

                @Override
                public int getInteger(int id) {
                    return (Integer) settings.getOrDefault(base.getResourceEntryName(id), base.getInteger(id));
                }

                @Override
                public String[] getStringArray(int id) {
                    return (String[]) settings.getOrDefault(base.getResourceEntryName(id), base.getStringArray(id));
                }
            };
        }
        return resources;
    }

    /** Runs the main looper's tasks, waiting up to 5 s for background threads to post more, until done. */
    public static void runMainUntil(BooleanSupplier done) {
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        looper.idle();
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            looper.poll(100);
            looper.idle();
        }
    }
}
