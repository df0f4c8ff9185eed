/*
 * Charge kinds of a parking time zone, each pairing its numeric id with a short label used as a
 * unit. FindById maps ids 0 to 3 back to a kind.
 */
package com.syderia.model;

public enum SyderiaTimeZoneChargeType {
    PerHour(0, "hr"),
    PerOccupation(1, "stay"),
    PerDay(2, "day"),
    Fee(3, "fee");

    private final int _id;
    private final String _symbol;

    SyderiaTimeZoneChargeType(int id, String symbol) {
        _id = id;
        _symbol = symbol;
    }

    public int getId() {
        return _id;
    }

    public String getSymbol() {
        return _symbol;
    }

    /**
     * Returns null for any id other than 0 to 3, unlike the bay-type lookup, which falls back to a
     * default.
     */
    public static SyderiaTimeZoneChargeType FindById(int id) {
        if (id == PerHour.getId()) {
            return PerHour;
        } else if (id == PerOccupation.getId()) {
            return PerOccupation;
        } else if (id == PerDay.getId()) {
            return PerDay;
        } else if (id == Fee.getId()) {
            return Fee;
        }

        return null;
    }
}
