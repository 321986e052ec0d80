/*
 * Moves one Bitmap through a Parcel by compressing it to PNG bytes, written as an int length
 * followed by the byte array. readFromParcel reverses this by decoding the bytes back into a
 * Bitmap, so writeToParcel and readFromParcel must keep the same order. CREATOR builds instances
 * through the Parcel constructor.
 */
package com.common.thermalimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;

public class TemperatureBitmapData implements Parcelable {
    private Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public TemperatureBitmapData() {
    }

    public TemperatureBitmapData(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        //把位图bitmap的内容以PNG格式的方式写到以字节为单位的数组输出流ByteArrayOutputStream中
        if (bitmap != null) {
            // PNG is lossless, so the quality argument 0 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
            byte[] bytes = stream.toByteArray();
            //定义主体数据byte长度为int类型
            out.writeInt(bytes.length);
            //数据主体byte为byte类型
            out.writeByteArray(bytes);
        } else {
            // A null bitmap is sent as length 0 and an empty array, and that decodes back to a
            // null bitmap.
            out.writeInt(0);
            out.writeByteArray(new byte[]{});
        }
    }

    public void readFromParcel(Parcel in) {
        //先读取int 值，这个用来做byte数组初始化
        int bitmapLen = in.readInt();
        // Before allocating, this rejects a negative length and any length larger than the bytes
        // left in the parcel. For example, a length of 5000 with 100 bytes left throws.
        if (bitmapLen < 0 || bitmapLen > in.dataAvail()) {
            throw new BadParcelableException("Invalid bitmap length: " + bitmapLen);
        }
        byte[] bytes = new byte[bitmapLen];
        //读取byte数据
        in.readByteArray(bytes);
        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }


    public static final Creator<TemperatureBitmapData> CREATOR = new Creator<TemperatureBitmapData>() {
        @Override
        public TemperatureBitmapData createFromParcel(Parcel in) {
            return new TemperatureBitmapData(in);
        }

        @Override
        public TemperatureBitmapData[] newArray(int size) {
            return new TemperatureBitmapData[size];
        }
    };

}
