/*
 * Runs a JSON POST as WorkManager work. buildRequest packs the path and body into the work's input
 * Data. doWork later unpacks them, hands the request to the SDK's server gateway and blocks until
 * the gateway's callback reports back. The outcome decides what WorkManager does next: a
 * RaveNoNetworkException asks for a retry, any other error or a body that is not valid JSON ends
 * the work as failed, and no error counts as success.
 */
package co.midalor.sdk.internal.net;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.util.logger.RaveLog;

import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a POST through the server gateway as background work, so it is sent even when the caller
 * has moved on; it asks to be retried while there is no network.
 */
public class RavePersistentPostRequestWorker extends Worker {
    private static final String TAG = "RavePersistentPost";
    private static final String KEY_PATH = "path";
    private static final String KEY_BODY = "body";

    public RavePersistentPostRequestWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    public static OneTimeWorkRequest buildRequest(String path, String body) {
        Data data = new Data.Builder().putString(KEY_PATH, path).putString(KEY_BODY, body).build();
        return new OneTimeWorkRequest.Builder(RavePersistentPostRequestWorker.class).setInputData(data).build();
    }

    @Override
    public ListenableWorker.Result doWork() {
        String path = getInputData().getString(KEY_PATH);
        // The lambda can capture only effectively final locals, so the callback passes its error
        // back through this one-slot array. The latch makes this thread wait until the callback
        // has run.
        final RaveException[] error = new RaveException[1];
        final CountDownLatch done = new CountDownLatch(1);
        try {
            RaveServerGateway gateway = MidaLor.getManager().getServerGateway();
            gateway.queueRequest(gateway.createJSONPOSTRequest(path, new JSONObject(getInputData().getString(KEY_BODY))),
                    (data, exception) -> {
                        error[0] = exception;
                        done.countDown();
                    });
            // Waits with no timeout until the callback counts down.
            done.await();
        } catch (JSONException | InterruptedException e) {
            RaveLog.e(TAG, "POST " + path + " not sent", e);
            return ListenableWorker.Result.failure();
        }
        if (error[0] instanceof RaveNoNetworkException) {
            return ListenableWorker.Result.retry();
        }
        if (error[0] != null) {
            RaveLog.e(TAG, "POST " + path + " failed", error[0]);
            return ListenableWorker.Result.failure();
        }
        return ListenableWorker.Result.success();
    }
}
