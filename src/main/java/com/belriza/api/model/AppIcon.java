/*
 * Backend-sent app icon: its cache asset key and download URL.
 */
package com.belriza.api.model;

public class AppIcon {
    private String assetKey;
    private String url;

    public String getAssetKey() {
        return assetKey;
    }

    public String getURL() {
        return url;
    }
}
