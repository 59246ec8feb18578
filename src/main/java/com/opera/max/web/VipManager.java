package com.opera.max.web;

/**
 * VIP mode: the plan is above the basic tier (PlanManager keeps the tier).
 */
public class VipManager {
    private static VipManager instance;

    private VipManager() {
    }

    public static synchronized VipManager getInstance() {
        if (instance == null)
            instance = new VipManager();
        return instance;
    }

    public boolean isVipMode() {
        return !PlanManager.getInstance().isBasic();
    }
}
