/*
 * Plain mutable holder pairing an integer width with an integer height.
 */
package com.megvii.common;

/**
 * Size 类
 */
public class Size {
    public int width;
    public int height;
}
