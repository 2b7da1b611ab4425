package vip.thatiam.technomatic2105;

/**
 * Set from the UI thread by Cancel and read by the export thread, hence volatile.
 */
final class ExportCancellationToken {
    private volatile boolean cancellationRequested;

    void cancel() {
        cancellationRequested = true;
    }

    boolean isCancellationRequested() {
        return cancellationRequested;
    }
}
