package com.opera.max.ui.v2.timeline;

import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.SnapHelper;

/**
 * Snaps the timeline's scroll to the nearest row while snapping is on.
 */
public class TimelinePresenter {

    /**
     * Turns the presenter's snapping on only while the screen both allows it (enabled, when its
     * tab is shown) and is active (resumed).
     */
    public static class ScrollController {
        private TimelinePresenter presenter;
        private boolean enabled;
        private boolean active;

        public void setPresenter(TimelinePresenter presenter) {
            if (this.presenter != null && this.presenter != presenter) {
                this.presenter.setSnapping(false);
            }
            this.presenter = presenter;
            update();
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            update();
        }

        public void setActive(boolean active) {
            this.active = active;
            update();
        }

        private void update() {
            if (presenter != null) {
                presenter.setSnapping(enabled && active);
            }
        }
    }

    /**
     * The privacy page's name for the controller: its snapping follows the page being visible.
     */
    public static class Callbacks extends ScrollController {
        public void setVisible(boolean visible) {
            setEnabled(visible);
        }
    }

    private final BaseTimelineView timeline;
    private final SnapHelper snapHelper = new LinearSnapHelper();

    public TimelinePresenter(BaseTimelineView timeline) {
        this.timeline = timeline;
    }

    void setSnapping(boolean snapping) {
        snapHelper.attachToRecyclerView(snapping ? timeline : null);
    }

    public void release() {
        setSnapping(false);
    }
}
