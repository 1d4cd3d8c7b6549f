package com.aiforpet.pet.activity.check;

import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.check.callback.EyeConfigCallback;
import app.check.callback.EyeTokenRetryCallback;
import com.aiforpet.pet.R;

import network.ApiClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.FormBody;

/**
 * The eye check screen: gets its config and models, then takes a photo from the camera preview
 * and sends it for the eye check, refreshing the access token first when it has expired.
 */
public final class EyeCameraActivityBackup extends CheckCameraActivity {
    public double detectEyeLeft;
    public double detectEyeRight;
    public Button captureButton;
    public TextView resultText;
    // The newest preview frame, and the one kept for the check request.
    public byte[] lastFrame;
    public byte[] checkFrame;

    public EyeCameraActivityBackup() {
        super(R.layout.activity_eye_camera, new String[]{"EnBC.tflite", "EnBD.tflite", "EnCL.tflite", "EnDE.tflite"},
                "ModelBC", "ModelCL", "ModelDE");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        captureButton = findViewById(R.id.captureButton);
        resultText = findViewById(R.id.resultText);
        captureButton.setOnClickListener(v -> capture());
    }

    @Override
    protected ApiClient.ResponseCallback configCallback() {
        return new EyeConfigCallback(this);
    }

    @Override
    protected void onModelsReady() {
        startCapture(this);
    }

    public static void startCapture(EyeCameraActivityBackup activity) {
        activity.openCamera((data, camera) -> activity.lastFrame = data);
        activity.captureButton.setVisibility(View.VISIBLE);
    }

    private void capture() {
        // Nothing to send before the first frame and the first token.
        if (lastFrame == null || refreshToken == null) {
            return;
        }
        checkFrame = lastFrame;
        if (System.currentTimeMillis() < accessTokenExpiration) {
            try {
                retryRequest();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return;
        }
        // The access token has expired: refresh it, and EyeTokenRetryCallback sends the check.
        FormBody body = new FormBody.Builder().add("refreshToken", refreshToken).build();
        apiClient.post(sdkConfig.serverUrl + "/sdk/v1/token/refresh", body, new EyeTokenRetryCallback(this));
    }

    /** Sends the kept check request with the current access token; the answer shows on screen. */
    public void retryRequest() throws UnsupportedEncodingException {
        String image = new String(Base64.encode(checkFrame, Base64.NO_WRAP), "UTF-8");
        FormBody body = new FormBody.Builder().add("accessToken", accessToken).add("petType", petType).add("image", image).build();
        apiClient.post(sdkConfig.serverUrl + "/sdk/v1/eye/check", body, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                runOnUiThread(() -> resultText.setText(response));
            }

            @Override
            public void onFailure(IOException e) {
                runOnUiThread(() -> resultText.setText(e.getMessage()));
            }

            @Override
            public void onFinish() {
            }
        });
    }
}
