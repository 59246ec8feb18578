package com.opera.max.ui.menu;

/**
 * An entry of a SmartMenu: whether its layout marks it checkable, and the group within which only
 * one entry is checked (-1 for none).
 */
public interface SmartMenuItem {
    boolean isCheckableAttr();

    int getGroupId();
}
