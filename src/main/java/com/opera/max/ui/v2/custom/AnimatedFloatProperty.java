package com.opera.max.ui.v2.custom;

import android.util.FloatProperty;

/**
 * A float property of a view for ObjectAnimator; subclasses store the value and redraw.
 */
public abstract class AnimatedFloatProperty extends FloatProperty<Object> {
    public AnimatedFloatProperty(String name) {
        super(name);
    }
}
