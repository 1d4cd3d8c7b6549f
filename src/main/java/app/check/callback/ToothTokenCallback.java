/*
 * Saves the access token, its expiration time and the refresh token from the token answer into
 * ToothCameraActivity on the UI thread; a failed request is only logged.
 */
package app.check.callback;

import com.aiforpet.pet.activity.check.ToothCameraActivity;

import network.ApiClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ToothTokenCallback implements ApiClient.ResponseCallback {
    public final ToothCameraActivity activity;

    @Override
    public final void onFailure(IOException e) {
        e.printStackTrace();
    }

    @Override
    public final void onFinish() {
    }

    public ToothTokenCallback(ToothCameraActivity toothCameraActivity) {
        this.activity = toothCameraActivity;
    }

    @Override
    public final void onSuccess(final String response) {
        this.activity.runOnUiThread(() -> {
            try {
                // Every key is read before the first setter, so an incomplete or malformed answer
                // changes none of the stored token values.
                JSONObject answer = new JSONObject(response);
                String accessToken = answer.getString("accessToken");
                String refreshToken = answer.getString("refreshToken");
                long expiration = answer.getLong("accessTokenExpirationTime");
                activity.setAccessToken(accessToken);
                activity.setAccessTokenExpiration(expiration);
                activity.setRefreshToken(refreshToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }
}
