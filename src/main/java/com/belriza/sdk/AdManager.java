/*
 * Keeps a small queue of ad campaigns fetched from the API client, loading each campaign's
 * creative and icon assets as it is queued and releasing them when an ad is shown or the queue is
 * reset. Fetches run in an AsyncTask whose onPostExecute feeds addCampaign, which also serves
 * callers waiting on a specific campaign id through listeners registered by fetch(long,
 * AdFetchListener). A static overrideCampaignInfo, when set, takes precedence in getNextAd, hasAd
 * and getCampaignById, while the voxel.override_campaign_id system property narrows both fetching
 * and acceptance to one id.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.belriza.api.model.AppIcon;
import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.CampaignInfo.Creative;
import com.belriza.api.model.CampaignInfo.PrerollType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class AdManager {
    private static final String TAG = AdManager.class.getSimpleName();
    /**
     * Target length of the queue; fetch() only starts a request while fewer than this many
     * campaigns are held.
     */
    private static final int NUM_TO_FETCH = 2;

    private List<CampaignInfo> campaigns;
    /**
     * Callers waiting for a campaign id not yet in the queue, keyed by id; an entry is removed
     * once that campaign is added, after each of its listeners has been told.
     */
    private Map<Long,Set<AdFetchListener>> campaignIdListeners;
    /**
     * Null until setDisabledCampaigns is called, which isDisabled treats as nothing disabled.
     */
    private List<Long> disabledCampaigns;

    /**
     * When non-null, getNextAd hands this out without removing it, so every call returns it and
     * hasAd stays true.
     */
    public static CampaignInfo overrideCampaignInfo = null;

    protected interface AdFetchListener {
        public void onAdFetched(CampaignInfo campaign);
    }

    private class FetchAdTask extends AsyncTask<Object,Void,CampaignInfo> {
        @Override
        protected CampaignInfo doInBackground(Object... params) {
            CampaignInfo campaign = null;
            try {
                Log.d(TAG, "Fetching voxel ads");

                Map<String,Object> payload = new HashMap<String,Object>();
                // Only a second parameter shapes the request: a Long asks for that campaign id and
                // a String for an app bundle id; a single count parameter leaves the payload
                // empty.
                if (params.length == 2) {
                    if (params[1] instanceof Long) {
                        payload.put("campaign_id", params[1]);
                    } else if (params[1] instanceof String) {
                        payload.put("app_bundle_id", params[1]);
                    }
                }
                // An IOException leaves campaign null, which onPostExecute ignores.
                campaign = VoxelSDK.getApiClient().requestAd(payload);
            } catch (IOException e) {
                Log.w(TAG, "Could not fetch voxel ad", e);
            }
            return campaign;
        }

        @Override
        protected void onPostExecute(CampaignInfo result) {
            if (result != null) {
                String adOverrideCampaignId = System.getProperty("voxel.override_campaign_id");

                // With the override property set, only a result whose id matches it is queued; for
                // example, property "42" with a result id of 7 is logged and dropped.
                if (adOverrideCampaignId == null || result.getCampaignId() == Long.parseLong(adOverrideCampaignId)) {
                	addCampaign(result);
                } else {
                	Log.d(TAG, "Skipping unrequested campaign " + result.getCampaignId());
                }
            }
        }
    }

    public AdManager() {
        // Synchronized wrappers because the collections are used both by callers and by AsyncTask
        // callbacks; iteration still locks on the list itself, as getCampaignById and reset do.
        campaigns = Collections.synchronizedList(new ArrayList<CampaignInfo>());
        campaignIdListeners = Collections.synchronizedMap(new HashMap<Long, Set<AdFetchListener>>());
    }

    public void fetch() {
        if (!VoxelSDK.serverEnabled) {
            return;
        }

        // Example: with one campaign queued, the count passed to the task is 2 - 1 = 1.
        if (campaigns.size() < NUM_TO_FETCH) {
            FetchAdTask task = new FetchAdTask();
            String adOverrideCampaignId = System.getProperty("voxel.override_campaign_id");
            if (adOverrideCampaignId != null) {
                fetch(Long.parseLong(adOverrideCampaignId), null);
            } else if (VoxelSDK.fetchAds) {
                task.execute((long)(NUM_TO_FETCH - campaigns.size()));
            }
        }
    }

    /**
     * Answers at once if the campaign is already queued; otherwise registers the listener under
     * the id, creating an empty set even for a null listener, and starts a task that asks for
     * exactly that id, whose result reaches the listener through addCampaign.
     */
    public void fetch(long campaignId, AdFetchListener listener) {
        CampaignInfo campaign = getCampaignById(campaignId);
        if (campaign != null) {
            if (listener != null) {
                listener.onAdFetched(campaign);
            }
            return;
        } else {
            Set<AdFetchListener> listeners = campaignIdListeners.get(campaignId);
            if (listeners == null) {
                listeners = Collections.synchronizedSet(new HashSet<AdFetchListener>());
                campaignIdListeners.put(campaignId, listeners);
            }
            if (listener != null) {
                listeners.add(listener);
            }

            FetchAdTask task = new FetchAdTask();
            task.execute(1L, campaignId);
        }
    }

    public CampaignInfo getCampaignById(long campaignId) {
        // The override campaign wins over a queued campaign with the same id.
        if (overrideCampaignInfo != null && campaignId == overrideCampaignInfo.getCampaignId()) {
            return overrideCampaignInfo;
        }
        CampaignInfo rc = null;
        synchronized (campaigns) {
            for (CampaignInfo campaign : campaigns) {
                if (campaign.getCampaignId() == campaignId) {
                    rc = campaign;
                    break;
                }
            }
        }
        return rc;
    }

    public CampaignInfo getNextAd() {
        if (overrideCampaignInfo != null) {
            return overrideCampaignInfo;
        }
        if (!hasAd()) {
            fetch();
            return null;
        }
        // Removes the oldest campaign, so ads come out in the order they were added.
        return campaigns.remove(0);
    }

    public boolean hasAd() {
        return overrideCampaignInfo != null || campaigns.size() > 0;
    }

    public boolean isDisabled(long campaignId) {
        // contains boxes the id to a Long to match the list elements.
        return disabledCampaigns == null ? false : disabledCampaigns.contains(campaignId);
    }

    public void reset() {
        // Assets are released under the list lock so no campaign is added or removed while its
        // creatives are cleaned up.
        synchronized (campaigns) {
            for (CampaignInfo campaign : campaigns) {
                for (Creative creative : campaign.getCreatives()) {
                    VoxelSDK.getAssetManager().cleanup(creative.getAssetKey());
                }
            }
            campaigns.clear();
        }
    }

    protected void setDisabledCampaigns(List<Long> disabledCampaigns) {
        this.disabledCampaigns = disabledCampaigns;
    }

    protected void fetchCampaignAssets(CampaignInfo campaign) {
        AssetManager assetManager = VoxelSDK.getAssetManager();

        for (Creative creative : campaign.getCreatives()) {
            // Creatives with no image URL are skipped, and creatives meant only for static preroll
            // are fetched only when the campaign itself uses STATIC preroll.
            if (creative.getImageURL() != null && creative.getImageURL().length() != 0
                && (campaign.getPrerollType() == PrerollType.STATIC || !creative.isForStaticPreroll())) {
                assetManager.fetchItem(creative.getAssetKey(), creative.getImageURL());
            }
        }

        AppInfo app = campaign.getAppInfo();
        if (app != null) {
            AppIcon icon = app.getIcon();
            if (icon != null && icon.getURL() != null) {
                assetManager.fetchItem(icon.getAssetKey(), icon.getURL());
            }
        }
    }

    protected synchronized void addCampaign(CampaignInfo campaign) {
        // Duplicates are detected with contains, so by CampaignInfo equality rather than by id
        // alone.
        if (campaign == null || campaigns.contains(campaign)) return;
        // Asset downloads are started before the campaign is queued and before any waiting
        // listener sees it.
        this.fetchCampaignAssets(campaign);
        campaigns.add(campaign);

        Set<AdFetchListener> listeners = campaignIdListeners.get(campaign.getCampaignId());
        if (listeners != null) {
            for (AdFetchListener l : listeners) {
                l.onAdFetched(campaign);
            }
        }
        // Dropping the set after notifying means each registered listener is called once for this
        // add.
        campaignIdListeners.remove(campaign.getCampaignId());
    }

    protected void displayedAd(CampaignInfo campaign) {
        if (campaign != null) {
            // The shown campaign's creative assets are released, then fetch tops the queue back
            // up.
            for (Creative creative : campaign.getCreatives()) {
                VoxelSDK.getAssetManager().cleanup(creative.getAssetKey());
            }
            fetch();
        }
    }
}
