package app.check.callback;

import com.aiforpet.pet.activity.check.EyeCameraActivityBackup;

import network.ApiClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores refreshed tokens, then repeats the request that needed them.
 */
public final class EyeTokenRetryCallback implements ApiClient.ResponseCallback {
    public final EyeCameraActivityBackup activity;

    @Override
    public final void onFailure(IOException iOException) {
        iOException.printStackTrace();
    }

    @Override
    public final void onFinish() {
    }

    public EyeTokenRetryCallback(EyeCameraActivityBackup eyeCameraActivityBackup) {
        this.activity = eyeCameraActivityBackup;
    }

    @Override
    public final void onSuccess(final String str) {
        this.activity.runOnUiThread(() -> {
            try {
                // All keys are read first, so a missing key skips both the token update and the
                // retry.
                JSONObject jSONObject = new JSONObject(str);
                String string = jSONObject.getString("accessToken");
                String string2 = jSONObject.getString("refreshToken");
                long j = jSONObject.getLong("accessTokenExpirationTime");
                activity.setAccessToken(string);
                activity.setAccessTokenExpiration(j);
                activity.setRefreshToken(string2);
                // Runs only after the new token values have been stored.
                activity.retryRequest();
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        });
    }
}
