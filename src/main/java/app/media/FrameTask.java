/*
 * Fans one after-window frame out to two executors, queuing a FaceTask and a SharpnessTask that
 * share this task's processor and frame.
 */
package app.media;

class FrameTask implements Runnable {
    final MotionPhotoProcessor processor;
    final FaceFrame frame;

    FrameTask(MotionPhotoProcessor processor, FaceFrame frame) {
        this.processor = processor;
        this.frame = frame;
    }

    @Override
    public void run() {
        processor.frameFaceExecutor.submit(new FaceTask(this));
        processor.frameSharpnessExecutor.submit(new SharpnessTask(this));
    }
}
