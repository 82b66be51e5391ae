/*
 * Sends the SDK's backend calls as JSON HTTP POSTs and turns the JSON answers into model objects.
 * init, requestAd and latencyComplete each build a body map and pass it to post. post adds the
 * latest connectivity value, writes the map as UTF-8 JSON, checks the status code and decodes the
 * answer into the requested class. setConnectivity may be called from any thread, and each request
 * uses the value current when its post runs.
 */
package com.belriza.api;

import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.DeviceInfo;
import com.belriza.api.model.InitResponse;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * JSON over HTTP POST to the ad backend. Every request body carries the last connection type set.
 */
public class ApiClient {
    private final String baseUrl;
    /**
     * Maps camel-case fields to snake_case JSON keys in both directions, so campaignId is sent and
     * read as campaign_id, and osVersion as os_version.
     */
    private final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    /**
     * volatile so a value set on one thread is seen by requests on other threads; while it is
     * null, requests carry no connectivity key.
     */
    private volatile String connectivity;

    public ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setConnectivity(String connectivity) {
        this.connectivity = connectivity;
    }

    public InitResponse init(DeviceInfo device, String sdkVersion, int orientation) throws IOException {
        Map<String,Object> body = new HashMap<String,Object>();
        body.put("device", device);
        body.put("sdk_version", sdkVersion);
        body.put("orientation", orientation);
        return post("/init", body, InitResponse.class);
    }

    /**
     * Returns null when the backend has no campaign to hand out.
     */
    public CampaignInfo requestAd(Map<String,Object> payload) throws IOException {
        // post yields null here when the backend answers 204.
        return post("/ad", payload, CampaignInfo.class);
    }

    public void latencyComplete(boolean connectable, Map<String,Integer> latencyByDC) throws IOException {
        Map<String,Object> body = new HashMap<String,Object>();
        body.put("connectable", connectable);
        body.put("latency", latencyByDC);
        // A null answer type makes post return without reading any body the backend sends.
        post("/latency", body, null);
    }

    private <T> T post(String path, Map<String,Object> body, Class<T> answerType) throws IOException {
        // Copied so the caller's map is left unchanged; a connectivity key already in the body is
        // overwritten.
        Map<String,Object> request = new HashMap<String,Object>(body);
        if (connectivity != null) {
            request.put("connectivity", connectivity);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            try (Writer writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)) {
                gson.toJson(request, writer);
            }
            int code = connection.getResponseCode();
            // Integer division keeps the hundreds digit, so 204 gives 2 and passes, while 404
            // gives 4 and throws.
            if (code / 100 != 2) {
                throw new IOException("POST " + path + " answered " + code);
            }
            if (code == HttpURLConnection.HTTP_NO_CONTENT || answerType == null) {
                return null;
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return gson.fromJson(reader, answerType);
            }
        } finally {
            // Runs on success and after any thrown exception, including the status check's
            // IOException.
            connection.disconnect();
        }
    }
}
