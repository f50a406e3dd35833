/*
 * Notification settings, each an int that starts at 1. The class keeps its default constructor, so
 * Gson runs these initializers, and a key missing from the JSON leaves 1 in place rather than 0.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

public class UserSettings {
    @SerializedName("notifications_new_match")
    private int NotificationsNewMatch = 1;

    public int getNotificationsNewMatch() {
        return NotificationsNewMatch;
    }

    @SerializedName("notifications_new_message")
    private int NotificationsNewMessage = 1;

    public int getNotificationsNewMessage() {
        return NotificationsNewMessage;
    }

    @SerializedName("notifications_new_visit")
    private int NotificationsNewVisit = 1;

    public int getNotificationsNewVisit() {
        return NotificationsNewVisit;
    }
}
