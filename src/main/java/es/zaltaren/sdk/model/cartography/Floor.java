/*
 * Describes one floor of a building: its owning building identifier, level, scale, altitude and
 * map image URL, with Parcelable support and a Builder. The Builder stores boxed values so that
 * null means unset, and the private builder constructor keeps the field default in that case. Both
 * constructors are private, so instances come only from Builder.build() or CREATOR. The parcel
 * read order must mirror writeToParcel.
 */
package es.zaltaren.sdk.model.cartography;

import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.model.BuildingResource;
import es.zaltaren.sdk.model.Resource;
import es.zaltaren.sdk.model.URL;

public class Floor extends Resource implements Parcelable, BuildingResource {

  private static final String TAG = Floor.class.getSimpleName();

  /**
   * Defaults apply whenever a builder value is unset: building "-1", level 0, scale 1.0, altitude
   * 0 and an empty map URL.
   */
  private String buildingIdentifier = "-1";
  private int level = 0;
  private double scale = 1.0;
  private double altitude = 0;
  private es.zaltaren.sdk.model.URL mapUrl = es.zaltaren.sdk.model.URL.EMPTY;

  public double getAltitude() {
    return altitude;
  }

  @Override
  public String getBuildingIdentifier() {
    return buildingIdentifier;
  }

  public int getLevel() {
    return level;
  }

  public es.zaltaren.sdk.model.URL getMapUrl() {
    return mapUrl;
  }

  public double getScale() {
    return scale;
  }

  /**
   * Private, so only CREATOR builds a Floor from a parcel. Reads mirror writeToParcel: Resource
   * data, building identifier, level, scale, altitude, then map URL.
   */
  private Floor(Parcel in) {
    super(in);
    buildingIdentifier = in.readString();
    level = in.readInt();
    scale = in.readDouble();
    altitude = in.readDouble();
    mapUrl = in.readParcelable(es.zaltaren.sdk.model.URL.class.getClassLoader());
  }

  @Override
  public final int describeContents() {
    return 0;
  }

  /**
   * Declared final, like describeContents, so subclasses cannot change the parcel layout.
   */
  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(buildingIdentifier);
    dest.writeInt(level);
    dest.writeDouble(scale);
    dest.writeDouble(altitude);
    dest.writeParcelable(mapUrl, flags);
  }

  public static final Creator<Floor> CREATOR = new Creator<Floor>() {
    @Override
    public Floor createFromParcel(Parcel in) {
      return new Floor(in);
    }

    @Override
    public Floor[] newArray(int size) {
      return new Floor[size];
    }
  };

  @Override
  public String toString() {
    return "Floor{"
        + "buildingIdentifier='"
        + buildingIdentifier
        + '\''
        + ", level="
        + level
        + ", scale="
        + scale
        + ", mapUrl="
        + mapUrl
        + "} "
        + super.toString();
  }

  /**
   * Compares Resource state, level, scale, building identifier and map URL. Altitude is not
   * compared, so two floors differing only in altitude are equal. Double.compare makes NaN equal
   * to NaN and treats 0.0 and -0.0 as different.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    Floor floor = (Floor) o;

    if (level != floor.level) return false;
    if (Double.compare(floor.scale, scale) != 0) return false;
    if (buildingIdentifier != null ? !buildingIdentifier.equals(floor.buildingIdentifier)
        : floor.buildingIdentifier != null) {
      return false;
    }
    return mapUrl != null ? mapUrl.equals(floor.mapUrl) : floor.mapUrl == null;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (buildingIdentifier != null ? buildingIdentifier.hashCode() : 0);
    result = 31 * result + level;
    // Folds the 64-bit pattern into an int by XORing the high half onto the low half. Scale 1.0
    // has bits 0x3FF0000000000000, the XOR gives 0x3FF000003FF00000, and the cast keeps
    // 0x3FF00000. Altitude is left out here too, matching equals.
    long temp = Double.doubleToLongBits(scale);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    result = 31 * result + (mapUrl != null ? mapUrl.hashCode() : 0);
    return result;
  }

  private Floor(Builder builder) {
    super(builder);
    if (builder.buildingIdentifier != null) {
      buildingIdentifier = builder.buildingIdentifier;
    }
    if (builder.level != null) {
      level = builder.level;
    }
    if (builder.scale != null) {
      scale = builder.scale;
    }
    if (builder.altitude != null) {
      altitude = builder.altitude;
    }
    if (builder.mapUrl != null) {
      mapUrl = builder.mapUrl;
    }
  }

  public static final class Builder extends Resource.Builder<Builder> {

    private String buildingIdentifier;
    /**
     * Boxed types let null mean "not set", so the Floor falls back to its defaults only for values
     * the builder never received.
     */
    private Integer level;
    private Double altitude;
    private Double scale;
    private es.zaltaren.sdk.model.URL mapUrl;

    public Builder() {
    }

    /**
     * Copies every value from the floor, leaving none null, so build() reproduces these fields.
     * The map URL object is shared by reference, not cloned.
     */
    public Builder(Floor floor) {
      super(floor);
      this.altitude = floor.altitude;
      this.buildingIdentifier = floor.buildingIdentifier;
      this.level = floor.level;
      this.scale = floor.scale;
      this.mapUrl = floor.mapUrl;
    }

    public final Builder altitude(double altitude) {
      this.altitude = altitude;
      return this;
    }

    public final Builder buildingIdentifier(String buildingIdentifier) {
      this.buildingIdentifier = buildingIdentifier;
      return this;
    }

    public final Builder level(int level) {
      this.level = level;
      return this;
    }

    public final Builder mapUrl(es.zaltaren.sdk.model.URL mapUrl) {
      this.mapUrl = mapUrl;
      return this;
    }

    public final Builder scale(double scale) {
      this.scale = scale;
      return this;
    }

    public final Floor build() {
      return new Floor(this);
    }
  }
}
