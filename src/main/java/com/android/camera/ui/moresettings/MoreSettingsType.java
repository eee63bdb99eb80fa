/*
 * Enumerates the more-settings panel categories, each with a fixed integer code from 0 to 6 in
 * declaration order, which getValue returns.
 */
package com.android.camera.ui.moresettings;

public enum MoreSettingsType {
    /** 更多按钮 */
    MORE(0),
    /** 比例设置 */
    RATIO(1),
    /** 定时拍照 */
    TIMER(2),
    /** 后摄像头录像帧率 */
    FPS_REAR(3),
    /** 前摄像头录像帧率 */
    FPS_FRONT(4),
    /** 电影帧录像帧率 */
    CINEMA_FPS(5),
    CINEMA_STORAGE(6);
    ;
    int value;

    public int getValue() {
        return value;
    }

    MoreSettingsType(int value) {
        this.value = value;
    }
}
