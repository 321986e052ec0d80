package com.common.thermalimage;

interface CalibrationCallBack {
    void onFail(String info);
}
