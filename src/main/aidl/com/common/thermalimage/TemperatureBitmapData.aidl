package com.common.thermalimage;

parcelable TemperatureBitmapData;
