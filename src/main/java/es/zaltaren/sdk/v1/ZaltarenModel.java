package es.zaltaren.sdk.v1;

import es.zaltaren.sdk.communication.fetch.serialization.DateSerializer;
import es.zaltaren.sdk.model.URL;
import es.zaltaren.sdk.model.location.building.MapInfo;

/**
 * <p>
 * This class represents a zaltaren download model. It wraps the {@link MapInfo} of a building and exposes its id,
 * its update date and its download URL.
 */
@Deprecated
public class ZaltarenModel {

    /**
     * Shared placeholder returned by nullModel(). Its building id "0" makes getId() return 0, so
     * isValid() is false for it.
     */
    private static final ZaltarenModel NULL_MODEL = new ZaltarenModel();

    private MapInfo wrapped;

    @SuppressWarnings("deprecation")
    @Deprecated
    private ZaltarenModel() {
        MapInfo.Builder builder = new MapInfo.Builder();
        builder.buildingId = "0";
        builder.timestamp = DateSerializer.PARSER.parse(null);
        builder.imageUrl = new URL(null);
        wrapped = builder.build();
    }

    @Deprecated
    public static ZaltarenModel nullModel() {
        return NULL_MODEL;
    }

    /**
     * @return true if the model is valid. (mId is a positive number)
     */
    @Deprecated
    public boolean isValid() {
        return getId() > 0;
    }

    /**
     * @return the id of the current model.
     */
    @Deprecated
    public int getId() {
        try {
            // A building id that is not a number also gives 0, which makes isValid() false.
            return Integer.parseInt(wrapped.buildingId);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Deprecated
    public MapInfo getWrapped() {
        return wrapped;
    }

    @Deprecated
    public String getUpdatedAt() {
        // Uses the same serializer whose parser built the placeholder's timestamp.
        return DateSerializer.FORMATTER.format(wrapped.getTimestamp());
    }

    @SuppressWarnings("all")
    @Override
    @Deprecated
    public int hashCode() {
        // Hash and equality both follow the wrapped MapInfo only, so models wrapping equal MapInfo
        // objects are equal.
        return wrapped != null ? wrapped.hashCode() : 0;
    }

    @SuppressWarnings("all")
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ZaltarenModel that = (ZaltarenModel) o;

        return wrapped != null ? wrapped.equals(that.wrapped) : that.wrapped == null;
    }

    @Override
    @Deprecated
    public String toString() {
        return "ZaltarenModel{" +
                "mId=" + getId() +
                ", mUpdatedAt='" + getUpdatedAt() + '\'' +
                ", mRelativeDownloadURL='" + wrapped.imageUrl.getValue() + '\'' +
                '}';
    }
}
