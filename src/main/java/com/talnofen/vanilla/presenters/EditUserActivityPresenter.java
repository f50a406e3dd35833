/*
 * Sends the profile-editing requests as asynchronous Retrofit calls and reports their results
 * through one listener given at construction. Each public method follows the same path: build the
 * Call on the API interface from the base class, enqueue it, and in onResponse pass the parsed
 * body to the listener only when it is non-null. On a network failure each method shows a message
 * through Utils.apiCallFailed with the exception text. Only the own-details and
 * detail-descriptions requests then also call a failure method on the listener. The constructor
 * stores the context and creates the API interface, and every request relies on both through
 * getApiInterface and getContext.
 */
package com.talnofen.vanilla.presenters;

import android.content.Context;

import com.talnofen.vanilla.models.DetailDescriptionsResponse;
import com.talnofen.vanilla.models.UploadPhotoResponse;
import com.talnofen.vanilla.models.UserOwnDetailsResponse;
import com.talnofen.vanilla.utils.Utils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditUserActivityPresenter extends BasePresenter {

    /**
     * Set once in the constructor and called from the enqueued callbacks, which can run after the
     * calling method has returned, since no call here is ever cancelled.
     */
    private final EditUserActivityPresenterListener editUserActivityPresenterListener;

    /**
     * The context is stored first so getContext works in the failure callbacks, then the API
     * interface that every request method uses is created.
     */
    public EditUserActivityPresenter(Context context,
            EditUserActivityPresenterListener editUserActivityPresenterListener) {
        setContext(context);
        this.editUserActivityPresenterListener = editUserActivityPresenterListener;

        createApiInterface();
    }

    /**
     * The three photo operations each deliver an UploadPhotoResponse through their own method;
     * only own details and detail descriptions have a matching failure method.
     */
    public interface EditUserActivityPresenterListener {
        void userOwnDetailsReady(UserOwnDetailsResponse userOwnDetailsResponse);

        void userOwnDetailsFailed();

        void uploadPhotoReady(UploadPhotoResponse uploadPhotoResponse);

        void changeProfilePhotoReady(UploadPhotoResponse uploadPhotoResponse);

        void deletePhotoReady(UploadPhotoResponse uploadPhotoResponse);

        void detailDescriptionsReady(DetailDescriptionsResponse detailDescriptionsResponse);

        void detailDescriptionsFailed();
    }

    /**
     * userId fills both id arguments of getUserOwnDetails, so one value identifies the user on
     * both sides of the request.
     */
    public void getUserOwnDetails(String token, final int userId) {
        final Call<UserOwnDetailsResponse> call = getApiInterface().getUserOwnDetails(token, userId, userId);
        call.enqueue(new Callback<UserOwnDetailsResponse>() {
            @Override
            public void onResponse(Call<UserOwnDetailsResponse> call, Response<UserOwnDetailsResponse> response) {
                UserOwnDetailsResponse userOwnDetailsResponse = response.body();

                // Retrofit gives a null body when the HTTP status is not successful or the body is
                // empty; then the listener gets neither a ready nor a failed call.
                if (userOwnDetailsResponse != null) {
                    editUserActivityPresenterListener.userOwnDetailsReady(userOwnDetailsResponse);
                }
            }

            @Override
            public void onFailure(Call<UserOwnDetailsResponse> call, Throwable t) {
                // Runs on transport or conversion errors, not on HTTP error codes; the Utils
                // message comes first, then userOwnDetailsFailed.
                Utils.apiCallFailed(getContext(), t.getMessage());
                editUserActivityPresenterListener.userOwnDetailsFailed();
            }
        });
    }

    /**
     * Builds a multipart request: token, user id and photo order become plain-text parts and the
     * image bytes a file part.
     */
    public void uploadPhoto(final String token, int userId, int photoOrder, byte[] photoByteArray) {

        MultipartBody.Part multipartBody = null;

        // With null bytes no file part is built and null is passed in its place, while the three
        // text parts are still sent.
        if (photoByteArray != null) {
            RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), photoByteArray);
            // The bytes always go under the field name userfile with the fixed file name
            // image.jpg, whatever format they hold.
            multipartBody = MultipartBody.Part.createFormData("userfile", "image.jpg", requestBody);
        }

        // Each scalar is wrapped in a text/plain RequestBody so it can travel as a multipart part;
        // ints are sent as decimal text, e.g. photoOrder 2 becomes the string "2".
        final Call<UploadPhotoResponse> call = getApiInterface().uploadPhoto(
                RequestBody.create(MediaType.parse("text/plain"), token),
                RequestBody.create(MediaType.parse("text/plain"), String.valueOf(userId)),
                RequestBody.create(MediaType.parse("text/plain"), String.valueOf(photoOrder)),
                multipartBody);

        call.enqueue(new Callback<UploadPhotoResponse>() {
            @Override
            public void onResponse(Call<UploadPhotoResponse> call, Response<UploadPhotoResponse> response) {
                UploadPhotoResponse uploadPhotoResponse = response.body();

                if (uploadPhotoResponse != null) {
                    editUserActivityPresenterListener.uploadPhotoReady(uploadPhotoResponse);
                }
            }

            @Override
            public void onFailure(Call<UploadPhotoResponse> call, Throwable t) {
                // Upload failures are reported only through Utils; the listener has no failure
                // method for this call.
                Utils.apiCallFailed(getContext(), t.getMessage());
            }
        });
    }

    /**
     * Sends token, user id and photo order to changeProfilePhoto and hands the returned
     * UploadPhotoResponse to changeProfilePhotoReady; a failure only shows the Utils message.
     */
    public void changeProfilePhoto(String token, int userId, int photoOrder) {
        final Call<UploadPhotoResponse> call = getApiInterface().changeProfilePhoto(token, userId, photoOrder);
        call.enqueue(new Callback<UploadPhotoResponse>() {
            @Override
            public void onResponse(Call<UploadPhotoResponse> call, Response<UploadPhotoResponse> response) {
                UploadPhotoResponse uploadPhotoResponse = response.body();

                if (uploadPhotoResponse != null) {
                    editUserActivityPresenterListener.changeProfilePhotoReady(uploadPhotoResponse);
                }
            }

            @Override
            public void onFailure(Call<UploadPhotoResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());
            }
        });
    }

    /**
     * Same shape as changeProfilePhoto against the deletePhoto endpoint; success goes to
     * deletePhotoReady and a failure only to Utils.
     */
    public void deletePhoto(final String token, final int userId, int photoOrder) {
        final Call<UploadPhotoResponse> call = getApiInterface().deletePhoto(token, userId, photoOrder);
        call.enqueue(new Callback<UploadPhotoResponse>() {
            @Override
            public void onResponse(Call<UploadPhotoResponse> call, Response<UploadPhotoResponse> response) {
                UploadPhotoResponse uploadPhotoResponse = response.body();

                if (uploadPhotoResponse != null) {
                    editUserActivityPresenterListener.deletePhotoReady(uploadPhotoResponse);
                }
            }

            @Override
            public void onFailure(Call<UploadPhotoResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());
            }
        });
    }

    /**
     * Fetches descriptions for the given table name; a network failure shows the Utils message and
     * calls detailDescriptionsFailed, while an unsuccessful HTTP response calls neither listener
     * method.
     */
    public void getDetailDescriptions(final String token, final int userId, String table) {
        final Call<DetailDescriptionsResponse> call = getApiInterface().getDetailDescriptions(token, userId, table);
        call.enqueue(new Callback<DetailDescriptionsResponse>() {
            @Override
            public void onResponse(Call<DetailDescriptionsResponse> call, Response<DetailDescriptionsResponse> response) {
                DetailDescriptionsResponse detailDescriptionsResponse = response.body();

                if (detailDescriptionsResponse != null) {
                    editUserActivityPresenterListener.detailDescriptionsReady(detailDescriptionsResponse);
                }
            }

            @Override
            public void onFailure(Call<DetailDescriptionsResponse> call, Throwable t) {
                Utils.apiCallFailed(getContext(), t.getMessage());
                editUserActivityPresenterListener.detailDescriptionsFailed();
            }
        });
    }

}
