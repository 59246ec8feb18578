package ui;

import android.content.Context;

/**
 * Constants the UI shares with the services it binds.
 */
public final class UiConstants {
    /** How the UI binds BoostUIService: the service is created for the binding. */
    public static final int BIND_FLAGS = Context.BIND_AUTO_CREATE;
}
