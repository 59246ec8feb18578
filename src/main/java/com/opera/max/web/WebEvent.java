/*
 * Pairs an integer event type with an integer value, as posted by DataPlanManager's notifier.
 */
package com.opera.max.web;

public class WebEvent {
    public WebEvent(int type, int data) {
        this.type = type;
        this.value = data;
    }

    public int type;
    public int value;
}
