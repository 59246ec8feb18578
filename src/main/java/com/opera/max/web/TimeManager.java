package com.opera.max.web;

import android.content.Context;

public class TimeManager {
    private static TimeManager instance;

    public interface TimeChangeListener {
        void onTimeChanged();
    }

    public static synchronized TimeManager getInstance(Context context) {
        if (instance == null) instance = new TimeManager();
        return instance;
    }
}
