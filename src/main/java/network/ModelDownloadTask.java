package network;

import android.app.Activity;

import java.io.File;
import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Downloads one model file into the activity's files folder off the main thread, then tells the
 * callback on the main thread.
 */
public class ModelDownloadTask {
    public interface Callback {
        void onDownloaded(String fileName);
    }

    private final Activity activity;
    private final Callback callback;

    public ModelDownloadTask(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void execute(final String url, final String fileName) {
        new Thread(() -> {
            File file = new File(activity.getFilesDir(), fileName);
            // Written under another name first, so a failed download leaves no model file.
            File part = new File(file.getPath() + ".part");
            try (Response response = ApiClient.client.newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " for " + url);
                }
                try (BufferedSink sink = Okio.buffer(Okio.sink(part))) {
                    sink.writeAll(response.body().source());
                }
                if (!part.renameTo(file)) {
                    throw new IOException("cannot write " + file);
                }
            } catch (IOException e) {
                e.printStackTrace();
                part.delete();
            }
            activity.runOnUiThread(() -> callback.onDownloaded(fileName));
        }).start();
    }
}
