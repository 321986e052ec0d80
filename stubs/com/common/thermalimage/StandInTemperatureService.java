/*
 * Each measurement reads the frame again, takes its hottest cell (only cells inside rect when one
 * is given), and reports it scaled by factor plus offset, so calibration sets offset to make the
 * frame's hottest cell read the black body's temperature under the current factor. The distance
 * and frame count do not change the result: they are only copied into the returned data's map and
 * distance array, and isFixed is never read. Failures go to the callback's fail method and yield
 * null.
 */
package com.common.thermalimage;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.RemoteException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's temperature service and its thermal camera, which can't be had here.
 * Every answer is computed from a frame: a CSV file of temperatures in ℃, one camera row per line,
 * read afresh on each call from the path in the system property "frame".
 */
public class StandInTemperatureService extends ITemperatureService.Stub {

    private static final float UNUSUAL_TEMPERATURE = 37.3f;
    private static final float DEFAULT_DISTANCE = 50;

    private float factor = 1;
    private float offset = 0;
    private float sampleTemRecord = 0;

    private static float[][] readFrame() throws IOException {
        String path = System.getProperty("frame");
        if (path == null) {
            throw new IOException("no frame given");
        }
        List<float[]> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                String[] cells = line.split(",");
                float[] row = new float[cells.length];
                for (int i = 0; i < cells.length; i++) {
                    try {
                        row[i] = Float.parseFloat(cells[i].trim());
                    } catch (NumberFormatException e) {
                        throw new IOException("bad cell in " + path + ": " + cells[i]);
                    }
                }
                rows.add(row);
            }
        }
        if (rows.isEmpty()) {
            throw new IOException("empty frame " + path);
        }
        return rows.toArray(new float[0][]);
    }

    // The highest cell inside rect, or of the whole frame when rect is null.
    private static float highest(float[][] frame, Rect rect) throws IOException {
        float max = Float.NEGATIVE_INFINITY;
        for (int y = 0; y < frame.length; y++) {
            for (int x = 0; x < frame[y].length; x++) {
                if (rect == null || rect.contains(x, y)) {
                    max = Math.max(max, frame[y][x]);
                }
            }
        }
        if (max == Float.NEGATIVE_INFINITY) {
            throw new IOException("no cell of the frame inside " + rect);
        }
        return max;
    }

    // A cell a pixel, from blue at the frame's coldest cell to red at its hottest.
    private static Bitmap draw(float[][] frame) {
        float min = Float.POSITIVE_INFINITY, max = Float.NEGATIVE_INFINITY;
        int width = 0;
        for (float[] row : frame) {
            width = Math.max(width, row.length);
            for (float cell : row) {
                min = Math.min(min, cell);
                max = Math.max(max, cell);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, frame.length, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < frame.length; y++) {
            for (int x = 0; x < frame[y].length; x++) {
                float heat = max > min ? (frame[y][x] - min) / (max - min) : 1;
                bitmap.setPixel(x, y, Color.rgb((int) (255 * heat), 0, (int) (255 * (1 - heat))));
            }
        }
        return bitmap;
    }

    private TemperatureData measure(float distance, int frames, boolean needRecordTemAuto, Rect rect,
                                    HotImageCallback callback) throws RemoteException {
        float[][] frame;
        float temperatureNoCorrect;
        try {
            frame = readFrame();
            temperatureNoCorrect = highest(frame, rect);
        } catch (IOException e) {
            if (callback != null) {
                callback.onTemperatureFail(e.getMessage());
            }
            return null;
        }
        if (needRecordTemAuto) {
            sampleTemRecord = temperatureNoCorrect;
        }
        TemperatureData data = new TemperatureData();
        data.setTemperatureNoCorrect(temperatureNoCorrect);
        data.setCompensation_value(offset);
        data.setTemperature(temperatureNoCorrect * factor + offset);
        data.setUnusualTem(data.getTemperature() >= UNUSUAL_TEMPERATURE);
        data.setDistance_compensate(new float[]{distance});
        Map<String, String> map = new HashMap<>();
        map.put("distance", String.valueOf(distance));
        map.put("frames", String.valueOf(frames));
        map.put("sampleTemRecord", String.valueOf(sampleTemRecord));
        data.setMap(map);
        data.setSourse(frame);
        if (callback != null) {
            TemperatureBitmapData bitmapData = new TemperatureBitmapData();
            bitmapData.setBitmap(draw(frame));
            callback.getTemperatureBimapData(bitmapData);
        }
        return data;
    }

    private void calibrate(float blackTem, CalibrationCallBack callBack) throws RemoteException {
        try {
            offset = blackTem - highest(readFrame(), null) * factor;
        } catch (IOException e) {
            if (callBack != null) {
                callBack.onFail(e.getMessage());
            }
        }
    }

    @Override
    public TemperatureData getDataAndBitmap_distance_frames(float distance, int frames, boolean needRecordTemAuto, HotImageCallback callBack) throws RemoteException {
        return measure(distance, frames, needRecordTemAuto, null, callBack);
    }

    @Override
    public TemperatureData getDataAndBitmap(boolean needRecordTemAuto, HotImageCallback callBack) throws RemoteException {
        return measure(DEFAULT_DISTANCE, 1, needRecordTemAuto, null, callBack);
    }

    @Override
    public TemperatureData getDataAndBitmapByFix(float distanceFromApp, boolean needRecordTemAuto, HotImageCallback callBack) throws RemoteException {
        return measure(distanceFromApp, 1, needRecordTemAuto, null, callBack);
    }

    @Override
    public TemperatureData getDataAndBitmap_fastMode_distance_frames(boolean isFixed, float distance_fix, int frames, boolean needRecordTemAuto, HotImageCallback callback) throws RemoteException {
        return measure(distance_fix, frames, needRecordTemAuto, null, callback);
    }

    @Override
    public TemperatureData getDataAndBitmap_fastMode_distance(boolean isFixed, float distance_fix, boolean needRecordTemAuto, HotImageCallback callback) throws RemoteException {
        return measure(distance_fix, 1, needRecordTemAuto, null, callback);
    }

    @Override
    public TemperatureData getDataAndBitmap_rect_distance_frames(Rect rect, float distanceFromApp, int frames, HotImageCallback callback) throws RemoteException {
        return measure(distanceFromApp, frames, false, rect, callback);
    }

    @Override
    public void changeSampleTemRecord(float temNoCorrect) {
        sampleTemRecord = temNoCorrect;
    }

    @Override
    public int[] getUsingModule() {
        try {
            float[][] frame = readFrame();
            return new int[]{frame[0].length, frame.length};
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean setFactor(float factor) {
        this.factor = factor;
        return true;
    }

    @Override
    public String getFactor() {
        return String.valueOf(factor);
    }

    @Override
    public void calibrationTem_DATfromGun(float blackTem, CalibrationCallBack callBack) throws RemoteException {
        calibrate(blackTem, callBack);
    }

    @Override
    public void calibrationTem_DAT(CalibrationCallBack callBack) throws RemoteException {
        calibrate(37.0f, callBack);
    }
}
