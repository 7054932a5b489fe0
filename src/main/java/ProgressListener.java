/**
 * Callbacks for a task's progress percentage or its failure text.
 */
interface ProgressListener {
    void onProgress(int percent);

    void onError(String text);
}
