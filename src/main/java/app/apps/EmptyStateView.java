/*
 * Placeholder view for empty lists: at construction it inflates an icon, title, message and button
 * into itself, and its setters write straight into those children. The button's visibility follows
 * whether a click listener is set.
 */
package app.apps;

import com.opera.max.global.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import app.ui.TintUtils;

public class EmptyStateView extends FrameLayout {
    private AppCompatImageView iconView;
    private TextView titleView;
    private TextView messageView;
    private TextView buttonView;

    public EmptyStateView(Context context) {
        super(context);
        initViews();
    }

    protected void initViews() {
        // attachToRoot is true, so the children become part of this FrameLayout and the
        // findViewById calls below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.view_empty_state, this, true);

        iconView = findViewById(R.id.empty_state_icon);
        titleView = findViewById(R.id.empty_state_title);
        messageView = findViewById(R.id.empty_state_message);
        buttonView = findViewById(R.id.empty_state_button);
    }

    public void setIconWithTint(int icon, int tintColor) {
        iconView.setImageResource(icon);
        // tintColor is a colour resource id and is resolved to a colour value before tinting.
        int tintColorValue = ContextCompat.getColor(getContext(), tintColor);
        TintUtils.setImageTintColor(iconView, tintColorValue);
    }

    public void setTitle(int title) {
        titleView.setText(title);
    }

    public void setTitleVisible(boolean visible) {
        titleView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setButtonLabel(int label) {
        buttonView.setText(label);
    }

    public void setMessage(int message) {
        messageView.setText(message);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        super.setOnClickListener(listener);
        if (listener == null) {
            buttonView.setVisibility(GONE);
            // View.setOnClickListener makes the view clickable even for a null listener, so
            // clickability is reset here.
            setClickable(false);
        } else {
            // The listener is set on the whole view; the button is only made visible.
            buttonView.setVisibility(VISIBLE);
        }
    }
}
