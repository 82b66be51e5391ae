/*
 * Gson fills the fields from the /init JSON through the client's snake_case policy, so blurEnabled
 * comes from blur_enabled and testLatency from test_latency. A boolean missing from the answer
 * stays false.
 */
package com.belriza.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The backend's answer to init: client flags, campaigns to queue and machines to test latency to.
 */
public class InitResponse {
    public static class TestMachine {
        private String datacenter;
        private String host;
        private int port;
        /**
         * transient, so Gson neither reads nor writes it. It starts at 0 and changes only through
         * setLatency, and the tests treat 0 as not yet measured.
         */
        private transient int latency;

        public String getDatacenter() {
            return datacenter;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public int getLatency() {
            return latency;
        }

        public void setLatency(int latency) {
            this.latency = latency;
        }
    }

    private boolean success;
    private boolean enabled;
    private boolean blurEnabled;
    private boolean adFetchingEnabled;
    private boolean testLatency;
    private List<Long> disabledCampaigns;
    /**
     * Only campaigns starts non-null; disabledCampaigns and testMachines stay null when the answer
     * lacks them.
     */
    private List<CampaignInfo> campaigns = new ArrayList<CampaignInfo>();
    private List<TestMachine> testMachines;

    public boolean isSuccess() {
        return success;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isBlurEnabled() {
        return blurEnabled;
    }

    public boolean isAdFetchingEnabled() {
        return adFetchingEnabled;
    }

    public boolean shouldTestLatency() {
        return testLatency;
    }

    public List<Long> getDisabledCampaigns() {
        return disabledCampaigns;
    }

    public List<CampaignInfo> getCampaigns() {
        return campaigns;
    }

    public List<TestMachine> getTestMachines() {
        return testMachines;
    }
}
