/*
 * Carries a Wi-Fi vendor import result together with an info callback, so that delivering the
 * result can be posted as a Runnable. Running it hands both values to
 * AsyncWebManager.invokeInfoCallback, and the constructor takes the callback first.
 */
package com.opera.max.web;

public final class DispatchRunnable2 implements Runnable {
    public final WifiVendorDatabase.ImportResult m_result;
    public final AsyncWebManager.InfoCallback m_infoCallback;
    
    public DispatchRunnable2(final AsyncWebManager.InfoCallback infoCallback, final WifiVendorDatabase.ImportResult result) {
        super();
        m_result = result;
        m_infoCallback = infoCallback;
    }
    
    @Override
    public final void run() {
        // Passes the stored import result to AsyncWebManager with the stored callback.
        AsyncWebManager.invokeInfoCallback(m_infoCallback, m_result);
    }
}
