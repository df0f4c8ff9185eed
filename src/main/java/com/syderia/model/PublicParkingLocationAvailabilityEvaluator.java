package com.syderia.model;

/**
 * Allows the controller to know whether a given public parking location is probably to have availability or not.
 */
public interface PublicParkingLocationAvailabilityEvaluator {
    /**
     * One availability estimate per location; implementations supply the rule.
     */
    PublicParkingAvailability evaluate(PublicParkingLocation location);
}
