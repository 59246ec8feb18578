/*
 * Keeps a TextView's input filters and transformation method in step with an emoji on/off flag.
 * When the flag is on, an EmojiInputFilter is appended to the filters and the transformation is
 * wrapped in EmojiTransformationMethod. When it is off, both are stripped back out. The
 * constructor picks EnabledTextViewHelper or DisabledTextViewHelper. The latter delegates to an
 * EnabledTextViewHelper but passes values through untouched while f_2.i() returns false.
 */
package R;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

import util.Checks;

public final class TextViewEmojiHelper {
    private final HelperBase impl;

    abstract static class HelperBase {
        abstract InputFilter[] wrapFilters(InputFilter[] inputFilterArr);

        public abstract boolean isEnabled();

        abstract void setEnabled(boolean enabled);

        abstract void setEnabledAndRefresh(boolean enabled);

        abstract TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod);

        HelperBase() {
        }
    }

    private static class EnabledTextViewHelper extends HelperBase {
        /**
         * Starts true in the constructor whatever flag was passed to the outer class. Only
         * setEnabledAndRefresh and setEnabledFlag change it.
         */
        private boolean enabled;
        /**
         * There is one filter instance per helper. addEmojiFilter finds it by identity, while
         * removeEmojiFilters matches any EmojiInputFilter by type.
         */
        private final EmojiInputFilter emojiFilter;
        private final TextView textView;

        EnabledTextViewHelper(TextView textView) {
            this.textView = textView;
            this.enabled = true;
            this.emojiFilter = new EmojiInputFilter(textView);
        }

        @Override // R.TextViewEmojiHelper.HelperBase
        InputFilter[] wrapFilters(InputFilter[] inputFilterArr) {
            return !this.enabled ? removeEmojiFilters(inputFilterArr) : addEmojiFilter(inputFilterArr);
        }

        @Override // R.TextViewEmojiHelper.HelperBase
        public boolean isEnabled() {
            return this.enabled;
        }

        @Override // R.TextViewEmojiHelper.HelperBase
        TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
            // The enabled state wraps the method, and the disabled state unwraps it one level back
            // to the original. Both return the value unchanged when it is already in the wanted
            // form.
            return this.enabled ? wrapTransformation(transformationMethod) : unwrapTransformationMethod(transformationMethod);
        }

        @Override // R.TextViewEmojiHelper.HelperBase
        void setEnabled(boolean enabled) {
            if (enabled) {
                applyTransformation();
            }
        }

        /**
         * Updates the flag without touching the view. DisabledTextViewHelper uses it while its
         * skip check holds.
         */
        void setEnabledFlag(boolean enabled) {
            this.enabled = enabled;
        }

        @Override // R.TextViewEmojiHelper.HelperBase
        void setEnabledAndRefresh(boolean enabled) {
            // The flag is set first because applyTransformation and updateFilters both read it to
            // decide whether to add or remove the emoji parts.
            this.enabled = enabled;
            applyTransformation();
            updateFilters();
        }

        private TransformationMethod unwrapTransformationMethod(TransformationMethod transformationMethod) {
            return transformationMethod instanceof EmojiTransformationMethod ? ((EmojiTransformationMethod) transformationMethod).getOriginalMethod() : transformationMethod;
        }

        private TransformationMethod wrapTransformation(TransformationMethod transformationMethod) {
            // Already wrapped values and PasswordTransformationMethod values are returned
            // unchanged. Anything else, including null, gets a new wrapper.
            return transformationMethod instanceof EmojiTransformationMethod ? transformationMethod : transformationMethod instanceof PasswordTransformationMethod ? transformationMethod : new EmojiTransformationMethod(transformationMethod);
        }

        private void updateFilters() {
            InputFilter[] filters = this.textView.getFilters();
            // The view's filters are read again and replaced with the wrapped array, so filters
            // added elsewhere are kept.
            this.textView.setFilters(wrapFilters(filters));
        }

        void applyTransformation() {
            TransformationMethod wrapTransformationMethod = wrapTransformationMethod(this.textView.getTransformationMethod());
            this.textView.setTransformationMethod(wrapTransformationMethod);
        }

        private InputFilter[] addEmojiFilter(InputFilter[] inputFilterArr) {
            // Returns the input array itself when this helper's filter is already present, so
            // repeated calls don't grow it. Otherwise it returns a copy one element longer with
            // the filter last, e.g. [A, B] becomes [A, B, emoji].
            int length = inputFilterArr.length;
            for (int i = 0; i < length; i++) {
                if (inputFilterArr[i] == this.emojiFilter) {
                    return inputFilterArr;
                }
            }
            InputFilter[] result = new InputFilter[inputFilterArr.length + 1];
            System.arraycopy(inputFilterArr, 0, result, 0, length);
            result[length] = this.emojiFilter;
            return result;
        }

        private SparseArray findEmojiFilters(InputFilter[] inputFilterArr) {
            // Maps each index that holds an EmojiInputFilter from any helper to that filter. The
            // capacity of 1 is only an initial size.
            SparseArray sparseArray = new SparseArray(1);
            for (int i = 0; i < inputFilterArr.length; i++) {
                InputFilter inputFilter = inputFilterArr[i];
                if (inputFilter instanceof EmojiInputFilter) {
                    sparseArray.put(i, inputFilter);
                }
            }
            return sparseArray;
        }

        private InputFilter[] removeEmojiFilters(InputFilter[] inputFilterArr) {
            SparseArray emojiFilters = findEmojiFilters(inputFilterArr);
            if (emojiFilters.size() == 0) {
                return inputFilterArr;
            }
            int length = inputFilterArr.length;
            // The result length is the input length minus the matches, e.g. [A, emoji, B] gives
            // length 2. indexOfKey is negative for the kept indices, which are copied in order to
            // give [A, B].
            InputFilter[] result = new InputFilter[inputFilterArr.length - emojiFilters.size()];
            int outIndex = 0;
            for (int i = 0; i < length; i++) {
                if (emojiFilters.indexOfKey(i) < 0) {
                    result[outIndex] = inputFilterArr[i];
                    outIndex++;
                }
            }
            return result;
        }
    }

    private static class DisabledTextViewHelper extends HelperBase {
        /**
         * All state lives in the delegate. This class only puts the f_2.i() check in front of it.
         */
        private final EnabledTextViewHelper delegate;

        DisabledTextViewHelper(TextView textView) {
            this.delegate = new EnabledTextViewHelper(textView);
        }

        private boolean shouldSkip() {
            return !androidx.emoji2.text.f_2.i();
        }

        @Override // R.TextViewEmojiHelper.HelperBase
        InputFilter[] wrapFilters(InputFilter[] inputFilterArr) {
            // While the check fails, filters are returned untouched, as are transformations below.
            return shouldSkip() ? inputFilterArr : this.delegate.wrapFilters(inputFilterArr);
        }

        @Override // R.TextViewEmojiHelper.HelperBase
        public boolean isEnabled() {
            return this.delegate.isEnabled();
        }

        @Override // R.TextViewEmojiHelper.HelperBase
        TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
            if (shouldSkip()) {
                return transformationMethod;
            }
            return this.delegate.wrapTransformationMethod(transformationMethod);
        }

        @Override // R.TextViewEmojiHelper.HelperBase
        void setEnabled(boolean enabled) {
            if (shouldSkip()) {
                return;
            }
            this.delegate.setEnabled(enabled);
        }

        @Override // R.TextViewEmojiHelper.HelperBase
        void setEnabledAndRefresh(boolean enabled) {
            if (shouldSkip()) {
                // The flag is remembered even while skipping. Later wrapFilters,
                // wrapTransformationMethod and setEnabled calls then act on the caller's latest
                // choice once the check passes.
                this.delegate.setEnabledFlag(enabled);
            } else {
                this.delegate.setEnabledAndRefresh(enabled);
            }
        }
    }

    public TextViewEmojiHelper(TextView textView, boolean enabled) {
        Checks.notNull(textView, "textView cannot be null");
        // A false flag selects the gated helper, whose delegate still starts with its flag true.
        if (!enabled) {
            this.impl = new DisabledTextViewHelper(textView);
        } else {
            this.impl = new EnabledTextViewHelper(textView);
        }
    }

    public InputFilter[] wrapFilters(InputFilter[] inputFilterArr) {
        return this.impl.wrapFilters(inputFilterArr);
    }

    public boolean isEnabled() {
        return this.impl.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        this.impl.setEnabled(enabled);
    }

    public void setEnabledAndRefresh(boolean enabled) {
        this.impl.setEnabledAndRefresh(enabled);
    }

    public TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
        return this.impl.wrapTransformationMethod(transformationMethod);
    }
}
