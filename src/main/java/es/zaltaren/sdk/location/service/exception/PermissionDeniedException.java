package es.zaltaren.sdk.location.service.exception;

// Exception thrown on start time
public final class PermissionDeniedException extends Exception {
}
