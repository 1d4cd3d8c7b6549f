/*
 * Stores the access token, its expiration time and the refresh token from the token endpoint's
 * answer into EyeCameraActivityBackup, on the UI thread; a failed request is only logged.
 */
package app.check.callback;

import com.aiforpet.pet.activity.check.EyeCameraActivityBackup;

import network.ApiClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class EyeTokenCallback implements ApiClient.ResponseCallback {
    public final EyeCameraActivityBackup activity;

    @Override
    public final void onFailure(IOException e) {
        e.printStackTrace();
    }

    @Override
    public final void onFinish() {
    }

    public EyeTokenCallback(EyeCameraActivityBackup eyeCameraActivityBackup) {
        this.activity = eyeCameraActivityBackup;
    }

    @Override
    public final void onSuccess(final String response) {
        this.activity.runOnUiThread(() -> {
            try {
                // All three values are read before any setter runs, so a missing key or a non-JSON
                // answer leaves the activity's stored tokens unchanged.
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
