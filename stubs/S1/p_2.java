package S1;

/**
 * Stand-in for the Google Mobile Ads SDK's reason that a user can give to mute a native ad (no
 * registry serves the SDK): a() is what the choice list shows for it.
 */
public interface p_2 {
    String a();
}
