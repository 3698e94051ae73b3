/*
 * Collects BLE scans into two nested maps of samples, one keyed by service-data UUID and one by
 * advertised name, and turns them into LogProtos group arrays. addScan checks each scan against
 * the optional scanConfig and uuidConfigs filters. It then derives an int sample key from the
 * device address and the identity or payload, and passes the scan's rssi and time offset to the
 * matching sample. toBeaconProtos and toNameProtos flatten the maps into one group per UUID or
 * name. Time offsets are whole seconds counted from baseTimeSeconds.
 */
package com.alrirex.android.sdk._internal;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class BeaconCache {
    /**
     * Maps each UUID to an inner map from sample key to sample, so each inner map holds one sample
     * per distinct sample key.
     */
    public HashMap<ParcelUuid, HashMap<Integer, LogProtos.BeaconSample>> beaconSamples;
    /**
     * Maps each name to an inner map from sample key to sample, and is filled only from scans that
     * carry an identity.
     */
    public HashMap<String, HashMap<Integer, LogProtos.NamedBeaconSample>> nameSamples;
    /**
     * Origin subtracted from scan timestamps, given in seconds, while the timestamps themselves
     * are in milliseconds.
     */
    public long baseTimeSeconds;
    public long lastTime;
    /**
     * When null, both named and service-data scans are accepted; otherwise its scanNamed and
     * scanServiceData flags switch each path on or off.
     */
    public ConfigProtos.BeaconConfig scanConfig;
    /**
     * When null, any UUID with non-empty data is accepted; when set, it acts as an allow list and
     * also supplies the id bytes written by toBeaconProtos.
     */
    public HashMap<ParcelUuid, ConfigProtos.BeaconConfig.UuidFilter> uuidConfigs;
    public StorageFactory clock;

    /**
     * The clock is required and the sample maps start empty, while scanConfig, uuidConfigs and
     * baseTimeSeconds keep their defaults (null, null, 0) until assigned.
     */
    public BeaconCache(StorageFactory clock) {
        if (clock == null) {
            throw new IllegalArgumentException("clock cannot be null");
        }
        this.clock = clock;
        this.beaconSamples = new HashMap<>();
        this.nameSamples = new HashMap<>();
    }

    /**
     * Counts sample entries, not individual scans, because repeated scans with the same key extend
     * one sample. Example: two UUIDs with 3 and 1 samples plus one name with 2 samples gives 6.
     */
    public final int count() {
        int i = 0;
        for (HashMap<Integer, LogProtos.BeaconSample> ptsSet : beaconSamples.values()) {
            i += ptsSet.size();
        }
        for (HashMap<Integer, LogProtos.NamedBeaconSample> ptsSet : nameSamples.values()) {
            i += ptsSet.size();
        }
        return i;
    }

    /**
     * Builds one BeaconGroup per map entry, so the array length equals the number of UUIDs; sample
     * order within a group follows HashMap iteration and is unspecified.
     */
    public final LogProtos.BeaconGroup[] toBeaconProtos(HashMap<ParcelUuid, HashMap<Integer, LogProtos.BeaconSample>> samples) { // keyed by beacon UUID, each holding its distinct samples
        LogProtos.BeaconGroup[] result = new LogProtos.BeaconGroup[samples.size()];
        int i = 0;
        for (Map.Entry<ParcelUuid, HashMap<Integer, LogProtos.BeaconSample>> entry : samples.entrySet()) {
            result[i] = new LogProtos.BeaconGroup();
            LogProtos.BeaconGroup obj = result[i];
            ParcelUuid key = entry.getKey();
            byte[] bytes;
            // A configured filter's id wins; otherwise the UUID is written as 16 bytes, most
            // significant half first, in ByteBuffer's default big-endian order.
            if (uuidConfigs != null && uuidConfigs.containsKey(key)) {
                bytes = this.uuidConfigs.get(key).id;
            } else {
                ByteBuffer buffer = ByteBuffer.wrap(new byte[16]);
                buffer.putLong(key.getUuid()
                        .getMostSignificantBits());
                buffer.putLong(key.getUuid()
                        .getLeastSignificantBits());
                bytes = buffer.array();
            }
            obj.id = bytes;
            Map<Integer, LogProtos.BeaconSample> pointsMap = entry.getValue();
            LogProtos.BeaconSample[] pointsArray = new LogProtos.BeaconSample[pointsMap.size()];
            int j = 0;
            for (LogProtos.BeaconSample values : pointsMap.values()) {
                pointsArray[j] = values;
                j++;
            }
            result[i].samples = pointsArray;
            i++;
        }
        return result;
    }

    /**
     * Static counterpart of toBeaconProtos for named samples; the name itself is the group key, so
     * no config lookup is needed.
     */
    public static LogProtos.NamedBeaconGroup[] toNameProtos(HashMap<String, HashMap<Integer, LogProtos.NamedBeaconSample>> samples) { // keyed by name, each holding its distinct samples
        LogProtos.NamedBeaconGroup[] nameValuesProtoArray = new LogProtos.NamedBeaconGroup[samples.size()];
        int i = 0;
        for (Map.Entry<String, HashMap<Integer, LogProtos.NamedBeaconSample>> nameEntry : samples.entrySet()) {
            nameValuesProtoArray[i] = new LogProtos.NamedBeaconGroup();
            nameValuesProtoArray[i].name = nameEntry.getKey();

            Map<Integer, LogProtos.NamedBeaconSample> nameValues = nameEntry.getValue();
            LogProtos.NamedBeaconSample[] nameValuesProtoArray2 = new LogProtos.NamedBeaconSample[nameValues.size()];
            int j = 0;
            for (LogProtos.NamedBeaconSample arrayItem : nameValues.values()) {
                nameValuesProtoArray2[j] = arrayItem;
                j++;
            }
            nameValuesProtoArray[i].samples = nameValuesProtoArray2;
            i++;
        }
        return nameValuesProtoArray;
    }

    public final boolean addScan(BleScan scan) {
        boolean isValidBeacon = false;
        // An address that MacAddresses.toLong maps to -1 rejects the whole scan before any map is
        // touched.
        long bid = MacAddresses.toLong(scan.address);
        if (bid == -1) {
            return isValidBeacon;
        }
        // Signal strength is stored as a magnitude, so -70 becomes 70.
        int rssi = Math.abs(scan.rssi);
        // Example: timestamp 1,005,500 with baseTimeSeconds 1000 gives timeMs 5500 and ts 5. The
        // division truncates toward zero, and a timestamp well before the base gives a negative
        // offset.
        long timeMs = scan.timestamp - (this.baseTimeSeconds * 1000);
        long sec = timeMs / 1000;
        Long.valueOf(scan.timestamp);
        Long.valueOf(sec);
        Long.valueOf(timeMs);
        int ts = (int) sec;
        BeaconIdentity identity = scan.identity;
        // A scan with an identity is logged only by name, and its serviceData is then ignored even
        // when present.
        if (identity != null) {
            boolean validName;
            int power = Math.abs(scan.identity.power);
            HashMap<String, HashMap<Integer, LogProtos.NamedBeaconSample>> samples = this.nameSamples;
            String name = scan.identity.name;
            int signal = scan.identity.signal;
            int channel = scan.identity.channel;
            ConfigProtos.BeaconConfig conf = this.scanConfig;
            if (conf == null || conf.scanNamed) {
                validName = true;
            } else {
                validName = false;
            }
            if (validName) {
                // sample key from the beacon id and its identity values
                int sampleKey = ((((((int) (bid ^ (bid >>> 32)) + 31) * 31) + signal) * 31) + channel);
                // Example key: a folded bid of 3, signal 5 and channel 7 give ((3+31)*31+5)*31+7 =
                // 32836. Scans sharing bid, signal and channel land on the same sample.
                HashMap<Integer, LogProtos.NamedBeaconSample> sampleList = samples.get(name);
                if (sampleList == null) {
                    // A new inner map is stored by the put on the outer map below; for an existing
                    // map that put just re-stores the same object.
                    sampleList = new HashMap(1);
                }
                LogProtos.NamedBeaconSample nameSample2 = sampleList.get(sampleKey);
                if (nameSample2 == null) {
                    nameSample2 = new LogProtos.NamedBeaconSample();
                }
                // Identity fields are overwritten by the latest scan. rssi and ts are each passed
                // to Samples.append, and the returned arrays replace the stored ones.
                nameSample2.beaconId = bid;
                nameSample2.signal = signal;
                nameSample2.channel = channel;
                nameSample2.power = power;
                nameSample2.rssiValues = Samples.append(nameSample2.rssiValues, rssi);
                nameSample2.timeOffsets = Samples.append(nameSample2.timeOffsets, ts);
                sampleList.put(Integer.valueOf(sampleKey), nameSample2);
                samples.put(name, sampleList);
                isValidBeacon = true;
            }
        } else if (scan.serviceData != null) {
            // Each UUID in the service data is judged on its own, and the method returns true if
            // at least one entry is stored.
            for (Map.Entry<ParcelUuid, byte[]> beacon : scan.serviceData.entrySet()) {
                HashMap<ParcelUuid, HashMap<Integer, LogProtos.BeaconSample>> samples2 = this.beaconSamples;
                ParcelUuid uuid = beacon.getKey();
                byte[] data = beacon.getValue();
                boolean validBeacon;
                ConfigProtos.BeaconConfig conf2 = this.scanConfig;
                // Null or empty payloads are rejected before any UUID filter is consulted.
                if ((conf2 == null || conf2.scanServiceData) && data != null && data.length != 0) {
                    if (this.uuidConfigs == null) {
                        validBeacon = true;
                    } else {
                        ConfigProtos.BeaconConfig.UuidFilter beaconConfig = this.uuidConfigs.get(uuid);
                        if (beaconConfig == null) {
                            validBeacon = false;
                        } else {
                            int t = beaconConfig.filterType;
                            // filterType 1 accepts any payload, 2 accepts only a payload whose
                            // first byte is 0, and 0 or any other value rejects the UUID.
                            if (t != 0 && (t == 1 || (t == 2 && (data[0] & 255) == 0))) {
                                validBeacon = true;
                            } else {
                                validBeacon = false;
                            }
                        }
                    }
                } else {
                    validBeacon = false;
                }
                if (validBeacon) {
                    // sample key from the beacon id and the service data
                    int sampleKey = ((((int) (bid ^ (bid >>> 32)) + 31) * 31) + Arrays.hashCode(data));
                    // Example: a folded bid of 3 and a payload hash of 100 give (3+31)*31+100 =
                    // 1154. Because the key follows the payload hash, different payloads from one
                    // device usually become separate samples.
                    HashMap<Integer, LogProtos.BeaconSample> sampleList2 = samples2.get(uuid);
                    if (sampleList2 == null) {
                        sampleList2 = new HashMap(1);
                    }
                    LogProtos.BeaconSample sample2 = sampleList2.get(sampleKey);
                    if (sample2 == null) {
                        sample2 = new LogProtos.BeaconSample();
                    }
                    sample2.beaconId = bid;
                    // data is replaced by the latest payload array that produced this key.
                    sample2.data = data;
                    sample2.rssiValues = Samples.append(sample2.rssiValues, rssi);
                    sample2.timeOffsets = Samples.append(sample2.timeOffsets, ts);
                    sampleList2.put(Integer.valueOf(sampleKey), sample2);
                    samples2.put(uuid, sampleList2);
                    isValidBeacon = true;
                }
            }
        }
        return isValidBeacon;
    }
}
