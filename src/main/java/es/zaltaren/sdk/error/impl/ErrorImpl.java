package es.zaltaren.sdk.error.impl;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.error.Error;

/**
 * Holds an Error information.
 */
public class ErrorImpl implements Error {

    /**
     * Creator needed for Parcelable.
     */
    public static final Creator<ErrorImpl> CREATOR = new Creator<ErrorImpl>() {
        @Override
        public ErrorImpl createFromParcel(Parcel source) {
            // Reads the fields back in the same order that writeToParcel wrote them.
            return new ErrorImpl(source);
        }

        @Override
        public ErrorImpl[] newArray(int size) {
            return new ErrorImpl[size];
        }
    };
    /**
     * The domain of this error.
     */
    private Domain domain;
    /**
     * The error code.
     */
    private int code;
    /**
     * The error description.
     */
    private String description = "";
    /**
     * Extra data.
     */
    private Bundle extras = Bundle.EMPTY;

    /**
     * Class constructor.
     */
    public ErrorImpl() {
        // Let empty.
    }

    /**
     * Class constructor used from {@link Parcelable}.
     *
     * @param in the parcel.
     */
    protected ErrorImpl(Parcel in) {
        // The field order must match writeToParcel exactly: code, domain ordinal, description,
        // extras. If the order changes on either side, every later field is read wrong.
        code = in.readInt();
        int tmpDomain = in.readInt();
        // -1 marks a null domain. Any other value is a Domain ordinal, so reordering or removing
        // constants changes which domain a stored parcel maps to. An ordinal out of range throws
        // ArrayIndexOutOfBoundsException.
        domain = tmpDomain == -1 ? null : Domain.values()[tmpDomain];
        description = in.readString();
        extras = in.readBundle();
    }

    /**
     * Class constructor.
     *
     * @param domain      the domain of this error.
     * @param code        the error code.
     * @param description the error description.
     */
    public ErrorImpl(Domain domain, int code, String description) {
        this.domain = domain;
        this.code = code;
        // A null description keeps the empty-string default, so this constructor never leaves
        // description null.
        if (description != null) {
            this.description = description;
        }
    }

    /**
     * Class Constructor.
     */
    public ErrorImpl(Domain domain, int code, String description, Bundle extras) {
        this.domain = domain;
        this.code = code;
        if (description != null) {
            this.description = description;
        }
        // A null extras keeps the Bundle.EMPTY default, so getExtras never returns null for this
        // constructor.
        if (extras != null) {
            this.extras = extras;
        }
    }

    /**
     * Copies the builder's fields as they are. Unlike the public constructors, a null description
     * stays null. extras is the builder's own Bundle, so later put*Extra calls on that builder
     * also show up in this error.
     */
    private ErrorImpl(Builder builder) {
        domain = builder.domain;
        code = builder.code;
        description = builder.description;
        extras = builder.extras;
    }

    /**
     * Describe the kinds of special objects contained within this Parcelable's marshaled
     * representation.
     *
     * @return A bitmask indicating the set of special object types marshalled by the Parcelable.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     *
     * @param obj the reference object with which to compare.
     * @return <code>true</code> if this object is the same as the obj argument; <code>false</code>
     * otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The class must match exactly, so an instance of a subclass is never equal to an
        // ErrorImpl.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        ErrorImpl error = (ErrorImpl) obj;

        if (code != error.code) {
            return false;
        }
        if (domain != error.domain) {
            return false;
        }
        // Extras are not compared, so two errors with the same domain, code and description are
        // equal. The null-safe check covers builder-made errors, whose description can be null.
        return description != null ? description.equals(error.description)
                : error.description == null;
    }

    /**
     * Getter for the error code.
     *
     * @return the error code.
     */
    @Override
    public final int getCode() {
        return this.code;
    }

    /**
     * Getter for the domain.
     *
     * @return the domain.
     */
    @Override
    public final Domain getDomain() {
        return this.domain;
    }

    /**
     * Getter for the error description.
     *
     * @return the error description.
     */
    @Override
    public final String getMessage() {
        return description;
    }

    /**
     * Getter for the extra data.
     *
     * @return extra data.
     */
    @Override
    public final Bundle getExtras() {
        return extras;
    }

    /**
     * Returns a hash code value for the object. This method is supported for the benefit of hash
     * tables such as those provided by {@link java.util.HashMap}.
     *
     * @return a hash code value for this object.
     */
    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares and leaves extras out, so equal errors
        // always get equal hashes.
        int result = domain != null ? domain.hashCode() : 0;
        result = 31 * result + code;
        result = 31 * result + (description != null ? description.hashCode() : 0);
        return result;
    }

    /**
     * Returns a string representation of the object.
     *
     * @return a string representation of the object.
     */
    @Override
    public String toString() {
        return "Error{" +
                "domain=" + domain +
                ", code=" + code +
                ", description='" + description + '\'' +
                ", properties=" + extras +
                '}';
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written. May be 0 or {@link
     *              Parcelable#PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        // A null domain is written as -1, which the parcel constructor turns back into null.
        dest.writeInt(domain == null ? -1 : domain.ordinal());
        dest.writeString(description);
        dest.writeBundle(extras);
    }

    public static final class Builder {

        /**
         * Starts non-null and is never replaced, so build() always gets a Bundle. The other fields
         * default to null, 0 and null.
         */
        Bundle extras = new Bundle();
        public Domain domain;
        public int code;
        public String description;

        /**
         * Adds a {@link Parcelable} value, with the given name to the extra data.
         *
         * @param name  the name of the extra data.
         * @param value the extra data.
         * @return this object.
         */
        public final Builder putParcelableExtra(String name, Parcelable value) {
            extras.putParcelable(name, value);
            return this;
        }

        /**
         * Adds a {@link String} value, with the given name to the extra data.
         *
         * @param name  the name of the extra data.
         * @param value the extra data.
         * @return this object.
         */
        public final Builder putStringExtra(String name, String value) {
            extras.putString(name, value);
            return this;
        }

        /**
         * Creates and returns a {@link Error} with the parameters given to this object.
         *
         * @return a {@link Error} with the parameters given to this object.
         */
        public final ErrorImpl build() {
            return new ErrorImpl(this);
        }
    }
}
