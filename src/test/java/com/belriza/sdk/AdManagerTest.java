/*
 * Checks the ad queue against the fake backend. It covers what fetch sends and queues, the
 * override property and the static override, the fetch-by-id listener, the disabled list from
 * init, and which assets are cached and later deleted. Each test calls start first, then drives
 * the manager and waits on its background work with await.
 */
package com.belriza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belriza.api.model.CampaignInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AdManagerTest extends BackendTest {
    /**
     * CONNECTED leaves the JSON object open, so this adds the last key and the closing brace.
     */
    private static final String NO_LATENCY_TEST = CONNECTED + "\"test_latency\":false}";

    @Test
    public void fetchQueuesTheBackendsAnswerAndNothingForAnEmptyOne() throws Exception {
        start(NO_LATENCY_TEST);
        AdManager ads = VoxelSDK.getAdManager();
        adAnswers.add("{\"campaign_id\":3}");
        ads.fetch();
        await(ads::hasAd);
        JsonObject payload = requests("/ad").get(0);
        // connectivity is the only key: the network named WIFI by setNetwork is sent as wifi, and
        // a plain fetch names no campaign.
        assertEquals("{\"connectivity\":\"wifi\"}", payload.toString());
        assertEquals(3, ads.getNextAd().getCampaignId());
        assertFalse(ads.hasAd());

        // The empty queue asks again; the 204 answer adds nothing before the next one.
        assertNull(ads.getNextAd());
        // adAnswers is empty at this point, so the second /ad request gets a 204, requestAd
        // returns null and the queue stays empty.
        await(() -> requests("/ad").size() == 2);
        adAnswers.add("{\"campaign_id\":4}");
        ads.fetch();
        await(ads::hasAd);
        assertEquals(4, ads.getNextAd().getCampaignId());
        assertFalse(ads.hasAd());
    }

    @Test
    public void overridePropertyAsksForItsCampaignAndDropsOthers() throws Exception {
        start(NO_LATENCY_TEST);
        AdManager ads = VoxelSDK.getAdManager();
        // The first request is checked to carry campaign_id 5, and of the answers 3 and 5, only 5
        // may end up queued.
        System.setProperty("voxel.override_campaign_id", "5");
        try {
            adAnswers.add("{\"campaign_id\":3}");
            adAnswers.add("{\"campaign_id\":5}");
            ads.fetch();
            ads.fetch();
            await(ads::hasAd);
            assertEquals(5, requests("/ad").get(0).get("campaign_id").getAsLong());
            assertEquals(5, ads.getNextAd().getCampaignId());
            assertFalse(ads.hasAd());
        } finally {
            System.clearProperty("voxel.override_campaign_id");
        }
    }

    @Test
    public void fetchByIdReachesTheListenerAndOverrideWins() throws Exception {
        start(NO_LATENCY_TEST);
        AdManager ads = VoxelSDK.getAdManager();
        List<CampaignInfo> heard = new ArrayList<CampaignInfo>();
        adAnswers.add("{\"campaign_id\":8}");
        ads.fetch(8, heard::add);
        await(() -> heard.size() == 1);
        assertEquals(8, requests("/ad").get(0).get("campaign_id").getAsLong());

        // Already queued: handed over at once, with no request.
        ads.fetch(8, heard::add);
        assertEquals(2, heard.size());
        // The second call returns the same object as the first, so the listener got the queued
        // campaign itself with no new decoding.
        assertSame(heard.get(0), heard.get(1));
        assertEquals(1, requests("/ad").size());

        // Plain Gson has no naming policy, so the key here is campaignId, not campaign_id.
        CampaignInfo override = new Gson().fromJson("{\"campaignId\":8}", CampaignInfo.class);
        AdManager.overrideCampaignInfo = override;
        try {
            // While the static override is set, it answers for id 8, and getNextAd returns it each
            // time without using it up. Once it is cleared, the queued campaign 8 comes back.
            assertSame(override, ads.getCampaignById(8));
            assertSame(override, ads.getNextAd());
            assertSame(override, ads.getNextAd());
        } finally {
            AdManager.overrideCampaignInfo = null;
        }
        assertSame(heard.get(0), ads.getNextAd());
    }

    @Test
    public void disabledCampaignsComeFromInit() throws Exception {
        start(NO_LATENCY_TEST);
        assertFalse(VoxelSDK.getAdManager().isDisabled(7));
        // A second start builds a new AdManager from the new init answer, so the list reflects the
        // latest init.
        start(CONNECTED + "\"test_latency\":false,\"disabled_campaigns\":[7]}");
        assertTrue(VoxelSDK.getAdManager().isDisabled(7));
        assertFalse(VoxelSDK.getAdManager().isDisabled(8));
    }

    @Test
    public void assetsFollowTheStaticPrerollRuleAndAreFreed() throws Exception {
        start(CONNECTED + "\"test_latency\":false,\"campaigns\":["
                + campaign(1, "STATIC", creative("s1", true) + "," + creative("s2", false)
                        + ",{\"asset_key\":\"s3\",\"image_url\":\"\"}")
                + "," + campaign(2, "VIDEO", creative("v1", true) + "," + creative("v2", false)) + "]}");
        AdManager ads = VoxelSDK.getAdManager();
        // Campaign 1 (STATIC) is expected to cache s1 and s2 plus icon i1. Campaign 2 (VIDEO)
        // caches only v2, the creative not marked for static preroll, plus icon i2. s3, whose
        // image URL is empty, and v1 must not be cached.
        await(() -> cached("s1", "s2", "i1", "v2", "i2"));
        // The fake backend serves /assets/NAME as the bytes of NAME, so each file holds its own
        // key.
        assertEquals("s1", new String(Files.readAllBytes(new File(context.getCacheDir(), "s1").toPath())));
        assertFalse(cached("s3") || cached("v1"));

        // Displaying campaign 1 deletes its creatives but leaves campaign 2's v2 in place.
        ads.displayedAd(ads.getCampaignById(1));
        assertFalse(cached("s1") || cached("s2"));
        assertTrue(cached("v2"));

        ads.reset();
        assertFalse(cached("v2") || ads.hasAd());
    }

    private boolean cached(String... keys) {
        for (String key : keys) {
            if (!new File(context.getCacheDir(), key).exists()) {
                return false;
            }
        }
        return true;
    }

    private String creative(String key, boolean forStaticPreroll) {
        return "{\"asset_key\":\"" + key + "\",\"image_url\":\"" + baseUrl + "/assets/" + key
                + "\",\"for_static_preroll\":" + forStaticPreroll + "}";
    }

    private String campaign(long id, String prerollType, String creatives) {
        return "{\"campaign_id\":" + id + ",\"preroll_type\":\"" + prerollType + "\",\"creatives\":[" + creatives
                + "],\"app_info\":{\"icon\":{\"asset_key\":\"i" + id + "\",\"url\":\"" + baseUrl + "/assets/i" + id + "\"}}}";
    }
}
