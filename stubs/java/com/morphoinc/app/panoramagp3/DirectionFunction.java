package com.morphoinc.app.panoramagp3;

/**
 * Stand-in for the vendor's panorama direction helper. Directions: 0 left, 1 right, 2 up, 3 down.
 */
public class DirectionFunction {
    /** A quarter turn clockwise: left to up, up to right, right to down, down to left. */
    public static int rotate90Direction(int direction) {
        switch (direction) {
            case 0:
                return 2;
            case 2:
                return 1;
            case 1:
                return 3;
            case 3:
                return 0;
        }
        return direction;
    }
}
