/*
 * Decodes the visit list under result plus the system_time_zone string. The list is null when
 * result is absent.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserVisitsResponse extends BaseResponse {
    @SerializedName("result")
    private List<Visit> Visits;

    public List<Visit> getVisits() {
        return Visits;
    }

    @SerializedName("system_time_zone")
    private String SystemTimeZone;

    public String getSystemTimeZone() {
        return SystemTimeZone;
    }
}
