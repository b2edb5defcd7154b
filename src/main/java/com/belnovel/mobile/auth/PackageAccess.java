package com.belnovel.mobile.auth;

import android.content.Context;

import com.belnovel.common.GsonUtil;
import com.belnovel.common.Log;
import com.belnovel.mobile.BuildConfig;
import com.belnovel.mobile.V1ApiService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The licence check of the SDK's features. A feature is granted only by the Belnovel API's
 * licence answer for this app, asked once when the SDK is initialised; until then, and when the
 * API refuses or cannot be reached, every feature is refused.
 */
public final class PackageAccess {

    public enum Feature {
        BLE
    }

    private static final Log log = new Log(false);
    private static final Set<Feature> granted = Collections.synchronizedSet(EnumSet.noneOf(Feature.class));
    private static boolean asked;

    private PackageAccess() {
    }

    public static boolean hasAccess(Feature feature) {
        return granted.contains(feature);
    }

    public static void throwAccessException(Feature feature) throws PackageAccessException {
        throw new PackageAccessException("This app's licence does not grant the " + feature + " feature");
    }

    /**
     * Asks the API for the licence of the context's app, the first time only. It blocks on the
     * network: BelnovelMobile calls it off the main thread.
     */
    public static synchronized void requestLicence(Context context) {
        if (asked) {
            return;
        }
        asked = true;
        String packageName = context.getPackageName();
        try {
            V1ApiService service = new Retrofit.Builder()
                    .baseUrl(System.getProperty("belnovel.api.url", BuildConfig.belnovel_api_url))
                    .addConverterFactory(GsonConverterFactory.create(GsonUtil.getInstance()))
                    .build().create(V1ApiService.class);
            Response<JsonObject> response = service.getLicence(packageName).execute();
            JsonObject licence = response.body();
            if (!response.isSuccessful() || licence == null || !licence.has("features")
                    || !licence.has("package") || !packageName.equals(licence.get("package").getAsString())) {
                log.w("No licence for " + packageName + ": HTTP " + response.code());
                return;
            }
            for (JsonElement feature : licence.getAsJsonArray("features")) {
                for (Feature known : Feature.values()) {
                    if (known.name().equals(feature.getAsString())) {
                        granted.add(known);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            log.e("The licence request failed", e);
        }
    }
}
