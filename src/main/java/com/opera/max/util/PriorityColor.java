package com.opera.max.util;

/**
 * A colour of a priority level.
 */
interface PriorityColor {
}
