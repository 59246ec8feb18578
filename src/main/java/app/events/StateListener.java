package app.events;

/**
 * Told whenever the state that it watches changes; it gets no detail of the change.
 */
public interface StateListener {
    void onStateChanged();
}
