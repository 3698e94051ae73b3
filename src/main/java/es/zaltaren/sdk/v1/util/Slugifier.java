package es.zaltaren.sdk.v1.util;

public final class Slugifier {

    // Spaces become dashes; any other character that is not a letter, digit, dash or underscore is removed.
    public static String slugify(String s) {
        // A null input throws NullPointerException. Example: "My Phone 2" becomes "My-Phone-2".
        final String url = s.replace(" ", "-");
        return url.replaceAll("[^A-Za-z0-9-_]+", "");
    }
}
