/*
 * Drives MainActivity under Robolectric, either with no temperature service or with a
 * RecordingService that reads a CSV frame written into a temporary folder. It checks the tip text,
 * the shown picture, the sound that was loaded and the vibration. Before each test a
 * MediaInfoProvider is installed that records every data source the shadow media player resolves.
 * open() hands the service, or null, to RunApp.provideService before building the activity, then
 * idles the main looper so posted work has run. measure() types a distance, clicks the button and
 * waits for the tip to change.
 */
package com.common.temperaturetest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.thermalimage.RecordingService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by the provider below in the order sources are resolved, so comparing it to a
     * one-element list also proves that only one sound was loaded.
     */
    private final List<DataSource> sounds = new CopyOnWriteArrayList<>();

    @Before
    public void recordSounds() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                sounds.add(dataSource);
                // Every source is reported as a 100 ms clip with no preparation delay, so creating
                // a player for it succeeds at once.
                return new ShadowMediaPlayer.MediaInfo(100, 0);
            }
        });
    }

    private MainActivity open(RecordingService service) {
        RunApp.provideService(service);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what the setup posted to the main looper, so the assertions see the state after
        // binding.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // Types the distance, presses the button and answers the tip once the measurement is shown.
    private String measure(MainActivity activity, String distance) throws InterruptedException {
        TextView tip = activity.findViewById(R.id.tip);
        // Kept so the wait can tell when the tip has changed; if the new text equals the old one,
        // the wait runs its full 10 s.
        String before = tip.getText().toString();
        ((EditText) activity.findViewById(R.id.et_distance)).setText(distance);
        activity.findViewById(R.id.gettempe).performClick();
        RunApp.waitForTip(tip, before);
        return tip.getText().toString();
    }

    private static List<DataSource> sound(int rawId) {
        // The source expected for a raw resource: an android.resource URI built from the package
        // name and the numeric resource id.
        return Collections.singletonList(DataSource.toDataSource(
                "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + rawId));
    }

    @Test
    public void missingServiceIsToldOnOpenAndOnMeasure() throws Exception {
        MainActivity activity = open(null);
        // With no service package the tip reports the missing package as soon as the activity
        // opens, and a measurement then fails with the not-connected message.
        assertEquals("not install TempatureServices.apk", ((TextView) activity.findViewById(R.id.tip)).getText().toString());
        assertEquals("Failed to get temperature:  connect service fail,please restart your app or check the TemperatureService app is installed",
                measure(activity, ""));
    }

    @Test
    public void measureShowsTemperatureAndPictureAndBeeps() throws Exception {
        RecordingService.useFrame(folder.getRoot(), "30,31,32\n33,36.5,34\n");
        RecordingService service = new RecordingService();
        MainActivity activity = open(service);
        assertEquals("", ((TextView) activity.findViewById(R.id.tip)).getText().toString());
        assertEquals("Temperature normal\nTemperature: 36.5 ℃", measure(activity, "45"));
        assertEquals(Collections.singletonList("getDataAndBitmapByFix 45.0"), service.calls);
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image)).getDrawable()).getBitmap();
        assertEquals(3, shown.getWidth());
        assertEquals(2, shown.getHeight());
        assertEquals(sound(R.raw.normal), sounds);
        // 200 ms is the vibration length that BeepManager uses.
        assertEquals(200, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void abnormalTemperatureAtTheDefaultDistance() throws Exception {
        RecordingService.useFrame(folder.getRoot(), "30,38\n");
        RecordingService service = new RecordingService();
        MainActivity activity = open(service);
        // "." doesn't parse as a distance, so the tip reports it and no service call is made; only
        // one call is recorded below.
        assertEquals("Invalid distance: .", measure(activity, "."));
        // An empty field falls back to 50.0, and 38 is at or above 37.3, so the abnormal sound
        // plays.
        assertEquals("Temperature anormaly!\nTemperature: 38.0 ℃", measure(activity, ""));
        assertEquals(Collections.singletonList("getDataAndBitmapByFix 50.0"), service.calls);
        assertEquals(sound(R.raw.anormaly), sounds);
    }

    @Test
    public void serviceFailureReachesTheTip() throws Exception {
        RecordingService.useFrame(folder.getRoot(), "");
        assertEquals("Failed to get temperature:  empty frame " + System.getProperty("frame"),
                measure(open(new RecordingService()), ""));
    }
}
