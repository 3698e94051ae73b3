/*
 * Starts and stops the Wi-Fi scanner, the beacon scanner and the motion sensors together, and
 * tracks the stage in a State value. start acts only from INITIALIZED or STOPPED, stop only from
 * STARTED or SAVING, and release only from STOPPED, after which the state returns to INITIALIZED.
 * The expected cycle is therefore start, stop, then either start again or release. stop also
 * clears every listener of the shared SensorStateHub, so consumers must register again after each
 * restart.
 */
package es.zaltaren.sdk.location.fusion;

import android.content.Context;

import es.zaltaren.sdk.location.fusion.config.Settings2;
import es.zaltaren.sdk.location.sources.BeaconScanner;
import es.zaltaren.sdk.location.sources.MotionSensorListener;
import es.zaltaren.sdk.location.sources.SensorSet;
import es.zaltaren.sdk.location.sources.WifiScanner;

public final class SensorsController {

	private static final String TAG = SensorsController.class.getSimpleName();

	public final WifiScanner wifi;
	public final BeaconScanner beacons;
	public final SensorSet sensors;

	public State state = State.INITIALIZED;

	public SensorsController(Context context) {
		wifi = new WifiScanner(context);
		beacons = new BeaconScanner(context);
		sensors = new SensorSet(context);
	}

	public final synchronized void start() {
		if (state.equals(State.INITIALIZED) || state.equals(State.STOPPED)) {
			beacons.start();
			wifi.start();
			// A non-null listener means sensors are still registered from an earlier start, so
			// this throws instead of registering a second listener.
			if (sensors.listener != null) {
				throw new RuntimeException("alguien no paro...antes de rearrancar...");
			}
			sensors.listener = new MotionSensorListener(sensors.hasGyroscope);
			// Sampling periods in microseconds; 3 is SensorManager.SENSOR_DELAY_NORMAL
			if (sensors.magnetometer != null) {
				// The magnetometer gets 100000 µs (10 Hz), the gyroscope 5000 µs (200 Hz) and the
				// accelerometer 60000 µs (about 16.7 Hz).
				sensors.sensorManager.registerListener(sensors.listener, sensors.magnetometer, 100000);
			}
			if (sensors.gyroscope != null) {
				sensors.sensorManager.registerListener(sensors.listener, sensors.gyroscope, 5000);
			}
			if (sensors.accelerometer != null) {
				sensors.sensorManager.registerListener(sensors.listener, sensors.accelerometer, 60000);
			}
			if (sensors.lightSensor != null) {
				sensors.sensorManager.registerListener(sensors.listener, sensors.lightSensor, 3);
			}
			state = State.STARTED;
		}
	}
	
	public final synchronized void stop() {
		if (state.equals(State.STARTED) || state.equals(State.SAVING)) {
			beacons.stop();
			wifi.stop();
			if (sensors.listener != null) {
				sensors.listener.nativeFilter.stop();
				sensors.sensorManager.unregisterListener(sensors.listener);
				// Clearing the field is what lets the next start pass its non-null check.
				sensors.listener = null;
			}
			SensorStateHub.getInstance().listeners.clear();
			state = State.STOPPED;
		}
	}
	
	public final void release() {
		if (state.equals(State.STOPPED)) {
			this.stop();
			Settings2.getInstance();
			if (beacons.available) {
				beacons.beaconManager.unbind(beacons);
			}
			if (beacons.bluetoothEnabledByUs) {
				beacons.bluetoothAdapter.disable();
			}
			// Passing null removes every pending callback and message on the handler.
			beacons.handler.removeCallbacksAndMessages(null);
			wifi.stop();
			wifi.handler.removeCallbacksAndMessages(null);
			SensorSet.reset();
			state = State.INITIALIZED;
		}
	}
	public enum State {
		INITIALIZED, STARTED, STOPPED, SAVING
	}

}
