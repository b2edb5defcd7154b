package com.belnovel.mobile;

import com.google.gson.JsonObject;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

/**
 * Version 1 of the Belnovel API, relative to its base URL.
 */
public interface V1ApiService {

    @POST("records")
    Call<Void> submitRecord(@Body SingleRecordRequest request);

    @Multipart
    @POST("images")
    Call<Void> uploadImage(@Part("authentication_token") RequestBody token,
                           @Part("record_type") RequestBody recordType,
                           @Part MultipartBody.Part image);

    /**
     * The licence of an app: {"package": name, "features": ["BLE", ...]} when it holds one.
     */
    @GET("licenses/{package}")
    Call<JsonObject> getLicence(@Path("package") String packageName);
}
