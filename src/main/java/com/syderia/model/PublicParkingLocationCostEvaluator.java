package com.syderia.model;

/**
 * Allows the controller to know the cost at a given public parking location.
 */
public interface PublicParkingLocationCostEvaluator {
    /**
     * One cost result per location; implementations supply the rule.
     */
    PublicParkingCost evaluate(PublicParkingLocation location);
}
