/*
 * Implements the delete-result callback by holding an AudioCacheService and a file path; onResult
 * ignores the reported outcome.
 */
package com.quavevia.developer;

final class AudioCacheService$2 implements FileDeleteTask.DeleteResultListener {

    final AudioCacheService service;
    final String path;

    AudioCacheService$2(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onResult(boolean deleted) {
    }
}
