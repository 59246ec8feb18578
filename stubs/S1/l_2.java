package S1;

/**
 * Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback (no registry serves the
 * SDK): clicked, dismissed, failed to show, impression, shown.
 */
public abstract class l_2 {

    public void a() {
    }

    public void b() {
    }

    public void c(a_2 adError) {
    }

    public void d() {
    }

    public void e() {
    }
}
