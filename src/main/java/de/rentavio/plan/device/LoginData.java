/*
 * Holds one login and converts it among three forms: the React Native bridge map, the org.json
 * object that KeystoreService encrypts, and a bridge map again for JavaScript. provider,
 * accessToken and userID are required in both constructors. refreshToken, roles and tasks may be
 * null and are written as explicit nulls, so they survive a round trip.
 */
package de.rentavio.plan.device;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LoginData {
    private final String provider;
    private final String accessToken;
    private final String refreshToken;
    private final String userID;
    private final String[] roles;
    private final String[] tasks;

    LoginData(final ReadableMap loginData) {
        // Required keys go through safeAccess, which throws IllegalArgumentException when the key
        // is absent or null. Optional keys pass nullable true, which skips both checks.
        this.provider = Objects.requireNonNull(safeAccess(loginData, "provider", false).getString("provider"));
        this.accessToken = Objects.requireNonNull(safeAccess(loginData, "accessToken", false).getString("accessToken"));
        this.refreshToken = safeAccess(loginData, "refreshToken", true).getString("refreshToken");
        this.userID = Objects.requireNonNull(safeAccess(loginData, "userID", false).getString("userID"));
        this.roles = toStringArray(safeAccess(loginData, "roles", true).getArray("roles"));
        this.tasks = toStringArray(safeAccess(loginData, "tasks", true).getArray("tasks"));
    }

    LoginData(final JSONObject loginData) {
        try {
            this.provider = safeAccess(loginData, "provider", false).getString("provider");
            this.accessToken = safeAccess(loginData, "accessToken", false).getString("accessToken");
            // isNull is true for an absent key and for JSON null, so either gives a null field. A
            // value of the wrong type throws JSONException, which is rethrown as
            // IllegalArgumentException.
            this.refreshToken = loginData.isNull("refreshToken") ? null : safeAccess(loginData, "refreshToken", true).getString("refreshToken");
            this.userID = safeAccess(loginData, "userID", false).getString("userID");
            this.roles = toStringArray(loginData.isNull("roles") ? null : safeAccess(loginData, "roles", true).getJSONArray("roles"));
            this.tasks = toStringArray(loginData.isNull("tasks") ? null : safeAccess(loginData, "tasks", true).getJSONArray("tasks"));
        } catch (JSONException exception) {
            throw new IllegalArgumentException("could not unmarshal json", exception);
        }
    }

    private String[] toStringArray(JSONArray array) {
        if (array == null) {
            return null;
        }

        final int length = array.length();
        final String[] stringArray = new String[length];

        for (int i = 0; i < length; i++) {
            // optString does not throw, so an element that is not a string is converted to text
            // instead of failing the whole read.
            stringArray[i] = array.optString(i);
        }

        return stringArray;
    }

    private String[] toStringArray(final ReadableArray array) {
        if (array == null) {
            return null;
        }

        final int length = array.size();
        final String[] stringArray = new String[length];

        for (int i = 0; i < length; i++) {
            stringArray[i] = array.getString(i);
        }

        return stringArray;
    }

    JSONObject toJSON() {
        final JSONObject loginData = new JSONObject();
        try {
            loginData.put("provider", this.provider);
            loginData.put("accessToken", this.accessToken);
            // JSONObject.NULL is stored instead of null because org.json drops a key that is put
            // with a null value. The JSON constructor reads it back as null.
            loginData.put("refreshToken", this.refreshToken == null ? JSONObject.NULL : this.refreshToken);
            loginData.put("userID", this.userID);
            loginData.put("roles", this.roles == null ? JSONObject.NULL : new JSONArray(roles));
            loginData.put("tasks", this.tasks == null ? JSONObject.NULL : new JSONArray(tasks));
            return loginData;
        } catch (JSONException exception) {
            throw new IllegalArgumentException("could not marshal json", exception);
        }
    }

    /**
     * Unlike toJSON, null fields are handed to the map as plain null.
     */
    ReadableMap toMap() {
        final WritableMap loginData = Arguments.createMap();
        loginData.putString("provider", this.provider);
        loginData.putString("accessToken", this.accessToken);
        loginData.putString("refreshToken", this.refreshToken);
        loginData.putString("userID", this.userID);
        loginData.putArray("roles", this.roles == null ? null : Arguments.fromArray(this.roles));
        loginData.putArray("tasks", this.tasks == null ? null : Arguments.fromArray(this.tasks));
        return loginData;
    }

    private ReadableMap safeAccess(final ReadableMap map, final String key, final boolean nullable) {
        // Returns the same map so the getter can be chained. For example, {"provider": null} with
        // nullable false fails the second check with "map has null key named provider".
        if (!nullable && !map.hasKey(key)) {
            throw new IllegalArgumentException("map has no key named " + key);
        }
        if (!nullable && map.isNull(key)) {
            throw new IllegalArgumentException("map has null key named " + key);
        }
        return map;
    }

    private JSONObject safeAccess(final JSONObject map, final String key, final boolean nullable) {
        // Mirrors the map version for JSON: with nullable false, an absent key and a JSON null are
        // both rejected.
        if (!nullable && !map.has(key)) {
            throw new IllegalArgumentException("json has no key named " + key);
        }
        if (!nullable && map.isNull(key)) {
            throw new IllegalArgumentException("json has null key named " + key);
        }
        return map;
    }
}
