package flash;

/**
 * The front screen flash, lit by the app UI colour by colour.
 */
public interface ScreenFlashController {
    /** Hears each colour of a screen flash animation, and whether more colours follow. */
    interface ColorListener {
        void onColorChanged(int color, boolean animating);
    }
}
