// Stand-in for androidx.work (WorkManager needs its own start-up, BUILD.md 2): the members the SDK calls; enqueued work really runs.
package androidx.work;

import android.content.Context;

public abstract class Worker extends ListenableWorker {
    public Worker(Context context, WorkerParameters params) {
        super(context, params);
    }

    public abstract Result doWork();
}
