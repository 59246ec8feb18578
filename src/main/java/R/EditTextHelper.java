/*
 * Attaches emoji handling to an EditText. The constructor registers a text watcher and an editable
 * factory on the view, and the public wrap methods let the view's owner replace its key listener
 * and input connection with emoji-aware ones. Every public call is forwarded to one HelperBase
 * implementation chosen at construction. setEnabled only toggles the watcher.
 */
package R;

import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import util.Checks;

public final class EditTextHelper {
    private int emojiCount = 0;
    private final HelperBase impl;
    private int maxEmojiCount = Integer.MAX_VALUE;

    /**
     * Abstract strategy that the outer class forwards each public call to.
     */
    abstract static class HelperBase {
        abstract void setEnabled(boolean enabled);

        abstract KeyListener wrapKeyListener(KeyListener keyListener);

        abstract InputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo editorInfo);
    }

    private static class EnabledEditTextHelper extends HelperBase {
        private final EditText editText;
        private final EmojiTextWatcher watcher;

        /**
         * The side effects on the view happen here, once per helper, so a second helper on the
         * same EditText adds a second watcher.
         */
        EnabledEditTextHelper(EditText editText, boolean enabled) {
            this.editText = editText;
            EmojiTextWatcher emojiTextWatcher = new EmojiTextWatcher(editText, enabled);
            this.watcher = emojiTextWatcher;
            editText.addTextChangedListener(emojiTextWatcher);
            editText.setEditableFactory(EmojiEditableFactory.getInstance());
        }

        @Override // R.EditTextHelper.HelperBase
        void setEnabled(boolean enabled) {
            this.watcher.setEnabled(enabled);
        }

        @Override // R.EditTextHelper.HelperBase
        KeyListener wrapKeyListener(KeyListener keyListener) {
            // An already wrapped listener is returned as is, so repeated calls never nest
            // wrappers. A null listener stays null.
            if (keyListener instanceof EmojiKeyListener) {
                return keyListener;
            }
            if (keyListener == null) {
                return null;
            }
            // Number key listeners are left unwrapped
            return keyListener instanceof NumberKeyListener ? keyListener : new EmojiKeyListener(keyListener);
        }

        @Override // R.EditTextHelper.HelperBase
        InputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo editorInfo) {
            // Follows the same rule as wrapKeyListener, so an existing EmojiInputConnection is not
            // wrapped again. The public caller has already filtered out null.
            return inputConnection instanceof EmojiInputConnection ? inputConnection : new EmojiInputConnection(this.editText, inputConnection, editorInfo);
        }
    }

    public EditTextHelper(EditText editText, boolean enabled) {
        Checks.notNull(editText, "editText cannot be null");
        this.impl = new EnabledEditTextHelper(editText, enabled);
    }

    public KeyListener wrapKeyListener(KeyListener keyListener) {
        return this.impl.wrapKeyListener(keyListener);
    }

    public InputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo editorInfo) {
        // A null connection is returned as null without reaching the implementation.
        if (inputConnection == null) {
            return null;
        }
        return this.impl.wrapInputConnection(inputConnection, editorInfo);
    }

    public void setEnabled(boolean enabled) {
        this.impl.setEnabled(enabled);
    }
}
