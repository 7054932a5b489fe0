// Placeholder until its issue is done.
interface ProgressListener {
    void onProgress(int percent);

    void onError(String text);
}
