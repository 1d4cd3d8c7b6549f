/*
 * Handles the answer to the eye-check configuration request for EyeCameraActivityBackup. On
 * success it copies the dog or cat thresholds into the activity and compares each listed model's
 * version and local file with what is stored. It then either starts capture with the stored
 * models, or shows the download screen and starts downloading the first queued model. On failure
 * it loads the stored models and starts capture once they are ready. Both paths then post a token
 * request whose answer EyeTokenCallback stores, all on the UI thread, and modelsReadyHandled keeps
 * startCapture to a single call.
 */
package app.check.callback;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.aiforpet.pet.R;
import com.aiforpet.pet.activity.check.EyeCameraActivityBackup;

import network.ApiClient;
import network.ModelDownloadTask;
import util.PreferenceWriter;
import util.TokenProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EyeConfigCallback implements ApiClient.ResponseCallback {
    /**
     * Activity whose fields receive the thresholds, model lists and UI state; the callback reads
     * and writes them directly.
     */
    public final EyeCameraActivityBackup activity;

    @Override
    public final void onFailure(IOException e) {
        e.printStackTrace();
        // No config: capture starts with the models already stored, and the token is asked for.
        activity.runOnUiThread(() -> {
            activity.loadModels();
            // modelsReadyHandled is checked and set inside the ready action, so if more than one
            // path registers it, startCapture runs only the first time.
            activity.runWhenReady(() -> {
                if (!activity.modelsReadyHandled) {
                    activity.modelsReadyHandled = true;
                    EyeCameraActivityBackup.startCapture(activity);
                }
            });
            // The token form carries the client key id, the secret and the current client token.
            // It is sent whether or not the models load, so the activity gets its tokens on this
            // path too.
            okhttp3.FormBody form = new okhttp3.FormBody.Builder().add("clientKeyId", new String(activity.sdkConfig.clientKeyId)).add("clientKeySecret", new String(activity.sdkConfig.clientKeySecret)).add("clientToken", TokenProvider.getToken()).build();
            activity.apiClient.post(activity.sdkConfig.serverUrl + "/sdk/v1/token", form, new EyeTokenCallback(activity));
        });
    }

    @Override
    public final void onFinish() {
    }

    public EyeConfigCallback(EyeCameraActivityBackup eyeCameraActivityBackup) {
        this.activity = eyeCameraActivityBackup;
    }

    @Override
    public final void onSuccess(final String response) {
        // The response arrives off the UI thread, so parsing and all field and view updates are
        // moved onto it. Any JSONException stops the rest of the try block. Thresholds already
        // copied stay, but models are neither checked nor downloaded and capture is not started
        // from here, while the token request after the catch still goes out.
        this.activity.runOnUiThread(() -> {
            try {
                JSONObject config = new JSONObject(response);
                JSONObject eyeConfig = config.getJSONObject("eye");
                // Only an exact "DOG" picks the dog section; any other petType reads the cat
                // section. getJSONObject throws if either "eye" or the chosen section is absent.
                if (activity.petType.equals("DOG")) {
                    JSONObject petConfig = eyeConfig.getJSONObject("dog");
                    activity.diagPhotoRatioAH = petConfig.getDouble("DIAG_PHOTO_RATIO_A_H");
                    petConfig.getDouble("DIAG_PHOTO_RATIO_A_L");
                    petConfig.getDouble("BLUR_BLUR");
                    petConfig.getDouble("BLUR_CLOSE_EYE");
                    petConfig.getDouble("BLUR_DARK");
                    petConfig.getDouble("BLUR_FUR");

                    activity.blurOk = petConfig.getDouble("BLUR_OK");

                    activity.classificationDog = petConfig.getDouble("CLASSIFICATION_DOG");
                    activity.classificationCat = petConfig.getDouble("CLASSIFICATION_CAT");
                    activity.classificationHuman = petConfig.getDouble("CLASSIFICATION_HUMAN");
                    petConfig.getDouble("CLASSIFICATION_ETC");

                    activity.detectEyeLeft = petConfig.getDouble("DETECT_EYEL");
                    activity.detectEyeRight = petConfig.getDouble("DETECT_EYER");
                } else {
                    JSONObject petConfig = eyeConfig.getJSONObject("cat");
                    activity.diagPhotoRatioAH = petConfig.getDouble("DIAG_PHOTO_RATIO_A_H");
                    petConfig.getDouble("DIAG_PHOTO_RATIO_A_L");
                    petConfig.getDouble("BLUR_BLUR");
                    petConfig.getDouble("BLUR_CLOSE_EYE");
                    petConfig.getDouble("BLUR_DARK");
                    petConfig.getDouble("BLUR_FUR");

                    activity.blurOk = petConfig.getDouble("BLUR_OK");

                    activity.classificationDog = petConfig.getDouble("CLASSIFICATION_DOG");
                    activity.classificationCat = petConfig.getDouble("CLASSIFICATION_CAT");
                    activity.classificationHuman = petConfig.getDouble("CLASSIFICATION_HUMAN");
                    petConfig.getDouble("CLASSIFICATION_ETC");

                    activity.detectEyeLeft = petConfig.getDouble("DETECT_EYEL");
                    activity.detectEyeRight = petConfig.getDouble("DETECT_EYER");
                }

                // modelUrls and modelFileNames are parallel lists rebuilt on each response: index
                // i of one is the download path and of the other the local file name for the same
                // model.
                JSONArray models = config.getJSONArray("models");
                activity.modelUrls = new ArrayList<>();
                activity.modelFileNames = new ArrayList<>();
                // Queue every model whose stored version or local file is out of date
                for (int i = 0; i < models.length(); i++) {
                    JSONObject model = models.getJSONObject(i);
                    String name = model.getString("name");
                    int version = model.getInt("version");
                    String modelPath;
                    // The client name chooses which of the two paths is downloaded.
                    if (activity.sdkConfig.clientName.equals("examplepartner")) {
                        modelPath = model.getString("path2");
                    } else {
                        modelPath = model.getString("path1");
                    }
                    // Names other than the four handled here are ignored. For each handled name, a
                    // download is queued when the stored version differs from the server's or the
                    // file is missing; the stale file is deleted and the new version recorded
                    // before queuing. Example: stored 3 and server 4 gives delete, store 4, queue;
                    // stored 4 with the file present queues nothing.
                    if (name.equals("blur_cat")) {
                        String fileName = "EnBC.tflite";
                        File file = new File(activity.getFilesDir(), fileName);
                        if (activity.getBlurModelVersion() != version || !file.exists()) {
                            file.delete();
                            activity.setBlurModelVersion(version);
                            activity.modelUrls.add(modelPath);
                            activity.modelFileNames.add(fileName);
                        }
                    } else if (name.equals("blur_dog")) {
                        String fileName = "EnBD.tflite";
                        File file = new File(activity.getFilesDir(), fileName);
                        // blur_dog's version is read from the "AiforpetHos" preferences under
                        // "ModelBD" with a default of 0 and written back through PreferenceWriter,
                        // rather than through an activity accessor.
                        if (activity.context.getSharedPreferences("AiforpetHos", Context.MODE_PRIVATE).getInt("ModelBD", 0) != version || !file.exists()) {
                            file.delete();
                            new PreferenceWriter(activity.context).putInt("ModelBD", version);
                            activity.modelUrls.add(modelPath);
                            activity.modelFileNames.add(fileName);
                        }
                    } else if (name.equals("classification")) {
                        String fileName = "EnCL.tflite";
                        File file = new File(activity.getFilesDir(), fileName);
                        if (activity.getClassificationModelVersion() != version || !file.exists()) {
                            file.delete();
                            activity.setClassificationModelVersion(version);
                            activity.modelUrls.add(modelPath);
                            activity.modelFileNames.add(fileName);
                        }
                    } else if (name.equals("detect")) {
                        String fileName = "EnDE.tflite";
                        File file = new File(activity.getFilesDir(), fileName);
                        if (activity.getDetectModelVersion() != version || !file.exists()) {
                            file.delete();
                            activity.setDetectModelVersion(version);
                            activity.modelUrls.add(modelPath);
                            activity.modelFileNames.add(fileName);
                        }
                    }
                }
                // Nothing queued means every model is current, so the ready action is registered,
                // the status image is shown for 3000 ms, and the stored models are loaded.
                if (activity.modelUrls.size() == 0) {
                    activity.runWhenReady(() -> {
                        if (!activity.modelsReadyHandled) {
                            activity.modelsReadyHandled = true;
                            EyeCameraActivityBackup.startCapture(activity);
                        }
                    });
                    activity.statusImage.setVisibility(View.VISIBLE);
                    activity.handler.postDelayed(() -> {
                        // The activity may have cleared statusImage in the 3 s before this runs.
                        if (activity.statusImage != null) {
                            activity.statusImage.setVisibility(View.INVISIBLE);
                        }
                    }, 3000);
                    activity.loadModels();
                } else {
                    // This is already the UI thread, so runOnUiThread runs this block at once. The
                    // download screen replaces the content, showing the loading animation for the
                    // pet type in chacpet mode, with a white or black background depending on the
                    // mode.
                    activity.runOnUiThread(() -> {
                        if (activity.chacpetMode) {
                            if (activity.petType.equals("DOG")) {
                                activity.dogLoadingAnimation.setVisibility(View.VISIBLE);
                                activity.catLoadingAnimation.setVisibility(View.GONE);
                                activity.dogLoadingAnimation.setAnimation("chacpet_loading_dog.json");
                                activity.dogLoadingAnimation.playAnimation();
                            } else {
                                activity.dogLoadingAnimation.setVisibility(View.GONE);
                                activity.catLoadingAnimation.setVisibility(View.VISIBLE);
                                activity.catLoadingAnimation.setAnimation("chacpet_loading_cat.json");
                                activity.catLoadingAnimation.playAnimation();
                            }
                        }
                        if (activity.chacpetMode) {
                            activity.downloadLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                        } else {
                            activity.downloadLayout.setBackgroundColor(Color.parseColor("#000000"));
                        }
                        activity.contentLayout.setVisibility(View.GONE);
                        activity.downloadLayout.setVisibility(View.VISIBLE);
                        activity.downloadTitleText.setText(activity.getResources().getString(R.string.eye_download1));
                        activity.downloadMessageText.setText(activity.getResources().getString(R.string.eye_download2));
                    });

                    // This cannot divide by zero, because this branch needs at least one queued
                    // URL. Example: 3 queued models give 100 / 3 = 33, so the posted loop advances
                    // downloadProgress by 33 and updates the bar and text at each step; integer
                    // division drops the remainder.
                    final int steps = 100 / activity.modelUrls.size();
                    activity.handler.post(() -> {
                        for (int i = 0; i < steps; i++) {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                activity.downloadProgressBar.setProgress(activity.downloadProgress * 100, true);
                            } else {
                                activity.downloadProgressBar.setProgress(activity.downloadProgress * 100);
                            }
                            activity.downloadProgress += 1;
                            activity.downloadProgressText.setText(String.valueOf(activity.downloadProgress));
                        }
                    });
                    // Only the first queued model is started here, with activity.downloadCallback
                    // receiving its result.
                    new ModelDownloadTask(activity, activity.downloadCallback).execute(activity.modelUrls.get(0), activity.modelFileNames.get(0));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This sits outside the try, so the token request is sent after a parse failure as
            // well as after success.
            okhttp3.FormBody form = new okhttp3.FormBody.Builder().add("clientKeyId", new String(activity.sdkConfig.clientKeyId)).add("clientKeySecret", new String(activity.sdkConfig.clientKeySecret)).add("clientToken", TokenProvider.getToken()).build();
            activity.apiClient.post(activity.sdkConfig.serverUrl + "/sdk/v1/token", form, new EyeTokenCallback(activity));
        });
    }
}
