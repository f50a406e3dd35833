/*
 * Holds search settings decoded from the object under result in UserSearchSettingsResponse. These
 * are a search distance, a blocked users count, and int codes for talkative and the three gender
 * filters.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

public class UserSearchSettingsData {
    @SerializedName("search_distance")
    private int searchDistance;

    public int getSearchDistance() {
        return searchDistance;
    }

    @SerializedName("blocked_users_count")
    private int blockedUsersCount;

    public int getBlockedUsersCount() {
        return blockedUsersCount;
    }

    @SerializedName("talkative")
    private int talkative;

    public int getTalkative() {
        return talkative;
    }

    /**
     * Each filter is a separate int rather than one combined value. Absent keys decode to 0.
     */
    @SerializedName("filter_male")
    private int filterMale;

    public int getFilterMale() {
        return filterMale;
    }

    @SerializedName("filter_female")
    private int filterFemale;

    public int getFilterFemale() {
        return filterFemale;
    }

    @SerializedName("filter_transgender")
    private int filterTransgender;

    public int getFilterTransgender() {
        return filterTransgender;
    }
}
