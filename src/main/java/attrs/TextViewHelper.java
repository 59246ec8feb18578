package attrs;

import android.widget.TextView;

public final class TextViewHelper {
    private TextViewHelper() {
    }

    /** Sets the text's justification mode (API 26 and above; 1 justifies between words). */
    public static void setTextMode(TextView textView, int mode) {
        textView.setJustificationMode(mode);
    }
}
