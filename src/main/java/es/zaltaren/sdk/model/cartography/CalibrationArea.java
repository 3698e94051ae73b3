/*
 * Value object for a named calibration area tied to a floor and a building, holding a list of
 * Points, and parceled across Android components. Its four identifier strings are fixed at
 * construction, either through the Builder or through CREATOR. The Builder requires them up front
 * and takes points optionally. writeToParcel and the Parcel constructor must keep the same field
 * order. equals and hashCode use all five fields and accept nulls in any of them.
 */
package es.zaltaren.sdk.model.cartography;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class CalibrationArea implements Parcelable {

  private final String calibrationIdentifier;
  private final String name;
  private final String floorIdentifier;
  private final String buildingIdentifier;
  /**
   * Not final, but nothing in this class reassigns it after construction. It is null when the
   * Builder never received points.
   */
  private List<Point> points;

  public String getCalibrationIdentifier() {
    return calibrationIdentifier;
  }

  public String getName() {
    return name;
  }

  public String getFloorIdentifier() {
    return floorIdentifier;
  }

  public String getBuildingIdentifier() {
    return buildingIdentifier;
  }

  public List<Point> getPoints() {
    return points;
  }

  /**
   * Reads in the order writeToParcel writes. createTypedArrayList uses Point.CREATOR for each
   * element and returns null when a null list was written, so a missing points list survives the
   * round trip as null.
   */
  protected CalibrationArea(Parcel in) {
    calibrationIdentifier = in.readString();
    name = in.readString();
    floorIdentifier = in.readString();
    buildingIdentifier = in.readString();
    points = in.createTypedArrayList(Point.CREATOR);
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(calibrationIdentifier);
    dest.writeString(name);
    dest.writeString(floorIdentifier);
    dest.writeString(buildingIdentifier);
    dest.writeTypedList(points);
  }

  @Override public String toString() {
    return "CalibrationArea{"
        + "calibrationIdentifier="
        + calibrationIdentifier
        + ", name='"
        + name
        + '\''
        + ", floorIdentifier="
        + floorIdentifier
        + ", buildingIdentifier="
        + buildingIdentifier
        + ", points="
        + points
        + '}';
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    CalibrationArea that = (CalibrationArea) o;

    if (calibrationIdentifier != null ? !calibrationIdentifier.equals(that.calibrationIdentifier)
        : that.calibrationIdentifier != null) {
      return false;
    }
    if (name != null ? !name.equals(that.name) : that.name != null) return false;
    if (floorIdentifier != null ? !floorIdentifier.equals(that.floorIdentifier)
        : that.floorIdentifier != null) {
      return false;
    }
    if (buildingIdentifier != null ? !buildingIdentifier.equals(that.buildingIdentifier)
        : that.buildingIdentifier != null) {
      return false;
    }
    // List equality is element by element and in order, so the same points in a different order
    // make two areas unequal.
    return points != null ? points.equals(that.points) : that.points == null;
  }

  @Override public int hashCode() {
    int result = calibrationIdentifier != null ? calibrationIdentifier.hashCode() : 0;
    result = 31 * result + (name != null ? name.hashCode() : 0);
    result = 31 * result + (floorIdentifier != null ? floorIdentifier.hashCode() : 0);
    result = 31 * result + (buildingIdentifier != null ? buildingIdentifier.hashCode() : 0);
    result = 31 * result + (points != null ? points.hashCode() : 0);
    return result;
  }

  public static final Creator<CalibrationArea> CREATOR = new Creator<CalibrationArea>() {
    @Override public CalibrationArea createFromParcel(Parcel in) {
      return new CalibrationArea(in);
    }

    @Override public CalibrationArea[] newArray(int size) {
      return new CalibrationArea[size];
    }
  };

  protected CalibrationArea(Builder builder) {
    calibrationIdentifier = builder.calibrationIdentifier;
    name = builder.name;
    floorIdentifier = builder.floorIdentifier;
    buildingIdentifier = builder.buildingIdentifier;
    points = builder.points;
  }

  public static class Builder {

    private final String calibrationIdentifier;
    private final String name;
    private final String floorIdentifier;
    private final String buildingIdentifier;
    private List<Point> points;

    /**
     * Takes over the source's list reference. Calling points(...) on this builder replaces the
     * list and leaves the source area untouched, but changing the list's contents affects both.
     */
    public Builder(CalibrationArea calibrationArea) {
      this.calibrationIdentifier = calibrationArea.calibrationIdentifier;
      this.name = calibrationArea.name;
      this.floorIdentifier = calibrationArea.floorIdentifier;
      this.buildingIdentifier = calibrationArea.buildingIdentifier;
      this.points = calibrationArea.points;
    }
    
    /**
     * points stays null until points(...) is called. build() does not check any argument for null.
     */
    public Builder(String calibrationIdentifier, String name, String floorIdentifier,
                   String buildingIdentifier) {
      this.calibrationIdentifier = calibrationIdentifier;
      this.name = name;
      this.floorIdentifier = floorIdentifier;
      this.buildingIdentifier = buildingIdentifier;
    }

    public CalibrationArea build() {
      return new CalibrationArea(this);
    }
    
    public Builder points(final List<Point> points) {
      this.points = points;
      return this;
    }
  }
}
