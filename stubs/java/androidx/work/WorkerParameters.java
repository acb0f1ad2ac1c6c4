// Stand-in for androidx.work (WorkManager needs its own start-up, BUILD.md 2): the members the SDK calls; enqueued work really runs.
package androidx.work;

public final class WorkerParameters {
    final Data inputData;

    WorkerParameters(Data inputData) {
        this.inputData = inputData;
    }
}
