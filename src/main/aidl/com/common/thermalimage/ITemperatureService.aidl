package com.common.thermalimage;

import android.graphics.Rect;
import com.common.thermalimage.CalibrationCallBack;
import com.common.thermalimage.HotImageCallback;
import com.common.thermalimage.TemperatureData;

interface ITemperatureService {
    TemperatureData getDataAndBitmap_distance_frames(float distance, int frames, boolean needRecordTemAuto, HotImageCallback callBack);
    TemperatureData getDataAndBitmap(boolean needRecordTemAuto, HotImageCallback callBack);
    TemperatureData getDataAndBitmapByFix(float distanceFromApp, boolean needRecordTemAuto, HotImageCallback callBack);
    TemperatureData getDataAndBitmap_fastMode_distance_frames(boolean isFixed, float distance_fix, int frames, boolean needRecordTemAuto, HotImageCallback callback);
    TemperatureData getDataAndBitmap_fastMode_distance(boolean isFixed, float distance_fix, boolean needRecordTemAuto, HotImageCallback callback);
    TemperatureData getDataAndBitmap_rect_distance_frames(in Rect rect, float distanceFromApp, int frames, HotImageCallback callback);
    void changeSampleTemRecord(float temNoCorrect);
    int[] getUsingModule();
    boolean setFactor(float factor);
    String getFactor();
    void calibrationTem_DATfromGun(float blackTem, CalibrationCallBack callBack);
    void calibrationTem_DAT(CalibrationCallBack callBack);
}
