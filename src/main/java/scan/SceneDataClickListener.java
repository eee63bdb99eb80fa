package scan;

import scene.SceneData;

/**
 * Hears a tap on a recognised scene shown over the preview.
 */
public interface SceneDataClickListener {
    void onSceneDataClick(SceneData sceneData);
}
