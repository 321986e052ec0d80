package com.common.thermalimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Looper;

import com.common.temperaturetest.RunApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThermalImageUtilTest {

    /**
     * The failure text the callbacks receive when no service is bound.
     */
    private static final String NOT_CONNECTED = "connect service fail,please restart your app or check the TemperatureService app is installed";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared by the listener and both callbacks, so its order shows the order of binding, death,
     * results and failures.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private RecordingService service;

    private final ThermalImageUtil.ThermalImageListener listener = new ThermalImageUtil.ThermalImageListener() {
        @Override
        public void onThermalImageInitSuccess() {
            events.add("init");
        }

        @Override
        public void onThermalDeath() {
            events.add("death");
        }
    };

    private final HotImageCallback callback = new HotImageCallback.Stub() {
        @Override
        public void onTemperatureFail(String info) {
            events.add("fail " + info);
        }

        @Override
        public void getTemperatureBimapData(TemperatureBitmapData data) {
            events.add("bitmap " + data.getBitmap().getWidth() + "x" + data.getBitmap().getHeight());
        }
    };

    private final CalibrationCallBack calibrationCallBack = new CalibrationCallBack.Stub() {
        @Override
        public void onFail(String info) {
            events.add("calibration " + info);
        }
    };

    // Binds a ThermalImageUtil to the stand-in service over a 3 x 2 frame whose highest cell is 36.5.
    private ThermalImageUtil connect() throws Exception {
        RecordingService.useFrame(folder.getRoot(), "30,31,32\n33,36.5,34\n");
        service = new RecordingService();
        RunApp.provideService(service);
        ThermalImageUtil util = new ThermalImageUtil(RuntimeEnvironment.getApplication(), listener);
        // Lets the binding's callbacks run, so "init" is in events before connect returns.
        shadowOf(Looper.getMainLooper()).idle();
        return util;
    }

    @Test
    public void releaseUnbindsAndStopsReconnecting() throws Exception {
        ThermalImageUtil util = connect();
        util.release();
        // Unlinked, so a later death of the service starts no reconnect.
        assertNull(service.recipient);
        // Binds afresh; the service field now holds the new binder, whose recipient is used below.
        util = connect();
        // Another instance on another context, through which Android refuses to unbind util's
        // connection.
        new ThermalImageUtil(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public void unbindService(ServiceConnection conn) {
                throw new IllegalArgumentException("Service not registered");
            }
        });
        // Acts out the service dying; as the next test shows, this starts the rebind timer, which
        // release must still leave null.
        service.recipient.binderDied();
        util.release();
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertNull(util.timer);
    }

    @Test
    public void listenerHearsBindingAndDeathThenRebindStops() throws Exception {
        ThermalImageUtil util = connect();
        assertEquals(Collections.singletonList("init"), events);
        // The service dies while a call is between its check and the service.
        service.dieAfterNextCheck = true;
        // The alive check passes and then the service dies, but this call still reaches it, so
        // "bitmap 3x2" follows "death" in events.
        util.getDataAndBitmap(true, callback);
        // The death is now known, so the call returns null and the callback gets the not-connected
        // failure.
        assertNull(util.getDataAndBitmap(true, callback));
        // The timer rebinds after 1 s and, once connected, stops on its next run.
        for (int i = 0; i < 100 && util.timer != null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(util.timer);
        assertEquals(Arrays.asList("init", "death", "bitmap 3x2", "fail " + NOT_CONNECTED, "init"), events);
        // Once rebound, measurements work again.
        assertNotNull(util.getDataAndBitmap(true, callback));
    }

    @Test
    public void eachOverloadReachesItsOwnServiceMethod() throws Exception {
        ThermalImageUtil util = connect();
        assertEquals(36.5f, util.getDataAndBitmap(40, 3, true, callback).getTemperature(), 0);
        assertEquals(36.5f, util.getDataAndBitmap(true, callback).getTemperature(), 0);
        assertEquals(36.5f, util.getDataAndBitmap(45f, true, callback).getTemperature(), 0);
        assertEquals(36.5f, util.getDataAndBitmap(true, 55f, 2, true, callback).getTemperature(), 0);
        assertEquals(36.5f, util.getDataAndBitmap(true, 60f, true, callback).getTemperature(), 0);
        // Rect(0, 1, 1, 2) holds only the cell at x 0, y 1, since right and bottom are exclusive,
        // so the reading is that cell's 33.
        assertEquals(33f, util.getDataAndBitmap(new Rect(0, 1, 1, 2), 65f, 4, callback).getTemperature(), 0);
        // Each entry is the service method name with the first argument; for the two fastMode
        // overloads that argument is the boolean true.
        assertEquals(Arrays.asList("getDataAndBitmap_distance_frames 40.0", "getDataAndBitmap true",
                "getDataAndBitmapByFix 45.0", "getDataAndBitmap_fastMode_distance_frames true",
                "getDataAndBitmap_fastMode_distance true", "getDataAndBitmap_rect_distance_frames Rect(0, 1 - 1, 2)"),
                service.calls);
        // Skips the "init" at index 0; each of the six measurements delivered one picture.
        assertEquals(Collections.nCopies(6, "bitmap 3x2"), events.subList(1, events.size()));
    }

    @Test
    public void factorScalesTheNextMeasurement() throws Exception {
        ThermalImageUtil util = connect();
        assertTrue(util.setFactor(2f));
        assertEquals("2.0", util.getFactor());
        TemperatureData data = util.getDataAndBitmap(45f, true, callback);
        // 36.5 × 2 + 0 = 73, which is at or above 37.3, so the reading is flagged as unusual.
        assertEquals(73f, data.getTemperature(), 0);
        assertTrue(data.isUnusualTem());
    }

    @Test
    public void calibrationSetsTheNextMeasurement() throws Exception {
        ThermalImageUtil util = connect();
        // Goes to calibrationTem_DATfromGun, which sets the offset to 37.5 − 36.5 × 1 = 1.0, so
        // the next reading is 37.5.
        util.calibrationTem_DAT(37.5f, calibrationCallBack);
        assertEquals(37.5f, util.getDataAndBitmap(45f, true, callback).getTemperature(), 0.001);
        util.calibrationTem_DAT(calibrationCallBack);
        // The overload without a temperature calibrates to 37.0, so the offset becomes 0.5 and the
        // reading 37.0.
        assertEquals(37f, util.getDataAndBitmap(45f, true, callback).getTemperature(), 0.001);
        assertEquals("calibrationTem_DATfromGun 37.5", service.calls.get(0));
        // Only the prefix is checked, because the recorded argument is the callback object's
        // string.
        assertTrue(service.calls.get(2).startsWith("calibrationTem_DAT "));
    }

    @Test
    public void sampleRecordAndModule() throws Exception {
        ThermalImageUtil util = connect();
        util.changeSampleTemRecord(35.5f);
        // needRecordTemAuto is false, so this measurement keeps 35.5 rather than overwriting it
        // with 36.5.
        assertEquals("35.5", util.getDataAndBitmap(45f, false, callback).getMap().get("sampleTemRecord"));
        // The module is answered as the first row's cell count and then the row count.
        assertArrayEquals(new int[]{3, 2}, util.getUsingModule());
    }

    @Test
    public void notConnectedAnswers() {
        RunApp.provideService(null);
        // Built without a listener, so events holds only callback failures.
        ThermalImageUtil util = new ThermalImageUtil(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(util.getDataAndBitmap(40, 3, true, callback));
        assertNull(util.getDataAndBitmap(true, callback));
        assertNull(util.getDataAndBitmap(45f, true, callback));
        assertNull(util.getDataAndBitmap(true, 55f, 2, true, callback));
        assertNull(util.getDataAndBitmap(true, 60f, true, callback));
        assertNull(util.getDataAndBitmap(new Rect(0, 0, 1, 1), 65f, 4, callback));
        util.calibrationTem_DAT(37.5f, calibrationCallBack);
        util.calibrationTem_DAT(calibrationCallBack);
        util.changeSampleTemRecord(35.5f);
        assertFalse(util.setFactor(2f));
        assertNull(util.getFactor());
        assertNull(util.getUsingModule());
        // Six failures, one from each measurement overload, then two from the calibrations; the
        // remaining calls add nothing to events.
        List<String> expected = new ArrayList<>(Collections.nCopies(6, "fail " + NOT_CONNECTED));
        expected.addAll(Collections.nCopies(2, "calibration " + NOT_CONNECTED));
        assertEquals(expected, events);
    }
}
