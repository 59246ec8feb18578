/*
 * Holds a query string and its AsyncWebManager so the lookup can be submitted as a Callable. call
 * returns whatever AsyncWebManager.invokeLookup gives for them.
 */
package com.opera.max.web;

import java.util.concurrent.Callable;

public final class LookupCallable implements Callable {
    public final AsyncWebManager m_owner;
    public final String m_query;
    
    public LookupCallable(final AsyncWebManager owner, final String query) {
        super();
        m_owner = owner;
        m_query = query;
    }
    
    @Override
    public final Object call() {
        return AsyncWebManager.invokeLookup(m_owner, m_query);
    }
}
