package com.belnovel.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

/**
 * The one Gson of the SDK, for the API and for what is stored. Only @Expose'd fields are
 * written and read, under their @SerializedName; dates are ISO-8601 UTC (DateHelper).
 */
public class GsonUtil {

    private static final Gson INSTANCE = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                @Override
                public void write(JsonWriter out, Date value) throws IOException {
                    out.value(DateHelper.generateUTCDateFormatter().format(value));
                }

                @Override
                public Date read(JsonReader in) throws IOException {
                    String text = in.nextString();
                    try {
                        return DateHelper.generateUTCDateFormatter().parse(text);
                    } catch (ParseException e) {
                        throw new JsonParseException("Not an ISO-8601 UTC date: " + text, e);
                    }
                }
            }.nullSafe())
            .create();

    private GsonUtil() {
    }

    public static Gson getInstance() {
        return INSTANCE;
    }
}
