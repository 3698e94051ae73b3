package es.zaltaren.sdk.error;

/**
 * Marks the constants of the error codes and error property keys that each manager defines.
 */
public interface CommonErrorConstant {

    interface Code {
    }

    interface PropertyKey {
    }
}
