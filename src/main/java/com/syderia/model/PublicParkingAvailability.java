/*
 * Pairs an availability grade's name with the colour int it is shown in; both are fixed at
 * construction.
 */
package com.syderia.model;

/**
 * An availability grade of a public parking location, e.g. "HIGH" with its colour.
 */
public class PublicParkingAvailability {

    private final String _name;
    private final int _colour;

    public PublicParkingAvailability(String name, int colour) {
        _name = name;
        _colour = colour;
    }
}
