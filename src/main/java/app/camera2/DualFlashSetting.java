package app.camera2;

import java.util.Arrays;

import app.setting.MappedValueSource;
import observable.Setting;
import observable.Settings2;

/**
 * Exposes the photo flash preference and the photo torch preference as one FlashMode: TORCH while
 * the torch is on, otherwise the parsed flash mode. It follows both as they change.
 */
public class DualFlashSetting extends MappedValueSource<CameraControl.PhotoRequest.FlashMode> {
    public DualFlashSetting(Setting<String> flashModeSetting, Setting<String> torchSetting) {
        super(Settings2.combine(Arrays.asList(flashModeSetting, torchSetting),
                () -> CameraControl.PhotoRequest.FlashMode.TORCH.getValue().equals(torchSetting.get())
                        ? CameraControl.PhotoRequest.FlashMode.TORCH
                        : CameraControl.PhotoRequest.FlashMode.parse(flashModeSetting.get())));
    }
}
