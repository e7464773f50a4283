/*
 * Reads the server's reply to an authentication step from the "data" object of a JSON response
 * into this object. The token and the user are filled only when the reply carries an accessToken.
 * A malformed reply, or one missing a required field, surfaces as an ApiJsonException.
 */
package ru.priveza.model;

import org.json.JSONException;
import org.json.JSONObject;

import ru.priveza.dao.api.exception.ApiJsonException;

public class AuthResponse extends JSONModel {

    protected int attempts;
    protected boolean codePosted;
    protected boolean auth;
    protected int liveSeconds;
    protected String accessToken;
    protected UserInfo user;

    public String getAccessToken() {
        return accessToken;
    }

    public int getAttempts() {
        return attempts;
    }

    public int getLiveSeconds() {
        return liveSeconds;
    }

    public UserInfo getUser() {
        return user;
    }

    @Override
    public AuthResponse parse(JSONObject json) throws ApiJsonException {
        try {
            // A missing "data" object, codePosted or liveSeconds throws and is rewrapped below.
            // Missing attempts and auth fall back to 0 and false.
            JSONObject data = json.getJSONObject("data");
            this.attempts = data.optInt("attempts");
            this.codePosted =   data.getBoolean("codePosted");
            this.auth =   data.optBoolean("auth");
            this.liveSeconds =   data.getInt("liveSeconds");
            // Until the code is accepted there is no token, so user stays null. A reply with
            // accessToken must also carry a user with msisdn and id, or parsing fails.
            if (data.has("accessToken")) {
                this.accessToken =   data.getString("accessToken");
                UserInfo user = new UserInfo();
                JSONObject userData = data.getJSONObject("user");
                user.setMsisdn( userData.getString("msisdn"));
                user.setId( userData.getInt("id"));
                user.setName( userData.has("name") ? userData.getString("name") : null);
                user.setPicture( userData.has("picture") ? userData.getString("picture") : null);
                this.user = user;
            }
        } catch (JSONException e) {
            throw new ApiJsonException("Error parsing AuthResponse from JSON: " + json, e);
        }
        // Returns this, so an instance can be created and parsed in one expression.
        return  this;
    }

    @Override
    public String toString() {
        return "AuthResponse{" +
                "attempts=" + attempts +
                ", liveSeconds=" + liveSeconds +
                ", accessToken='" + accessToken + '\'' +
                ", user=" + user +
                '}';
    }
}
