/*
 * Base of the eye and tooth check screens. onCreate reads the server address, client keys and pet
 * type from the Intent and posts the config request, and the subclass callback answers it. Each
 * finished download returns through onModelDownloaded, which fetches the next file in list order.
 * After the last file it maps the model files and calls onModelsReady once the screen is resumed.
 * Model versions live in the "AiforpetHos" shared preferences under keys the subclass supplies,
 * and onDestroy releases the camera that openCamera opened.
 */
package com.aiforpet.pet.activity.check;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.aiforpet.pet.R;

import network.ApiClient;
import network.ModelDownloadTask;
import util.PreferenceWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;

/**
 * What the eye and tooth check screens share: the SDK config from the Intent, the config request,
 * the download screen, the model files and their stored versions, the tokens and the camera.
 */
public abstract class CheckCameraActivity extends Activity {
    /** Where the SDK server is and who this app is to it. */
    public static final class SdkConfig {
        public String serverUrl, clientName;
        /**
         * Key id and secret are kept as char arrays, and onCreate turns the id back into a String
         * for the config form.
         */
        public char[] clientKeyId, clientKeySecret;
    }

    public Handler handler;
    public Context context;
    public ApiClient apiClient;
    /**
     * Handed to each ModelDownloadTask so that every finished file lands in onModelDownloaded.
     */
    public ModelDownloadTask.Callback downloadCallback;
    public final SdkConfig sdkConfig = new SdkConfig();
    public String petType;
    public boolean chacpetMode;

    public double diagPhotoRatioAH, blurOk, classificationDog, classificationCat, classificationHuman;

    // Filled by the config callback: the same index in each names the same model.
    public ArrayList<String> modelUrls = new ArrayList<>();
    public ArrayList<String> modelFileNames = new ArrayList<>();
    /**
     * Percent shown on the download screen. onModelDownloaded adds 100 / modelUrls.size() for each
     * finished file: 25 for four URLs, 33 for three.
     */
    public int downloadProgress;
    /**
     * Set once onModelsReady has been called, so later download completions do not start the check
     * a second time.
     */
    public boolean modelsReadyHandled;
    /**
     * Keyed by model file name, such as "EnBC.tflite"; only files present on disk get an entry.
     */
    public final Map<String, MappedByteBuffer> models = new HashMap<>();

    public View contentLayout, downloadLayout;
    public ImageView statusImage;
    public LottieAnimationView dogLoadingAnimation, catLoadingAnimation;
    public TextView downloadTitleText, downloadMessageText, downloadProgressText;
    public ProgressBar downloadProgressBar;
    public SurfaceView preview;
    public Camera camera;

    public String accessToken, refreshToken;
    public long accessTokenExpiration;

    private final int layout;
    private final String[] modelFiles;
    // Preference keys of the blur, classification and detect model versions.
    private final String[] versionKeys;
    /**
     * True between onResume and onPause; while it is false, runWhenReady queues work into
     * whenResumed.
     */
    private boolean resumed;
    private final ArrayList<Runnable> whenResumed = new ArrayList<>();

    /**
     * modelFiles are the files loadModels maps. versionKeys needs at least three keys, in the
     * order blur, classification, detect, because the version getters and setters use indexes 0 to
     * 2.
     */
    protected CheckCameraActivity(int layout, String[] modelFiles, String... versionKeys) {
        this.layout = layout;
        this.modelFiles = modelFiles;
        this.versionKeys = versionKeys;
    }

    /** The callback that applies this check's block of the config answer. */
    protected abstract ApiClient.ResponseCallback configCallback();

    /** Starts this check once its models are ready. */
    protected abstract void onModelsReady();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        contentLayout = findViewById(R.id.contentLayout);
        downloadLayout = findViewById(R.id.downloadLayout);
        statusImage = findViewById(R.id.statusImage);
        dogLoadingAnimation = findViewById(R.id.dogLoadingAnimation);
        catLoadingAnimation = findViewById(R.id.catLoadingAnimation);
        downloadTitleText = findViewById(R.id.downloadTitleText);
        downloadMessageText = findViewById(R.id.downloadMessageText);
        downloadProgressText = findViewById(R.id.downloadProgressText);
        downloadProgressBar = findViewById(R.id.downloadProgressBar);
        preview = findViewById(R.id.preview);

        handler = new Handler(Looper.getMainLooper());
        context = this;
        apiClient = new ApiClient();
        downloadCallback = this::onModelDownloaded;
        Intent intent = getIntent();
        petType = intent.getStringExtra("petType");
        chacpetMode = intent.getBooleanExtra("chacpetMode", false);
        sdkConfig.serverUrl = intent.getStringExtra("serverUrl");
        sdkConfig.clientName = intent.getStringExtra("clientName");
        // The Intent must carry clientKeyId and clientKeySecret, because toCharArray is called on
        // each extra directly.
        sdkConfig.clientKeyId = intent.getStringExtra("clientKeyId").toCharArray();
        sdkConfig.clientKeySecret = intent.getStringExtra("clientKeySecret").toCharArray();

        FormBody body = new FormBody.Builder().add("clientKeyId", new String(sdkConfig.clientKeyId)).build();
        // The answer reaches the subclass callback on an OkHttp background thread, not on the main
        // thread.
        apiClient.post(sdkConfig.serverUrl + "/sdk/v1/config", body, configCallback());
    }

    private void onModelDownloaded(String fileName) {
        // The next file is the one after the finished name. A name not in the list makes indexOf
        // return -1, so next is 0 and the first model is fetched.
        int next = modelFileNames.indexOf(fileName) + 1;
        if (next < modelFileNames.size()) {
            // Integer division: with four URLs each step adds 25, so after three of four files the
            // bar shows 75. The last file never reaches this branch.
            downloadProgress += 100 / modelUrls.size();
            downloadProgressBar.setProgress(downloadProgress * 100);
            downloadProgressText.setText(String.valueOf(downloadProgress));
            // Downloads run one at a time, because the next one starts only from this callback.
            new ModelDownloadTask(this, downloadCallback).execute(modelUrls.get(next), modelFileNames.get(next));
            return;
        }
        downloadLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        // Reached after the last file whether or not each download succeeded, because
        // ModelDownloadTask reports failures too. Files that are missing are just left out of
        // models.
        loadModels();
        // Deferred while the screen is paused, so onModelsReady and the camera it opens run only
        // on a resumed screen. The flag limits it to a single call.
        runWhenReady(() -> {
            if (!modelsReadyHandled) {
                modelsReadyHandled = true;
                onModelsReady();
            }
        });
    }

    /** Runs the task now if this screen is resumed, else when it resumes. */
    public void runWhenReady(Runnable task) {
        if (resumed) {
            task.run();
        } else {
            whenResumed.add(task);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the queue runs, so a task that calls runWhenReady runs at once instead of
        // being added to the list under iteration.
        resumed = true;
        for (Runnable task : whenResumed) {
            task.run();
        }
        // Cleared after the loop so each queued task runs only once.
        whenResumed.clear();
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so tasks that arrive from now on wait for the next resume.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (camera != null) {
            camera.release();
        }
        super.onDestroy();
    }

    /** Maps this check's model files into memory; a file that failed to download is skipped. */
    public void loadModels() {
        for (String name : modelFiles) {
            // Looks in the same files folder that ModelDownloadTask writes to.
            File file = new File(getFilesDir(), name);
            if (!file.exists()) {
                continue;
            }
            try (FileChannel channel = new FileInputStream(file).getChannel()) {
                // The read-only mapping stays valid after the try block closes the channel. A
                // second call replaces the entry for each name.
                models.put(name, channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Shows the camera preview; frames go to the given callback, if any. */
    protected void openCamera(Camera.PreviewCallback frames) {
        preview.setVisibility(View.VISIBLE);
        try {
            // A failure to open or attach the camera is printed, and the preview is left shown
            // without frames.
            camera = Camera.open();
            camera.setPreviewDisplay(preview.getHolder());
            camera.setPreviewCallback(frames);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    public int getBlurModelVersion() {
        return modelVersion(0);
    }

    public void setBlurModelVersion(int version) {
        new PreferenceWriter(context).putInt(versionKeys[0], version);
    }

    public int getClassificationModelVersion() {
        return modelVersion(1);
    }

    public void setClassificationModelVersion(int version) {
        new PreferenceWriter(context).putInt(versionKeys[1], version);
    }

    public int getDetectModelVersion() {
        return modelVersion(2);
    }

    public void setDetectModelVersion(int version) {
        new PreferenceWriter(context).putInt(versionKeys[2], version);
    }

    /**
     * Reads the same "AiforpetHos" preferences that PreferenceWriter writes; a version that was
     * never stored reads as 0.
     */
    private int modelVersion(int index) {
        return context.getSharedPreferences("AiforpetHos", Context.MODE_PRIVATE).getInt(versionKeys[index], 0);
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setAccessTokenExpiration(long accessTokenExpiration) {
        this.accessTokenExpiration = accessTokenExpiration;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
