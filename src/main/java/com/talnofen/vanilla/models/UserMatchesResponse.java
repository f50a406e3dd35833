/*
 * Decodes a response that carries the list of matches and the system_time_zone string. The list is
 * null when matches_data is absent.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserMatchesResponse extends BaseResponse {
    @SerializedName("matches_data")
    private List<UserMatch> userMatches;

    public List<UserMatch> getUserMatches() {
        return userMatches;
    }

    @SerializedName("system_time_zone")
    private String SystemTimeZone;

    public String getSystemTimeZone() {
        return SystemTimeZone;
    }
}
