package es.zaltaren.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.utils.support.ListUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

/**
 * <p>Wrapper for a String that allows defining the value for multiple or any language.<p/>
 * <p>The {@link I18nString} map has ISO 639 3-letter codes as keys, and the localized Strings
 * as values.</p>
 * <p>Alternatively, an {@link I18nString} can have a value for any language.
 * It is <b>not</b> recommended to use the <b>ANY_LANGUAGE</b> key for specific language values,
 * as any language-specific value will be discarded in favor of the <b>ANY_LANGUAGE</b>
 * value.</p>
 */

public final class I18nString implements Parcelable {

    /**
     * EMPTY holds "" under ANY_LANGUAGE, so get returns "" for every language.
     */
    public static final I18nString EMPTY = new Builder().anyLanguage("").build();
    public static final String ANY_LANGUAGE = "all_language";

    private static final String TAG = I18nString.class.getSimpleName();


    private static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

    private Map<String, String> values = new HashMap<>();





    /**
     * Convenience builder for immutable I18nStrings.
     * An I18nString value can be obtained by invoking {@link Builder#build()}<br/>
     */
    public static final class Builder {

        private Map<String, String> values = new HashMap<>();

        /**
         * Default constructor, creates a Builder with empty values.
         */
        public Builder() {
        }

        /**
         * Create a Builder with default values for all languages.
         * @param anyLanguage the value for any language
         */
        public Builder(String anyLanguage) {
            anyLanguage(anyLanguage);
        }

        /**
         * Convenience constructor that initializes the {@link #values} with the contents of {@code value}.
         * @param value the {@link I18nString} to copy values from
         */
        public Builder(I18nString value) {
            if (value != null) {
                this.values = new HashMap<>(value.values);
            }
        }

        /**
         * Convenience method, equivalent to {@link Builder#put(String, String)} with the key set to
         * <b>ANY_LANGUAGE</b>.
         * @param value a default value for any language
         * @return same builder
         */
        public Builder anyLanguage(String value) {
            return put(ANY_LANGUAGE, value);
        }

        /**
         * Builds an {@link I18nString} based on the stored values.
         * @return a initialized {@link I18nString} with the available values.
         */
        public I18nString build() {
            return new I18nString(this.values);
        }

        /**
         * Puts a value for the specified language. A null {@code language} or {@code value} will be ignored.
         * @param language the ISO 639 2-letter or 3-letter language
         * @param value the value to set for the translated string
         * @return same builder
         */
        public Builder put(String language, String value) {
            if (language != null && value != null) {
                // Keys are normalised to 3-letter codes on insert, so "en" and "eng" share one
                // entry. A later put for the same language replaces the earlier value.
                this.values.put(toIso3Language(language), value);
            }
            return this;
        }

        /**
         * Puts a value for the specified locale. A null {@code locale} or {@code value} will be ignored.
         * @param locale the locale of {@code value}
         * @param value the localized string {@code locale}
         * @return same builder
         */
        public Builder put(Locale locale, String value) {
            if (locale != null && value != null) {
                // Locale.getISO3Language throws MissingResourceException for languages without a
                // 3-letter code. That exception is not caught here.
                put(locale.getISO3Language(), value);
            }
            return this;
        }
    }

    /**
     * Returns the three-letter language code for any given input language code (ISO 639).
     * If no three-letter code can be found for the input, the input language
     * is returned in its native form.
     * @param language the input language
     * @return the three-letter language code for the input
     */
    private static String toIso3Language(String language) {
        String iso3Language = language;

        // Codes shorter than 2 characters, including the empty string, are kept as given.
        if (language.length() >= 2) {
            try {
                iso3Language = new Locale(language).getISO3Language();
            } catch (MissingResourceException e) {
                // no three-letter code known, the input is kept
            }
        }

        // An empty result is treated like a missing code, so the input is returned in both cases.
        return iso3Language == null || iso3Language.isEmpty() ? language : iso3Language;
    }

    public static final Creator<I18nString> CREATOR = new Creator<I18nString>() {
        @Override public I18nString createFromParcel(Parcel source) {return new I18nString(source);}
        @Override public I18nString[] newArray(int size) {return new I18nString[size];}
    };

    /**
     * Reads the count, then key/value pairs in the order writeToParcel writes them.
     */
    private I18nString(Parcel in) {
        int size = in.readInt();
        this.values = new HashMap<>(size);
        for (int i = 0; i < size; ++i) {
            this.values.put(in.readString(), in.readString());
        }
    }

    /**
     * Convenience constructor, creates a copy of {@code values}.
     * @param values the map of translations.
     *               <b> It should not contain the values <b>null</b> and <b>empty</b>
     *               for fields <b>key</b> and <b>value</b>,
     *               as this would cause undefined behaviour</b>
     * @throws IllegalArgumentException if values contains key or value null
     */
    public I18nString(Map<String, String> values) {
        if (values == null) {throw new IllegalArgumentException("values was null");}
        if (values.containsKey(null)) {throw new IllegalArgumentException("values had a null key");}
        if (values.containsValue(null)) {throw new IllegalArgumentException("values had a null value");}

        // The null checks run before the copy. Keys given here are not normalised to 3-letter
        // codes, unlike keys given to Builder.put.
        this.values = ListUtils.copyMap(values);
    }


    /**
     * <p>Returns the translation for <b>ANY_LANGUAGE</b> or the translation for the current
     * application's default language, or english language if not available.
     * @return the default translation
     */
    public String defaultValue() {
        // Lookup order is ANY_LANGUAGE, then the device default language, then English. The
        // English lookup goes through get, which falls back again to ANY_LANGUAGE and finally to
        // "".
        Locale defaultLocale = Locale.getDefault();

        String defaultLanguage = defaultLocale.getISO3Language();

        String localeValue = has(ANY_LANGUAGE) ?
                get(ANY_LANGUAGE) :
                has(defaultLanguage) ? get(defaultLanguage) : get(DEFAULT_LOCALE);

        return localeValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        I18nString that = (I18nString) o;

        return values != null ? values.equals(that.values) : that.values == null;

    }

    /**
     * Retrieves a localized string for the specified {@code language}.
     * @param language the two or three letter ISO 639-1 or ISO 639-2 language code. If null,
     *                 the <b>ANY_LANGUAGE</b> value is returned.
     * @return the localized string for {@code language}
     */
    public String get(String language) {
        String value = null;

        // The loop makes at most two passes: the requested language, then ANY_LANGUAGE. If neither
        // has a value it returns "", never null.
        do {
            if (language == null) {
                language = ANY_LANGUAGE;
            }

            value = values.get(toIso3Language(language));

            if (value != null) {
                break;
            } else if (language.equals(ANY_LANGUAGE)) {
                value = "";
                break;
            } else {
                language = ANY_LANGUAGE;
            }
        } while (value == null);

        return value;
    }

    /**
     * Retrieves a localized string for the specified {@code locale}.
     * @param locale the locale to get the localized string for.
     * @return the localized string for {@code locale}
     */
    public String get(Locale locale) {
        if (locale == null) {throw new IllegalArgumentException("locale was null");}
        return get(locale.getISO3Language());
    }

    /**
     * Checks if an {@link I18nString} has a localized string for {@code language}.
     * Null values will not match <b>ANY_LANGUAGE</b>
     * @param language the two or three letter ISO 639-1 or ISO 639-2 language code
     * @return true if a localized string for {@code language} is stored.
     */
    public boolean has(String language) {
        // Unlike get, has does not fall back to ANY_LANGUAGE.
        return language != null && values.containsKey(toIso3Language(language));
    }

    @Override
    public int hashCode() {
        return values != null ? values.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "I18nString{" +
                "values=" + values +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the entry count first, so the Parcel constructor knows how many pairs to read.
        dest.writeInt(this.values.size());
        for (Map.Entry<String, String> entry : this.values.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }
}
