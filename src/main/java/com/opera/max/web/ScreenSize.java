/*
 * Measures the display once, on the first getInstance call, and classifies its shorter side into a
 * ResolutionLevel and a coarser ResolutionTier. Real metrics, which include system decorations,
 * come from the default display when the WindowManager provides one; otherwise the resources'
 * metrics are used. The results are final, so later rotation or display changes are not reflected.
 */
package com.opera.max.web;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.opera.max.BoostApplication;

public class ScreenSize {
    public enum ResolutionTier {
        LowRes,
        MediumRes,
        HighRes;

        /**
         * 1080p and above is HighRes, 720p is MediumRes, anything lower is LowRes; for example
         * r1440p maps to HighRes.
         */
        private static ResolutionTier of(ResolutionLevel level) {
            return level.ordinal() >= ResolutionLevel.r1080p.ordinal() ?
                    HighRes :
                    level.ordinal() >= ResolutionLevel.r720p.ordinal() ?
                            MediumRes :
                            LowRes;
        }
    }

    public enum ResolutionLevel {
        /**
         * Each level pairs a nominal height with a bitrate; forShortSide and ResolutionTier depend
         * on the declaration order.
         */
        r144p(144, 90),
        r240p(240, 500),
        r360p(360, 700),
        r480p(480, 1250),
        r720p(720, 3000),
        r1080p(1080, 5000),
        r1440p(1440, 9000),
        r2160p(2160, 15000),
        r4320p(4320, 25000);

        private final int height;
        private final int bitrate;

        ResolutionLevel(int height, int bitrate) {
            this.height = height;
            this.bitrate = bitrate;
        }

        /** The level's rank, from 0 (144p) up to 8 (4320p). */
        public int getValue() {
            return ordinal();
        }

        /**
         * Scans from the highest level down and returns the first whose height, scaled by 0.93 and
         * truncated, fits. A short side of 1010 passes 1004 and gives r1080p; 1000 fails that and
         * passes 669, giving r720p; anything under 133 gives r144p.
         */
        private static ResolutionLevel forShortSide(int shortSide) {
            int approx; // a level matches from 93% of its height upwards
            ResolutionLevel[] levels = ResolutionLevel.values();
            for (int i = levels.length; --i >= 0; ) {
                ResolutionLevel level = levels[i];
                approx = (int) (level.height * 0.93f);

                if (shortSide >= approx)
                    return level;
            }

            return ResolutionLevel.r144p;
        }

        /**
         * Returns null for a negative ordinal or one past the last level.
         */
        private static ResolutionLevel fromOrdinal(int ordinal) {
            if (ordinal >= 0) {
                for (ResolutionLevel level : ResolutionLevel.values())
                    if (level.ordinal() == ordinal)
                        return level;
            }

            return null;
        }

        /**
         * Midpoint between this level's bitrate and the one below; r720p gives (3000 + 1250) / 2 =
         * 2125, and r144p, having no lower level, returns its own 90.
         */
        public int getBoundary() {
            int threshold = bitrate;
            ResolutionLevel prevLevel = ResolutionLevel.fromOrdinal(this.ordinal() - 1);
            if (prevLevel != null)
                threshold = (bitrate + prevLevel.bitrate) / 2;
            return threshold;
        }
    }

    private static ScreenSize instance;

    /**
     * Synchronized, so concurrent first calls still build only one instance.
     */
    public static synchronized ScreenSize getInstance() {
        if (instance == null) {
            instance = new ScreenSize();
        }
        return instance;
    }

    private static DisplayMetrics readScreenMetrics() {
        Context appContext = BoostApplication.getAppContext();

        WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                DisplayMetrics metrics = new DisplayMetrics();
                display.getRealMetrics(metrics);
                return metrics;
            }
        }

        return appContext.getResources().getDisplayMetrics();
    }

    private final int longSide;
    private final int shortSide;

    private final ResolutionLevel resolutionLevel;
    private final ResolutionTier resolutionTier;

    private ScreenSize() {
        DisplayMetrics metrics = readScreenMetrics();
        // Using min and max makes the result the same in portrait and landscape.
        shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        resolutionLevel = ResolutionLevel.forShortSide(shortSide);
        resolutionTier = ResolutionTier.of(resolutionLevel);
    }

    public ResolutionLevel getResolutionLevel() {
        return resolutionLevel;
    }

    public ResolutionTier getResolutionTier() {
        return resolutionTier;
    }
}
