package com.android.camera;

import supplier.ValueSupplier;

/**
 * The module's zoomValue is read on every get call, so later changes to it are always seen.
 */
class ZoomLevelSupplier implements ValueSupplier<Float> {
    final CaptureModule this$0;

    ZoomLevelSupplier(CaptureModule module) {
        this.this$0 = module;
    }

    @Override
    public Float get() {
        return this.this$0.zoomValue;
    }
}
