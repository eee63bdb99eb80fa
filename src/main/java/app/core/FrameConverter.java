package app.core;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Turns a BGR camera frame into the packed RGB bytes of a GL_RGB texture of the given size.
 */
public class FrameConverter {
    public byte[] convert(int width, int height, Mat bgrMat) {
        Mat rgb = new Mat();
        if (bgrMat.cols() != width || bgrMat.rows() != height) {
            Mat scaled = new Mat();
            Imgproc.resize(bgrMat, scaled, new Size(width, height));
            Imgproc.cvtColor(scaled, rgb, Imgproc.COLOR_BGR2RGB);
            scaled.release();
        } else {
            Imgproc.cvtColor(bgrMat, rgb, Imgproc.COLOR_BGR2RGB);
        }
        byte[] bytes = new byte[width * height * 3];
        rgb.get(0, 0, bytes);
        rgb.release();
        return bytes;
    }
}
