package app.check.callback;

import com.aiforpet.pet.activity.check.EyeCameraActivityBackup;

import network.ApiClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the access token, refresh token and expiry from a token response.
 */
public final class EyeTokenCallback implements ApiClient.ResponseCallback {
    public final EyeCameraActivityBackup activity;

    @Override
    public final void onFailure(IOException iOException) {
        iOException.printStackTrace();
    }

    @Override
    public final void onFinish() {
    }

    public EyeTokenCallback(EyeCameraActivityBackup eyeCameraActivityBackup) {
        this.activity = eyeCameraActivityBackup;
    }

    @Override
    public final void onSuccess(final String str) {
        this.activity.runOnUiThread(() -> {
            try {
                // All three keys are read before any setter runs, so a missing key leaves the
                // stored tokens untouched.
                JSONObject jSONObject = new JSONObject(str);
                String string = jSONObject.getString("accessToken");
                String string2 = jSONObject.getString("refreshToken");
                long j = jSONObject.getLong("accessTokenExpirationTime");
                activity.setAccessToken(string);
                activity.setAccessTokenExpiration(j);
                activity.setRefreshToken(string2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }
}
