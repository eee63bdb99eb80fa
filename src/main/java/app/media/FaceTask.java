/*
 * Runs face analysis on one after-window frame, then counts the processor's algorithm latch down
 * when that frame's sequence number marks the last after frame.
 */
package app.media;

class FaceTask implements Runnable {
    final FrameTask frameTask;

    FaceTask(FrameTask frameTask) {
        this.frameTask = frameTask;
    }

    @Override
    public void run() {
        frameTask.processor.processFaceFrame(frameTask.frame);
        if (frameTask.frame.getRotation() - frameTask.processor.beforeFrameCount== frameTask.processor.afterFrameCount - 1){
            frameTask.processor.algorithmLatch.countDown();
        }
    }
}
