package network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts forms to the SDK server off the main thread and reports each answer to a callback.
 */
public class ApiClient {
    static final OkHttpClient client = new OkHttpClient();

    public interface ResponseCallback {
        void onSuccess(String response);

        void onFailure(IOException e);

        void onFinish();
    }

    public void post(String url, RequestBody body, final ResponseCallback callback) {
        client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
                callback.onFinish();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any answer outside 2xx is a failure, with the server's text in its message.
                try (Response r = response) {
                    String text = r.body().string();
                    if (r.isSuccessful()) {
                        callback.onSuccess(text);
                    } else {
                        callback.onFailure(new IOException("HTTP " + r.code() + ": " + text));
                    }
                } catch (IOException e) {
                    callback.onFailure(e);
                }
                callback.onFinish();
            }
        });
    }
}
