/*
 * Turns an SDK location request, plus the host app's name and version, into the
 * Messages.LocationRequest protobuf. Its single static method reads the request's on/off options
 * into tagged Feature entries and its timings into typed Interval entries. It then maps the indoor
 * provider and attaches app and device details, the outdoor SNR threshold, the beacon UUID filters
 * and the battery and displacement settings before building the message. Nothing is stored between
 * calls, so each call depends only on its arguments and the device build.
 */
package es.zaltaren.sdk.location.message;

import android.os.Build;

import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.model.location.BeaconFilter;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.proto.IdentifierMessage;
import es.zaltaren.sdk.v1.proto.PositioningMode;
import es.zaltaren.sdk.v1.proto.PropertiesMessage;

public final class LocationRequestMapper {

    public static Messages.LocationRequest toMessage(LocationRequest request, String appName, String appVersion) {
        Messages.LocationRequest.Builder locationRequestMsgBuilder = Messages.LocationRequest.newBuilder();
        // Each feature is a separate repeated entry tagged by its enum, so the receiver identifies
        // a feature by its tag, not by its position.
        locationRequestMsgBuilder.addFeatures(Messages.Feature.newBuilder().setFeature(Messages.Feature.Features.BLE).setActive(request.useBle()));
        locationRequestMsgBuilder.addFeatures(Messages.Feature.newBuilder().setFeature(Messages.Feature.Features.WIFI).setActive(request.useWifi()));
        locationRequestMsgBuilder.addFeatures(Messages.Feature.newBuilder().setFeature(Messages.Feature.Features.GLOBAL_LOCATION).setActive(request.useGlobalLocation()));
        locationRequestMsgBuilder.addFeatures(Messages.Feature.newBuilder().setFeature(
            Messages.Feature.Features.OUTDOOR_CONTINUOS_MODE).setActive(request.getOutdoorLocationOptions().useContinuousMode()));
        // The flag is inverted from the motion mode: BY_FOOT sends false, and every other mode
        // sends true.
        locationRequestMsgBuilder.addFeatures(Messages.Feature.newBuilder().setFeature(
            Messages.Feature.Features.MOTIONMODE).setActive(request.getMotionMode() != LocationRequest.MotionMode.BY_FOOT));
        locationRequestMsgBuilder.addFeatures(Messages.Feature.newBuilder().setFeature(
            Messages.Feature.Features.DEAD_RECKONING).setActive(request.useDeadReckoning()));
        locationRequestMsgBuilder.addFeatures(Messages.Feature.newBuilder().setFeature(
            Messages.Feature.Features.FOREGROUND_SERVICE).setActive(request.useForegroundService()));
        // Interval values are passed through unchanged from the request getters, without any unit
        // conversion here.
        locationRequestMsgBuilder.addIntervals(Messages.Interval.newBuilder().setType(
            Messages.Interval.IntervalType.LOCATION_UPDATE).setInterval(request.getInterval()));
        locationRequestMsgBuilder.addIntervals(Messages.Interval.newBuilder().setType(
            Messages.Interval.IntervalType.OUTDOOR_BURST).setInterval(request.getOutdoorLocationOptions().getBurstInterval()));
        locationRequestMsgBuilder.addIntervals(Messages.Interval.newBuilder().setType(
            Messages.Interval.IntervalType.REALTIME_UPLOAD).setInterval(request.getRealtimeUpdateInterval().getInterval()));
        PositioningMode providerProto;
        // The SDK provider enum and the proto PositioningMode are separate types, so each case
        // copies the matching constant across.
        switch (request.getIndoorProvider()) {
            case HYBRID:
                providerProto = PositioningMode.HYBRID;
                break;
            case CLOUD:
                providerProto = PositioningMode.CLOUD;
                break;
            case INPHONE:
                providerProto = PositioningMode.INPHONE;
                break;
            // Any provider value not listed above is sent as UNKNOWN rather than failing.
            default:
                providerProto = PositioningMode.UNKNOWN;
                break;
        }
        locationRequestMsgBuilder.setProvider(providerProto);
        locationRequestMsgBuilder.setBuildingIdentifier(request.getBuildingIdentifier());
        // The description combines the Android release string with the numeric API level, for
        // example "Android " + release + " API " + SDK_INT.
        locationRequestMsgBuilder.setDeviceConsumer(PropertiesMessage.newBuilder()
                .setName(appName)
                .setCode(appVersion)
                .setDescription("Android " + Build.VERSION.RELEASE + " API " + Build.VERSION.SDK_INT)
                .setSdkVersion("Android 2.9.0 (build 20170918_133938)")
        );
        // The cast to int drops the fractional part of the threshold, so an average SNR of 12.7 is
        // sent as 12.
        locationRequestMsgBuilder.setOutdoorParams(
            Messages.OutdoorParams.newBuilder()
                    .setMinSnrToUseSatellite((int) request.getOutdoorLocationOptions().getAverageSnrThreshold())
        );
        // Each beacon filter adds one IdentifierMessage carrying only its UUID, so an empty filter
        // list adds no entries.
        for(BeaconFilter beaconFilter : request.getBeaconFilters()) {
            locationRequestMsgBuilder.addBeaconFilters(
                    IdentifierMessage.newBuilder()
                    .setIdentifier(beaconFilter.getUuid())
                    .build()
            );
        }
        locationRequestMsgBuilder.setBatterySaver(request.useBatterySaver());
        locationRequestMsgBuilder.setSmallDisplacementUpdate(request.getSmallestDisplacement());

        return locationRequestMsgBuilder.build();
    }
}
