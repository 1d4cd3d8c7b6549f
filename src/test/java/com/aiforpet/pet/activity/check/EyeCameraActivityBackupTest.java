/*
 * Robolectric tests of the eye screen against a stub SDK server, started for each test with a
 * given token lifetime. ready launches the screen and waits for the models and the token. Each
 * test then checks downloads, stored versions, token refresh, the check answer, partial server
 * answers or a failed download. Expected values such as blurOk 0.6 or detect version 2 come from
 * the stub's answers.
 */
package com.aiforpet.pet.activity.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import app.check.callback.EyeConfigCallback;
import app.check.callback.EyeTokenCallback;
import app.check.callback.EyeTokenRetryCallback;

import network.ModelDownloadTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class EyeCameraActivityBackupTest {
    private SdkServer server;

    /**
     * Every test must start the server through ready, or server is null here.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    private EyeCameraActivityBackup ready(long tokenLifetime, String clientName, String petType) throws Exception {
        server = CheckScreens.startServer(tokenLifetime);
        return CheckScreens.ready(EyeCameraActivityBackup.class, server, clientName, petType, false);
    }

    /**
     * Model files are read as text, because the stub serves placeholder text rather than real
     * models.
     */
    private static String read(CheckCameraActivity activity, String fileName) throws Exception {
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), fileName).toPath()));
    }

    @Test
    public void outdatedModelsDownloadThenCaptureStartsAndTheNextStartDownloadsNothing() throws Exception {
        EyeCameraActivityBackup eye = ready(3600, "demo", "DOG");
        assertEquals(0.6, eye.blurOk, 0);
        // The detect file holds the stub's version 2 file, which matches the stored detect version
        // checked below.
        assertEquals("placeholder model /models/a/detect-2.tflite", read(eye, "EnDE.tflite"));
        assertEquals(4, eye.models.size());
        assertEquals(2, eye.getDetectModelVersion());
        assertEquals(3, eye.getSharedPreferences("AiforpetHos", 0).getInt("ModelBD", 0));
        // This first start downloads, so the percent reached 100 and the download screen was
        // hidden.
        assertEquals(100, eye.downloadProgress);
        assertEquals(View.GONE, eye.downloadLayout.getVisibility());
        assertTrue(eye.preview.isShown() && eye.captureButton.isShown());

        // Second start on the same server: the versions are already stored, so nothing downloads,
        // progress stays 0, and the status image shows for about 3 s.
        EyeCameraActivityBackup again = CheckScreens.ready(EyeCameraActivityBackup.class, server, "demo", "DOG", false);
        assertEquals(0, again.downloadProgress);
        assertTrue(again.statusImage.isShown() && again.captureButton.isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(again.statusImage.isShown());

        // With the server stopped, the stored files alone still bring up capture with all four
        // models mapped.
        server.stop();
        EyeCameraActivityBackup offline = CheckScreens.launch(EyeCameraActivityBackup.class, server.url(), "demo", "DOG", false);
        CheckScreens.settle(() -> offline.modelsReadyHandled);
        assertTrue(offline.captureButton.isShown() && offline.models.size() == 4);
    }

    @Test
    public void theServersTokenIsStored() throws Exception {
        EyeCameraActivityBackup eye = ready(3600, "demo", "DOG");
        assertNotNull(eye.accessToken);
        assertNotNull(eye.refreshToken);
        // 3000 * 1000 ms is 3000 s, which leaves slack below the 3600 s lifetime.
        assertTrue(eye.accessTokenExpiration > System.currentTimeMillis() + 3000 * 1000);
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheCheckAnswerShows() throws Exception {
        // A 2 s token. The sleep passes its expiry by 50 ms, so capture must refresh before it
        // sends the 3-byte frame; the answer echoes that as imageBytes 3, and the refresh token
        // changes.
        EyeCameraActivityBackup eye = ready(2, "demo", "DOG");
        String refreshToken = eye.refreshToken;
        Thread.sleep(Math.max(0, eye.accessTokenExpiration - System.currentTimeMillis() + 50));
        shadowOf(eye.camera).invokePreviewCallback(new byte[]{1, 2, 3});
        eye.captureButton.performClick();
        CheckScreens.settle(() -> eye.resultText.length() > 0);
        assertEquals("{\"received\":{\"petType\":\"DOG\",\"imageBytes\":3}}", eye.resultText.getText().toString());
        assertNotEquals(refreshToken, eye.refreshToken);
    }

    @Test
    public void aValidTokenSendsTheCheckAtOnceAndARefusalShows() throws Exception {
        EyeCameraActivityBackup eye = ready(3600, "demo", "DOG");
        String refreshToken = eye.refreshToken;
        shadowOf(eye.camera).invokePreviewCallback(new byte[]{1});
        eye.captureButton.performClick();
        CheckScreens.settle(() -> eye.resultText.length() > 0);
        assertTrue(eye.resultText.getText().toString().startsWith("{\"received\""));
        // A valid token sends the check at once, so the refresh token is unchanged.
        assertEquals(refreshToken, eye.refreshToken);

        eye.resultText.setText("");
        // An access token the server does not know gets a 401, shown through ApiClient's "HTTP
        // <code>: <text>" failure message.
        eye.accessToken = "unknown";
        eye.captureButton.performClick();
        CheckScreens.settle(() -> eye.resultText.length() > 0);
        assertTrue(eye.resultText.getText().toString().startsWith("HTTP 401"));
    }

    @Test
    public void aCatReadsTheCatBlockAndExamplepartnerDownloadsFromPath2() throws Exception {
        // Client examplepartner with a cat gets the cat values of the config and the /models/b
        // file.
        EyeCameraActivityBackup eye = ready(3600, "examplepartner", "CAT");
        assertEquals(0.65, eye.blurOk, 0);
        assertEquals(0.6, eye.detectEyeLeft, 0);
        assertEquals("placeholder model /models/b/blur_cat-3.tflite", read(eye, "EnBC.tflite"));
    }

    @Test
    public void aConfigWithAMissingKeyQueuesNothingButStillAsksForTheToken() throws Exception {
        EyeCameraActivityBackup eye = ready(3600, "demo", "DOG");
        eye.accessToken = null;
        eye.modelUrls = new ArrayList<>();
        // The answer lists only a detect entry with version 9. Nothing is queued, the stored
        // version stays 2, and the token is still requested.
        new EyeConfigCallback(eye).onSuccess("{\"models\":[{\"name\":\"detect\",\"version\":9,\"path1\":\"x\",\"path2\":\"x\"}]}");
        CheckScreens.settle(() -> eye.accessToken != null);
        assertTrue(eye.modelUrls.isEmpty());
        assertEquals(2, eye.getDetectModelVersion());
        assertNotNull(eye.accessToken);
    }

    @Test
    public void aTokenAnswerWithAMissingKeyChangesNoTokenAndSendsNoCheck() throws Exception {
        EyeCameraActivityBackup eye = ready(3600, "demo", "DOG");
        String accessToken = eye.accessToken;
        // Holds only accessToken and refreshToken; neither callback may change the token or send a
        // check.
        String partial = "{\"accessToken\":\"new\",\"refreshToken\":\"new\"}";
        new EyeTokenCallback(eye).onSuccess(partial);
        new EyeTokenRetryCallback(eye).onSuccess(partial);
        assertEquals(accessToken, eye.accessToken);
        assertEquals(0, eye.resultText.length());
    }

    @Test
    public void aFailedDownloadLeavesNoFile() throws Exception {
        EyeCameraActivityBackup eye = ready(3600, "demo", "DOG");
        String[] done = {null};
        // A download that fails still reports its name. The files folder keeps only the four model
        // files, with no .part file left.
        new ModelDownloadTask(eye, fileName -> done[0] = fileName).execute(server.url() + "/models/a/detect-9.tflite", "EnDE9.tflite");
        CheckScreens.settle(() -> done[0] != null);
        assertEquals("EnDE9.tflite", done[0]);
        assertEquals(4, eye.getFilesDir().list().length);
    }
}
