/*
 * Stores a fresh access token, its expiration and the refresh token into EyeCameraActivityBackup,
 * then calls retryRequest to repeat the activity's pending request. Network failures are only
 * logged, and no retry follows them.
 */
package app.check.callback;

import com.aiforpet.pet.activity.check.EyeCameraActivityBackup;

import network.ApiClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class EyeTokenRetryCallback implements ApiClient.ResponseCallback {
    public final EyeCameraActivityBackup activity;

    @Override
    public final void onFailure(IOException e) {
        e.printStackTrace();
    }

    @Override
    public final void onFinish() {
    }

    public EyeTokenRetryCallback(EyeCameraActivityBackup eyeCameraActivityBackup) {
        this.activity = eyeCameraActivityBackup;
    }

    @Override
    public final void onSuccess(final String response) {
        this.activity.runOnUiThread(() -> {
            try {
                JSONObject answer = new JSONObject(response);
                String accessToken = answer.getString("accessToken");
                String refreshToken = answer.getString("refreshToken");
                long expiration = answer.getLong("accessTokenExpirationTime");
                activity.setAccessToken(accessToken);
                activity.setAccessTokenExpiration(expiration);
                activity.setRefreshToken(refreshToken);
                // Runs only after all three values were parsed and stored, so the retry uses the
                // new token. An UnsupportedEncodingException from it is caught and logged like a
                // parse error.
                activity.retryRequest();
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        });
    }
}
