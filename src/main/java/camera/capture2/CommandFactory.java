/*
 * Builds a Command from an image receiver and an integer options value.
 */
package camera.capture2;

import app.session.CaptureRequestBuilder;

public interface CommandFactory {

    Command create(CaptureRequestBuilder.ImageReceiver request, int options);
}
