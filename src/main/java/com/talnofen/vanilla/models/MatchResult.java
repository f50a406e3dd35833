/*
 * Holds the match's creation date as the raw string from the create_date key.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

public class MatchResult {

    @SerializedName("create_date")
    private String CreateDate;

    public String getCreateDate() {
        return CreateDate;
    }
}
