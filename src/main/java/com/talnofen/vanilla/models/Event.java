package com.talnofen.vanilla.models;

/**
 * One entry of events_data (legacy events tab), built by hand from the JSON in TabEvents; only the
 * values and getters the event cards use are kept.
 */
public class Event {
    private int EventId;
    private String EventName;
    private String EventShortDescription;
    private int EventSubscriptionsCount;
    private int EventCommentsCount;
    private String CreateDate;

    /** TabEvents hands over every value of the entry; the cards keep the ones they show. */
    public Event(int eventId, String eventName, String eventShortDescription, String eventDescription, int eventCategoryId,
                 String placeId, String placeName, String placeAddress, String placeCountry, int userId, String startDate,
                 String finishDate, Double placeLatitude, Double placeLongitude, int eventSubscriptionsCount,
                 int eventCommentsCount, String eventCoverPhotoURL, String createDate, String updateDate, int isPublished,
                 int isDeleted) {
        this.EventId = eventId;
        this.EventName = eventName;
        this.EventShortDescription = eventShortDescription;
        this.EventSubscriptionsCount = eventSubscriptionsCount;
        this.EventCommentsCount = eventCommentsCount;
        this.CreateDate = createDate;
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
