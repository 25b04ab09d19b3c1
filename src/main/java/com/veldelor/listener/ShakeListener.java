/*
 * Watches the accelerometer between start and stop and compares each reading with the one before
 * it. A shake is reported when the summed change on the three axes exceeds THRESHOLD. start clears
 * the previous reading, so the first reading after it only sets a baseline.
 */
package com.veldelor.listener;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/** Calls onShake when the acceleration changes sharply between two readings. */
public class ShakeListener implements SensorEventListener {
	private static final float THRESHOLD = 15f; // m/s² change between readings
	private final SensorManager sensorManager;
	private OnShakeListener onShakeListener;
	private float lastX, lastY, lastZ;
	private boolean hasLast;

	public interface OnShakeListener {
		void onShake();
	}

	public ShakeListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	public void start() {
		hasLast = false;
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// On a device without an accelerometer nothing is registered and onShake is never called.
		if (sensor != null)
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stop() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// Sum of per-axis changes: readings (0, 0, 9.8) then (10, 0, 3) give 10 + 0 + 6.8 = 16.8,
		// above 15, so a shake.
		float change = Math.abs(x - lastX) + Math.abs(y - lastY) + Math.abs(z - lastZ);
		// Without hasLast, the first reading would be compared with the zeroed starting values and
		// could count as a shake.
		boolean shaken = hasLast && change > THRESHOLD;
		lastX = x;
		lastY = y;
		lastZ = z;
		hasLast = true;
		if (shaken && onShakeListener != null)
			onShakeListener.onShake();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
