package es.zaltaren.sdk.location;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.model.location.BeaconFilter;
import es.zaltaren.sdk.utils.support.ListUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines the parameters for location updates.
 *
 * @see #buildingIdentifier
 * @see #interval
 * @see #useBle
 * @see #useWifi
 * @see #useForegroundService
 * @see #foregroundServiceNotification
 */
public class LocationRequest implements Parcelable {

    private final static String TAG = LocationRequest.class.getSimpleName();

    public enum IndoorProvider {
        HYBRID,
        CLOUD,
        INPHONE

    }

    public enum RealtimeUpdateInterval {
        /**
         * Values are in milliseconds: FAST is 5 s, NORMAL 15 s and SLOW 25 s.
         */
        FAST(5000),
        NORMAL(15000),
        SLOW(25000);

        private final int interval;

        RealtimeUpdateInterval(int intervalInMillis) {
            this.interval = intervalInMillis;
        }

        public final int getInterval() {
            return this.interval;
        }
    }

    public enum MotionMode {
        BY_FOOT,
        BY_CAR
    }

    /**
     * Default motion mode: "BY_FOOT".
     */
    public static final MotionMode DEFAULT_MOTION_MODE = MotionMode.BY_FOOT;

    public static final IndoorProvider DEFAULT_INDOOR_PROVIDER = IndoorProvider.HYBRID;

    public static final RealtimeUpdateInterval DEFAULT_REALTIME_UPDATE_INTERVAL = RealtimeUpdateInterval.FAST;

    /**
     * The desired interval for location updates, in milliseconds.
     */
    public static final int DEFAULT_INTERVAL = 1000; // 1 second

    public static final float DEFAULT_SMALLEST_DISPLACEMENT = 0;

    /**
     * "-1" is the sentinel for global locations. The builder leaves it in place when given null or
     * an empty string.
     */
    private String buildingIdentifier = "-1"; // by default, it provides global locations
    private int interval = DEFAULT_INTERVAL;
    private IndoorProvider indoorProvider = DEFAULT_INDOOR_PROVIDER;
    private boolean useBle = true;
    private boolean useWifi = true;
    private MotionMode motionMode = DEFAULT_MOTION_MODE;
    private boolean useDeadReckoning = false;
    private boolean useForegroundService = false;
    private float smallestDisplacement = DEFAULT_SMALLEST_DISPLACEMENT;
    private RealtimeUpdateInterval realtimeUpdateInterval = DEFAULT_REALTIME_UPDATE_INTERVAL;
    private Notification foregroundServiceNotification = null;
    /**
     * Each request gets its own default outdoor options, so this field is never null after
     * building through the Builder.
     */
    private OutdoorLocationOptions outdoorLocationOptions = new OutdoorLocationOptions.Builder().build();
    /**
     * Set by both constructors. From the Builder it comes from ListUtils.copyOf; from a Parcel it
     * is always a new ArrayList.
     */
    private List<BeaconFilter> beaconFilters;
    private boolean useBatterySaver = false;

    /**
     * @see OutdoorLocationOptions.Builder
     * @see OutdoorLocationOptions.Builder#build()
     */
    public OutdoorLocationOptions getOutdoorLocationOptions() {
        return outdoorLocationOptions;
    }

    /**
     * Used in <code>locationRequest.build()</code> If the builder does not set it the default value for <code>DEFAULT_SMALLEST_DISPLACEMENT</code> is used.
     *
     * @see Builder#smallestDisplacement(float)
     */
    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }

    /**
     * @return {@link RealtimeUpdateInterval} that defines the frequency of position updates.
     */
    public RealtimeUpdateInterval getRealtimeUpdateInterval() {
        return realtimeUpdateInterval;
    }

    /**
     * Used in <code>locationRequest.build()</code> If the builder does not set it, <code>false</code> is used.
     *
     * @see Builder#useBatterySaver(Boolean)
     */
    public boolean useBatterySaver() {
        return useBatterySaver;
    }

    /**
     * Used in <code>locationRequest.build()</code>
     * Building identifier.
     */
    public String getBuildingIdentifier() {
        return buildingIdentifier;
    }

    /**
     * Used in <code>locationRequest.build()</code>
     * The desired interval for location updates. See {@code Builder.interval(int)} for more details.
     */
    public int getInterval() {
        return interval;
    }

    /**
     * Used in <code>locationRequest.build()</code>
     * Defines the source of indoor position calculation. @see Builder#indoorProvider(IndoorProvider)
     */
    public IndoorProvider getIndoorProvider() {
        return indoorProvider;
    }

    /**
     * Used in <code>locationRequest.build()</code>
     * Indicates that you want to use BLE radio for indoor positioning.
     */
    public boolean useBle() {
        return useBle;
    }

    /**
     * Used in <code>locationRequest.build()</code>
     * Indicates that you want to use WiFi radio for indoor positioning.
     */
    public boolean useWifi() {
        return useWifi;
    }

    /**
     * Used in <code>locationRequest.build()</code>
     * Indicates the motion mode used when calculating positions.
     *
     * @see MotionMode
     */
    public MotionMode getMotionMode() {
        return motionMode;
    }

    /**
     * Used in <code>locationRequest.build()</code>
     * Indicates you want the position calculations to be backed by the devices DeadReckoning positioning algorithm.
     */
    public boolean useDeadReckoning() {
        return this.useDeadReckoning;
    }

    /**
     * Used in <code>locationRequest.build()</code>
     * Indicates you want the location service to be launched in the foreground rather than in the background.
     */
    public boolean useForegroundService() {
        return useForegroundService;
    }

    /**
     * Used in <code>locationRequest.build()</code>
     * Supplies a custom notification to be used in your location service when running in the foreground.
     *
     * @see #useForegroundService
     */
    public Notification getForegroundServiceNotification() {
        return foregroundServiceNotification;
    }

    /**
     * Used in <code>locationRequest.build()</code>
     * Criteria used to filter scanned beacons.
     *
     * @see BeaconFilter
     */
    public List<BeaconFilter> getBeaconFilters() {
        return beaconFilters;
    }

    /**
     * Indicates whether global location updates are requested.
     *
     * @return <code>true</code> if the building identifier is "-1".
     */
    public boolean useGlobalLocation() {
        // Calling equals on the literal means a null identifier, which a Parcel can produce,
        // returns false instead of throwing.
        return "-1".equals(getBuildingIdentifier());
    }

    /**
     * The Builder keeps every option as a nullable wrapper, and null means "not set". Each block
     * below overwrites a field default only when the builder value is non-null and, where checked,
     * in range.
     */
    private LocationRequest(Builder builder) {
        String buildingIdentifier = builder.buildingIdentifier;
        // Both null and "" keep the global sentinel "-1".
        if (buildingIdentifier != null && !buildingIdentifier.isEmpty()) {
            this.buildingIdentifier = buildingIdentifier;
        }

        Integer interval = builder.interval;
        if (interval != null) {
            // Values below 1000 ms keep the current value of 1000. For example, interval(500)
            // builds a request with interval 1000, while interval(2000) builds one with 2000.
            if (interval < 1000) {
                new StringBuilder().append("setInterval: interval is less than 1s, using ").append(this.interval);
            } else {
                this.interval = interval;
            }
        }

        IndoorProvider indoorProvider = builder.indoorProvider;
        if (indoorProvider != null) {
            this.indoorProvider = indoorProvider;
        }

        Boolean useBle = builder.useBle;
        if (useBle != null) {
            this.useBle = useBle;
        }

        Boolean useWifi = builder.useWifi;
        if (useWifi != null) {
            this.useWifi = useWifi;
        }

        MotionMode motionMode = builder.motionMode;
        if (motionMode != null) {
            this.motionMode = motionMode;
        }

        Boolean useForegroundService = builder.useForegroundService;
        if (useForegroundService != null) {
            this.useForegroundService = useForegroundService;
        }

        Boolean useDeadReckoning = builder.useDeadReckoning;
        if (useDeadReckoning != null) {
            this.useDeadReckoning = useDeadReckoning;
        }

        Notification foregroundServiceNotification = builder.foregroundServiceNotification;
        if (foregroundServiceNotification != null) {
            this.foregroundServiceNotification = foregroundServiceNotification;
        }

        OutdoorLocationOptions outdoorLocationOptions = builder.outdoorLocationOptions;
        if (outdoorLocationOptions != null) {
            this.outdoorLocationOptions = outdoorLocationOptions;
        }

        // The request takes its list from ListUtils rather than holding the builder's own list.
        this.beaconFilters = ListUtils.copyOf(builder.beaconFilters);

        Boolean useBatterySaver = builder.useBatterySaver;
        if (useBatterySaver != null) {
            this.useBatterySaver = useBatterySaver;
        }

        Float smallestDisplacement = builder.smallestDisplacement;
        if (smallestDisplacement != null) {
            // A negative displacement keeps the default of 0 m. Exactly 0 is accepted.
            if (smallestDisplacement < 0) {
                new StringBuilder().append("setSmallestDisplacement: smallestDisplacement is less than 0m, using ").append(this.smallestDisplacement);
            } else {
                this.smallestDisplacement = smallestDisplacement;
            }
        }

        // Routed through the setter so that a null builder value keeps FAST.
        setRealtimeUpdateInterval(builder.realtimeUpdateInterval);
    }

    /**
     * This is the only mutator on a built request, and null is ignored. Changing this value after
     * the request is used as a hash key changes its equals and hashCode.
     */
    public void setRealtimeUpdateInterval(RealtimeUpdateInterval realtimeUpdateInterval) {
        if (realtimeUpdateInterval == null) {
            return;
        }
        this.realtimeUpdateInterval = realtimeUpdateInterval;
    }

    /**
     * All fields start as null, so build() can tell unset options apart from explicit ones. An
     * explicit useBle(true) and an unset useBle give the same result.
     */
    public static final class Builder {
        private String buildingIdentifier;
        private Integer interval;
        private IndoorProvider indoorProvider;
        private Boolean useBle;
        private Boolean useWifi;
        private MotionMode motionMode;
        private Boolean useDeadReckoning;
        private Boolean useForegroundService;
        private Notification foregroundServiceNotification;
        private List<BeaconFilter> beaconFilters;
        private OutdoorLocationOptions outdoorLocationOptions;
        private Boolean useBatterySaver;
        private Float smallestDisplacement;
        private RealtimeUpdateInterval realtimeUpdateInterval;

        /**
         * The list must exist before addBeaconFilter or addBeaconFilters append to it.
         */
        public Builder() {
            // Replace lists for editable ones.
            this.beaconFilters = new ArrayList<>();
        }

        /**
         * Creates a builder initialized with the values of the given location request.
         */
        public Builder(LocationRequest locationRequest) {
            // Copies every field so that building right away yields a request equal to the source.
            this.buildingIdentifier = locationRequest.buildingIdentifier;
            this.interval = locationRequest.interval;
            this.indoorProvider = locationRequest.indoorProvider;
            this.useBle = locationRequest.useBle;
            this.useWifi = locationRequest.useWifi;
            this.motionMode = locationRequest.motionMode;
            this.useDeadReckoning = locationRequest.useDeadReckoning;
            this.useForegroundService = locationRequest.useForegroundService;
            // The notification is cloned so the new request does not share that object with the
            // source. For this reason, equals only compares whether a notification is present.
            this.foregroundServiceNotification = locationRequest.foregroundServiceNotification == null ? null : locationRequest.foregroundServiceNotification.clone();
            // Shared by reference, not copied. OutdoorLocationOptions exposes no mutators.
            this.outdoorLocationOptions = locationRequest.outdoorLocationOptions;

            // Use a list with a deep clone of BeaconFilter elements.
            List<BeaconFilter> beaconFiltersCloned = new ArrayList<>();
            for (BeaconFilter beaconFilter : locationRequest.beaconFilters) {
                // Each filter is rebuilt through its Builder, so the two requests never share
                // filter instances.
                beaconFiltersCloned.add(new BeaconFilter.Builder(beaconFilter).build());
            }
            this.beaconFilters = beaconFiltersCloned;

            this.useBatterySaver = locationRequest.useBatterySaver;
            this.smallestDisplacement = locationRequest.smallestDisplacement;
            this.realtimeUpdateInterval = locationRequest.realtimeUpdateInterval;
        }

        /**
         * Add outdoor options to outdoor positioning configuration.
         *
         * @param outdoorLocationOptions {@link OutdoorLocationOptions} that are used to configure the outdoor positioning.
         * @return the current builder.
         */
        public Builder outdoorLocationOptions(OutdoorLocationOptions outdoorLocationOptions) {
            this.outdoorLocationOptions = outdoorLocationOptions;
            return this;
        }

        /**
         * Set the desired interval for location updates, in milliseconds.
         * <p/>
         * The default value is {@code DEFAULT_INTERVAL = 1 second}. Values lower than 1000 are ignored
         * and the default value is kept.
         *
         * @param interval in milliseconds
         * @return the current builder.
         */
        public Builder interval(int interval) {
            // Stored as given. The 1000 ms minimum is applied only in build().
            this.interval = interval;
            return this;
        }

        /**
         * Set the type of provider to be used for indoor positioning.
         * <p/>
         * The default value is {@code IndoorProvider.HYBRID}.
         *
         * @param indoorProvider  the indoor provider to use.
         * @return the current builder.
         */
        public Builder indoorProvider(IndoorProvider indoorProvider) {
            this.indoorProvider = indoorProvider;
            return this;
        }

        /**
         * Enable/disable BLE scanning.
         * <p/>
         * The default value is {@code true}.
         *
         * @param useBle indicates whether to use or not BLE scanning.
         * @return the current builder.
         */
        public Builder useBle(boolean useBle) {
            this.useBle = useBle;
            return this;
        }

        /**
         * Enable/disable WiFi scanning.
         * <p/>
         * The default value is {@code true}.
         *
         * @param useWifi indicates whether to use or not WiFi scanning.
         * @return the current builder.
         */
        public Builder useWifi(boolean useWifi) {
            this.useWifi = useWifi;
            return this;
        }

        /**
         * Set the motion mode for indoor positioning.
         * <p/>
         * The default value is MotionMode.BY_FOOT.
         *
         * @param motionMode the motion mode. See MotionMode.
         * @return the current builder.
         * @see MotionMode
         */
        public Builder motionMode(MotionMode motionMode) {
            this.motionMode = motionMode;
            return this;
        }

        /**
         * The building you want to receive location updates from.
         *
         * @param buildingIdentifier the identifier of the building.
         * @return the current builder.
         */
        public Builder buildingIdentifier(String buildingIdentifier) {
            this.buildingIdentifier = buildingIdentifier;
            return this;
        }

        /**
         * Enable/disable the use of DeadReckoning.
         *
         * @param useDeadReckoning indicates whether to use DeadReckoning or not.
         * @return the current builder.
         */
        public Builder useDeadReckoning(boolean useDeadReckoning) {
            this.useDeadReckoning = useDeadReckoning;
            return this;
        }


        /**
         * Use a foreground service to provide location updates.
         * <p/>
         * The default value is {@code false}.
         *
         * @param useForegroundService indicates whether to use a foreground service.
         * @return the current builder.
         */
        public Builder useForegroundService(boolean useForegroundService) {
            this.useForegroundService = useForegroundService;
            return this;
        }

        /**
         * Define a custom notification to be used by the service when running in the foreground.
         *
         * @param foregroundServiceNotification the notification to set.
         * @return the current builder.
         * @see #useForegroundService(boolean)
         */
        public Builder foregroundServiceNotification(Notification foregroundServiceNotification) {
            this.foregroundServiceNotification = foregroundServiceNotification;
            return this;
        }

        /**
         * Adds a new beacon filter to the current list of filters.
         * If the list was empty beforehand, the new filter will be the only one.
         *
         * @param beaconFilter the filter to add.
         * @return the current builder.
         */
        public Builder addBeaconFilter(BeaconFilter beaconFilter) {
            // Appends without any duplicate check, so the same filter can appear twice.
            beaconFilters.add(beaconFilter);
            return this;
        }

        /**
         * Adds new beacon filters to the current list of filters.
         * If the list was empty beforehand, the new filter will be the only one.
         *
         * @param beaconFilters the filters to add.
         * @return the current builder.
         */
        public Builder addBeaconFilters(List<BeaconFilter> beaconFilters) {
            // Appends in the given order. Passing a null list throws NullPointerException.
            this.beaconFilters.addAll(beaconFilters);
            return this;
        }

        /**
         * Enable/disable the battery saver mode.
         *
         * @param useBatterySaver indicates whether to use battery saver or not.
         * @return the current builder.
         */
        public Builder useBatterySaver(Boolean useBatterySaver) {
            // Takes a boxed value, so null is accepted and leaves the default of false.
            this.useBatterySaver = useBatterySaver;
            return this;
        }

        /**
         * Smallest displacement, in meters, between notified locations.
         * Negative values are ignored.
         *
         * <p> It defaults to {@code DEFAULT_SMALLEST_DISPLACEMENT = 0m}.
         *
         * @param smallestDisplacement smallest displacement in meters to trigger Location callbacks.
         * @return the current builder.
         */
        public Builder smallestDisplacement(float smallestDisplacement) {
            // Stored as given. Negative values are rejected only in build().
            this.smallestDisplacement = smallestDisplacement;
            return this;
        }

        /**
         * Indicates the frequency of position updates.
         *
         * @param realtimeUpdateInterval {@link RealtimeUpdateInterval} that defines the frequency of position updates.
         * @return the current builder.
         */
        public Builder realtimeUpdateInterval(RealtimeUpdateInterval realtimeUpdateInterval) {
            this.realtimeUpdateInterval = realtimeUpdateInterval;
            return this;
        }

        /**
         * Combines all of the options that have been set and returns a new {@link LocationRequest} object.
         *
         * @return a new {@link LocationRequest} with all options provided.
         */
        public LocationRequest build() {
            // The builder is not reset, so it can be changed and built again into further
            // independent requests.
            return new LocationRequest(this);
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor exactly. Any field added, removed
        // or reordered must change in both places.
        dest.writeString(this.buildingIdentifier);
        dest.writeInt(this.interval);
        // Enums are written by ordinal, with -1 standing for null. Reordering or inserting enum
        // constants changes how existing parcels decode.
        dest.writeInt(this.indoorProvider == null ? -1 : this.indoorProvider.ordinal());
        dest.writeByte(this.useBle ? (byte) 1 : (byte) 0);
        dest.writeByte(this.useWifi ? (byte) 1 : (byte) 0);
        dest.writeInt(this.motionMode == null ? -1 : this.motionMode.ordinal());
        dest.writeByte(this.useDeadReckoning ? (byte) 1 : (byte) 0);
        dest.writeByte(this.useForegroundService ? (byte) 1 : (byte) 0);
        // The list is written after the booleans and before the notification. The reader relies on
        // this position.
        dest.writeList(this.beaconFilters);
        dest.writeParcelable(this.foregroundServiceNotification, flags);
        dest.writeParcelable(this.outdoorLocationOptions, flags);
        dest.writeByte(this.useBatterySaver ? (byte) 1 : (byte) 0);
        dest.writeFloat(this.smallestDisplacement);
        dest.writeInt(this.realtimeUpdateInterval == null ? -1 : this.realtimeUpdateInterval.ordinal());
    }

    /**
     * Values are taken exactly as written and do not pass through the Builder checks. Any null
     * enum or identifier in the parcel stays null here.
     */
    protected LocationRequest(Parcel in) {
        this.buildingIdentifier = in.readString();
        this.interval = in.readInt();
        int tmpIndoorProvider = in.readInt();
        // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
        this.indoorProvider = tmpIndoorProvider == -1 ? null : IndoorProvider.values()[tmpIndoorProvider];
        this.useBle = in.readByte() != 0;
        this.useWifi = in.readByte() != 0;
        int tmpMotionMode = in.readInt();
        this.motionMode = tmpMotionMode == -1 ? null : MotionMode.values()[tmpMotionMode];
        this.useDeadReckoning = in.readByte() != 0;
        this.useForegroundService = in.readByte() != 0;
        // readList appends into an existing list, so the list must be created first.
        this.beaconFilters = new ArrayList<BeaconFilter>();
        in.readList(this.beaconFilters, BeaconFilter.class.getClassLoader());
        // Null is read back when no notification was written.
        this.foregroundServiceNotification = in.readParcelable(Notification.class.getClassLoader());
        this.outdoorLocationOptions = in.readParcelable(OutdoorLocationOptions.class.getClassLoader());
        this.useBatterySaver = in.readByte() != 0;
        this.smallestDisplacement = in.readFloat();
        int tmpRealtimeUpdateInterval = in.readInt();
        this.realtimeUpdateInterval = tmpRealtimeUpdateInterval == -1 ? null : RealtimeUpdateInterval.values()[tmpRealtimeUpdateInterval];
    }

    public static final Parcelable.Creator<LocationRequest> CREATOR = new Parcelable.Creator<LocationRequest>() {
        @Override
        public LocationRequest createFromParcel(Parcel source) {
            return new LocationRequest(source);
        }

        @Override
        public LocationRequest[] newArray(int size) {
            return new LocationRequest[size];
        }
    };

    @Override
    public String toString() {
        return "LocationRequest{" +
                "buildingIdentifier='" + buildingIdentifier + '\'' +
                ", interval=" + interval +
                ", indoorProvider=" + indoorProvider +
                ", useBle=" + useBle +
                ", useWifi=" + useWifi +
                ", motionMode=" + motionMode +
                ", useDeadReckoning=" + useDeadReckoning +
                ", useForegroundService=" + useForegroundService +
                ", beaconFilters=" + beaconFilters +
                ", foregroundServiceNotification=" + foregroundServiceNotification +
                ", outdoorLocationOptions=" + outdoorLocationOptions +
                ", useBatterySaver=" + useBatterySaver +
                ", smallestDisplacement=" + smallestDisplacement +
                ", realtimeUpdateInterval=" + realtimeUpdateInterval +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocationRequest that = (LocationRequest) o;

        // The primitive fields are compared first because they are cheapest. The reference fields
        // are null-tolerant.
        if (interval != that.interval) return false;
        if (indoorProvider != that.indoorProvider) return false;
        if (useBle != that.useBle) return false;
        if (useWifi != that.useWifi) return false;
        if (motionMode != that.motionMode) return false;
        if (useDeadReckoning != that.useDeadReckoning) return false;
        if (useBatterySaver != that.useBatterySaver) return false;
        // The != comparison treats 0.0 and -0.0 as equal.
        if (smallestDisplacement != that.smallestDisplacement) return false;
        if (useForegroundService != that.useForegroundService) return false;
        if (buildingIdentifier != null ? !buildingIdentifier.equals(that.buildingIdentifier) : that.buildingIdentifier != null)
            return false;
        if (beaconFilters != null ? !beaconFilters.equals(that.beaconFilters) : that.beaconFilters != null)
            return false;
        // Because the notification could contain a clone, we only check whether both notifications are set.
        if (foregroundServiceNotification != null && (that.foregroundServiceNotification == null)
                || (foregroundServiceNotification == null && that.foregroundServiceNotification != null)) {
            return false;
        }
        // Enum constants are singletons, so comparing identity is enough.
        if (realtimeUpdateInterval != that.realtimeUpdateInterval) return false;
        return outdoorLocationOptions != null ? outdoorLocationOptions.equals(that.outdoorLocationOptions) : that.outdoorLocationOptions == null;
    }

    @Override
    public int hashCode() {
        // Every field compared in equals is hashed here, and in the same null-tolerant way.
        int result = buildingIdentifier != null ? buildingIdentifier.hashCode() : 0;
        result = 31 * result + interval;
        result = 31 * result + (indoorProvider != null ? indoorProvider.hashCode() : 0);
        result = 31 * result + (useBle ? 1 : 0);
        result = 31 * result + (useWifi ? 1 : 0);
        result = 31 * result + (motionMode != null ? motionMode.hashCode() : 0);
        result = 31 * result + (useDeadReckoning ? 1 : 0);
        result = 31 * result + (useForegroundService ? 1 : 0);
        result = 31 * result + (beaconFilters != null ? beaconFilters.hashCode() : 0);
        // Mapping 0 to 0 gives 0.0 and -0.0 the same hash, which equals requires because it
        // considers them equal.
        result = 31 * result + (smallestDisplacement != 0 ? Float.floatToIntBits(smallestDisplacement) : 0);
        // Only the presence of the notification is hashed, matching equals().
        result = 31 * result + (foregroundServiceNotification != null ? 1 : 0);
        result = 31 * result + (outdoorLocationOptions != null ? outdoorLocationOptions.hashCode() : 0);
        result = 31 * result + (useBatterySaver ? 1 : 0);
        result = 31 * result + (realtimeUpdateInterval != null ? realtimeUpdateInterval.hashCode() : 0);
        return result;
    }
}
