/*
 * Declares no methods, so implementing it needs no code at all.
 */
package es.zaltaren.sdk.v1;

@Deprecated
public interface ZaltarenMagAccuracyListener {
}
