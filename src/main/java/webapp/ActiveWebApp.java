package webapp;

/**
 * The web app whose web view the user saw last, and whether it has since gone to the background.
 */
public final class ActiveWebApp {
    public final String appId;
    private final boolean background;

    public ActiveWebApp(String appId, boolean background) {
        this.appId = appId;
        this.background = background;
    }

    public boolean isBackground() {
        return background;
    }
}
