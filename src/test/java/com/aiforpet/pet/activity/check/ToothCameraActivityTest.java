/*
 * Robolectric tests of ToothCameraActivity run against a local SdkServer: each test starts a
 * server and launches the screen through ready, then reads the activity's fields and views to
 * check model downloads, token storage, the per-page swipe guides and per-pet config. The @After
 * hook stops whatever server ready stored, so every test must call ready before anything else.
 * Timed behaviour is tested by advancing the main looper's clock with idleFor rather than by
 * waiting.
 */
package com.aiforpet.pet.activity.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import app.check.callback.ToothConfigCallback;
import com.aiforpet.pet.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class ToothCameraActivityTest {
    /**
     * Set by ready and read by stopServer; the first test also stops it partway through to
     * simulate being offline.
     */
    private SdkServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Starts a fresh server with a 3600-second token lifetime, then hands it to CheckScreens.ready
     * with the client key "demo", the pet type and the mode flag.
     */
    private ToothCameraActivity ready(String petType, boolean chacpetMode) throws Exception {
        server = CheckScreens.startServer(3600);
        return CheckScreens.ready(ToothCameraActivity.class, server, "demo", petType, chacpetMode);
    }

    /**
     * Runs the main-thread work posted within the next millis milliseconds of simulated time, so
     * guide and status timeouts take no real time.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void outdatedModelsDownloadThenStep4ShowsAndTheNextStartDownloadsNothing() throws Exception {
        ToothCameraActivity tooth = ready("DOG", false);
        assertEquals(0.45, tooth.blurFar, 0);
        assertEquals(tooth.getString(R.string.tooth_download1), tooth.downloadTitleText.getText().toString());
        assertEquals(View.VISIBLE, tooth.dogLoadingAnimation.getVisibility());
        assertTrue(new File(tooth.getFilesDir(), "EnDTBLC.tflite").exists());
        assertEquals(4, tooth.models.size());
        assertEquals(1, tooth.getDetectModelVersion());
        assertFalse(tooth.getSharedPreferences("AiforpetHos", 0).contains("ModelDE"));
        assertEquals(View.GONE, tooth.downloadLayout.getVisibility());
        assertTrue(tooth.preview.isShown());

        // The second launch shares the files directory with the first, so a downloadProgress of 0
        // shows that the models stored earlier were reused.
        ToothCameraActivity again = CheckScreens.ready(ToothCameraActivity.class, server, "demo", "DOG", false);
        assertEquals(0, again.downloadProgress);
        assertTrue(again.statusImage.isShown() && again.preview.isShown());
        idleFor(3000);
        assertFalse(again.statusImage.isShown());

        // Once the server is down, launch is used instead of ready, and the test waits on
        // modelsReadyHandled; four models still load, from the files already on the device.
        server.stop();
        ToothCameraActivity offline = CheckScreens.launch(ToothCameraActivity.class, server.url(), "demo", "DOG", false);
        CheckScreens.settle(() -> offline.modelsReadyHandled);
        assertTrue(offline.preview.isShown() && offline.models.size() == 4);
    }

    @Test
    public void theServersTokenIsStored() throws Exception {
        ToothCameraActivity tooth = ready("DOG", false);
        assertNotNull(tooth.accessToken);
        assertNotNull(tooth.refreshToken);
        // The 3000-second margin is under the 3600 seconds passed to startServer, so this passes
        // only if the stored expiry reflects that lifetime.
        assertTrue(tooth.accessTokenExpiration > System.currentTimeMillis() + 3000 * 1000);
    }

    @Test
    public void swipingShowsThePagesGuideForAbout2point7sAndMovesTheDot() throws Exception {
        ToothCameraActivity tooth = ready("DOG", false);
        tooth.guidePager.setCurrentItem(1);
        // At 400 ms the guide is still hidden but by 600 ms it is shown, so the swipe guide's
        // delay falls between those two points.
        idleFor(400);
        assertFalse(tooth.pageGuideViews[1].isShown());
        idleFor(200);
        assertTrue(tooth.pageGuideViews[1].isShown() && tooth.pageGuideHintViews[1].isShown());
        assertEquals(View.VISIBLE, tooth.selectedIndicators[1].getVisibility());
        assertEquals(View.GONE, tooth.selectedIndicators[0].getVisibility());
        assertEquals(View.VISIBLE, tooth.unselectedIndicators[0].getVisibility());
        // A further 2700 ms brings the total to 3300 ms and both guide views are gone, which gives
        // the roughly 2.7 s display named in the test.
        idleFor(2700);
        assertFalse(tooth.pageGuideViews[1].isShown() || tooth.pageGuideHintViews[1].isShown());
    }

    @Test
    public void noGuideShowsOnceTheScreenIsFinishing() throws Exception {
        ToothCameraActivity tooth = ready("DOG", false);
        tooth.guidePager.setCurrentItem(2);
        // Finishing before the 1000 ms run must stop the page-2 guide from ever appearing.
        tooth.finish();
        idleFor(1000);
        assertEquals(View.GONE, tooth.pageGuideViews[2].getVisibility());
    }

    @Test
    public void aCatReadsTheCatBlockAndChacpetModeShowsTheCatAnimation() throws Exception {
        ToothCameraActivity tooth = ready("CAT", true);
        assertEquals(0.5, tooth.blurFar, 0);
        assertEquals(View.VISIBLE, tooth.catLoadingAnimation.getVisibility());
        assertEquals(View.GONE, tooth.dogLoadingAnimation.getVisibility());
    }

    @Test
    public void aConfigWithAMissingKeyQueuesNothingButStillAsksForTheToken() throws Exception {
        ToothCameraActivity tooth = ready("DOG", false);
        // Clearing the token and the URL list means anything found afterwards comes only from this
        // callback.
        tooth.accessToken = null;
        tooth.modelUrls = new ArrayList<>();
        // The single model has no path2 key, so nothing is queued and the detect version stays at
        // 1 rather than 9, yet the callback still requests a token, which settle waits for.
        new ToothConfigCallback(tooth).onSuccess("{\"models\":[{\"name\":\"tooth_detect\",\"version\":9,\"path1\":\"x\"}]}");
        CheckScreens.settle(() -> tooth.accessToken != null);
        assertTrue(tooth.modelUrls.isEmpty());
        assertEquals(1, tooth.getDetectModelVersion());
        assertNotNull(tooth.accessToken);
    }
}
