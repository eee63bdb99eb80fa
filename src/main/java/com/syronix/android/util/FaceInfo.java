/*
 * Holds one detected face's box, attributes and landmark points. Points are kept in a flat float
 * array with x and y interleaved, and getPointsArray and setPointsArray convert between that array
 * and PointF objects.
 */
package com.syronix.android.util;

import android.graphics.PointF;
import android.graphics.Rect;

public class FaceInfo {
    // 人脸框矩阵
    public android.graphics.Rect faceRect = new android.graphics.Rect();
    // 人脸框矩阵副本
    private android.graphics.Rect faceRectCopy = new android.graphics.Rect();
     // 特征点，每个点占两个坐标
     public float[] points = new float[200];
     // 年龄
     public int age = 0;
     // 性别
     public int gender = 0;
     // 是否戴眼镜
     public int glass = 0;
     // ID
     public int id = 0;
     // 脸的姿态
     public int look = 0;
     // 是否微笑
     public int smile = 0;
     // 特征点个数
     public int pointsNum = 0;

     /**
      * Starts at -1 and is returned unchanged by getMouthOpen until set.
      */
     public int openMouth = -1;

    // 返回是否嘴巴张开
    public int getMouthOpen() {
        return openMouth;
    }

     public PointF[] getPointsArray(){

        // Only the first pointsNum pairs are read. For example, i=2 reads points[4] and points[5],
        // and pointsNum 0 gives an empty array.
        PointF[] tempF = new PointF[pointsNum];
        for (int i=0;i<pointsNum;i++) {
            PointF point=new PointF();
            tempF[i]=point;
            tempF[i].x = points[i+i];
            tempF[i].y = points[i+i+1];
        }

        return tempF;
    }

     public void setPointsArray(PointF[] points){

        // This leaves pointsNum unchanged. More than 100 points overruns the 200-slot array and
        // throws ArrayIndexOutOfBoundsException.
        if(points !=null&& points.length >0)
            for (int i=0;i<points.length;i++) {
                this.points[i+i] =points[i].x;
                this.points[i+i+1] =points[i].y;
            }
    }
}
