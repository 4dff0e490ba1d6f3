package com.belvomex.capture;

import com.belvomex.json.JsonObject;
import com.belvomex.utils.TextUtils;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Immutable instances of {@link AppKey} class represent an AppKey used to authenticate an application.
 */
public final class AppKey implements JsonObject {

    /** Empty set of app values */
    public static final AppKey EMPTY = new AppKey("", "", "");

    private final String signature;
    private final String appId;
    private final String developerId;

    /**
     * Creates instance of {@link AppKey}. Developer Id is converted to lower case.
     *
     * @param appKey An AppKey that represents authentication key.
     * @param appId An AppId that represents App Id.
     * @param developerId A DeveloperId that represents developer Id.
     */
    public AppKey(final String appKey, final String appId, final String developerId) {
        this.signature = appKey;
        this.appId = appId;
        // Lower-cased with a fixed locale so the result does not depend on the device's default
        // locale (a Turkish default maps "I" to a dotless i). A null developerId throws
        // NullPointerException here.
        this.developerId = developerId.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Return an AppKey (aka signature) used for the authentication
     * @return a string representing the AppKey (aka signature)
     */
    public String getSignature() {
        return signature;
    }

    /**
     * Return an AppId used for the authentication
     * @return a string representing the AppId.
     */
    public String getAppId() {
        return appId;
    }

    /**
     * Return an developerId used for the authentication
     * @return a string representing the developerId.
     */
    public String getDeveloperId() {
        return developerId;
    }

    /**
     * @return True if any of the values are null or empty, otherwise returns false.
     */
    public boolean isIncomplete() {
        // Any one missing value makes the whole key incomplete.
        return TextUtils.isEmpty(signature)
                || TextUtils.isEmpty(appId)
                || TextUtils.isEmpty(developerId);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppKey appKey = (AppKey) o;

        // developerId is already lower-case, so keys differing only in developer id case, such as
        // "Acme" and "acme", are equal.
        return signature.equals(appKey.signature)
                && appId.equals(appKey.appId)
                && developerId.equals(appKey.developerId);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal keys always hash alike.
        int result = signature.hashCode();
        result = 31 * result + appId.hashCode();
        result = 31 * result + developerId.hashCode();
        return result;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject value = new JSONObject();
        // The signature goes out under the key "appkey", not "signature"; the other two keys match
        // their field names.
        value.put("appkey", signature);
        value.put("appId", appId);
        value.put("developerId", developerId);
        return value;
    }
}
