/*
 * Handles the tooth-check configuration answer for ToothCameraActivity. On success it copies the
 * dog or cat thresholds into the activity and compares each listed model's version and local file
 * with the stored state. It then either shows step 4 with the stored models, or switches to the
 * download screen and starts downloading the first queued model. On failure it loads the stored
 * models and shows step 4 once they are ready. Either way it then posts a token request answered
 * by ToothTokenCallback, and modelsReadyHandled keeps showStep(4) from running twice.
 */
package app.check.callback;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.aiforpet.pet.R;
import com.aiforpet.pet.activity.check.ToothCameraActivity;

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

public final class ToothConfigCallback implements ApiClient.ResponseCallback {
    /**
     * Activity whose threshold fields, model lists, flags and views this callback writes directly.
     */
    public final ToothCameraActivity activity;

    @Override
    public final void onFailure(IOException e) {
        e.printStackTrace();
        // No config: step 4 shows with the models already stored, and the token is asked for.
        activity.runOnUiThread(() -> {
            activity.loadModels();
            // The flag is tested and set inside the ready action, so step 4 is shown once even if
            // several paths register it.
            activity.runWhenReady(() -> {
                if (!activity.modelsReadyHandled) {
                    activity.modelsReadyHandled = true;
                    activity.showStep(4);
                }
            });
            // The token request goes out on this failure path as well, so tokens are fetched even
            // without a configuration.
            okhttp3.FormBody form = new okhttp3.FormBody.Builder().add("clientKeyId", new String(activity.sdkConfig.clientKeyId)).add("clientKeySecret", new String(activity.sdkConfig.clientKeySecret)).add("clientToken", TokenProvider.getToken()).build();
            activity.apiClient.post(activity.sdkConfig.serverUrl + "/sdk/v1/token", form, new ToothTokenCallback(activity));
        });
    }

    @Override
    public final void onFinish() {
    }

    public ToothConfigCallback(ToothCameraActivity toothCameraActivity) {
        this.activity = toothCameraActivity;
    }

    @Override
    public final void onSuccess(final String response) {
        // Parsing and every field and view change run on the UI thread. A JSONException skips
        // whatever follows it in the try block. Thresholds already copied remain, but no model is
        // checked or downloaded and step 4 is not shown from here, while the token request after
        // the catch still runs.
        this.activity.runOnUiThread(() -> {
            try {
                JSONObject config = new JSONObject(response);
                // An exact "DOG" selects the dog section and any other petType the cat one; a
                // missing "tooth" object or section throws.
                JSONObject petConfig = config.getJSONObject("tooth").getJSONObject(activity.petType.equals("DOG") ? "dog" : "cat");
                activity.diagPhotoRatioAH = petConfig.getDouble("DIAG_PHOTO_RATIO_A_H");
                petConfig.getDouble("DIAG_PHOTO_RATIO_A_L");
                activity.blurBlur = petConfig.getDouble("BLUR_BLUR");
                petConfig.getDouble("BLUR_CLOSE_MOUTH");
                activity.blurDark = petConfig.getDouble("BLUR_DARK");
                activity.blurFar = petConfig.getDouble("BLUR_FAR");
                activity.blurOk = petConfig.getDouble("BLUR_OK");

                activity.classificationDog = petConfig.getDouble("CLASSIFICATION_DOG");
                activity.classificationCat = petConfig.getDouble("CLASSIFICATION_CAT");
                activity.classificationHuman = petConfig.getDouble("CLASSIFICATION_HUMAN");
                activity.classificationEtc = petConfig.getDouble("CLASSIFICATION_ETC");

                activity.detectToothCenter = petConfig.getDouble("DETECT_TCENTER");
                activity.detectToothRight = petConfig.getDouble("DETECT_TRIGHT");
                activity.detectToothLeft = petConfig.getDouble("DETECT_TLEFT");
                // modelUrls and modelFileNames are rebuilt as parallel lists, holding one download
                // path and one local file name per queued model at the same index.
                JSONArray models = config.getJSONArray("models");
                activity.modelUrls = new ArrayList<>();
                activity.modelFileNames = new ArrayList<>();
                // Queue every model whose stored version or local file is out of date
                for (int i = 0; i < models.length(); i++) {
                    JSONObject model = models.getJSONObject(i);
                    String name = model.getString("name");
                    int version = model.getInt("version");
                    // Tooth models always download from path1.
                    String modelPath = model.getString("path1");
                    // Unknown names are skipped. A model is queued when its stored version differs
                    // from the server's or its file is absent; the old file is deleted and the new
                    // version saved first. Example: stored 2 and server 3 gives delete, save 3,
                    // queue; stored 3 with the file present queues nothing.
                    if (name.equals("tooth_blur_dog")) {
                        String fileName = "EnDTBL.tflite";
                        File file = new File(activity.getFilesDir(), fileName);
                        if (activity.getBlurModelVersion() != version || !file.exists()) {
                            file.delete();
                            activity.setBlurModelVersion(version);
                            activity.modelUrls.add(modelPath);
                            activity.modelFileNames.add(fileName);
                        }
                    } else if (name.equals("tooth_blur_cat")) {
                        String fileName = "EnDTBLC.tflite";
                        File file = new File(activity.getFilesDir(), fileName);
                        // Its version has its own key, apart from tooth_blur_dog's.
                        if (activity.context.getSharedPreferences("AiforpetHos", Context.MODE_PRIVATE).getInt("ModelDTBLC", 0) != version || !file.exists()) {
                            file.delete();
                            new PreferenceWriter(activity.context).putInt("ModelDTBLC", version);
                            activity.modelUrls.add(modelPath);
                            activity.modelFileNames.add(fileName);
                        }
                    } else if (name.equals("tooth_classification")) {
                        String fileName = "EnDTCL.tflite";
                        File file = new File(activity.getFilesDir(), fileName);
                        if (activity.getClassificationModelVersion() != version || !file.exists()) {
                            file.delete();
                            activity.setClassificationModelVersion(version);
                            activity.modelUrls.add(modelPath);
                            activity.modelFileNames.add(fileName);
                        }
                    } else if (name.equals("tooth_detect")) {
                        String fileName = "EnDTDT.tflite";
                        File file = new File(activity.getFilesDir(), fileName);
                        if (activity.getDetectModelVersion() != version || !file.exists()) {
                            file.delete();
                            activity.setDetectModelVersion(version);
                            activity.modelUrls.add(modelPath);
                            activity.modelFileNames.add(fileName);
                        }
                    }
                }
                // No model is queued, so the ready action is registered, the status image shows
                // for 3000 ms, and the stored models are loaded.
                if (activity.modelUrls.size() == 0) {
                    activity.runWhenReady(() -> {
                        if (!activity.modelsReadyHandled) {
                            activity.modelsReadyHandled = true;
                            activity.showStep(4);
                        }
                    });
                    activity.statusImage.setVisibility(View.VISIBLE);
                    activity.handler.postDelayed(() -> {
                        // Guards against statusImage having been cleared before the delayed hide
                        // runs.
                        if (activity.statusImage != null) {
                            activity.statusImage.setVisibility(View.INVISIBLE);
                        }
                    }, 3000);
                    activity.loadModels();
                } else {
                    // This runs at once, since it is already on the UI thread. The animation file
                    // depends on both chacpet mode and pet type, and the download background ends
                    // up white in every case.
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
                            activity.downloadLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                        } else {
                            if (activity.petType.equals("DOG")) {
                                activity.dogLoadingAnimation.setVisibility(View.VISIBLE);
                                activity.catLoadingAnimation.setVisibility(View.GONE);
                                activity.dogLoadingAnimation.setAnimation("dog_loading.json");
                                activity.dogLoadingAnimation.playAnimation();
                            } else {
                                activity.dogLoadingAnimation.setVisibility(View.GONE);
                                activity.catLoadingAnimation.setVisibility(View.VISIBLE);
                                activity.catLoadingAnimation.setAnimation("cat_loading.json");
                                activity.catLoadingAnimation.playAnimation();
                            }
                        }
                        activity.contentLayout.setVisibility(View.GONE);
                        activity.downloadLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                        activity.downloadLayout.setVisibility(View.VISIBLE);
                        activity.downloadTitleText.setText(activity.getResources().getString(R.string.tooth_download1));
                        activity.downloadMessageText.setText(activity.getResources().getString(R.string.tooth_download2));
                    });
                    // The else branch guarantees at least one queued URL, so there is no division
                    // by zero. Example: 2 models give steps = 50, and the posted loop raises
                    // downloadProgress by 50, updating the bar (animated from API 24) and the text
                    // each time.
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
                    // Starts only the first queued model; its result goes to
                    // activity.downloadCallback.
                    new ModelDownloadTask(activity, activity.downloadCallback).execute(activity.modelUrls.get(0), activity.modelFileNames.get(0));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This comes after the catch, so the token request is sent whether or not parsing
            // succeeded.
            okhttp3.FormBody form = new okhttp3.FormBody.Builder().add("clientKeyId", new String(activity.sdkConfig.clientKeyId)).add("clientKeySecret", new String(activity.sdkConfig.clientKeySecret)).add("clientToken", TokenProvider.getToken()).build();
            activity.apiClient.post(activity.sdkConfig.serverUrl + "/sdk/v1/token", form, new ToothTokenCallback(activity));
        });
    }
}
