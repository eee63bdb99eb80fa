/*
 * Lifecycle callbacks for image processing, each given an event header: start, saved Uri, error
 * event, and finish with thumbnail data.
 */
package app.camera.process;

import android.net.Uri;

public interface ProcessingListener {

    void onTaskStarted(ImageResult.EventHeader eventHeader);

    void onTaskSaved(ImageResult.EventHeader eventHeader, Uri uri);

    void onTaskError(ImageResult.EventHeader eventHeader, ImageResult.ImageEvent imageEvent);

    void onTaskFinished(ImageResult.EventHeader eventHeader, ImageResult.ThumbnailData thumbnailData);
}
