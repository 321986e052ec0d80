/*
 * Binds to a temperature service in another package and forwards each call to it through an AIDL
 * proxy. The constructor starts the bind. The connection callback then sets isConneted, stores the
 * binder and proxy, links the death recipient and tells the listener. On binder death the proxy is
 * dropped, and a timer calls init every 2 seconds until isConneted is true again. Every forwarding
 * method checks isConneted, reads devServ once into a local and checks that its binder is alive
 * before calling. release unlinks, unbinds and stops the timer.
 */
package com.common.thermalimage;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Client for the remote temperature service; binds to it and forwards calls over AIDL.
 */

public class ThermalImageUtil {
    /**
     * Each instance binds and unbinds through the context passed to its own constructor.
     */
    private Context mContext;
    private static final String TAG = ThermalImageUtil.class.getSimpleName();
    /**
     * Shared by every getDataAndBitmap overload to log start and end times to the millisecond.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
    /**
     * Raw binder from the last connection; devServ wraps the same object.
     */
    private IBinder mBinder;
    /**
     * Set true on connection and false on disconnect or binder death, and every forwarding method
     * checks it first.
     */
    boolean isConneted = false;
    /**
     * Stays null with the one-argument constructor, so each use checks it.
     */
    private ThermalImageListener mListener;

    /**
     * Null when no retry is running. startContinueTimer and stopContinueTimer rely on that to keep
     * at most one timer.
     */
    Timer timer;

    /**
     * Notified when the service binding succeeds or the service dies.
     */
    public interface ThermalImageListener {
        /**
         * Called from onServiceConnected, so it also runs after each successful reconnect.
         */
        void onThermalImageInitSuccess();
        /**
         * Called from binderDied before the proxy is cleared and the retry timer starts.
         */
        void onThermalDeath();
    }

    public ThermalImageUtil(Context context) {
        mContext = context;
        // Outside a binder transaction, getCallingUid gives this process's own uid, so the log
        // shows the package name for that uid. split keeps only the text before a colon, as in the
        // name:uid form used for shared user ids.
        String temp = mContext.getPackageManager().getNameForUid(Binder.getCallingUid());
        Log.i(TAG, "\u8c03\u7528\u670d\u52a1\u7684\u5e94\u7528\u5305\u540d:" + temp.split(":")[0]);
        // init sleeps, so construction blocks the calling thread for about one second.
        init();
    }

    public ThermalImageUtil(Context context, ThermalImageListener listener) {
        mContext = context;
        mListener = listener;
        String temp = mContext.getPackageManager().getNameForUid(Binder.getCallingUid());
        Log.i(TAG, "\u8c03\u7528\u670d\u52a1\u7684\u5e94\u7528\u5305\u540d:" + temp.split(":")[0]);
        init();
    }

    protected void init() {
        Log.i(TAG, "\u8fde\u63a5\u670d\u52a1");
        Intent intent = new Intent();
        // Setting the package makes the intent explicit, which bindService requires.
        intent.setAction("com.telpo.action.temperature");
        intent.setPackage("com.telpo.temperatureservice");
        // BIND_AUTO_CREATE starts the service if it is not running. The result arrives later
        // through connection, not from this call.
        mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        try {
            // Waits one second after requesting the bind; an interrupt only ends the wait early.
            Thread.sleep(1000);
        } catch (Exception e) {
        }
    }


    // Retries binding every 2 seconds until the service is connected again
    private void startContinueTimer() {
        // Only one timer is created, so a second death while retrying adds no second timer.
        if (timer == null) {
            timer = new Timer();
            // The first attempt runs after 1 second and the rest every 2 seconds, all on the
            // Timer's own thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (isConneted) {
                        // Cancelling a Timer from inside its own task is allowed and ends the
                        // retries.
                        stopContinueTimer();
                    } else {
                        Log.i(TAG, "\u5c1d\u8bd5\u91cd\u8fde");
                        // Each retry calls bindService again and sleeps one second on the timer
                        // thread.
                        init();
                    }
                }
            }, 1000, 2000);
        }
    }

    private void stopContinueTimer() {
        if (timer != null) {
            // cancel stops future runs, and the field is reset so a later death can start a new
            // timer.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Null before the first connection and after a disconnect or binder death.
     */
    private ITemperatureService devServ;

    /**
     * Final and shared by bindService and unbindService, which must receive the same object.
     */
    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName comName, IBinder iBinder) {
            Log.i(TAG, "\u8fde\u63a5\u6210\u529f onServiceConnected");
            isConneted = true;
            mBinder = iBinder;
            // asInterface wraps the remote binder in a proxy whose methods make the AIDL calls.
            devServ = ITemperatureService.Stub.asInterface(mBinder);

            try {
                // Registers mDeathRecipient so binderDied runs if the service process dies.
                // linkToDeath throws RemoteException if the binder is already dead, and that is
                // only logged.
                mBinder.linkToDeath(mDeathRecipient, 0);
                Log.d(TAG, "\u6ce8\u518c\u670d\u52a1\u6b7b\u4ea1\u4ee3\u7406");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (mListener != null) {
                // Runs after devServ is set, so the listener may call into the service straight
                // away.
                mListener.onThermalImageInitSuccess();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName comName) {
            Log.i(TAG, "\u8fde\u63a5\u65ad\u5f00 onServiceDisconnected");

            // Unlike binderDied, this starts no timer. With BIND_AUTO_CREATE the system keeps the
            // binding and calls onServiceConnected again when the service restarts.
            devServ = null;
            isConneted = false;
        }
    };

    /**
     * Handles an unexpected death of the bound service and starts reconnecting.
     */
    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            isConneted = false;
            Log.e(TAG, "\u7ed1\u5b9a\u7684service\u5f02\u5e38\u65ad\u5f00\u8fde\u63a5 enter Service binderDied ");
            if (mListener != null) {
                // The listener runs here on the binder thread, before the proxy is cleared.
                mListener.onThermalDeath();
            }
            // Reads the field once so the null check and the unlink use the same proxy.
            ITemperatureService devServ = ThermalImageUtil.this.devServ;
            if (devServ != null) {
                // On a binder that has already died, unlinkToDeath returns false instead of
                // throwing.
                devServ.asBinder().unlinkToDeath(mDeathRecipient, 0);
                ThermalImageUtil.this.devServ = null;
            }
            // Retries start only here; onServiceDisconnected does not start them.
            startContinueTimer();
        }
    };

    /**
     * Unbinds from the service and stops reconnecting.
     */
    public void release() {
        ITemperatureService devServ = this.devServ;
        if (devServ != null) {
            // Unlinks so a later death of the service starts no reconnect.
            devServ.asBinder().unlinkToDeath(mDeathRecipient, 0);
        }
        if (connection != null) {
            // unbindService does not trigger onServiceDisconnected.
            mContext.unbindService(connection);
        }
        // Ends any pending reconnect attempts.
        stopContinueTimer();
    }

    /**
     * Every getDataAndBitmap overload follows one pattern. When not connected, it reports to the
     * callback, ignores any exception the callback throws, and returns null. A missing proxy, a
     * dead binder or a RemoteException returns null without calling back. Otherwise the service's
     * result is returned as is. Each method reads devServ once, as binderDied may clear it on a
     * binder thread meanwhile.
     */
    public TemperatureData getDataAndBitmap(float distance, int frames, boolean needRecordTemAuto, HotImageCallback callBack) {
        // The start and end log lines bracket the remote call. The end line is skipped when the
        // call throws or is never made.
        Log.i(TAG, "\u5e94\u7528\u8c03\u7528getDataAndBitmap\u5f00\u59cb\u65f6\u95f4:" + sdf.format(new Date()));
        if (!isConneted) {
            Log.i(TAG, "\u672a\u8fde\u63a5\u4e0a\u670d\u52a1");
            if (callBack != null) {
                try {
                    callBack.onTemperatureFail("connect service fail,please restart your app or check the TemperatureService app is installed");
                } catch (Exception e) {
                }
            }
            return null;
        }
        ITemperatureService devServ = this.devServ;
        // The binder can die between the isConneted check and this point, so liveness is checked
        // again. A binder that dies after this check surfaces as the RemoteException below.
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                // Blocks until the service returns. callBack is passed along with the call so the
                // service can report back through it.
                TemperatureData temperatureData= devServ.getDataAndBitmap_distance_frames(distance, frames,needRecordTemAuto, callBack);
                Log.i(TAG, "\u5e94\u7528\u8c03\u7528getDataAndBitmap\u7ed3\u675f\u65f6\u95f4:" + sdf.format(new Date()));
                return temperatureData;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public TemperatureData getDataAndBitmap(boolean needRecordTemAuto, HotImageCallback callBack) {
        Log.i(TAG, "\u5e94\u7528\u8c03\u7528getDataAndBitmap\u5f00\u59cb\u65f6\u95f4:" + sdf.format(new Date()));
        if (!isConneted) {
            Log.i(TAG, "\u672a\u8fde\u63a5\u4e0a\u670d\u52a1");
            if (callBack != null) {
                try {
                    callBack.onTemperatureFail("connect service fail,please restart your app or check the TemperatureService app is installed");
                } catch (Exception e) {
                }
            }
            return null;
        }
        ITemperatureService devServ = this.devServ;
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                // No distance or frame count is sent; otherwise this overload follows the first
                // one.
                TemperatureData temperatureData= devServ.getDataAndBitmap(needRecordTemAuto, callBack);
                Log.i(TAG, "\u5e94\u7528\u8c03\u7528getDataAndBitmap\u7ed3\u675f\u65f6\u95f4:" + sdf.format(new Date()));
                return temperatureData;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public TemperatureData getDataAndBitmap(float distanceFromApp, boolean needRecordTemAuto, HotImageCallback callBack) {
        Log.i(TAG, "\u5e94\u7528\u8c03\u7528getDataAndBitmap\u5f00\u59cb\u65f6\u95f4:" + sdf.format(new Date()));
        if (!isConneted) {
            Log.i(TAG, "\u672a\u8fde\u63a5\u4e0a\u670d\u52a1");
            if (callBack != null) {
                try {
                    callBack.onTemperatureFail("connect service fail,please restart your app or check the TemperatureService app is installed");
                } catch (Exception e) {
                }
            }
            return null;
        }
        ITemperatureService devServ = this.devServ;
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                // Sends distanceFromApp with no frame count.
                TemperatureData temperatureData= devServ.getDataAndBitmapByFix(distanceFromApp, needRecordTemAuto, callBack);
                Log.i(TAG, "\u5e94\u7528\u8c03\u7528getDataAndBitmap\u7ed3\u675f\u65f6\u95f4:" + sdf.format(new Date()));
                return temperatureData;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public TemperatureData getDataAndBitmap(boolean isFixed, float distance_fix, int frames, boolean needRecordTemAuto, HotImageCallback callback) {
        Log.i(TAG, "\u5e94\u7528\u8c03\u7528getDataAndBitmap\u5f00\u59cb\u65f6\u95f4:" + sdf.format(new Date()));
        if (!isConneted) {
            Log.i(TAG, "\u672a\u8fde\u63a5\u4e0a\u670d\u52a1");
            if (callback != null) {
                try {
                    callback.onTemperatureFail("connect service fail,please restart your app or check the TemperatureService app is installed");
                } catch (Exception e) {
                }
            }
            return null;
        }
        ITemperatureService devServ = this.devServ;
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                // isFixed, distance_fix and frames go to the service's fast-mode method as given.
                TemperatureData temperatureData= devServ.getDataAndBitmap_fastMode_distance_frames(isFixed, distance_fix, frames, needRecordTemAuto, callback);
                Log.i(TAG, "\u5e94\u7528\u8c03\u7528getDataAndBitmap\u7ed3\u675f\u65f6\u95f4:" + sdf.format(new Date()));
                return temperatureData;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public TemperatureData getDataAndBitmap(boolean isFixed, float distance_fix, boolean needRecordTemAuto, HotImageCallback callback) {
        Log.i(TAG, "\u5e94\u7528\u8c03\u7528getDataAndBitmap\u5f00\u59cb\u65f6\u95f4:" + sdf.format(new Date()));
        if (!isConneted) {
            Log.i(TAG, "\u672a\u8fde\u63a5\u4e0a\u670d\u52a1");
            if (callback != null) {
                try {
                    callback.onTemperatureFail("connect service fail,please restart your app or check the TemperatureService app is installed");
                } catch (Exception e) {
                }
            }
            return null;
        }
        ITemperatureService devServ = this.devServ;
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                // Same fast-mode path as the overload above, but without a frame count.
                TemperatureData temperatureData=devServ.getDataAndBitmap_fastMode_distance(isFixed, distance_fix, needRecordTemAuto,
                        callback);
                Log.i(TAG, "\u5e94\u7528\u8c03\u7528getDataAndBitmap\u7ed3\u675f\u65f6\u95f4:" + sdf.format(new Date()));
                return  temperatureData;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public TemperatureData getDataAndBitmap(Rect rect, float distanceFromApp, int frames, HotImageCallback callback) {
        Log.i(TAG, "\u5e94\u7528\u8c03\u7528getDataAndBitmap\u5f00\u59cb\u65f6\u95f4:" + sdf.format(new Date()));
        if (!isConneted) {
            Log.i(TAG, "\u672a\u8fde\u63a5\u4e0a\u670d\u52a1");
            if (callback != null) {
                try {
                    callback.onTemperatureFail("connect service fail,please restart your app or check the TemperatureService app is installed");
                } catch (Exception e) {
                }
            }
            return null;
        }
        ITemperatureService devServ = this.devServ;
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                // The Rect is copied into the parcel, so later changes to rect do not reach the
                // service. needRecordTemAuto is not part of this overload.
                TemperatureData temperatureData = devServ.getDataAndBitmap_rect_distance_frames(rect, distanceFromApp, frames,
                        callback);
                Log.i(TAG, "\u5e94\u7528\u8c03\u7528getDataAndBitmap\u7ed3\u675f\u65f6\u95f4:" + sdf.format(new Date()));
                return temperatureData;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void changeSampleTemRecord(float temNoCorrect) {
        // This method has no callback and no return value. When not connected or the binder is
        // dead, the value is dropped with at most a log line.
        if (!isConneted) {
            Log.i(TAG, "\u672a\u8fde\u63a5\u4e0a\u670d\u52a1");
            return;
        }
        ITemperatureService devServ = this.devServ;
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                devServ.changeSampleTemRecord(temNoCorrect);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public int[] getUsingModule() {
        if (!isConneted) {
            Log.i(TAG, "\u672a\u8fde\u63a5\u4e0a\u670d\u52a1");
            return null;
        }
        ITemperatureService devServ = this.devServ;
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                // A null returned by the service here looks the same as the null returned when not
                // connected or after a RemoteException.
                return devServ.getUsingModule();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Sets the temperature compensation factor.
     *
     * @return false if the service is not connected or the call failed
     */
    public boolean setFactor(float factor) {
        if (!isConneted) {
            Log.i(TAG, "\u672a\u8fde\u63a5\u4e0a\u670d\u52a1");
            return false;
        }
        ITemperatureService devServ = this.devServ;
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                // Returns the service's own answer, so false can also come from the service
                // itself.
                return devServ.setFactor(factor);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
        return false;
    }

    /**
     * Gets the temperature compensation factor.
     *
     * @return null if the service is not connected or the call failed
     */
    public synchronized String getFactor() {

        // synchronized orders only concurrent getFactor calls on this instance; no other method
        // here takes the lock.
        if (!isConneted) {
            Log.i(TAG, "\u672a\u8fde\u63a5\u4e0a\u670d\u52a1");
            return null;
        }
        ITemperatureService devServ = this.devServ;
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                return devServ.getFactor();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
        return null;
    }

    /**
     * Results and failures arrive only through callBack. When not connected it gets onFail, but a
     * dead binder or a RemoteException sends it nothing.
     */
    public void calibrationTem_DAT(float blackTem, CalibrationCallBack callBack) {
        if (!isConneted) {
            Log.i(TAG, "\u672a\u8fde\u63a5\u4e0a\u670d\u52a1");
            if (callBack != null) {
                try {
                    callBack.onFail("connect service fail,please restart your app or check the TemperatureService app is installed");
                } catch (Exception e) {
                }
            }
            return;
        }
        ITemperatureService devServ = this.devServ;
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                devServ.calibrationTem_DATfromGun(blackTem, callBack);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as the overload above, but the service's calibrationTem_DAT is called with no
     * blackTem value.
     */
    public void calibrationTem_DAT(CalibrationCallBack callBack) {
        if (!isConneted) {
            Log.i(TAG, "\u672a\u8fde\u63a5\u4e0a\u670d\u52a1");
            if (callBack != null) {
                try {
                    callBack.onFail("connect service fail,please restart your app or check the TemperatureService app is installed");
                } catch (Exception e) {
                }
            }
            return;
        }
        ITemperatureService devServ = this.devServ;
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                devServ.calibrationTem_DAT(callBack);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
