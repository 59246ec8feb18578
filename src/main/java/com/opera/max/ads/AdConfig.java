package com.opera.max.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The native ad placements of the app: one for each ad source.
 */
public final class AdConfig {

    private AdConfig() {
    }

    public static final class AdPlacement {
        public final AdManager.AdSource slot;

        AdPlacement(AdManager.AdSource slot) {
            this.slot = slot;
        }

        @Override
        public String toString() {
            return slot.name();
        }
    }

    /**
     * One placement a source, in the order of the sources.
     */
    public static final class AdPlacementRegistry {
        private static List<AdPlacement> placements;

        private AdPlacementRegistry() {
        }

        public static synchronized List<AdPlacement> getPlacements() {
            if (placements == null) {
                List<AdPlacement> list = new ArrayList<>();
                for (AdManager.AdSource source : AdManager.AdSource.values()) {
                    list.add(new AdPlacement(source));
                }
                placements = Collections.unmodifiableList(list);
            }
            return placements;
        }
    }
}
