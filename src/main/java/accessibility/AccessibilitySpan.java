package accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A {@link ClickableSpan} that, when clicked, asks its listener to perform an action,
 * passing the span id as argument.
 */
public final class AccessibilitySpan extends ClickableSpan {
    private final SpanClickListener listener;
    private final int action;
    private final int spanId;

    public AccessibilitySpan(int spanId, SpanClickListener listener, int action) {
        super();

        this.spanId = spanId;
        this.listener = listener;
        this.action = action;
    }

    /**
     * Builds a new Bundle on every click, with the span id under a fixed key. A null listener
     * throws here.
     */
    @Override
    public void onClick(View view) {
        Bundle actionArgs = new Bundle();
        actionArgs.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
        listener.performAction(action, actionArgs);
    }
}
