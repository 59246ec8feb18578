package com.opera.max.web;

/**
 * The upgrade prompts: for each prompt type AppSettings records whether the user already counts as
 * upgraded to it. No line of this version names a prompt type, so none is defined.
 */
public final class WebPromptManager {
    private WebPromptManager() {
    }

    public enum PromptType {
        ;

        /** Every defined prompt type applies on this device. */
        public boolean isSupported() {
            return true;
        }
    }
}
