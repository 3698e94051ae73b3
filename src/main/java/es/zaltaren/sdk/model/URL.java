package es.zaltaren.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.communication.net.service.ResourceLocator;

import java.net.MalformedURLException;

/**
 * Represents a location on the web.
 */
public final class URL implements Parcelable {

    private static final String TAG = URL.class.getSimpleName();

    /**
     * A URL with an empty value.
     */
    public static final URL EMPTY = new URL("");

    /**
     * The value of this URL.
     */
    private String value = "";
    private boolean absolute = false;
    private String[] pathTerms;

    private java.net.URL javaUrl;
    private String baseUrl;

    /**
     * A null value is kept as "". Any value not starting with '/' counts as absolute, including
     * "". A value such as "//host/path" counts as relative.
     */
    public URL(String value) {
        if (value != null) {
            this.value = value;
        }
        this.absolute = !this.value.startsWith("/");
    }

    /**
     * <p>Obtains the immutable string representation of the current URL.</p>
     *
     * <p>The URL can be either <a href="#absolute">absolute</a> or <a
     * href="#relative">relative</a>. If the URL is absolute it is returned raw; however, if
     * the URL is relative, it is resolved against the <a
     * href="#baseurl">base URL</a>, and the resolved URL is returned.
     * </p>
     *
     * @return the immutable string value of the current URL
     */
    public final String asStringURL() {
        if (isAbsolute()) {
            return value;
        } else {
            // A relative value is resolved on every call against the current ResourceLocator base,
            // so the result follows base changes.
            return ResourceLocator.INSTANCE.resolve(this.value);
        }
    }

    /**
     * <p>Obtains the {@link java.net.URL} representation of the current URL.</p>
     *
     * <p>The URL can be either <a href="#absolute">absolute</a> or <a
     * href="#relative">relative</a>. If the URL is absolute it is directly
     * transformed into a {@link java.net.URL} object, but if it is relative, it is resolved
     * against the <a href="#baseurl">base URL</a> before obtaining the
     * equivalent {@link java.net.URL} object.
     * </p>
     *
     * @return the {@link java.net.URL} equivalent of the current URL
     * @throws MalformedURLException if the {@link ResourceLocator} is unable to obtain
     *                               a base URL, or if the {@link java.net.URL#URL(String)} constructor can't be
     *                               applied to the internal {@link #value}.
     */
    public final java.net.URL asURL() throws MalformedURLException {
        // The cached java.net.URL is dropped when a relative URL's base has changed since it was
        // built. Absolute URLs stay cached once built.
        boolean reset = javaUrl != null && this.isRelative() &&
                baseUrl != null && this.isRelative() &&
                !ResourceLocator.INSTANCE.baseUrl().equals(baseUrl);

        if (reset) {
            javaUrl = null;
        }

        if (javaUrl == null) {
            String currentBaseUrl = ResourceLocator.INSTANCE.baseUrl();

            if (absolute) {
                javaUrl = new java.net.URL(value);
            } else {
                // java.net.URL resolution keeps the base's protocol and host, and a value starting
                // with '/' replaces the base path.
                javaUrl = new java.net.URL(new java.net.URL(currentBaseUrl), value);
            }

            // Recorded only after a successful build, so the next call can detect a base change.
            // If construction throws, nothing is cached.
            baseUrl = currentBaseUrl;
        }

        return javaUrl;
    }

    /**
     * Obtains this URL's last term, which is defined as the substring between the last '/' of
     * {@link #value} and the end of {@link #value}.
     *
     * @return URL's last term
     */
    public final String getLastTerm() {
        if (pathTerms == null) {
            // Split once and cached, since value is not reassigned after construction. split drops
            // trailing empty strings, so "a/b/" yields "b".
            pathTerms = value.split("/");
        }
        return pathTerms.length > 0 ? pathTerms[pathTerms.length - 1] : "";
    }

    /**
     * <p>Obtains the (immutable) internal value of the current URL.</p>
     *
     * <p>The URL value can either be <a href="#absolute">absolute</a> or <a
     * href="#relative">relative</a>.</p>
     *
     * @return the value of the current URL.
     */
    public final String getValue() {
        return value;
    }

    /**
     * Obtains the host of the current URL.
     *
     * @return URL's host
     * @throws MalformedURLException if this URL can't be turned into a {@link java.net.URL}
     * @see #asURL()
     */
    public final String host() throws MalformedURLException {
        return asURL().getHost();
    }

    /**
     * <p>Determines if the URL is absolute, that is, if its value does not start with '/'.<p/>
     *
     * <p>Please notice that URLs starting with '//' (e.g.: //resource.com/path) are still
     * considered <a href="#relative">relative</a>.</p>
     *
     * @return true if the URL is absolute, or false if it is relative.
     */
    public final boolean isAbsolute() {
        return absolute;
    }

    /**
     * <p>Determines if the URL is relative.<p/>
     *
     * <p>A relative URL is resolved against the <a href="#baseurl">base
     * URL</a> in place. Its value starts with '/' (e.g.: /path).
     *
     * @return true if the URL is relative, or false if it is absolute.
     */
    public final boolean isRelative() {
        return !absolute;
    }

    /**
     * Obtains the path of the current URL.
     *
     * @return URL's path
     * @throws MalformedURLException if this URL can't be turned into a {@link java.net.URL}
     * @see #asURL
     */
    public final String path() throws MalformedURLException {
        String path = asURL().getPath();
        return path != null ? path : "";
    }

    /**
     * Obtains the port of the current URL.
     *
     * @return URL's port
     * @throws MalformedURLException if this URL can't be turned into a {@link java.net.URL}
     * @see #asURL
     */
    public final int port() throws MalformedURLException {
        int port = asURL().getPort();

        // getPort returns -1 when the URL names no port, so the protocol's default port is used
        // instead, for example 443 for https.
        return (port == -1) ? asURL().getDefaultPort() : port;
    }

    /**
     * Obtains the protocol of the current URL.
     *
     * @return URL's protocol
     * @throws MalformedURLException if this URL can't be turned into a {@link java.net.URL}
     * @see #asURL
     */
    public final String protocol() throws MalformedURLException {
        return asURL().getProtocol();
    }

    /**
     * Obtains a string representation of this URL.<br/>
     * E.g.: {@code URL{value='/v1/indoors/pois/980', isAbsolute=false}}
     *
     * @return string representation of this URL
     */
    @Override
    public final String toString() {
        return "URL{" +
                "value='" + value + '\'' +
                ", isAbsolute=" + absolute +
                '}';
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        URL url = (URL) o;

        // Only value is compared. absolute is derived from value when constructing from a String,
        // and hashCode uses value alone too.
        return value != null ? value.equals(url.value) : url.value == null;
    }

    @Override
    public final int hashCode() {
        return value != null ? value.hashCode() : 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.value);
        // absolute is parceled as a single byte, 1 or 0.
        dest.writeByte(this.absolute ? (byte) 1 : (byte) 0);
    }

    public static final Creator<URL> CREATOR = new Creator<URL>() {
        public URL createFromParcel(Parcel source) {return new URL(source);}
        public URL[] newArray(int size) {return new URL[size];}
    };

    /**
     * Reads in writeToParcel order. pathTerms and the java.net.URL cache start empty and are
     * rebuilt on demand.
     */
    protected URL(Parcel in) {
        this.value = in.readString();
        this.absolute = in.readByte() != 0;
    }

}
