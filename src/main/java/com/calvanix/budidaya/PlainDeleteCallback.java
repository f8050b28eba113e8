/*
 * Delete callback given to FileDeleteTask when a merged cache file is removed, holding the service
 * and the deleted file's path.
 */
package com.calvanix.budidaya;

final class PlainDeleteCallback implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String path;

    PlainDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onDeleted(boolean success) {
    }
}
