/*
 * Builds the JSON request body that carries one record together with an authentication token,
 * using Gson field names. The constructor puts the record into the one field matching its record
 * type and leaves the rest null, so each request holds at most one record payload.
 */
package com.belnovel.mobile;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.belnovel.common.Log;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Fitness;
import com.belnovel.mobile.record.Intraday;
import com.belnovel.mobile.record.Nutrition;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Routine;
import com.belnovel.mobile.record.Sleep;
import com.belnovel.mobile.record.Weight;

class SingleRecordRequest {
    private static Log log = new Log(false);

    @NonNull
    @Override
    public String toString() {
        // The text includes the token and every payload field, null ones included.
        return "SingleRecordRequest{" +
                "authentication_token='" + authentication_token + '\'' +
                ", biometrics=" + biometrics +
                ", routine=" + routine +
                ", fitness=" + fitness +
                ", diabetes=" + diabetes +
                ", nutrition=" + nutrition +
                ", sleep=" + sleep +
                ", weight=" + weight +
                ", intraday=" + intraday +
                '}';
    }

    /**
     * The token is fixed at construction; payload fields are set only by the constructor's switch.
     */
    @Expose
    @SerializedName("authentication_token")
    private final String authentication_token;

    @Expose
    @SerializedName("biometrics")
    private Biometrics biometrics;

    @Expose
    @SerializedName("routine")
    private Routine routine;

    @Expose
    @SerializedName("fitness")
    private Fitness fitness;

    @Expose
    @SerializedName("diabetes")
    private Diabetes diabetes;

    @Expose
    @SerializedName("nutrition")
    private Nutrition nutrition;

    @Expose
    @SerializedName("sleep")
    private Sleep sleep;

    @Expose
    @SerializedName("weight")
    private Weight weight;

    @Expose
    @SerializedName("intraday")
    private Intraday intraday;


    /**
     * Each case casts the record to the class for its reported type, so a record's getRecordType
     * must match its runtime class. For example, a record whose type is Sleep lands only in sleep,
     * and the other seven payload fields stay null.
     */
    SingleRecordRequest(String auth_token, Record record) {
        authentication_token = auth_token;

        // Assign the correct property to write the record into
        switch (record.getRecordType()) {
            case Biometrics:
                biometrics = (Biometrics) record;
                break;

            case Diabetes:
                diabetes = (Diabetes) record;
                break;

            case Weight:
                weight = (Weight) record;
                break;

            case Routine:
                routine = (Routine) record;
                break;

            case Nutrition:
                nutrition = (Nutrition) record;
                break;

            case Fitness:
                fitness = (Fitness) record;
                break;

            case Sleep:
                sleep = (Sleep) record;
                break;

            case Intraday:
                intraday = (Intraday) record;
                break;

            // THIRD_PARTY and None records leave every payload field null, so the request carries
            // only the token; SessionImpl also skips these types when they are submitted.
            case THIRD_PARTY:
                log.d("Record is a third party type and will not be sent to the inform api");
                break;

            case None:
            default:
                log.w("Record does not have a record type");
                break;
        }
    }
}
