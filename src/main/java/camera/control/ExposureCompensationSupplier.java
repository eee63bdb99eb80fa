/*
 * Scales a float setting into an exposure compensation step count bounded by the camera's range
 * and an app resource.
 */
package camera.control;

import android.content.Context;
import android.util.TypedValue;

import com.hmdglobal.app.camera.R;

import app.camera2.CameraConfig;
import app.camera.util.AppContext;
import observable.Setting;
import supplier.ValueSupplier;

public class ExposureCompensationSupplier implements ValueSupplier<Integer> {
    private final Setting<Float> evSupplier;
    private final int maxEv;

    public ExposureCompensationSupplier(CameraConfig config, Setting<Float> provider) {
        this.evSupplier = provider;
        // The smaller magnitude of the two limits keeps the bound symmetric; when a context
        // exists, the resource value divided by the step size caps it further.
        int maxEv = Math.min(Math.abs(config.getMinExposureCompensation()), Math.abs(config.getMaxAeCompensation()));
        Context context = AppContext.getInstance().getContext();
        if (context != null) {
            TypedValue value = new TypedValue();
            context.getResources().getValue(R.dimen.max_ev_from_app, value, true);
            maxEv = Math.min(maxEv, (int)(value.getFloat() / config.getExposureCompensationStep()));
        }
        this.maxEv = maxEv;
    }

    @Override
    public Integer get() {
        // Example: maxEv 12 and a setting of 0.5 give 6; the cast truncates toward zero, so -0.55
        // gives -6.
        return (int) (maxEv * evSupplier.get());
    }
}
