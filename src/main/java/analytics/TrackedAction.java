package analytics;

/**
 * Where a tracked offer was acted on; sent as the USER_ACTION of the event.
 */
public enum TrackedAction {
    HomeCardClicked,
    ResultFeedCardClicked,
    PlansScreenCardClicked,
    PopupClicked,
    PopupClosed,
    OtherClicked
}
