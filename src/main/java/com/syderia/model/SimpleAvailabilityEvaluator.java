/*
 * Rates a parking location's availability as HIGH, MEDIUM or LOW from its share of vacant bays,
 * and returns the level name with its display colour.
 */
package com.syderia.model;

import android.graphics.Color;
import android.util.Log;

import com.google.android.gms.common.internal.Asserts;

public class SimpleAvailabilityEvaluator implements PublicParkingLocationAvailabilityEvaluator
{
    private static final String TAG = SimpleAvailabilityEvaluator.class.getSimpleName();

    private enum Availabilities
    {
        HIGH(.25, Color.rgb(138, 196, 60)),
        MEDIUM(.10, Color.rgb(252, 148, 31)),
        LOW(0d, Color.rgb(237, 27, 36));

        private final double _evaluation;
        private final int _colour;

        Availabilities(double evaluation, int colour) {

            this._evaluation = evaluation;
            this._colour = colour;
        }

        /**
         * Checks the constants in declaration order, highest threshold first, so the first
         * threshold the ratio reaches wins. NaN reaches none and falls through to the warning and
         * LOW.
         */
        public static Availabilities forEvaluation(double ev) {

            for (Availabilities cat : Availabilities.values()){

                if (ev >= cat.getEvaluation()) {

                    return cat;
                }
            }

            Log.w(TAG, String.format("forEvaluation() returning default value. Parameter ev=%f", ev));
            return LOW;
        }

        public int getColour() {
            return this._colour;
        }

        public double getEvaluation() {
            return this._evaluation;
        }
    }

    @Override
    public PublicParkingAvailability evaluate(PublicParkingLocation parkingLocation) {

        Asserts.checkNotNull(parkingLocation,"Pass in a PublicParkingLocation object to evaluate.");

        // Vacant over total bays as a double: 3 of 20 gives 0.15, which is below 0.25 but at least
        // 0.10, so MEDIUM. 0 of 0 gives NaN and ends as LOW.
        Availabilities availability = Availabilities.forEvaluation(parkingLocation.getVacantBays() / (double)parkingLocation.getTotalBays());
        return new PublicParkingAvailability (availability.name(),
                                              availability.getColour());
    }
}
