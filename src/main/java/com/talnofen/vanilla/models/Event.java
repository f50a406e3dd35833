package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of events_data (legacy events tab). Built by hand from the JSON in TabEvents, so every
 * value comes through the constructor; only the getters the event cards use exist.
 */
public class Event {
    @SerializedName("event_id") private int EventId;
    @SerializedName("event_name") private String EventName;
    @SerializedName("event_short_description") private String EventShortDescription;
    @SerializedName("event_description") private String EventDescription;
    @SerializedName("event_category_id") private int EventCategoryId;
    @SerializedName("place_id") private String PlaceId;
    @SerializedName("place_name") private String PlaceName;
    @SerializedName("place_address") private String PlaceAddress;
    @SerializedName("place_country") private String PlaceCountry;
    @SerializedName("user_id") private int UserId;
    @SerializedName("start_date") private String StartDate;
    @SerializedName("finish_date") private String FinishDate;
    @SerializedName("place_latitude") private Double PlaceLatitude;
    @SerializedName("place_longitude") private Double PlaceLongitude;
    @SerializedName("event_subscriptions_count") private int EventSubscriptionsCount;
    @SerializedName("event_comments_count") private int EventCommentsCount;
    @SerializedName("event_cover_photo_url") private String EventCoverPhotoURL;
    @SerializedName("create_date") private String CreateDate;
    @SerializedName("update_date") private String UpdateDate;
    @SerializedName("is_published") private int IsPublished;
    @SerializedName("is_deleted") private int IsDeleted;

    public Event(int eventId, String eventName, String eventShortDescription, String eventDescription, int eventCategoryId,
                 String placeId, String placeName, String placeAddress, String placeCountry, int userId, String startDate,
                 String finishDate, Double placeLatitude, Double placeLongitude, int eventSubscriptionsCount,
                 int eventCommentsCount, String eventCoverPhotoURL, String createDate, String updateDate, int isPublished,
                 int isDeleted) {
        this.EventId = eventId;
        this.EventName = eventName;
        this.EventShortDescription = eventShortDescription;
        this.EventDescription = eventDescription;
        this.EventCategoryId = eventCategoryId;
        this.PlaceId = placeId;
        this.PlaceName = placeName;
        this.PlaceAddress = placeAddress;
        this.PlaceCountry = placeCountry;
        this.UserId = userId;
        this.StartDate = startDate;
        this.FinishDate = finishDate;
        this.PlaceLatitude = placeLatitude;
        this.PlaceLongitude = placeLongitude;
        this.EventSubscriptionsCount = eventSubscriptionsCount;
        this.EventCommentsCount = eventCommentsCount;
        this.EventCoverPhotoURL = eventCoverPhotoURL;
        this.CreateDate = createDate;
        this.UpdateDate = updateDate;
        this.IsPublished = isPublished;
        this.IsDeleted = isDeleted;
    }

    public int getEventId() {
        return EventId;
    }

    public String getEventName() {
        return EventName;
    }

    public String getEventShortDescription() {
        return EventShortDescription;
    }

    public int getEventSubscriptionsCount() {
        return EventSubscriptionsCount;
    }

    public int getEventCommentsCount() {
        return EventCommentsCount;
    }

    public String getCreateDate() {
        return CreateDate;
    }
}
