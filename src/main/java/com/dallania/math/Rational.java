/*
 * Represents a fraction as a long numerator over an int denominator, with addition that reduces by
 * the greatest common divisor and conversion to another denominator. withDenominator caches each
 * converted copy in a per-instance list guarded by a lock, so later conversions to the same
 * denominator return the same object.
 */
package com.dallania.math;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public final class Rational {
    public long numerator;
    public int denominator;
    private ReentrantLock lock;
    private ArrayList<Rational> equivalents;

    public Rational(long numerator, int denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
        lock = new ReentrantLock();
    }

    /**
     * Converts exactly when one denominator divides the other, otherwise by floating-point scaling
     * truncated toward zero. Example: 3/4 to 1000000 uses ratio 250000 and gives 750000/1000000;
     * 1/3 takes the scaling path, 333333.33 truncating to 333333.
     */
    public final Rational withDenominator(long newDenominator) {
        if (this.denominator == newDenominator) {
            return this;
        }

        Rational rational = null;

        // Reuse an equivalent that was already converted to this denominator.
        lock.lock();
        if (equivalents != null) {
            for (Rational re : equivalents) {
                if (re.denominator == newDenominator) {
                    rational = re;
                    break;
                }
            }

            if (rational != null) {
                lock.unlock();
                return rational;
            }
        }
        lock.unlock();

        long oldDenominator = denominator;
        // A zero denominator is returned unchanged and uncached; the check must precede the modulo
        // by oldDenominator below.
        if (oldDenominator == 0) {
            return this;
        }

        long oldNumerator = numerator;
        // Shrinking divides the numerator, which truncates: 1/1000000 to 4 uses ratio 250000 and
        // gives 0/4.
        if (oldDenominator >= newDenominator && oldDenominator % newDenominator == 0) {
            long ratio = oldDenominator / newDenominator;
            rational = new Rational(oldNumerator / ratio, (int) newDenominator);
        } else if (oldDenominator < newDenominator && (newDenominator % oldDenominator) == 0) {
            long ratio = newDenominator / oldDenominator;
            rational = new Rational(oldNumerator * ratio, (int) newDenominator);
        } else {
            long nv = (long) (((double) newDenominator / oldDenominator) * oldNumerator);
            rational = new Rational(nv, (int) newDenominator);
        }

        lock.lock();
        if (equivalents == null) {
            equivalents = new ArrayList<Rational>();
        }
        equivalents.add(rational);
        lock.unlock();
        return rational;
    }

    /**
     * Equal denominators add numerators without reducing, so 1/4 + 1/4 gives 2/4; otherwise 1/2 +
     * 1/3 cross-multiplies to 5/6, with common divisor 1.
     */
    public final Rational add(Rational b) {
        if (denominator == b.denominator) {
            return new Rational(numerator + b.numerator, b.denominator);
        }

        long newNumerator = numerator * b.denominator + b.numerator * denominator;
        long newDenominator = (long) denominator * b.denominator;

        // The sign is taken before the absolute values are reduced. The result is negative when
        // exactly one part is negative.
        boolean n = (newNumerator >= 0) == (newDenominator >= 0);
        // Greatest common divisor by Euclid's algorithm.
        long t = Math.abs(newNumerator), a = Math.abs(newDenominator), b2;
        while (a > 0) {
            b2 = t;
            t = a;
            a = b2 % a;
        }

        long common = t;
        // A zero sum reduces to 0/1: 1/2 + -2/4 gives 0/8, and the divisor 8 turns it into 0/1.
        if (common > 0) {
            newNumerator = Math.abs(newNumerator) / common;
            newDenominator = Math.abs(newDenominator) / common;
        }
        return new Rational(n ? newNumerator : -newNumerator, (int) newDenominator);
    }

    /**
     * Negates b's numerator and reuses add, with the same reduction rules.
     */
    public final Rational subtract(Rational b) {
        return add(new Rational(-b.numerator, b.denominator));
    }
}
