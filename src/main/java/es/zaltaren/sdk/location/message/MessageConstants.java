/*
 * Declares an empty final class with no fields or methods.
 */
package es.zaltaren.sdk.location.message;

public final class MessageConstants {
}
