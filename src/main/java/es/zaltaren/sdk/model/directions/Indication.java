package es.zaltaren.sdk.model.directions;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.R;

import java.util.Locale;

/**
 * Indication. Provides more detailed information about where to go. It uses an {@link Action} and
 * an {@link Orientation} to detail the information.
 */
public class Indication implements Parcelable {

    /**
     * Empty indication.
     */
    public static final Indication EMPTY = new Builder().build();

    /**
     * End indication.
     */
    public static final Indication END = new Builder().setInstructionType(
            Action.END).build();
    @SuppressWarnings("unused")
    private static final String TAG = Indication.class.getSimpleName();
    /**
     * Creator.
     */
    public static final Creator<Indication> CREATOR = new Creator<Indication>() {
        @Override
        public Indication createFromParcel(Parcel in) {
            return new Indication(in);
        }

        @Override
        public Indication[] newArray(int size) {
            return new Indication[size];
        }
    };
    /**
     * Step origin index.
     */
    private int stepIdxOrigin = 0;
    /**
     * Step destination index.
     */
    private int stepIdxDestination = 0;
    /**
     * Indication type.
     */
    private Action indicationType = Action.INVALID_ACTION;
    /**
     * Orientation type.
     */
    private Orientation orientationType = Orientation.INVALID_ORIENTATION;
    /**
     * Orientation in radians.
     */
    private double orientation = 0;
    /**
     * Distance in meters.
     */
    private double distance = 0;
    /**
     * If the route needs level change.
     */
    private boolean needLevelChange = false;
    /**
     * Distance in floors to the next level.
     */
    private int distanceToNextLevel = 0;

    /**
     * Indication constructor. Computes the {@link Action} and the {@link Orientation} relative to
     * the next indication
     *
     * @param stepIdxDestination Destination step index.
     * @param orientation        Orientation in radians.
     * @param distance           Distance to the next indication.
     * @param distanceToNextLevel Distance to the next level if the route ends in another floor.
     */
    public Indication(int stepIdxDestination, double orientation, double distance,
            int distanceToNextLevel) {
        // Maps the signed angle to one of four sectors, each π/2 wide. Negative angles mean right
        // and positive angles mean left. The boundaries ±π/4 and ±3π/4 fall to RIGHT or LEFT,
        // never to STRAIGHT or BACKWARD. A NaN angle passes no test and stays INVALID_ORIENTATION.
        // Example: 1.0 rad lies between π/4 ≈ 0.785 and 3π/4 ≈ 2.356, so it gives LEFT.
        Orientation orientationType = Orientation.INVALID_ORIENTATION;
        if (orientation > -Math.PI / 4 && orientation < Math.PI / 4) {
            orientationType = Orientation.STRAIGHT;
        }
        if (orientation <= -Math.PI / 4 && orientation >= -3 * Math.PI / 4) {
            orientationType = Orientation.RIGHT;
        }
        if (orientation >= Math.PI / 4 && orientation <= 3 * Math.PI / 4) {
            orientationType = Orientation.LEFT;
        }
        // Beyond 3π/4 on either side means turning back, e.g. -2.5 or 3.0 rad.
        if (orientation < -3 * Math.PI / 4 || orientation > 3 * Math.PI / 4) {
            orientationType = Orientation.BACKWARD;
        }
        // A nonzero floor distance, up or down, wins over any orientation, so a floor change at
        // angle 0 gives CHANGE_FLOOR rather than GO_AHEAD.
        Action a = Action.INVALID_ACTION;
        if (Math.abs(distanceToNextLevel) > 0) {
            a = Action.CHANGE_FLOOR;
        } else {
            // This constructor only yields STRAIGHT, RIGHT, LEFT, BACKWARD or INVALID_ORIENTATION;
            // sharp and veer labels only come in through the Builder. INVALID_ORIENTATION falls to
            // default and leaves INVALID_ACTION.
            switch (orientationType) {
                case STRAIGHT:
                    a = Action.GO_AHEAD;
                    break;
                case SHARP_RIGHT:
                case RIGHT:
                case VEER_RIGHT:
                case SHARP_LEFT:
                case LEFT:
                case VEER_LEFT:
                case BACKWARD:
                    a = Action.TURN;
                    break;
                default:
                    break;
            }
        }
        // needLevelChange is not assigned here and keeps false even when distanceToNextLevel is
        // nonzero; only the Builder path derives it.
        this.stepIdxDestination = stepIdxDestination;
        this.orientationType = orientationType;
        this.indicationType = a;
        // Origin and destination start equal, so a fresh indication covers a single step until
        // chunk widens the range.
        this.stepIdxOrigin = stepIdxDestination;
        this.distance = distance;
        this.distanceToNextLevel = distanceToNextLevel;
        this.orientation = orientation;
    }

    /**
     * Indication constructor. Needed for Parcelable.
     *
     * @param in Parcel.
     */
    protected Indication(Parcel in) {
        // Fields are read in the exact order writeToParcel writes them. Both enums travel as
        // ordinals, so writer and reader must share the same constant order. An ordinal outside
        // values() throws ArrayIndexOutOfBoundsException.
        stepIdxOrigin = in.readInt();
        stepIdxDestination = in.readInt();
        // -1 is the writer's marker for a null enum and decodes to INVALID_ACTION rather than
        // null.
        int instructionOrdinal = in.readInt();
        indicationType =
                instructionOrdinal == -1 ? Action.INVALID_ACTION : Action.values()[instructionOrdinal];
        int orientationOrdinal = in.readInt();
        orientationType =
                orientationOrdinal == -1 ? Orientation.INVALID_ORIENTATION : Orientation.values()[orientationOrdinal];
        orientation = in.readDouble();
        distance = in.readDouble();
        needLevelChange = in.readByte() != 0;
        distanceToNextLevel = in.readInt();
    }

    /**
     * Indication constructor from a builder.
     *
     * @param builder Builder.
     */
    private Indication(Builder builder) {
        // A builder enum left null keeps the INVALID defaults. So EMPTY, with nothing set, has
        // INVALID_ACTION and INVALID_ORIENTATION and isValid() reports false.
        stepIdxOrigin = builder.stepIdxOrigin;
        stepIdxDestination = builder.stepIdxDestination;
        if (builder.instructionType != null) {
            indicationType = builder.instructionType;
        }
        if (builder.orientationType != null) {
            orientationType = builder.orientationType;
        }
        orientation = builder.orientation;
        distance = builder.distance;
        // Any nonzero floor count sets the flag, e.g. -1 gives true and 0 gives false.
        needLevelChange = Math.abs(builder.distanceToNextLevel) > 0;
        distanceToNextLevel = builder.distanceToNextLevel;
    }

    /**
     * Chunk indication. Joins two indications. Useful to optimize indications.
     *
     * @param other Other indication.
     * @return Joined indication.
     */
    public Indication chunk(Indication other) {
        // The result runs from this origin to the other's origin and keeps this indication's type
        // and orientation label. Distances, angles and floor counts are summed, e.g. GO_AHEAD 3 m
        // merged with GO_AHEAD 4.5 m gives GO_AHEAD 7.5 m. The summed angle is not sorted into a
        // new orientation type. build() derives needLevelChange from the summed floor count, so +1
        // and -1 give 0 and false.
        return new Builder()
                .setStepIdxOrigin(getStepIdxOrigin())
                .setStepIdxDestination(other.stepIdxOrigin)
                .setInstructionType(getIndicationType())
                .setDistance(getDistance() + other.getDistance())
                .setOrientation(getOrientation() + other.getOrientation())
                .setOrientationType(getOrientationType())
                .setDistanceToNextLevel(
                        getDistanceToNextLevel() + other.getDistanceToNextLevel())
                .build();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Indication that = (Indication) o;

        if (stepIdxOrigin != that.stepIdxOrigin) {
            return false;
        }
        if (stepIdxDestination != that.stepIdxDestination) {
            return false;
        }
        // Double.compare, unlike ==, treats NaN as equal to NaN and 0.0 as different from -0.0.
        // This matches the doubleToLongBits values used in hashCode.
        if (Double.compare(that.orientation, orientation) != 0) {
            return false;
        }
        if (Double.compare(that.distance, distance) != 0) {
            return false;
        }
        if (needLevelChange != that.needLevelChange) {
            return false;
        }
        if (distanceToNextLevel != that.distanceToNextLevel) {
            return false;
        }
        if (indicationType != that.indicationType) {
            return false;
        }
        return orientationType == that.orientationType;

    }

    /**
     * Distance that takes to arrive to the specific indication.
     *
     * @return Distance in meters.
     */
    public double getDistance() {
        return distance;
    }

    /**
     * Distance to the next level change in floors. If distance is 0, it means there is no change in
     * floor, if distance is positive, it means change to an upper level. (e.g. ground level to the
     * first level, 1), if distance is negative, it means change to a lower level (e.g. ground level
     * to the basement, -1).
     *
     * @return Distance to the next level in floors.
     */
    public int getDistanceToNextLevel() {
        return distanceToNextLevel;
    }

    /**
     * Indication type.
     *
     * @return {@link Action}.
     */
    public Action getIndicationType() {
        return indicationType;
    }

    /**
     * Orientation in radians.
     *
     * @return Orientation in radians.
     */
    public double getOrientation() {
        return orientation;
    }

    /**
     * Orientation type.
     *
     * @return {@link Orientation}.
     */
    public Orientation getOrientationType() {
        return orientationType;
    }

    /**
     * Step index where the indication ends.
     *
     * @return Step index destination.
     */
    public int getStepIdxDestination() {
        return stepIdxDestination;
    }

    /**
     * Step index where the indication begins.
     *
     * @return Step index origin.
     */
    public int getStepIdxOrigin() {
        return stepIdxOrigin;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal indications hash alike. Each double folds the
        // high and low 32 bits of its bit pattern.
        int result = stepIdxOrigin;
        result = 31 * result + stepIdxDestination;
        result = 31 * result + (indicationType != null ? indicationType.hashCode() : 0);
        result = 31 * result + (orientationType != null ? orientationType.hashCode() : 0);
        long temp;
        temp = Double.doubleToLongBits(orientation);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(distance);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (needLevelChange ? 1 : 0);
        result = 31 * result + distanceToNextLevel;
        return result;
    }

    /**
     * Return whether other indication can be chunkable with this indication.
     *
     * @param other Second indication.
     * @return true or false.
     */
    public boolean isChunckableWith(Indication other) {
        // Overall the result is true whenever other is GO_AHEAD, or when both are CHANGE_FLOOR and
        // this one has zero distance. Example: TURN followed by GO_AHEAD can merge, but GO_AHEAD
        // followed by TURN cannot.
        if (getIndicationType() == Action.GO_AHEAD
                && other.getIndicationType() == Action.GO_AHEAD) {
            return true;
        }
        if (getIndicationType() == Action.CHANGE_FLOOR && other.getIndicationType() == Action.CHANGE_FLOOR
                && getDistance() == 0) {
            // change_floor + go_ahead (distance 0),  go_ahead
            return true;
        }

        return other.getIndicationType() == Action.GO_AHEAD;
    }

    /**
     * If the route needs a level change.
     *
     * @return true or false.
     */
    public boolean isNeededLevelChange() {
        return needLevelChange;
    }

    /**
     * Whether an indication is valid or not.
     *
     * @return true if indication is not {@link Indication#EMPTY}, false otherwise.
     */
    public boolean isValid() {
        // An indication is invalid only when both type and orientation are invalid. END carries
        // INVALID_ORIENTATION but a real action, so it counts as valid.
        return !(indicationType == Action.INVALID_ACTION
                && orientationType == Orientation.INVALID_ORIENTATION);
    }

    /**
     * Set distance.
     *
     * @param distance Distance.
     */
    public void setDistance(double distance) {
        this.distance = distance;
    }

    @Override
    public String toString() {
        return "Indication{"
                + "stepIdxOrigin="
                + stepIdxOrigin
                + ", stepIdxDestination="
                + stepIdxDestination
                + ", indicationType="
                + indicationType
                + ", orientationType="
                + orientationType
                + ", orientation="
                + orientation
                + ", distance="
                + distance
                + ", needLevelChange="
                + needLevelChange
                + ", distanceToNextLevel="
                + distanceToNextLevel
                + "}";
    }

    /**
     * Indication in text form.
     *
     * @param context Context.
     * @return String with the indication.
     */
    public String toText(Context context) {
        return toText(context, null);
    }

    /**
     * Indication in text form.
     *
     * @param context Context.
     * @param locale  Locale.
     * @return String with the indication.
     */
    public String toText(Context context, Locale locale) {
        String indicationString;
        Resources res = context.getResources();
        // Texts come from the context's resources, so they follow that configuration's language.
        switch (getIndicationType()) {
            case TURN:
                // Orientations without a turn string leave the prefix empty, and only the distance
                // clause may follow.
                indicationString = "";
                switch (getOrientationType()) {
                    case RIGHT:
                        indicationString = res.getString(R.string.turn_right);
                        break;
                    case LEFT:
                        indicationString = res.getString(R.string.turn_left);
                        break;
                    case BACKWARD:
                        indicationString = res.getString(R.string.turn_around);
                        break;
                    case STRAIGHT:
                    case SHARP_RIGHT:
                    case VEER_RIGHT:
                    case VEER_LEFT:
                    case SHARP_LEFT:
                    case INVALID_ORIENTATION:
                        break;
                }
                // The distance is rounded up to whole metres, so 2.1 m reads as 3. The same count
                // picks the plural form and fills the number.
                int metres = (int) Math.ceil(getDistance());
                // A zero or negative distance adds no distance clause.
                if (getDistance() > 0) {
                    indicationString += " "
                            + res.getString(R.string.go_ahead2)
                            + " "
                            + res.getQuantityString(R.plurals.metre,
                            metres, metres);
                }
                break;
            case GO_AHEAD:
                // Unlike TURN, the distance is shown even when it is zero.
                indicationString =
                        res.getString(R.string.go_ahead1)
                                + " "
                                + res.getQuantityString(R.plurals.metre,
                                (int) Math.ceil(getDistance()),
                                (int) Math.ceil(getDistance()));
                break;
            case END:
                indicationString = res.getString(R.string.end);
                break;
            case CHANGE_FLOOR:
                indicationString = "";
                // The sign picks the direction word, and the count shown is absolute, e.g. -2
                // reads as going down two floors. A count of 0 gives no direction word, only the
                // floor count.
                if (getDistanceToNextLevel() > 0) {
                    indicationString = res.getString(R.string.go_up);
                } else if (getDistanceToNextLevel() < 0) {
                    indicationString = res.getString(R.string.go_down);
                }
                indicationString +=
                        " "
                                + res.getQuantityString(R.plurals.floor,
                                Math.abs(getDistanceToNextLevel()),
                                Math.abs(getDistanceToNextLevel()));
                if (getDistance() > 0) {
                    indicationString += " "
                            + res.getString(R.string.go_ahead2)
                            + " "
                            + res.getQuantityString(R.plurals.metre,
                            (int) Math.ceil(getDistance()),
                            (int) Math.ceil(getDistance()));
                }
                break;
            case INVALID_ACTION:
            default:
                indicationString = res.getString(R.string.undefined);
        }
        return indicationString;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the layout Indication(Parcel) reads back; change both together.
        dest.writeInt(stepIdxOrigin);
        dest.writeInt(stepIdxDestination);
        // A null enum is written as -1, which the reader maps to the INVALID constant.
        dest.writeInt(indicationType == null ? -1 : indicationType.ordinal());
        dest.writeInt(orientationType == null ? -1 : orientationType.ordinal());
        dest.writeDouble(orientation);
        dest.writeDouble(distance);
        dest.writeByte((byte) (needLevelChange ? 1 : 0));
        dest.writeInt(distanceToNextLevel);
    }

    /**
     * Indication. Different instructions can be given, where to go or informing the user about
     * their arrival.
     */
    public enum Action {
        /**
         * Invalid action.
         */
        INVALID_ACTION,
        /**
         * Turn action, to execute before continuing some indications.
         */
        TURN,
        /**
         * Go ahead action, the user should only advance.
         */
        GO_AHEAD,
        /**
         * Change floor.
         */
        CHANGE_FLOOR,
        /**
         * End action, the route has finished.
         */
        END
    }

    /**
     * Orientations. The app indicates if the user should change the route to an orientation.
     */
    public enum Orientation {
        /**
         * Invalid orientation.
         */
        INVALID_ORIENTATION,
        /**
         * Straight. The next indication is aligned with the previous.
         */
        STRAIGHT,
        /**
         * Slightly to right.
         */
        VEER_RIGHT,
        /**
         * Right. Several degrees to the right (e.g. 45), but not sharply.
         */
        RIGHT,
        /**
         * Sharp right. The user should turn sharply to the right (e.g. 90).
         */
        SHARP_RIGHT,
        /**
         * Slightly to the left.
         */
        VEER_LEFT,
        /**
         * Left. Several degrees to the left, but not sharply.
         */
        LEFT,
        /**
         * Sharp left. The user should turn sharply to the left.
         */
        SHARP_LEFT,
        /**
         * It's necessary to turn around.
         */
        BACKWARD
    }

    /**
     * Builder.
     */
    public static class Builder {
        /**
         * Step index origin.
         */
        private int stepIdxOrigin;
        /**
         * Step index destination.
         */
        private int stepIdxDestination;
        /**
         * Indication type.
         */
        private Action instructionType;
        /**
         * Orientation type.
         */
        private Orientation orientationType;
        /**
         * Orientation in radians.
         */
        private double orientation;
        /**
         * Distance in meters.
         */
        private double distance;
        /**
         * Distance to the next level in floors.
         */
        private int distanceToNextLevel;

        /**
         * Set distance.
         *
         * @param distance Distance in meters.
         * @return the builder.
         */
        public Builder setDistance(double distance) {
            this.distance = distance;
            return this;
        }

        /**
         * Set distance to next level.
         *
         * @param distanceToNextLevel Distance to next level in floors.
         * @return the builder.
         */
        public Builder setDistanceToNextLevel(int distanceToNextLevel) {
            this.distanceToNextLevel = distanceToNextLevel;
            return this;
        }

        /**
         * Set instruction type.
         *
         * @param instructionType Instruction type.
         * @return the builder.
         */
        public Builder setInstructionType(Action instructionType) {
            this.instructionType = instructionType;
            return this;
        }

        /**
         * Set orientation.
         *
         * @param orientation Orientation in radians.
         * @return the builder.
         */
        public Builder setOrientation(double orientation) {
            this.orientation = orientation;
            return this;
        }

        /**
         * Set orientation type.
         *
         * @param orientationType Orientation type.
         * @return the builder.
         */
        public Builder setOrientationType(Orientation orientationType) {
            this.orientationType = orientationType;
            return this;
        }

        /**
         * Set step index destination.
         *
         * @param stepIdxDestination Step index destination.
         * @return the builder.
         */
        public Builder setStepIdxDestination(int stepIdxDestination) {
            this.stepIdxDestination = stepIdxDestination;
            return this;
        }

        /**
         * Set step index origin.
         *
         * @param stepIdxOrigin Step index origin.
         * @return the builder.
         */
        public Builder setStepIdxOrigin(int stepIdxOrigin) {
            this.stepIdxOrigin = stepIdxOrigin;
            return this;
        }

        /**
         * Build. Constructs an indication with the builder information.
         *
         * @return Indication.
         */
        public Indication build() {
            return new Indication(this);
        }
    }
}
