/*
 * Shows a thermal reading on demand. The distance field is read when the button is clicked, and a
 * new thread then asks the ThermalImageUtil for a temperature together with an image. The image
 * goes to the ImageView, and a normal or abnormal message goes to the tip text with the matching
 * beep. The fields are set in onCreate and then shared by the click handler, the worker thread and
 * the callbacks. onDestroy releases the util before the process ends.
 */
package com.common.temperaturetest;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.common.thermalimage.HotImageCallback;
import com.common.thermalimage.TemperatureBitmapData;
import com.common.thermalimage.TemperatureData;
import com.common.thermalimage.ThermalImageUtil;
import com.google.zxing.other.BeepManager;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    ThermalImageUtil temperatureUtil;
    TextView tiptv;
    ImageView image;
    /**
     * Two separate players, each bound to its own raw sound, so either result can sound without
     * reloading anything.
     */
    private BeepManager mnormalBeep;
    private BeepManager manormalyBeep;
    EditText et_distance;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        temperatureUtil = new ThermalImageUtil(this);
        tiptv = findViewById(R.id.tip);
        image = findViewById(R.id.image);
        mnormalBeep = new BeepManager(this, R.raw.normal);
        manormalyBeep = new BeepManager(this, R.raw.anormaly);
        et_distance = findViewById(R.id.et_distance);
        // The check runs once, at creation. It only shows a tip and leaves the button enabled.
        if(!isInstalled(MainActivity.this,"com.telpo.temperatureservice"))
        {
            showTip("not install TempatureServices.apk");
        }
    }


    /**
     * Posting through runOnUiThread lets both the worker thread and the service callbacks call
     * this method without touching views off the UI thread.
     */
    private void showTip(final String msg)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tiptv.setText(msg);
            }
        });
    }



    public void playAbnormalSound() {
        manormalyBeep.playBeepSoundAndVibrate();
    }

    public void playNormalSound() {
        mnormalBeep.playBeepSoundAndVibrate();
    }

    public void onClick(View v){
            if(v.getId() == R.id.gettempe){

                // An empty distance field falls back to 50. Any other text is parsed as a float,
                // and text that is no number, such as a lone dot, only shows a tip.
                final Float distance;
                try {
                    distance = et_distance.length() != 0 ? Float.valueOf(et_distance.getText().toString()):50;
                } catch (NumberFormatException e) {
                    showTip("Invalid distance: " + et_distance.getText());
                    return;
                }

                // Each click starts its own thread, so fast repeated clicks can run readings side
                // by side.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The call hands back its data directly. The callback carries failure text
                        // and the bitmap, and its view update is posted to the UI thread.
                        TemperatureData  temperatureData = temperatureUtil.getDataAndBitmap(distance,true, new HotImageCallback.Stub() {
                            @Override
                            public void onTemperatureFail(String info) {
                                Log.i("getDataAndBitmap", "onTemperatureFail "+info);
                                showTip("Failed to get temperature:  "+info);
                            }

                            @Override
                            public void getTemperatureBimapData(final TemperatureBitmapData temperatureBitmapData) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        image.setImageBitmap(temperatureBitmapData.getBitmap());
                                    }
                                });

                            }
                        });
                        // On a null result no sound plays and the tip stays unchanged, apart from
                        // any failure text the callback has already shown.
                        if(temperatureData != null){
                            String string;
                            if(temperatureData.isUnusualTem()){
                                string = "Temperature anormaly!";
                                playAbnormalSound();
                            }else {
                                string = "Temperature normal";
                                playNormalSound();
                            }
                            // For example, a normal reading of 36.5 shows "Temperature normal", a
                            // line break, then "Temperature: 36.5 ℃".
                            showTip(string+"\nTemperature: "+temperatureData.getTemperature()+" ℃");
                        }
                    }
                }).start();
            }
    }



    /**
     * Scans every installed package with flags 0 and matches the name ignoring case. It returns on
     * the first match, or false once the list is used up.
     */
    private boolean isInstalled(Context context, String packageName) {
        List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(0);
        for ( int i = 0; i < pinfo.size(); i++)
            if(pinfo.get(i).packageName.equalsIgnoreCase(packageName))
                return true;
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The util is released before the process exits, so its resources are freed while it is
        // still running.
        temperatureUtil.release();
        System.exit(0);
    }
}
