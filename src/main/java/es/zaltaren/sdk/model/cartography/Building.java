/*
 * Holds a building's descriptive data and its placement on the map (center, rotation, width and
 * height), and can be parceled across Android components. Instances come from the Builder or from
 * CREATOR. The Builder fills only the fields it was given and leaves the rest at non-null
 * defaults. CREATOR reads fields in the exact order writeToParcel writes them. getBounds and
 * getBoundsRotated map the four local corners of the footprint to geographic coordinates through
 * CoordinateConverter. equals and hashCode cover the same nine fields plus the Resource state.
 */
package es.zaltaren.sdk.model.cartography;

import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.Resource;
import es.zaltaren.sdk.model.URL;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.Bounds;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Dimensions;

/**
 * A class representing a building
 */

public class Building extends Resource implements Parcelable {
  private static final String TAG = Building.class.getSimpleName();
  
  /**
   * Defaults below are non-null sentinels, so a Building built with nothing set still answers
   * every getter. The builder constructor replaces a default only when the builder value is
   * non-null.
   */
  private String userIdentifier = "-1";
  private String name = "";
  private String address = "";
  private String infoHtml = "";
  private Coordinate center = Coordinate.EMPTY;
  private Angle rotation = Angle.EMPTY;
  private Dimensions dimensions = Dimensions.EMPTY;
  private es.zaltaren.sdk.model.URL pictureUrl = es.zaltaren.sdk.model.URL.EMPTY;
  private es.zaltaren.sdk.model.URL pictureThumbUrl = es.zaltaren.sdk.model.URL.EMPTY;
  
  public String getAddress() {
    return address;
  }
  
  /** Returns the coordinates surrounding the building, without applying its rotation */
  public Bounds getBounds() {
    // The converter gets size and center but no rotation, so the corners come out as if the
    // building were unrotated. Local corners run from (0,0) to (width,height): for a 40 x 20
    // building the four points are (0,0), (40,20), (0,20) and (40,0).
    CoordinateConverter conv = new CoordinateConverter(dimensions, center);
    CartesianCoordinate pointBottomLeft = new CartesianCoordinate(0.0, 0.0);
    CartesianCoordinate pointTopRight = new CartesianCoordinate(dimensions.getWidth(),
        dimensions.getHeight());
    CartesianCoordinate pointTopLeft = new CartesianCoordinate(0.0, dimensions.getHeight());
    CartesianCoordinate pointBottomRight = new CartesianCoordinate(dimensions.getWidth(), 0.0);
    
    Coordinate BottomRight = conv.toCoordinate(pointBottomLeft);
    Coordinate TopRight = conv.toCoordinate(pointTopRight);
    Coordinate TopLeft = conv.toCoordinate(pointTopLeft);
    Coordinate BottomLeft = conv.toCoordinate(pointBottomRight);
    
    return new Bounds(BottomRight, TopRight, TopLeft, BottomLeft);
  }
  
  /** Returns the coordinates surrounding the rotated building */
  public Bounds getBoundsRotated() {
    // Same corner set as getBounds, but the converter also receives rotation, so the results
    // follow the building's turned footprint. The two methods differ only in this argument.
    CoordinateConverter conv = new CoordinateConverter(dimensions, center, rotation);
    CartesianCoordinate pointBottomLeft = new CartesianCoordinate(0.0, 0.0);
    CartesianCoordinate pointTopRight = new CartesianCoordinate(dimensions.getWidth(),
        dimensions.getHeight());
    CartesianCoordinate pointTopLeft = new CartesianCoordinate(0.0, dimensions.getHeight());
    CartesianCoordinate pointBottomRight = new CartesianCoordinate(dimensions.getWidth(), 0.0);
    
    Coordinate BottomRight = conv.toCoordinate(pointBottomLeft);
    Coordinate TopRight = conv.toCoordinate(pointTopRight);
    Coordinate TopLeft = conv.toCoordinate(pointTopLeft);
    Coordinate BottomLeft = conv.toCoordinate(pointBottomRight);
    
    return new Bounds(BottomRight, TopRight, TopLeft, BottomLeft);
  }
  
  public Coordinate getCenter() {
    return center;
  }
  
  public Dimensions getDimensions() {
    return dimensions;
  }
  
  public String getInfoHtml() {
    return infoHtml;
  }
  
  public String getName() {
    return name;
  }
  
  public es.zaltaren.sdk.model.URL getPictureThumbUrl() {
    return pictureThumbUrl;
  }
  
  public es.zaltaren.sdk.model.URL getPictureUrl() {
    return pictureUrl;
  }
  
  public Angle getRotation() {
    return rotation;
  }
  
  public String getUserIdentifier() {
    return userIdentifier;
  }
  
  /**
   * Reads in exactly the order writeToParcel writes: Resource data first through super, then four
   * strings, then five parcelables. Changing the order or count on one side without the other
   * shifts every later read. Nothing here is checked, so a null written on the other side stays
   * null rather than falling back to the field defaults.
   */
  protected Building(Parcel in) {
    super(in);
    userIdentifier = in.readString();
    name = in.readString();
    address = in.readString();
    infoHtml = in.readString();
    // Each nested parcelable is read with its own class's loader so the Parcel can resolve the
    // concrete type.
    center = in.readParcelable(Coordinate.class.getClassLoader());
    rotation = in.readParcelable(Angle.class.getClassLoader());
    dimensions = in.readParcelable(Dimensions.class.getClassLoader());
    pictureUrl = in.readParcelable(es.zaltaren.sdk.model.URL.class.getClassLoader());
    pictureThumbUrl = in.readParcelable(es.zaltaren.sdk.model.URL.class.getClassLoader());
  }
  
  /**
   * Android looks up this public static field by name to rebuild Buildings from a Parcel; newArray
   * backs typed-array reads.
   */
  public static final Creator<Building> CREATOR = new Creator<Building>() {
    @Override public Building createFromParcel(Parcel in) {
      return new Building(in);
    }
    
    @Override public Building[] newArray(int size) {
      return new Building[size];
    }
  };
  
  /**
   * 0 means the parcel carries no file descriptors.
   */
  @Override public int describeContents() {
    return 0;
  }
  
  /**
   * Write order is the contract for Building(Parcel). Super goes first because the parcel
   * constructor calls super(in) before reading its own fields.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(userIdentifier);
    dest.writeString(name);
    dest.writeString(address);
    dest.writeString(infoHtml);
    dest.writeParcelable(center, flags);
    dest.writeParcelable(rotation, flags);
    dest.writeParcelable(dimensions, flags);
    dest.writeParcelable(pictureUrl, flags);
    dest.writeParcelable(pictureThumbUrl, flags);
  }
  
  @Override public String toString() {
    return "Building{"
        + "userIdentifier='"
        + userIdentifier
        + '\''
        + ", name='"
        + name
        + '\''
        + ", address='"
        + address
        + '\''
        + ", infoHtml='"
        + infoHtml
        + '\''
        + ", center="
        + center
        + ", rotation="
        + rotation
        + ", dimensions="
        + dimensions
        + ", pictureUrl="
        + pictureUrl
        + ", pictureThumbUrl="
        + pictureThumbUrl
        + "} "
        + super.toString();
  }
  
  /**
   * Equal only when the runtime classes match and Resource.equals agrees, so a subclass instance
   * never equals a plain Building. Each field comparison treats two nulls as equal. This matters
   * only for instances read from a parcel, since the builder path always leaves these fields
   * non-null.
   */
  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;
    
    Building building = (Building) o;
    
    if (userIdentifier != null ? !userIdentifier.equals(building.userIdentifier)
        : building.userIdentifier != null) {
      return false;
    }
    if (name != null ? !name.equals(building.name) : building.name != null) {
      return false;
    }
    if (address != null ? !address.equals(building.address) : building.address != null) {
      return false;
    }
    if (infoHtml != null ? !infoHtml.equals(building.infoHtml) : building.infoHtml != null) {
      return false;
    }
    if (center != null ? !center.equals(building.center) : building.center != null) {
      return false;
    }
    if (rotation != null ? !rotation.equals(building.rotation) : building.rotation != null) {
      return false;
    }
    if (dimensions != null ? !dimensions.equals(building.dimensions) : building.dimensions != null) {
      return false;
    }
    if (pictureUrl != null ? !pictureUrl.equals(building.pictureUrl) : building.pictureUrl != null) {
      return false;
    }
    return pictureThumbUrl != null ? pictureThumbUrl.equals(building.pictureThumbUrl)
        : building.pictureThumbUrl == null;
  }
  
  /**
   * Combines Resource's hash with the same nine fields equals checks, so equal Buildings hash
   * alike. A null field contributes 0.
   */
  @Override public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (userIdentifier != null ? userIdentifier.hashCode() : 0);
    result = 31 * result + (name != null ? name.hashCode() : 0);
    result = 31 * result + (address != null ? address.hashCode() : 0);
    result = 31 * result + (infoHtml != null ? infoHtml.hashCode() : 0);
    result = 31 * result + (center != null ? center.hashCode() : 0);
    result = 31 * result + (rotation != null ? rotation.hashCode() : 0);
    result = 31 * result + (dimensions != null ? dimensions.hashCode() : 0);
    result = 31 * result + (pictureUrl != null ? pictureUrl.hashCode() : 0);
    result = 31 * result + (pictureThumbUrl != null ? pictureThumbUrl.hashCode() : 0);
    return result;
  }
  
  /**
   * A null builder value means "not set" and keeps the field default. For example, a builder with
   * only name("Lab") yields userIdentifier "-1", an empty address and infoHtml, and EMPTY center,
   * rotation, dimensions and URLs.
   */
  protected Building(Builder builder) {
    super(builder);
    if (builder.userIdentifier != null) {
      userIdentifier = builder.userIdentifier;
    }
    if (builder.name != null) {
      name = builder.name;
    }
    if (builder.address != null) {
      address = builder.address;
    }
    if (builder.infoHtml != null) {
      infoHtml = builder.infoHtml;
    }
    if (builder.center != null) {
      center = builder.center;
    }
    if (builder.rotation != null) {
      rotation = builder.rotation;
    }
    if (builder.dimensions != null) {
      dimensions = builder.dimensions;
    }
    if (builder.pictureUrl != null) {
      pictureUrl = builder.pictureUrl;
    }
    if (builder.pictureThumbUrl != null) {
      pictureThumbUrl = builder.pictureThumbUrl;
    }
  }
  
  /**
   * The type parameter is this builder's own class, the self-typed form Resource.Builder takes.
   * All fields start null, meaning unset.
   */
  public static class Builder extends Resource.Builder<Building.Builder> {
    private String userIdentifier;
    private String name;
    private String address;
    private String infoHtml;
    private Coordinate center;
    private Angle rotation;
    private Dimensions dimensions;
    private es.zaltaren.sdk.model.URL pictureUrl;
    private es.zaltaren.sdk.model.URL pictureThumbUrl;
    
    public Builder() {
    }
    
    /** Returns a Builder constructed with the given building set as a starting point. */
    public Builder(Building building) {
      // Copies the source's current values, so build() on an unchanged builder gives a Building
      // with the same values in these fields. The nested objects are shared by reference, not
      // cloned.
      super(building);
      this.userIdentifier = building.userIdentifier;
      this.name = building.name;
      this.address = building.address;
      this.infoHtml = building.infoHtml;
      this.center = building.getCenter();
      this.rotation = building.getRotation();
      this.dimensions = building.getDimensions();
      this.pictureUrl = building.getPictureUrl();
      this.pictureThumbUrl = building.getPictureThumbUrl();
    }
    
    public Builder address(String address) {
      this.address = address;
      return this;
    }
    
    /**
     * Each call makes a new Building from the builder's present values, so the builder can be
     * changed and built again.
     */
    public Building build() {
      return new Building(this);
    }
    
    public Builder center(Coordinate center) {
      this.center = center;
      return this;
    }
    
    public Builder dimensions(Dimensions dimensions) {
      this.dimensions = dimensions;
      return this;
    }
    
    public Builder infoHtml(String infoHtml) {
      this.infoHtml = infoHtml;
      return this;
    }
    
    public Builder name(String name) {
      this.name = name;
      return this;
    }
    
    public Builder pictureThumbUrl(URL pictureThumbUrl) {
      this.pictureThumbUrl = pictureThumbUrl;
      return this;
    }
    
    public Builder pictureUrl(URL pictureUrl) {
      this.pictureUrl = pictureUrl;
      return this;
    }
    
    public Builder rotation(Angle rotation) {
      this.rotation = rotation;
      return this;
    }
    
    public Builder userIdentifier(String userIdentifier) {
      this.userIdentifier = userIdentifier;
      return this;
    }
  }
}
