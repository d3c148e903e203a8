/*
 * Two server calls. Each takes the eSE's SEID and returns the server's answer as a string.
 */
package com.quavotix.android.agent.job;

/**
 * The SKMS server calls that SeJobExecutor makes through its client.
 */
public interface AttestationApi {

    String checkEligibility(String seId, String uuid);

    String getApiInfo(String seId, String apiType, String getType);
}
