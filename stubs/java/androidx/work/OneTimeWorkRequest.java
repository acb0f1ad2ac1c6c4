// Stand-in for androidx.work (WorkManager needs its own start-up, BUILD.md 2): the members the SDK calls; enqueued work really runs.
package androidx.work;

public final class OneTimeWorkRequest {
    final Class<? extends Worker> workerClass;
    final Data inputData;

    OneTimeWorkRequest(Class<? extends Worker> workerClass, Data inputData) {
        this.workerClass = workerClass;
        this.inputData = inputData;
    }

    public static final class Builder {
        private final Class<? extends Worker> workerClass;
        private Data inputData = new Data.Builder().build();

        public Builder(Class<? extends Worker> workerClass) {
            this.workerClass = workerClass;
        }

        public Builder setInputData(Data inputData) {
            this.inputData = inputData;
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(workerClass, inputData);
        }
    }
}
