/*
 * Shared base for sensor-driven motion providers: subclasses register sensor listeners and push
 * readings through handleMotion and handleGaitMotion to the delegate, which also receives
 * permission errors. Subclasses store the latest gravity and magnetic readings here for
 * inEarthSystem to use. Debug toasts and tones appear only when the config reports debugging, and
 * the tone generator exists only between onCreate and onDestroy.
 */
package com.zalraria.motion;

import android.content.Context;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.opengl.Matrix;
import android.widget.Toast;

import com.zalraria.motion.data.BackgroundGaitMotion;
import com.zalraria.motion.data.BackgroundMotion;
import com.zalraria.react.PluginException;
import com.zalraria.worker.AbstractProvider;
import com.zalraria.worker.BackgroundFacade;
import com.marianhello.logging.LoggerManager;

import org.slf4j.Logger;

public abstract class AbstractMotionProvider extends AbstractProvider implements MotionProvider {

    /**
     * Latest gravity and magnetic readings, written by subclasses. They stay null until the first
     * event of each kind, so callers check both before calling inEarthSystem.
     */
    protected float[] gravityValues = null;
    protected float[] magneticValues = null;
    protected MotionProviderDelegate mDelegate;
    protected Integer PROVIDER_ID;
    protected Logger logger;
    protected ToneGenerator toneGenerator;

    protected AbstractMotionProvider(Context context) {
        super(context);
        logger = LoggerManager.getLogger(this.getClass());
        logger.info("Creating {}",  this.getClass().getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
    }

    @Override
    public void onDestroy() {
        toneGenerator.release();
        toneGenerator = null;
        super.onDestroy();
    }

    /**
     * Subclasses fetch system services through the delegate in onCreate, so this must be called
     * first.
     */
    public void setDelegate(MotionProviderDelegate delegate) {
        mDelegate = delegate;
    }

    protected void handleMotion (BackgroundMotion motion) {
        mDelegate.onMotion(motion);
    }

    protected void handleGaitMotion (BackgroundGaitMotion motion) {
        mDelegate.onGaitMotion(motion);
    }

    protected void handleSecurityException (SecurityException e) {
        // Permission failures are wrapped with the permission-denied code, and with no delegate
        // set the error is dropped.
        PluginException err = new PluginException(e.getMessage(), BackgroundFacade.ERROR_PERMISSION_DENIED);
        if (mDelegate != null) {
            mDelegate.onError(err);
        }
    }


    protected void showDebugToast(String text) {
        if (mConfig.isDebugging()) {
            Toast toast = Toast.makeText(mContext, text, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    protected void playDebugTone(int toneType) {
        if (toneGenerator != null && mConfig.isDebugging()) {
            toneGenerator.startTone(toneType, 1000);
        }
    }

    /**
     * Treats the reading as a direction (w = 0) and returns it in earth axes (X east, Y north, Z
     * up) in the first three entries of a 16-element array. getRotationMatrix fills R row-major
     * while Matrix reads arrays column-major, so the array holds R transposed, and inverting it
     * applies R itself.
     */
    protected float[] inEarthSystem(float[] values) {
        float[] valVector = {values[0], values[1], values[2], 0};

        float[] rotationMatrix = new float[16];
        float[] inclinationMatrix = new float[16];

        SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravityValues, magneticValues);

        float[] invertedMatrix = new float[16];
        Matrix.invertM(invertedMatrix, 0, rotationMatrix, 0);

        float[] result = new float[16];
        Matrix.multiplyMV(result, 0, invertedMatrix, 0, valVector, 0);

        return result;
    }

}
