/*
 * Loads the scene's source into it, deletes its error and real temporary files, recomputes stats
 * and rebuilds the hierarchy. Loading failures are printed and skip the file cleanup; a failed
 * hierarchy build clears the scene. loaderThread is reset to null last.
 */
package com.galvinia.pfrep;

/**
 * Loads the scene's file, removes its temporary files, then recomputes its stats and rebuilds its
 * hierarchy.
 */
class SceneLoadTask implements Runnable {
    final PfScene scene;

    SceneLoadTask(PfScene scene) {
        this.scene = scene;
    }

    @Override
    public void run() {
        try {
            scene.loader.scene = scene;
            scene.clear();
            scene.loader.loadPart(scene.sourceName);
            // The file is closed before it is deleted, and both fields are nulled.
            if (scene.errorFile != null) {
                scene.errorFileAccess.close();
                scene.errorFile.delete();
                scene.errorFileAccess = null;
                scene.errorFile = null;
            }
            if (scene.realFile != null) {
                scene.realFileAccess.close();
                scene.realFile.delete();
                scene.realFileAccess = null;
                scene.realFile = null;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        // Runs even when loading threw, so stats cover whatever was loaded.
        scene.computeStats();
        try {
            scene.buildHierarchy(scene.useDialog);
        } catch (Exception e) {
            e.printStackTrace();
            scene.clear();
        }
        synchronized (this) {
            scene.loaderThread = null;
        }
    }
}
