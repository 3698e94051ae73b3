/*
 * Feeds motion, magnetic and pressure sensor reports into a ClientProcessingManager, then passes
 * every report on to the base EventProcessor. Accelerometer samples also drive periodic time
 * synchronisation of the manager. Uncalibrated magnetometer samples push bias estimates to the
 * manager at intervals, but only when the estimate changes. Fields keep state between events: the
 * last sync time, the last bias sent, a sample counter and the slowest processing time seen.
 */
package com.alrirex.android.sdk._internal;

import android.hardware.Sensor;

import com.alrirex.algorithm.ClientProcessingManager;

public final class ImuSampleProcessor extends EventProcessor {
    private long lastTimestamp;
    private long lastTimeSetMillis;
    private double biasX;
    private double biasY;
    private double biasZ;
    private int lastBiasMode;
    private long sampleCount;
    private long maxProcessingNanos;
    private ClientProcessingManager processor;
    private StorageFactory clock;

    public ImuSampleProcessor(ClientProcessingManager client, StorageFactory clock) {
        super();
        // -1 means no sync has happened yet, which forces one on the first accelerometer sample.
        this.lastTimeSetMillis = -1L;
        this.biasX = -1.0f;
        this.biasY = -1.0f;
        this.biasZ = -1.0f;
        // Accuracy is always clamped to 0..3 before the comparison, so this -1 start guarantees
        // the first bias estimate is sent.
        this.lastBiasMode = -1;
        this.processor = client;
        this.clock = clock;
    }

    @Override
    public final void processEvent(WifiScanReport report, EventChain chain) {
        int reportType = report.type.getValue();
        int type;
        // map the event type to the sample type of the processing manager
        switch (reportType) {
            case Sensor.TYPE_ACCELEROMETER:
                type = 2;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                type = 3;
                break;
            case Sensor.TYPE_GYROSCOPE:
                type = 1;
                break;
            case Sensor.TYPE_PRESSURE:
                type = 5;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:
                type = 0;
                break;
            // Unmapped types get -1 and skip all processing, but are still forwarded at the end.
            default:
                String tag = ImuLog.TAG;
                Integer.valueOf(reportType);
                type = -1;
        }
        if (type != -1) {
            SensorSample sample = (SensorSample) report.payload;
            float[] values = sample.values;
            long startNanos = System.nanoTime();
            if (report.type.getValue() == Sensor.TYPE_ACCELEROMETER) {
                long uptime = this.clock.getTime();
                // Example: after a sync at 5000, an uptime of 6200 resyncs (gap 1200 > 1000) and
                // 5800 does not; an uptime below 5000 means the clock went back and also resyncs.
                if (this.lastTimeSetMillis < 0 || uptime - this.lastTimeSetMillis > 1000
                        || uptime < this.lastTimeSetMillis) {
                    // every second we check if time needs to be
                    // synchronized again
                    // and also if we have jumped back in time
                    this.processor.setTime(
                            this.clock.getTime(),
                            sample.timestamp,
                            System.currentTimeMillis());
                    // Records the uptime read before the call, not the second getTime value passed
                    // to setTime.
                    this.lastTimeSetMillis = uptime;
                }
            }
            // Pressure readings have a single value, so only values[0] is sent and the other two
            // axes are zero.
            if (type != 5) {
                this.processor
                        .addSampleIMU(
                                type,
                                report.timestamp,
                                values[0],
                                values[1],
                                values[2]);
            } else {
                this.processor
                        .addSampleIMU(
                                type,
                                report.timestamp,
                                values[0],
                                0.0f,
                                0.0f);
            }
            if (report.type.getValue() == Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED) {
                // process user calibration only with 20% of the
                // incoming samples
                this.sampleCount++;
                // Counts only uncalibrated magnetometer samples, so samples 5, 10, 15 and so on
                // reach the bias check.
                if (this.sampleCount % 5 == 0) {
                    // Six values carry the bias after the three axes; shorter arrays skip
                    // calibration.
                    if (values.length == 6) {
                        // values[3..5] hold the bias estimate
                        float dx = values[3];
                        float dy = values[4];
                        float dz = values[5];
                        Double.valueOf(dx);
                        Double.valueOf(dy);
                        Double.valueOf(dz);
                        Integer.valueOf(sample.accuracy);
                        int accuracy = sample.accuracy;
                        switch (accuracy) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                break;
                            default:
                                // Accuracy outside 0..3 is sent as 0.
                                accuracy = 0;
                        }
                        // The float bias values widen to double when compared with the cached
                        // ones, so an unchanged estimate with the same accuracy sends nothing.
                        if (this.lastBiasMode != accuracy
                                || this.biasX != dx
                                || this.biasY != dy
                                || this.biasZ != dz) {
                            this.processor
                                    .setDeviceBias(
                                            dx,
                                            dy,
                                            dz,
                                            accuracy);
                            this.lastBiasMode = accuracy;
                            this.biasX = dx;
                            this.biasY = dy;
                            this.biasZ = dz;
                        }
                    }
                }
            }
            long nanos = System.nanoTime() - startNanos;
            // Keeps only the slowest pass through this method, timed with System.nanoTime.
            if (nanos > this.maxProcessingNanos) {
                this.maxProcessingNanos = nanos;
                if (DebugSettings.enabled) {
                    Double.valueOf(nanos / 1E06);
                }
            }
            // Updated only for mapped sensor types.
            this.lastTimestamp = report.timestamp;
        }
        super.processEvent(report, chain);
    }
}
