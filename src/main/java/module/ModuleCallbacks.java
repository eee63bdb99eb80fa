package module;

/** What a capture module does when the user asks for a capture (shutter button, keys). */
public interface ModuleCallbacks {
    void onShutterButtonClick();
}
