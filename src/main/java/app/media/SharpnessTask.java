/*
 * Computes sharpness for one after-window frame, then counts the processor's algorithm latch down
 * when the frame's stored sequence number marks the last after frame.
 */
package app.media;

class SharpnessTask implements Runnable {
    final FrameTask frameTask;

    SharpnessTask(FrameTask frameTask) {
        this.frameTask = frameTask;
    }

    @Override
    public void run() {
        frameTask.processor.computeSharpness(frameTask.frame);
        if (frameTask.frame.getRotation() - frameTask.processor.beforeFrameCount == frameTask.processor.afterFrameCount - 1){
            frameTask.processor.algorithmLatch.countDown();
        }
    }
}
