/*
 * The lifecycle states that OutdoorLocationManager.changeState moves between.
 */
package es.zaltaren.sdk.location.indoor;

public enum ServiceState {
    STOPPED,
    INITIALIZING,
    STARTED
}
