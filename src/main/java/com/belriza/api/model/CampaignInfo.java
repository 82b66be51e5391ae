/*
 * Holds one campaign decoded from the backend's JSON: its id, preroll type, creatives and the
 * advertised app. Equality and hash use only the id, so a campaign decoded twice counts once in a
 * set and maps to one key.
 */
package com.belriza.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad campaign as the backend sends it. Two campaigns are equal when their ids are.
 */
public class CampaignInfo {
    public enum PrerollType {
        STATIC,
        VIDEO
    }

    public static class Creative {
        private String assetKey;
        private String imageUrl;
        private boolean forStaticPreroll;

        public String getAssetKey() {
            return assetKey;
        }

        public String getImageURL() {
            return imageUrl;
        }

        public boolean isForStaticPreroll() {
            return forStaticPreroll;
        }
    }

    private long campaignId;
    private PrerollType prerollType;
    /**
     * Starts as an empty list, so getCreatives returns it when the JSON has no creatives key.
     */
    private List<Creative> creatives = new ArrayList<Creative>();
    private AppInfo appInfo;

    public long getCampaignId() {
        return campaignId;
    }

    public PrerollType getPrerollType() {
        return prerollType;
    }

    public List<Creative> getCreatives() {
        return creatives;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false.
        return o instanceof CampaignInfo && ((CampaignInfo) o).campaignId == campaignId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(campaignId);
    }
}
