package es.zaltaren.sdk.model;

import android.os.Parcel;

import es.zaltaren.sdk.utils.support.ListUtils;
import es.zaltaren.sdk.utils.filter.Filterable;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * Description of a resource.
 */

public abstract class Resource implements Filterable {

    private static final String TAG = Resource.class.getSimpleName();

    /**
     * Identifier of a resource that has no identifier set.
     */
    public static final String EMPTY_IDENTIFIER = "-1";

    public static final int EMPTY_IDENTIFIER_BACKWARDS = 0;


    private String identifier = EMPTY_IDENTIFIER;
    /**
     * Timestamps are epoch milliseconds. 0 means unset and reads back as the epoch Date.
     */
    private long updatedAt = 0L;
    private long createdAt = 0L;
    private Map<String, String> customFields = Collections.emptyMap();

    /**
     * Reads in writeToParcel order: identifier, createdAt, updatedAt, then customFields as a
     * Serializable map.
     */
    protected Resource(Parcel source) {
        this.identifier = source.readString();
        this.createdAt = source.readLong();
        this.updatedAt = source.readLong();
        // The cast is unchecked, so it relies on the parcel holding the map that writeToParcel
        // wrote.
        this.customFields = ListUtils.copyMap((Map<String, String>) source.readSerializable());
    }

    /**
     * A null builder field keeps its default: EMPTY_IDENTIFIER, 0 timestamps, or an empty custom
     * field map.
     */
    public Resource(Resource.Builder builder) {
        if (builder.identifier != null) {
            this.identifier = builder.identifier;
        }

        if (builder.createdAt != null) {
            this.createdAt = builder.createdAt.getTime();
        }

        if (builder.updatedAt != null) {
            this.updatedAt = builder.updatedAt.getTime();
        }

        if (builder.customFields != null) {
            this.customFields = ListUtils.copyMap(builder.customFields);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because classes are compared with getClass, two different subclasses never compare
        // equal, even when all their fields match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Resource resource = (Resource) o;

        if (updatedAt != resource.updatedAt) {
            return false;
        }
        if (createdAt != resource.createdAt) {
            return false;
        }
        if (identifier != null ? !identifier.equals(resource.identifier)
                : resource.identifier != null) {
            return false;
        }
        return customFields != null ? customFields.equals(resource.customFields) : resource.customFields == null;
    }

    public final Date getCreatedAt() {
        // Returns a new Date on each call, so changing it does not touch the stored timestamp.
        return new Date(createdAt);
    }

    /**
     * Custom data related to the current object
     * @return A map with key:value custom data. If not custom fields exists returns an empty map.
     */
    @Override
    public final Map<String,String> getCustomFields() {
        return customFields;
    }

    /**
     * Gets the identifier of the current resource, or {@link Resource#EMPTY_IDENTIFIER} if none
     * was set.
     * @return Resource identifier or {@link Resource#EMPTY_IDENTIFIER}.
     *
     */
    public final String getIdentifier() {
        return identifier;
    }

    public final Date getUpdatedAt() {
        return new Date(updatedAt);
    }

    @Override
    public int hashCode() {
        int result = identifier != null ? identifier.hashCode() : 0;
        result = 31 * result + (int) (updatedAt ^ (updatedAt >>> 32));
        result = 31 * result + (int) (createdAt ^ (createdAt >>> 32));
        result = 31 * result + (customFields != null ? customFields.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Resource{" +
                "identifier='" + identifier + '\'' +
                ", updatedAt=" + updatedAt +
                ", createdAt=" + createdAt +
                ", customFields=" + customFields +
                '}';
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.identifier);
        dest.writeLong(this.createdAt);
        dest.writeLong(this.updatedAt);
        // The cast needs the map to be Serializable. The default Collections.emptyMap satisfies
        // this.
        dest.writeSerializable((Serializable) this.customFields);
    }

    /**
     * Builder for building an {@code Resource}.<br/>
     * @param <B> the current Resource being generated.
     */
    public static abstract class Builder<B extends Builder> {
        private String identifier;
        private Date updatedAt;
        private Date createdAt;
        private Map<String, String> customFields;

        /**
         * Creates a Builder for {@code Resource}
         */
        public Builder() {
        }

        /**
         * Creates a Builder for {@code Resource} initialized with the same values as
         * {@code resource}.
         * @param resource the resource to copy values from
         */
        public Builder(Resource resource) {
            // Timestamps come back as non-null Dates, so an unset 0 is carried over as 0.
            this.identifier = resource.identifier;
            this.updatedAt = new Date(resource.updatedAt);
            this.createdAt = new Date(resource.createdAt);
            this.customFields = resource.customFields;
        }

        /**
         * Convenience method that sets the value of createdAt.
         * Should be set to the date that matches the resource's creation.
         * @param creation the creation date
         * @return the mutated Builder
         */
        public B createdAt(final Date creation) {
            this.createdAt = creation;
            // Unchecked cast. It relies on each subclass declaring itself as B so that chained
            // setters keep the concrete builder type.
            return (B) this;
        }

        /**
         * Sets {@code customFields} to the current {@link Resource}'s builder
         * @param customFields the map of key-value fields
         * @return the mutated Builder
         */
        public B customFields(final Map<String, String> customFields) {
            this.customFields = customFields;
            return (B) this;
        }

        /**
         * Convenience method that sets the value of identifier.
         * @param identifier the identifier
         * @return the mutated Builder
         */
        public B identifier(final String identifier) {
            this.identifier = identifier;
            return (B) this;
        }

        /**
         * Convenience method that sets the value of updatedAt date
         * @param lastUpdate the last update date
         * @return the mutated Builder
         */
        public B updatedAt(final Date lastUpdate) {
            this.updatedAt = lastUpdate;
            return (B) this;
        }
    }
}
