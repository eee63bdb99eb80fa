package overlay;

import com.google.common.eventbus.EventBus;

/**
 * Hosts the capture-intent modules' overlay controls. The done, retake and reset buttons post
 * their app.event.Event objects on its bus for the intent states to handle.
 */
public interface OverlayHost {
    EventBus getEventBus();
}
