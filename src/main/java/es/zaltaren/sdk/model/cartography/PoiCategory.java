/*
 * A point-of-interest category holding a localized name and the selected and unselected icon URLs,
 * built through PoiCategory.Builder or read from a Parcel. Each field starts at an EMPTY constant,
 * and the builder's value replaces it only when non-null. A builder that sets only the identifier,
 * as PoiJson does, therefore still yields non-null fields that equals and hashCode use without
 * checks.
 */
package es.zaltaren.sdk.model.cartography;

import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.model.I18nString;
import es.zaltaren.sdk.model.Resource;
import es.zaltaren.sdk.model.URL;

/**
 * A category of points of interest, with its two icons.
 */
public class PoiCategory extends Resource implements Parcelable {

    private I18nString name = I18nString.EMPTY;
    private URL selectedIconUrl = URL.EMPTY;
    private URL unselectedIconUrl = URL.EMPTY;

    private PoiCategory(Builder builder) {
        super(builder);
        if (builder.name != null) {
            this.name = builder.name;
        }
        if (builder.selectedIconUrl != null) {
            this.selectedIconUrl = builder.selectedIconUrl;
        }
        if (builder.unselectedIconUrl != null) {
            this.unselectedIconUrl = builder.unselectedIconUrl;
        }
    }

    /**
     * Reads after the Resource part, in exactly the order writeToParcel writes.
     */
    private PoiCategory(Parcel in) {
        super(in);
        name = in.readParcelable(I18nString.class.getClassLoader());
        selectedIconUrl = in.readParcelable(URL.class.getClassLoader());
        unselectedIconUrl = in.readParcelable(URL.class.getClassLoader());
    }

    public I18nString getName() {
        return name;
    }

    public URL getSelectedIconUrl() {
        return selectedIconUrl;
    }

    public URL getUnselectedIconUrl() {
        return unselectedIconUrl;
    }

    @Override
    public boolean equals(Object o) {
        // Two categories match only when the Resource part and all three fields match, so a
        // placeholder holding just an identifier differs from a full category with the same
        // identifier whenever their names or icons differ.
        if (!super.equals(o)) {
            return false;
        }
        PoiCategory that = (PoiCategory) o;
        return name.equals(that.name) && selectedIconUrl.equals(that.selectedIconUrl)
                && unselectedIconUrl.equals(that.unselectedIconUrl);
    }

    /**
     * Built from the same fields that equals compares, each folded in with the multiplier 31.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + selectedIconUrl.hashCode();
        return 31 * result + unselectedIconUrl.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(name, flags);
        dest.writeParcelable(selectedIconUrl, flags);
        dest.writeParcelable(unselectedIconUrl, flags);
    }

    public static final Creator<PoiCategory> CREATOR = new Creator<PoiCategory>() {
        @Override public PoiCategory createFromParcel(Parcel in) {return new PoiCategory(in);}
        @Override public PoiCategory[] newArray(int size) {return new PoiCategory[size];}
    };

    /**
     * Has only a no-argument constructor; fields left unset stay null until the PoiCategory
     * constructor swaps them for the EMPTY defaults.
     */
    public static class Builder extends Resource.Builder<PoiCategory.Builder> {
        private I18nString name;
        private URL selectedIconUrl;
        private URL unselectedIconUrl;

        public Builder() {
        }

        public Builder name(I18nString name) {
            this.name = name;
            return this;
        }

        public Builder selectedIconUrl(URL url) {
            this.selectedIconUrl = url;
            return this;
        }

        public Builder unselectedIconUrl(URL url) {
            this.unselectedIconUrl = url;
            return this;
        }

        public PoiCategory build() {
            return new PoiCategory(this);
        }
    }
}
