package com.belriza.api.model;

/**
 * The advertised app of a campaign.
 */
public class AppInfo {
    private AppIcon icon;

    public AppIcon getIcon() {
        return icon;
    }
}
