package com.common.temperaturetest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.common.thermalimage.StandInTemperatureService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app under Robolectric, which stands in for Android, and does Android's and
 * the user's part. With the system property "frame" the service package is installed and bound to
 * the stand-in service of stubs/; without it the package is missing, as on a device without it.
 * The property "distance" is typed into the distance field when given.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    static final String SERVICE_PACKAGE = "com.telpo.temperatureservice";
    static final String SERVICE_ACTION = "com.telpo.action.temperature";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(RunApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(1);
    }

    // Installs the service package and maps the service's intent to the given binder; with none,
    // leaves the package missing and the action unbindable.
    public static void provideService(IBinder service) {
        Application application = RuntimeEnvironment.getApplication();
        if (service != null) {
            PackageInfo info = new PackageInfo();
            info.packageName = SERVICE_PACKAGE;
            shadowOf(application.getPackageManager()).installPackage(info);
            Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(SERVICE_PACKAGE, SERVICE_PACKAGE + ".TemperatureService"), service);
        } else {
            shadowOf(application).declareActionUnbindable(SERVICE_ACTION);
        }
    }

    // Runs the main looper until the tip no longer reads before, for 10 s at the most.
    public static void waitForTip(TextView tip, CharSequence before) throws InterruptedException {
        for (int i = 0; i < 200 && tip.getText().toString().equals(before.toString()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        provideService(System.getProperty("frame") != null ? new StandInTemperatureService() : null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView tip = activity.findViewById(R.id.tip);
        String before = tip.getText().toString();
        System.out.println("Tip: " + before);

        String distance = System.getProperty("distance");
        if (distance != null) {
            ((EditText) activity.findViewById(R.id.et_distance)).setText(distance);
        }
        activity.findViewById(R.id.gettempe).performClick();
        waitForTip(tip, before);
        System.out.println("Tip: " + tip.getText());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.flush();
        // MainActivity.onDestroy releases the service and ends the process.
        controller.pause().stop().destroy();
    }
}
