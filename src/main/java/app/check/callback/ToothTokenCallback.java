package app.check.callback;

import com.aiforpet.pet.activity.check.ToothCameraActivity;

import network.ApiClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the access token, refresh token and expiry returned by the token endpoint.
 */
public final class ToothTokenCallback implements ApiClient.ResponseCallback {
    public final ToothCameraActivity activity;

    @Override
    public final void onFailure(IOException iOException) {
        iOException.printStackTrace();
    }

    @Override
    public final void onFinish() {
    }

    public ToothTokenCallback(ToothCameraActivity toothCameraActivity) {
        this.activity = toothCameraActivity;
    }

    @Override
    public final void onSuccess(final String str) {
        this.activity.runOnUiThread(() -> {
            try {
                // Every key is parsed before anything is stored, so a malformed response changes
                // no token state.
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
