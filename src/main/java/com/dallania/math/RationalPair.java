/*
 * Pairs two rationals; scaleToMicros converts both to denominator 1000000 through withDenominator,
 * reusing cached conversions.
 */
package com.dallania.math;

public final class RationalPair {
    public Rational first;
    public Rational second;

    public RationalPair(Rational first, Rational second) {
        this.first = first;
        this.second = second;
    }

    public final RationalPair scaleToMicros() {
        return new RationalPair(first.withDenominator(1000000), second.withDenominator(1000000));
    }
}
