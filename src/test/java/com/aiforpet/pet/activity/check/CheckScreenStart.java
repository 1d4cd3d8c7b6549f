/*
 * Manual walkthrough of each check screen under Robolectric. start launches a screen and runs the
 * main looper until its models and token are ready, printing the visible view tree each time the
 * download percent changes. It then prints the stored preferences, files and tokens. The eye run
 * feeds a camera frame and taps capture, and the tooth run swipes through the guide pages. Each
 * run ends by starting the same screen again against the same server, which shows a start with the
 * models already stored.
 */
package com.aiforpet.pet.activity.check;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The start of each check screen (see README): the host's part under Robolectric, against the
 * stub SDK server or the one given with -Dserver. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckScreenStart {
    /**
     * Null unless -Dserver is given; when it is null, each test starts the stub server.
     */
    private final String server = System.getProperty("server");

    @Test
    public void eye() throws Exception {
        // Token lifetime in seconds, 3600 unless -DtokenLifetime is given.
        String url = server != null ? server : CheckScreens.startServer(Long.getLong("tokenLifetime", 3600)).url();
        EyeCameraActivityBackup screen = start(EyeCameraActivityBackup.class, url);
        long wait = screen.accessTokenExpiration - System.currentTimeMillis();
        // A token that expires within 10 s is waited out, plus 100 ms, so the capture takes the
        // refresh path. Math.max covers a token that has already expired.
        if (wait < 10000) {
            System.out.println("waiting " + wait + " ms for the access token to expire");
            Thread.sleep(Math.max(0, wait + 100));
        }
        System.out.println("the camera delivers a frame and the user taps capture");
        // 640 * 480 * 3 / 2 = 460800 bytes, the size of a 640x480 NV21 preview frame.
        shadowOf(screen.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        screen.captureButton.performClick();
        CheckScreens.settle(() -> screen.resultText.length() > 0);
        show("after capture", screen);
        start(EyeCameraActivityBackup.class, url);
    }

    @Test
    public void tooth() throws Exception {
        String url = server != null ? server : CheckScreens.startServer(Long.getLong("tokenLifetime", 3600)).url();
        ToothCameraActivity screen = start(ToothCameraActivity.class, url);
        // Starts at 1 because page 0 is already shown at launch.
        for (int page = 1; page < screen.pageGuideViews.length; page++) {
            System.out.println("the user swipes to guide page " + page);
            screen.guidePager.setCurrentItem(page);
            // The two idles add up to 3.3 s after each swipe.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            show("0.6 s after the swipe", screen);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2700));
            show("3.3 s after the swipe", screen);
        }
        start(ToothCameraActivity.class, url);
    }

    private static <T extends CheckCameraActivity> T start(Class<T> check, String url) throws Exception {
        System.out.println("starting " + check.getSimpleName() + " against " + url);
        T screen = CheckScreens.launch(check, url, System.getProperty("clientName", "demo"),
                System.getProperty("petType", "DOG"), Boolean.getBoolean("chacpetMode"));
        // Starts at -1 so the first pass always prints.
        int[] progress = {-1};
        CheckScreens.settle(() -> {
            if (screen.downloadLayout.isShown() && screen.downloadProgress != progress[0]) {
                progress[0] = screen.downloadProgress;
                show("downloading", screen);
            }
            return screen.modelsReadyHandled && screen.accessToken != null;
        });
        show("settled", screen);
        // When the status image is up, the tree is printed again 3 s later to show whether the
        // image has gone.
        if (screen.statusImage.isShown()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            show("3 s later", screen);
        }
        System.out.println("stored: preferences " + screen.getSharedPreferences("AiforpetHos", 0).getAll());
        // Each stored file is printed as text.
        for (File file : screen.getFilesDir().listFiles()) {
            System.out.println("  file " + file.getName() + ": " + new String(Files.readAllBytes(file.toPath())));
        }
        System.out.println("  access token " + screen.accessToken + " until " + screen.accessTokenExpiration
                + ", refresh token " + screen.refreshToken);
        return screen;
    }

    private static void show(String when, CheckCameraActivity screen) {
        StringBuilder out = new StringBuilder("-- " + when + ", the views shown:\n");
        shown(screen.findViewById(android.R.id.content), "  ", out);
        System.out.print(out);
    }

    private static void shown(View view, String indent, StringBuilder out) {
        // An invisible view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(view.getClass().getSimpleName());
        // Views without an id hold View.NO_ID, which is -1, so only views with a resource id get a
        // name.
        if (view.getId() > 0) {
            out.append(' ').append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof ProgressBar) {
            out.append(" progress ").append(((ProgressBar) view).getProgress()).append('/').append(((ProgressBar) view).getMax());
        }
        out.append('\n');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown(((ViewGroup) view).getChildAt(i), indent + "  ", out);
        }
    }
}
