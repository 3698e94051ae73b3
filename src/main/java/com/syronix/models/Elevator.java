package com.syronix.models;

/**
 * An elevator of the venue.
 */
public class Elevator {
}
