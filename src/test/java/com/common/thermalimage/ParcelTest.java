/*
 * Writes TemperatureData and TemperatureBitmapData into a Parcel and reads them back through their
 * CREATORs, checking that each field survives. It also hands the creators parcels with bad length
 * fields and expects BadParcelableException. roundTrip rewinds the parcel before reading, because
 * writing leaves the position at the end.
 */
package com.common.thermalimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParcelTest {

    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Without rewinding, the creator would start reading after the written data.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    private static void assertRefused(Parcel parcel, Parcelable.Creator<?> creator) {
        parcel.setDataPosition(0);
        try {
            creator.createFromParcel(parcel);
            // fail sits outside the catch. Its AssertionError is not a BadParcelableException, so
            // it propagates when a bad length is accepted.
            fail("length accepted");
        } catch (BadParcelableException expected) {
        }
    }

    @Test
    public void dataAndBitmapComeBackEqual() {
        TemperatureData data = new TemperatureData();
        data.setTemperature(37.5f);
        data.setTemperatureNoCorrect(36.9f);
        data.setCompensation_value(0.6f);
        data.setUnusualTem(true);
        data.setDistance_compensate(new float[]{45});
        Map<String, String> map = new HashMap<>();
        map.put("distance", "45.0");
        data.setMap(map);
        // A ragged frame, with rows of 3 and of 1 cells, so each row's own length must survive the
        // trip.
        data.setSourse(new float[][]{{30, 31, 32}, {36.9f}});
        TemperatureData back = roundTrip(data, TemperatureData.CREATOR);
        assertEquals(37.5f, back.getTemperature(), 0);
        assertEquals(36.9f, back.getTemperatureNoCorrect(), 0);
        assertEquals(0.6f, back.getCompensation_value(), 0);
        assertTrue(back.isUnusualTem());
        assertArrayEquals(new float[]{45}, back.getDistance_compensate(), 0);
        assertEquals(map, back.getMap());
        assertArrayEquals(data.getSourse(), back.getSourse());
        // Repeats the trip with an empty map, so the frame must still come back when the map holds
        // no entries.
        data.setMap(new HashMap<String, String>());
        assertArrayEquals(data.getSourse(), roundTrip(data, TemperatureData.CREATOR).getSourse());

        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        // One red pixel makes sameAs compare content, not just size and a blank image.
        bitmap.setPixel(1, 1, Color.RED);
        TemperatureBitmapData bitmapData = new TemperatureBitmapData();
        bitmapData.setBitmap(bitmap);
        assertTrue(roundTrip(bitmapData, TemperatureBitmapData.CREATOR).getBitmap().sameAs(bitmap));
    }

    @Test
    public void negativeOrTooLargeLengthsAreRefused() {
        // A negative length, and one far beyond the bytes the parcel holds.
        for (int length : new int[]{-1, 1000}) {
            Parcel data = Parcel.obtain();
            // Three floats and an int come ahead of the length under test, so the creator reads
            // them before it reaches that length.
            data.writeFloat(37);
            data.writeFloat(37);
            data.writeFloat(0);
            data.writeInt(0);
            data.writeInt(length);
            assertRefused(data, TemperatureData.CREATOR);
            Parcel bitmap = Parcel.obtain();
            // For the bitmap creator the length is the first value read.
            bitmap.writeInt(length);
            assertRefused(bitmap, TemperatureBitmapData.CREATOR);
        }
    }

    @Test
    public void nullBitmapComesBackNull() {
        // A TemperatureBitmapData whose bitmap was never set must come back with a null bitmap,
        // not fail.
        assertNull(roundTrip(new TemperatureBitmapData(), TemperatureBitmapData.CREATOR).getBitmap());
    }
}
