package app.mainlooper;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler that also keeps a reference to the application's main looper.
 */
public final class MainLooperHandler extends Handler {
  private final Looper mainLooper;

  /**
   * Messages run on the given looper, which need not be the main one.
   */
  public MainLooperHandler(Looper looper) {
    super(looper);
    mainLooper = Looper.getMainLooper();
  }
}
