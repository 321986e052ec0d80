/*
 * Holds one temperature reading and carries it through a Parcel: corrected and uncorrected values,
 * a compensation value, an unusual flag, a float array, a string map and a grid of float rows.
 * writeToParcel and readFromParcel must keep the same field order: three floats, the flag as an
 * int, the array length and the array, the map, then the row count and each row with its length.
 * Before allocating, reading checks each length against the bytes left through checkLength.
 */
package com.common.thermalimage;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class TemperatureData implements Parcelable {
    private static final String TAG = TemperatureData.class.getSimpleName();

    private float temperature;
    private float temperatureNoCorrect;
    private float compensation_value;
    private boolean unusualTem;
    private float[] distance_compensate;
    private Map<String, String> map;
    private float[][] sourse;

    public TemperatureData() {
    }

    public TemperatureData(Parcel in) {
        readFromParcel(in);
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public float getTemperatureNoCorrect() {
        return temperatureNoCorrect;
    }

    public void setTemperatureNoCorrect(float temperatureNoCorrect) {
        this.temperatureNoCorrect = temperatureNoCorrect;
    }

    public float getCompensation_value() {
        return compensation_value;
    }

    public void setCompensation_value(float compensation_value) {
        this.compensation_value = compensation_value;
    }

    public boolean isUnusualTem() {
        return unusualTem;
    }

    public void setUnusualTem(boolean unusualTem) {
        this.unusualTem = unusualTem;
    }

    public float[] getDistance_compensate() {
        return distance_compensate;
    }

    public void setDistance_compensate(float[] distance_compensate) {
        this.distance_compensate = distance_compensate;
    }

    public Map<String, String> getMap() {
        return map;
    }

    public void setMap(Map<String, String> map) {
        this.map = map;
    }

    public float[][] getSourse() {
        return sourse;
    }

    public void setSourse(float[][] sourse) {
        this.sourse = sourse;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(temperature);
        dest.writeFloat(temperatureNoCorrect);
        dest.writeFloat(compensation_value);
        dest.writeInt(isUnusualTem() ? 1 : 0);
        // distance_compensate must be non-null here, because its length is read directly. The
        // count goes before the array's own length prefix that writeFloatArray adds.
        dest.writeInt(distance_compensate.length);
        dest.writeFloatArray(distance_compensate);
        // Always written, as the reader always reads a map. A null map reads back empty.
        dest.writeMap(this.map);
        // A null or empty grid writes nothing at all, not even a count of 0.
        if (this.sourse != null && this.sourse.length > 0) {
            Log.i(TAG, "writeInt sourse.length=" + sourse.length);
            dest.writeInt(sourse.length);
            for (int i = 0; i < sourse.length; i++) {
                // Each row carries its own length, so rows may differ in size.
                dest.writeInt(sourse[i].length);
                dest.writeFloatArray(sourse[i]);
            }
        }
    }

    public void readFromParcel(Parcel in) {
        temperature = in.readFloat();
        temperatureNoCorrect = in.readFloat();
        compensation_value = in.readFloat();
        // Any nonzero int reads as true, which matches the 1 or 0 the writer sends.
        unusualTem = in.readInt() != 0;
        int distance_compensate_len = in.readInt();
        // This check sits outside the try, so a bad length here throws to the caller instead of
        // being logged.
        checkLength(in, distance_compensate_len, Float.BYTES);
        float[] distance_compensate_array = new float[distance_compensate_len];
        in.readFloatArray(distance_compensate_array);
        distance_compensate = distance_compensate_array;
        try {
            // A fresh map is used on each read, so entries from an earlier read are not merged in.
            Map<String, String> nmap = new HashMap<>();
            in.readMap(nmap, TemperatureData.class.getClassLoader());
            map = nmap;
            int sourseTempLen = in.readInt();
            Log.i(TAG, "readInt sourseTempLen=" + sourseTempLen);
            // Each row needs at least its 4-byte length, so 3 rows need at least 12 bytes left.
            // Float.BYTES serves as that per-row bound.
            checkLength(in, sourseTempLen, Float.BYTES);
            float sourceTemp[][]=new float[sourseTempLen][];
            for (int i = 0; i < sourseTempLen; i++) {
                int size = in.readInt();
                checkLength(in, size, Float.BYTES);
                float[] sourse2 = new float[size];
                in.readFloatArray(sourse2);
                sourceTemp[i]=sourse2;
            }
            // The grid is assigned only after every row is read, so a failure partway keeps the
            // previous grid. The map may already have been replaced by then.
            sourse=sourceTemp;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The product is taken as a long so it cannot overflow. For example, 600000000 floats need
     * 2400000000 bytes, which as an int would wrap to a negative number and pass the check.
     */
    private static void checkLength(Parcel in, int len, int elementSize) {
        if (len < 0 || (long) len * elementSize > in.dataAvail()) {
            throw new BadParcelableException("Invalid array length: " + len);
        }
    }

    public static final Creator<TemperatureData> CREATOR = new Creator<TemperatureData>() {
        @Override
        public TemperatureData createFromParcel(Parcel in) {
            return new TemperatureData(in);
        }

        @Override
        public TemperatureData[] newArray(int size) {
            return new TemperatureData[size];
        }
    };

}
