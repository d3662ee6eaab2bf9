/*
 * Callback interface taking a start message, progress messages and a finish message.
 */
package unnamed;

public interface ProgressListener {

    void onStart(ProtoMessage message);

    void onProgress(ProgressMessage message);

    void onFinish(FinishMessage message);
}
