package com.talnofen.vanilla.utils

/**
 * App-wide values. They are plain vals of the companion object, so Java reads them through
 * Constants.Companion.getX() and Kotlin as Constants.X.
 */
class Constants {
    companion object {
        /** Base URL of the app's server, shared by Retrofit (BasePresenter) and loopj (RestService). */
        val BASE_URL = "http://api.example/"

        /** Key sent to the Giphy search and trending endpoints. */
        val GIPHY_API_KEY = "giphy-api-key-placeholder"

        /** Asset path of the regular font given to Calligraphy. */
        val DEFAULT_FONT_PATH = "fonts/DejaVuSans.ttf"

        /** Minutes since the last activity up to which a user still counts as recently online. */
        val LAST_ACTIVITY_MIN_LIMIT = 60

        /** Hours a photo sent in a conversation stays viewable. */
        val MEDIA_IMAGE_MAX_HOURS = 24

        // EventBus message codes. They all differ, and none is 1, 3 or 4, which the code posts as
        // literal tab-badge codes.
        val EVENT_BUS_NEW_MESSAGE_CODE = 100
        val EVENT_BUS_NEW_MATCH_CODE = 101
        val EVENT_BUS_REFRESH_CONVERSATIONS_CODE = 102
        val EVENT_BUS_JUST_RELOAD_CONVERSATIONS = 103
        val EVENT_BUS_UPDATE_CONVERSATION_CODE = 104
        val EVENT_BUS_SHOW_CONVERSATION_REQUESTS = 105
        val EVENT_BUS_RELOAD_CONVERSATION_REQUESTS = 106
        val EVENT_BUS_RELOAD_CONVERSATION_REQUESTS_COUNT = 107
        val EVENT_BUS_LOAD_NEARBY_USERS_CODE = 108
        val EVENT_BUS_REFRESH_NEARBY_USERS_CODE = 109
        val EVENT_BUS_REFRESH_MATCHES_CODE = 110
        val EVENT_BUS_REFRESH_MY_PROFILE_CODE = 111
        val EVENT_BUS_REFRESH_PROFILE_PHOTO_IMAGE = 112
        val EVENT_BUS_REFRESH_USERNAME = 113
        val EVENT_BUS_REFRESH_VISITS_COUNT_CODE = 114
        val EVENT_BUS_REFRESH_LIVE_CHAT = 115
        val EVENT_BUS_LOAD_CARDS_CODE = 116
        val EVENT_BUS_REFRESH_CARDS_CODE = 117
        val EVENT_BUS_LOAD_TALKATIVES_CODE = 118
        val EVENT_BUS_REFRESH_TALKATIVES_CODE = 119
        val EVENT_BUS_CLEAR_TALKATIVES_CODE = 120
        val EVENT_BUS_LOAD_EVENTS = 121
    }
}
