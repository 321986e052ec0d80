package com.common.thermalimage;

import com.common.thermalimage.TemperatureBitmapData;

interface HotImageCallback {
    void onTemperatureFail(String info);
    void getTemperatureBimapData(in TemperatureBitmapData temperatureBitmapData);
}
