package com.common.thermalimage;

import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: the stand-in service of stubs/ behind a binder that records the calls made on it
 * and keeps the death recipient that ThermalImageUtil links, so that a test can call it as Android
 * does when the service dies.
 */
public class RecordingService extends Binder {
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public IBinder.DeathRecipient recipient;

    public RecordingService() {
        final StandInTemperatureService service = new StandInTemperatureService();
        attachInterface((ITemperatureService) Proxy.newProxyInstance(ITemperatureService.class.getClassLoader(),
                new Class<?>[]{ITemperatureService.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("asBinder")) {
                            return RecordingService.this;
                        }
                        calls.add(method.getName() + (args == null ? "" : " " + args[0]));
                        return method.invoke(service, args);
                    }
                }), ITemperatureService.class.getName());
    }

    // When set, the service dies right after the next check that it is alive.
    public boolean dieAfterNextCheck;

    @Override
    public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
        this.recipient = recipient;
    }

    @Override
    public boolean unlinkToDeath(IBinder.DeathRecipient recipient, int flags) {
        this.recipient = null;
        return true;
    }

    @Override
    public boolean isBinderAlive() {
        if (dieAfterNextCheck) {
            dieAfterNextCheck = false;
            recipient.binderDied();
        }
        return true;
    }

    // Writes the frame into a file in dir and points the stand-in at it.
    public static void useFrame(File dir, String csv) throws IOException {
        File frame = new File(dir, "frame.csv");
        try (FileWriter writer = new FileWriter(frame)) {
            writer.write(csv);
        }
        System.setProperty("frame", frame.getPath());
    }
}
