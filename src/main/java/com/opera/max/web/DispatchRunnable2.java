package com.opera.max.web;

public final class DispatchRunnable2 implements Runnable {
    public final WifiVendorDatabase.ImportResult m_result;
    
    public DispatchRunnable2(final AsyncWebManager.InfoCallback infoCallback, final WifiVendorDatabase.ImportResult result) {
        super();
        m_result = result;
    }
    
    @Override
    public final void run() {
        // Passes the stored import result to AsyncWebManager with a null callback.
        AsyncWebManager.invokeInfoCallback(null, m_result);
    }
}
