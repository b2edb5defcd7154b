/*
 * Implements APIClient on top of the Retrofit V1ApiService and attaches the session user's
 * authentication token to each request. Both calls run synchronously through execute(), so they
 * block the calling thread. Transport failures come out of execute() as IOException, and check
 * turns any non-2xx reply into an IOException as well.
 */
package com.belnovel.mobile;

import com.belnovel.mobile.record.Record;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Response;

final class ApiController implements APIClient {
    private final V1ApiService apiService;
    private final User user;

    ApiController(V1ApiService apiService, User user) {
        this.apiService = apiService;
        this.user = user;
    }

    @Override
    public void submitRecord(Record record) throws IOException {
        check(apiService.submitRecord(new SingleRecordRequest(user.getAuthenticationToken(), record)).execute());
    }

    @Override
    public void uploadImage(Record record, File image) throws IOException {
        // The token and the record type's enum name go as plain-text parts, and the file part is
        // always labelled image/jpeg, whatever the file holds.
        RequestBody token = RequestBody.create(MediaType.parse("text/plain"), user.getAuthenticationToken());
        RequestBody type = RequestBody.create(MediaType.parse("text/plain"), record.getRecordType().name());
        MultipartBody.Part part = MultipartBody.Part.createFormData("image", image.getName(),
                RequestBody.create(MediaType.parse("image/jpeg"), image));
        check(apiService.uploadImage(token, type, part).execute());
    }

    private static void check(Response<Void> response) throws IOException {
        // Retrofit counts only 2xx codes as successful, and the body is ignored, so a refusal
        // carries only the status code.
        if (!response.isSuccessful()) {
            throw new IOException("The Belnovel API refused the request: HTTP " + response.code());
        }
    }
}
