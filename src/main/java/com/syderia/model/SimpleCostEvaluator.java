/*
 * Assigns a parking location a cost band shown as one to three dollar signs. The band comes from a
 * random number rather than from the location, which is used only for the null check.
 */
package com.syderia.model;

import android.util.Log;

import com.google.android.gms.common.internal.Asserts;

import java.util.Random;

public class SimpleCostEvaluator implements PublicParkingLocationCostEvaluator {

    private static final String TAG = SimpleCostEvaluator.class.getSimpleName();
    private Random rand;

    /**
     * Seeded from System.nanoTime, so each instance draws its own sequence.
     */
    public SimpleCostEvaluator() {
        rand = new Random(System.nanoTime());
    }

    @Override
    public PublicParkingCost evaluate(PublicParkingLocation parkingLocation) {

        Asserts.checkNotNull(parkingLocation,"Pass in a PublicParkingLocation object to evaluate.");

        // nextDouble lies in [0, 1). Values of 0.25 and up, about three draws in four, give HIGH;
        // values from 0.10 up to 0.25 give MEDIUM; values below 0.10 give LOW.
        Costs cost = Costs.forEvaluation(rand.nextDouble());
        return new PublicParkingCost(cost.name(),
                                     cost.getText());
    }

    public enum Costs
    {
        HIGH(.25d, "$$$"),
        MEDIUM(.1d, "$$"),
        LOW(0d, "$");

        private final double _evaluation;
        private final String _text;

        Costs(double evaluation, String text) {

            this._evaluation = evaluation;
            this._text = text;
        }

        /**
         * Relies on declaration order, highest threshold first. Only values below 0, which
         * nextDouble never returns, reach the warning and LOW.
         */
        public static Costs forEvaluation(double ev) {

            for (Costs cat : Costs.values()){

                if (ev >= cat.getEvaluation()) {

                    return cat;
                }
            }

            Log.w(TAG, String.format("forEvaluation() returning default value. Parameter ev=%f", ev));
            return LOW;
        }

        public double getEvaluation() {

            return this._evaluation;
        }

        public String getText() {

            return this._text;
        }
    }

}
