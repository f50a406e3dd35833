/*
 * Declares the app's HTTP API as a Retrofit service interface, where each method maps one server
 * endpoint to a typed call whose JSON reply is parsed into a response model. Callers get an
 * implementation from a Retrofit instance built elsewhere, and paths here resolve against that
 * instance's base URL. Almost every call after sign-in carries the same token and user_id pair, so
 * the values returned by the login calls feed every later request. Nothing is sent until the
 * returned Call is executed or enqueued.
 */
package com.talnofen.vanilla.api;

import android.support.annotation.Nullable;

import com.talnofen.vanilla.models.ActivateUserResponse;
import com.talnofen.vanilla.models.ApproveRequestResponse;
import com.talnofen.vanilla.models.BaseResponse;
import com.talnofen.vanilla.models.BlockedUsersListResponse;
import com.talnofen.vanilla.models.ConversationRequestsResponse;
import com.talnofen.vanilla.models.CreateRequestResponse;
import com.talnofen.vanilla.models.DetailDescriptionsResponse;
import com.talnofen.vanilla.models.LikeUserResponse;
import com.talnofen.vanilla.models.LiveChatMessagesResponse;
import com.talnofen.vanilla.models.LoginResponse;
import com.talnofen.vanilla.models.MessagesResponse;
import com.talnofen.vanilla.models.SendMessageResponse;
import com.talnofen.vanilla.models.TalkativeUsersResponse;
import com.talnofen.vanilla.models.UploadPhotoResponse;
import com.talnofen.vanilla.models.UserConversationsResponse;
import com.talnofen.vanilla.models.UserDetailsResponse;
import com.talnofen.vanilla.models.UserMatchesResponse;
import com.talnofen.vanilla.models.UserNewVisitsCountResponse;
import com.talnofen.vanilla.models.UserOwnDetailsResponse;
import com.talnofen.vanilla.models.UserSearchSettingsResponse;
import com.talnofen.vanilla.models.UserVisitsResponse;
import com.talnofen.vanilla.models.UsersNearbyResponse;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Every method is a POST, mostly form-encoded, and returns a Call that can run only once; use
 * clone() to retry the same request.
 */
public interface ApiInterface {

    /**
     * Sends no token, since the account does not exist yet; the reply carries only the generic
     * status fields.
     */
    @FormUrlEncoded
    @POST("user/signup")
    Call<BaseResponse> signUp(
            @Field("username") String username,
            @Field("email") String email,
            @Field("password") String password,
            @Field("device_id") String deviceId
    );

    @FormUrlEncoded
    @POST("user/updateuserlocation")
    Call<BaseResponse> updateUserLocation(
            @Field("token") String token,
            @Field("user_id") int userId,
            @Field("coordinates_latitude") @Nullable Double coordinatesLatitude,
            @Field("coordinates_longitude") @Nullable Double coordinatesLongitude
    );

    /**
     * Unlike the location update, these coordinates are not marked nullable, though Retrofit would
     * still drop a null one from the form; last_activity_min_limit is passed as text, not as a
     * number.
     */
    @FormUrlEncoded
    @POST("user/gettalkativeusers")
    Call<TalkativeUsersResponse> getTalkativeUsers(
            @Field("token") String token,
            @Field("user_id") int userId,
            @Field("coordinates_latitude") Double coordinatesLatitude,
            @Field("coordinates_longitude") Double coordinatesLongitude,
            @Field("last_activity_min_limit") String lastActivityMinLimit,
            @Field("global_cards") int globalCards
    );

    /**
     * Paged listing: page and per_page pick the slice, and a null last_activity_min_limit is left
     * out of the body, so the request carries no activity limit at all.
     */
    @FormUrlEncoded
    @POST("user/getusersnearby")
    Call<UsersNearbyResponse> getUsersNearby(
            @Field("token") String token,
            @Field("user_id") int userId,
            @Field("coordinates_latitude") Double coordinatesLatitude,
            @Field("coordinates_longitude") Double coordinatesLongitude,
            @Field("global_cards") int globalCards,
            @Field("ignore_relation") int ignoreRelation,
            @Field("last_activity_min_limit") @Nullable String lastActivityMinLimit,
            @Field("order_by_register_date") int orderByRegisterDate,
            @Field("page") int page,
            @Field("per_page") int perPage
    );

    /**
     * table_name selects which description set the server returns, so one method serves several
     * lookup tables.
     */
    @FormUrlEncoded
    @POST("user/getdetaildescriptions")
    Call<DetailDescriptionsResponse> getDetailDescriptions(
            @Field("token") String token,
            @Field("user_id") int userId,
            @Field("table_name") String tableName
    );

    /**
     * Shares the user/userdetails path with getUserOwnDetails but also sends coordinates and
     * parses the reply into a different model.
     */
    @FormUrlEncoded
    @POST("user/userdetails")
    Call<UserDetailsResponse> getUserDetails(
            @Field("token") String token,
            @Field("user_id") int userId,
            @Field("coordinates_latitude") Double coordinatesLatitude,
            @Field("coordinates_longitude") Double coordinatesLongitude,
            @Field("detail_user_id") int detailUserId
    );

    /**
     * Same endpoint as getUserDetails without coordinates; callers typically pass their own id as
     * both user_id and detail_user_id.
     */
    @FormUrlEncoded
    @POST("user/userdetails")
    Call<UserOwnDetailsResponse> getUserOwnDetails(
            @Field("token") String token,
            @Field("user_id") int userId,
            @Field("detail_user_id") int detailUserId
    );

    /**
     * Reply has only base status fields, unlike likeUser, which returns a dedicated model.
     */
    @FormUrlEncoded
    @POST("user/dislikeuser")
    Call<BaseResponse> dislikeUser(
            @Field("token") String token,
            @Field("user_id") int userId,
            @Field("dislike_user_id") int dislikeUserId
    );

    /**
     * like_type is sent as a plain integer whose values are defined by the server.
     */
    @FormUrlEncoded
    @POST("user/likeuser")
    Call<LikeUserResponse> likeUser(
            @Field("token") String token,
            @Field("user_id") int userId,
            @Field("like_user_id") int likeUserId,
            @Field("like_type") int likeType
    );

    /**
     * The blocked id is typed as String here, while like and dislike take int; both end up as the
     * same text in the form body.
     */
    @FormUrlEncoded
    @POST("user/blockuser")
    Call<BaseResponse> blockUser(
            @Field("token") String token,
            @Field("user_id") int userId,
            @Field("blocked_user_id") String blockedUserId
    );

    /**
     * Both receiver_user_id and conversation_id are sent, so a thread can be named by either.
     */
    @FormUrlEncoded
    @POST("conversation/getmessages")
    Call<MessagesResponse> getMessages(
            @Field("token") String token,
            @Field("user_id") int userId,
            @Field("receiver_user_id") String receiverUserId,
            @Field("conversation_id") String conversationId
    );

    /**
     * Multipart rather than form-encoded so an attachment can travel alongside the text fields;
     * each field must be wrapped in a RequestBody by the caller, and the unnamed file part
     * supplies its own name and filename headers.
     */
    @Multipart
    @POST("conversation/sendmessage")
    Call<SendMessageResponse> sendMessage(
            @Part("token") RequestBody token,
            @Part("user_id") RequestBody userId,
            @Part("receiver_user_id") RequestBody receiverUserId,
            @Part("conversation_id") RequestBody conversationId,
            @Part("message") RequestBody message,
            @Part("latitude") RequestBody latitude,
            @Part("longitude") RequestBody longitude,
            @Part("gif_url") RequestBody gifURL,
            @Part("gif_original_url") RequestBody gifOriginalURL,
            @Part("gif_original_mp4_url") RequestBody gifOriginalMp4URL,
            @Part("message_type") RequestBody messageType,
            @Part MultipartBody.Part file
    );

    /**
     * Each gender filter is sent as a separate string field, so all three must be given on every
     * update.
     */
    @FormUrlEncoded
    @POST("user/updateuserfiltersettings")
    Call<BaseResponse> updateUserFilterSettings(
            @Field("token") String token,
            @Field("user_id") int userId,
            @Field("filter_male") String filterMale,
            @Field("filter_female") String filterFemale,
            @Field("filter_transgender") String filterTransgender
    );

    /**
     * Names the conversation the same way as getMessages, by receiver id and conversation id.
     */
    @FormUrlEncoded
    @POST("conversation/deleteconversation")
    Call<BaseResponse> deleteConversation(
            @Field("token") String token,
            @Field("user_id") int userId,
            @Field("receiver_user_id") String receiverUserId,
            @Field("conversation_id") String conversationId
    );

    /**
     * Keeps the server's copy of the push token in step with the one the device holds; login calls
     * also send it.
     */
    @FormUrlEncoded
    @POST("user/updatefirebasetoken")
    Call<BaseResponse> updateFirebaseTokenOnServer(
            @Field("token") String token,
            @Field("user_id") int userId,
            @Field("firebase_token") String firebaseToken
    );

    /**
     * Here the parameter is named id, but it is still sent as the user_id field.
     */
    @FormUrlEncoded
    @POST("user/updateusername")
    Call<BaseResponse> updateUsername(
            @Field("token") String token,
            @Field("user_id") int id,
            @Field("username") String username
    );

    /**
     * Gender is an integer code; loginWithFacebook sends the same field name.
     */
    @FormUrlEncoded
    @POST("user/updategender")
    Call<BaseResponse> updateGender(
            @Field("token") String token,
            @Field("user_id") int id,
            @Field("gender") int gender
    );

    /**
     * The preference is sent as an integer code.
     */
    @FormUrlEncoded
    @POST("user/updatesexualpreference")
    Call<BaseResponse> updateSexualPreference(
            @Field("token") String token,
            @Field("user_id") int id,
            @Field("sexual_preference") int sexualPreference
    );

    /**
     * Fetches the values that updateUserSearchSettings writes back.
     */
    @FormUrlEncoded
    @POST("user/getusersearchsettings")
    Call<UserSearchSettingsResponse> getUserSearchSettings(
            @Field("token") String token,
            @Field("user_id") int id
    );

    /**
     * Only the search distance is updated; its unit is set by the server.
     */
    @FormUrlEncoded
    @POST("user/updateusersearchsettings")
    Call<BaseResponse> updateUserSearchSettings(
            @Field("token") String token,
            @Field("user_id") int id,
            @Field("search_distance") int searchDistance
    );

    /**
     * Marks the thread as read up to the server's current time, so unread counts can be computed.
     */
    @FormUrlEncoded
    @POST("user/updateconversationreaddate")
    Call<BaseResponse> updateConversationReadDate(
            @Field("token") String token,
            @Field("user_id") int id,
            @Field("receiver_user_id") String receiverUserId,
            @Field("conversation_id") String conversationId
    );

    /**
     * keyword and matches are string filters; include_requests_count as an int asks the server to
     * fold the request count into this same reply.
     */
    @FormUrlEncoded
    @POST("conversation/getconversations")
    Call<UserConversationsResponse> getConversations(
            @Field("token") String token,
            @Field("user_id") int id,
            @Field("keyword") String keyword,
            @Field("matches") String matches,
            @Field("page") int page,
            @Field("per_page") int perPage,
            @Field("include_requests_count") int includeRequestsCount
    );

    /**
     * Parsed into the same model as getConversations, so the count arrives in that model's fields.
     */
    @FormUrlEncoded
    @POST("conversation/getrequestscount")
    Call<UserConversationsResponse> getRequestsCount(
            @Field("token") String token,
            @Field("user_id") int id
    );

    /**
     * Lists pending incoming requests; approveRequest and deleteRequest then act on one requester.
     */
    @FormUrlEncoded
    @POST("conversation/getrequests")
    Call<ConversationRequestsResponse> getRequests(
            @Field("token") String token,
            @Field("user_id") int id
    );

    /**
     * Opens a request to another user with a first message.
     */
    @FormUrlEncoded
    @POST("conversation/createrequest")
    Call<CreateRequestResponse> createRequest(
            @Field("token") String token,
            @Field("user_id") int userId,
            @Field("request_user_id") int requestUserId,
            @Field("message") String message
    );

    /**
     * The requester id comes from the list returned by getRequests.
     */
    @FormUrlEncoded
    @POST("conversation/approverequest")
    Call<ApproveRequestResponse> approveRequest(
            @Field("token") String token,
            @Field("user_id") int userId,
            @Field("requester_user_id") int requesterUserId
    );

    /**
     * Rejects a request by the same requester id that approveRequest takes.
     */
    @FormUrlEncoded
    @POST("conversation/deleterequest")
    Call<BaseResponse> deleteRequest(
            @Field("token") String token,
            @Field("user_id") int userId,
            @Field("requester_user_id") int requesterUserId
    );

    /**
     * Returns only a count, cheaper than fetching the full list with getUserVisits.
     */
    @FormUrlEncoded
    @POST("user/getusernewvisitscount")
    Call<UserNewVisitsCountResponse> getUserNewVisitsCount(
            @Field("token") String token,
            @Field("user_id") int id
    );

    /**
     * Full visit list, the detail behind getUserNewVisitsCount.
     */
    @FormUrlEncoded
    @POST("user/getuservisits")
    Call<UserVisitsResponse> getUserVisits(
            @Field("token") String token,
            @Field("user_id") int id
    );

    /**
     * Fetches the user's matches using only the token pair.
     */
    @FormUrlEncoded
    @POST("user/getusermatches")
    Call<UserMatchesResponse> getUserMatches(
            @Field("token") String token,
            @Field("user_id") int id
    );

    /**
     * Live chat is location-scoped: the coordinates sent decide which messages come back.
     */
    @FormUrlEncoded
    @POST("livechat/getlivechatmessages")
    Call<LiveChatMessagesResponse> getLiveChatMessages(
            @Field("token") String token,
            @Field("user_id") int id,
            @Field("coordinates_latitude") Double coordinatesLatitude,
            @Field("coordinates_longitude") Double coordinatesLongitude
    );

    /**
     * Sends coordinates and locale with each message, so it is posted into the area the sender is
     * in.
     */
    @FormUrlEncoded
    @POST("livechat/sendlivechatmessage")
    Call<BaseResponse> sendLiveChatMessage(
            @Field("token") String token,
            @Field("user_id") int id,
            @Field("coordinates_latitude") Double coordinatesLatitude,
            @Field("coordinates_longitude") Double coordinatesLongitude,
            @Field("message") String message,
            @Field("message_type") int messageType,
            @Field("locale") String locale
    );

    /**
     * photo_order names a slot already uploaded; no file travels with this call.
     */
    @FormUrlEncoded
    @POST("user/changeprofilephoto")
    Call<UploadPhotoResponse> changeProfilePhoto(
            @Field("token") String token,
            @Field("user_id") int id,
            @Field("photo_order") int photoOrder
    );

    /**
     * Removes the photo in the given slot and returns the same model as the upload call.
     */
    @FormUrlEncoded
    @POST("user/deletephoto")
    Call<UploadPhotoResponse> deletePhoto(
            @Field("token") String token,
            @Field("user_id") int id,
            @Field("photo_order") int photoOrder
    );

    /**
     * Multipart like sendMessage: text fields go as RequestBody parts, and the image rides in the
     * unnamed file part.
     */
    @Multipart
    @POST("user/uploadphoto")
    Call<UploadPhotoResponse> uploadPhoto(
            @Part("token") RequestBody token,
            @Part("user_id") RequestBody userId,
            @Part("photo_order") RequestBody photoOrder,
            @Part MultipartBody.Part file
    );

    /**
     * Generic key-value setter: name picks the setting and value is always sent as text.
     */
    @FormUrlEncoded
    @POST("user/updateusersettings")
    Call<BaseResponse> updateUserSettings(
            @Field("token") String token,
            @Field("user_id") int userId,
            @Field("name") String name,
            @Field("value") String value
    );

    /**
     * The flag is an integer, not a boolean field.
     */
    @FormUrlEncoded
    @POST("user/settalkativemode")
    Call<BaseResponse> setTalkativeMode(
            @Field("token") String token,
            @Field("user_id") int userId,
            @Field("talkative") int talkative
    );

    /**
     * The reason is sent as free text.
     */
    @FormUrlEncoded
    @POST("user/disableuseraccount")
    Call<BaseResponse> disableUserAccount(
            @Field("token") String token,
            @Field("user_id") int userId,
            @Field("user_disable_reason") String userDisableReason
    );

    /**
     * Lists blocked users; their ids feed unblockUser.
     */
    @FormUrlEncoded
    @POST("user/getblockeduserslist")
    Call<BlockedUsersListResponse> getBlockedUsersList(
            @Field("token") String token,
            @Field("user_id") int userId);

    /**
     * Mirrors blockUser, including the String-typed id.
     */
    @FormUrlEncoded
    @POST("user/unblockuser")
    Call<BaseResponse> unblockUser(
            @Field("token") String token,
            @Field("user_id") int userId,
            @Field("blocked_user_id") String blockedUserId
    );

    /**
     * Signs in with an external identity instead of a password; the boolean load_user_app_data is
     * written into the form as the text true or false.
     */
    @FormUrlEncoded
    @POST("user/loginwithfacebook")
    Call<LoginResponse> loginWithFacebook(
            @Field("facebook_id") String facebookId,
            @Field("email") String email,
            @Field("first_name") String firstName,
            @Field("last_name") String lastName,
            @Field("birth_date") String birthDate,
            @Field("gender") int gender,
            @Field("firebase_token") String firebaseToken,
            @Field("device_id") String deviceId,
            @Field("os_type") int osType,
            @Field("version") int version,
            @Field("load_user_app_data") boolean loadUserAppData
    );

    /**
     * Password sign-in with one field that takes either a username or an email; it also registers
     * the push token, device and app version.
     */
    @FormUrlEncoded
    @POST("user/login")
    Call<LoginResponse> login(
            @Field("username_or_email") String usernameOrEmail,
            @Field("password") String password,
            @Field("firebase_token") String firebaseToken,
            @Field("device_id") String deviceId,
            @Field("os_type") int osType,
            @Field("version") int version,
            @Field("load_user_app_data") boolean loadUserAppData
    );

    /**
     * Same pattern as the Facebook sign-in but with fewer profile fields: no birth date or gender.
     */
    @FormUrlEncoded
    @POST("user/loginwithgoogle")
    Call<LoginResponse> loginWithGoogle(
            @Field("google_id") String googleId,
            @Field("email") String email,
            @Field("first_name") String firstName,
            @Field("last_name") String lastName,
            @Field("firebase_token") String firebaseToken,
            @Field("device_id") String deviceId,
            @Field("os_type") int osType,
            @Field("version") int version,
            @Field("load_user_app_data") boolean loadUserAppData
    );

    /**
     * Needs no token, since the user cannot sign in yet.
     */
    @FormUrlEncoded
    @POST("account/sendpasswordtoemail")
    Call<BaseResponse> sendPasswordToEmail(
            @Field("email") String email,
            @Field("device_id") String deviceId,
            @Field("os_type") int osType
    );

    /**
     * Re-checks a stored token pair and returns the same model as the login calls, so a saved
     * session can be restored without a password.
     */
    @FormUrlEncoded
    @POST("user/validatetoken")
    Call<LoginResponse> validateToken(
            @Field("token") String token,
            @Field("user_id") int userId,
            @Field("version") int version,
            @Field("load_user_app_data") boolean loadUserAppData
    );

    /**
     * Finishes sign-up with the emailed code and returns its own model; form fields are written in
     * parameter order, so version comes last here.
     */
    @FormUrlEncoded
    @POST("user/activateuser")
    Call<ActivateUserResponse> activateUser(
            @Field("username_or_email") String usernameOrEmail,
            @Field("activation_code") String activationCode,
            @Field("firebase_token") String firebaseToken,
            @Field("device_id") String deviceId,
            @Field("os_type") int osType,
            @Field("load_user_app_data") boolean loadUserAppData,
            @Field("version") int version


    );

}
