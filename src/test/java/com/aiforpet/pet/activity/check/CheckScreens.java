package com.aiforpet.pet.activity.check;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import sdkserver.SdkServer;

/** Starts the stub SDK server and a check screen pointed at it, as the start and the tests do. */
final class CheckScreens {
    static SdkServer startServer(long tokenLifetimeSeconds) throws IOException {
        return new SdkServer(0, tokenLifetimeSeconds, Path.of("stubs/sdkserver/sdk.properties"));
    }

    static <T extends CheckCameraActivity> T launch(Class<T> screen, String serverUrl, String clientName,
                                                    String petType, boolean chacpetMode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("serverUrl", serverUrl).putExtra("clientName", clientName)
                .putExtra("clientKeyId", System.getProperty("clientKeyId", "demo-key"))
                .putExtra("clientKeySecret", System.getProperty("clientKeySecret", "demo-secret"))
                .putExtra("petType", petType).putExtra("chacpetMode", chacpetMode);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Launches the screen and runs it until its models are ready and its token is stored. */
    static <T extends CheckCameraActivity> T ready(Class<T> screen, SdkServer server, String clientName,
                                                   String petType, boolean chacpetMode) throws InterruptedException {
        T activity = launch(screen, server.url(), clientName, petType, chacpetMode);
        settle(() -> activity.modelsReadyHandled && activity.accessToken != null);
        return activity;
    }

    /** Runs the main looper while the network answers, until done or 20 s have passed. */
    static void settle(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
