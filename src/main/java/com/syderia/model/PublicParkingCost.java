/*
 * Pairs a cost grade's name with the text it is shown as; both are fixed at construction.
 */
package com.syderia.model;

/**
 * A cost grade of a public parking location, e.g. "HIGH" shown as "$$$".
 */
public class PublicParkingCost {

    private final String _name;
    private final String _text;

    public PublicParkingCost(String name, String text) {
        _name = name;
        _text = text;
    }
}
