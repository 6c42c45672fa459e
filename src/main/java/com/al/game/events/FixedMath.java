/*
 * Fixed-point arithmetic on long values scaled by 1000, so 1.5 is stored as 1500, together with
 * trigonometry on whole degrees from a sine table whose results are also scaled by 1000. multiply
 * and divide rescale by SCALE after or before the integer operation and truncate toward zero. sqrt
 * is built on them one digit at a time, and tan is sin divided by cos.
 */
package com.al.game.events;

public class FixedMath {

    /**
     * These are fractions of ONE in scaled units: 0.01 is 10 and 0.1 is 100.
     */
    public static final long HUNDREDTH = 10;
    public static final long TENTH = 100;
    public static final long SCALE = 1000;

    public static final long ONE = FixedMath.toFixed(1);
    public static final long TWO = FixedMath.toFixed(2);
    public static final long THREE = FixedMath.toFixed(3);
    public static final long FOUR = FixedMath.toFixed(4);
    public static final long FIVE = FixedMath.toFixed(5);
    public static final long SIX = FixedMath.toFixed(6);
    public static final long TEN = FixedMath.toFixed(10);
    public static final long FIFTEEN = FixedMath.toFixed(15);
    public static final long TWENTY = FixedMath.toFixed(20);
    public static final long HUNDRED = FixedMath.toFixed(100);
    public static final long THOUSAND = FixedMath.toFixed(1000);

    /**
     * 3.142 at scale 1000.
     */
    public static final long PI = 3142;

    private static long square(final long a) {
        return multiply(a, a);
    }

    public static long add(final long a, final long b) {
        return a + b;
    }

    public static long subtract(final long a, final long b) {
        return a - b;
    }

    /**
     * For Long.MIN_VALUE the negation overflows and the result stays negative.
     */
    public static long abs(long a) {
        if (a < 0) {
            a = -a;
        }
        return a;
    }

    /**
     * Returns a plain -1 or +1 rather than ONE, and returns +1 for zero.
     */
    public static long signum(final long a) {
        if (a < 0) {
            return -1;
        } else {
            return +1;
        }
    }

    public static long toFixed(final long a) {
        // 9223372036854775 is Long.MAX_VALUE / 1000, the largest value that can be multiplied by
        // SCALE without overflow. Only values above it are rejected.
        if (a > 9223372036854775L) {  // Long.MAX_VALUE = 9223372036854775807L
            throw new RuntimeException("Integer too large.");
        }
        return a * SCALE;
    }

    public static long fromParts(final long a, final long b) {
        if (a > 9223372036854775L) {  // Long.MAX_VALUE = 9223372036854775807L
            throw new RuntimeException("Integer too large.");
        }
        // b is in thousandths, so fromParts(3, 250) is 3250, that is 3.25.
        if (b > (SCALE - 1)) {
            throw new RuntimeException("Fraction too large.");
        }
        return a * SCALE + b;
    }

    public static long integerPart(final long a) {
        // Division truncates toward zero, so integerPart(-1500) is -1 and fractionalPart(-1500) is
        // -500.
        return a / SCALE;
    }

    public static long fractionalPart(final long a) {
        return a % SCALE;
    }

    public static long divide(final long a, final long b) {
        // Scaling a up before dividing keeps three decimals: divide(1000, 3000) is 333. A zero b
        // throws ArithmeticException.
        return a * SCALE / b;
    }

    public static long reciprocal(final long a) {
        return divide(SCALE, a);
    }

    public static long multiply(final long a, final long b) {
        // multiply(1500, 2000) is 3000000 / 1000, which is 3000 (1.5 × 2 = 3.0).
        return (a * b) / SCALE;
    }

    public static long sqrt(final long n) throws ArithmeticException {
        if (n < 0) {
            throw new ArithmeticException("sqrt(" + integerPart(n) + ") not defined!");
        }
        // largest power of one hundred for which n / g is still positive
        long g = 0;
        long next = FixedMath.ONE;
        long t = n;
        while (t > 0) {
            g = next;
            next = multiply(next, FixedMath.HUNDRED);
            t = FixedMath.divide(n, next);
        }

        long a = 0;
        // g falls by a factor of 100 on each pass, and its last nonzero value is always 10. Each
        // pass fixes one digit by trying c values upward until the square passes n/g.
        while (g > 0) {
            long x = FixedMath.divide(n, g);
            long b = multiply(a, FixedMath.TEN);
            // find the next digit of the root
            for (long c = b; c < (b + FixedMath.TEN); c += FixedMath.ONE) {
                if (square(c) > x) { // test value 'c'
                    break;
                }
                a = c;
            } // restart with new interval
            g = FixedMath.divide(g, FixedMath.HUNDRED);
        }
        // The pass with g = 10 leaves a holding one digit too many. For n = 4000 (4.0), a ends at
        // 20000 and the method returns 2000 (2.0). For n = 0 neither loop runs and the result is
        // 0.
        return a / 10;
    }

    public static long toRadians(final long degrees) {
        // toRadians(180000) is multiply(180000, 3142) = 565560, then divide by 180000, which gives
        // 3142.
        return FixedMath.divide(FixedMath.multiply(degrees, PI), FixedMath.toFixed(180));
    }

    public static long toDegrees(final long radians) {
        return FixedMath.divide(FixedMath.multiply(radians, FixedMath.toFixed(180)), PI);
    }

    /**
     * Sine values for 0 to 90 degrees in 5 degree steps, scaled by 1000.
     * The values for 90 to 360 degrees are derived from this table.
     */
    public static final long[] SINE_TABLE = new long[]{
            0L, 87L, 174L, 259L, 342L, 423L, 500L, 574L, 643L, 707L, 766L, 819L, 866L, 906L, 940L, 966L, 985L, 996L, 1000L,
    };

    /**
     * The angle is a plain int in degrees and is rounded down to a 5-degree step: sin(47) uses
     * index 9 and returns 707. sin(100) reads index (180-100)/5 = 16 and returns 985. Negative
     * angles go through -sin(-angle).
     */
    public static final long sin(final int angle) throws ArithmeticException {
        if (angle < -360 || angle > 360) {
            throw new ArithmeticException("Angle must be between -360 and 360 degrees:" + angle);
        }
        if (angle >= 0 && angle < 90) {
            return SINE_TABLE[(angle / 5)];
        }
        if (angle >= 90 && angle < 180) {
            return SINE_TABLE[((180 - angle) / 5)];
        }
        if (angle >= 180 && angle < 270) {
            return -SINE_TABLE[((angle - 180) / 5)];
        }
        if (angle >= 270 && angle <= 360) {
            return -SINE_TABLE[((360 - angle) / 5)];
        }
        return -sin(-angle);
    }

    public static final long cos(final int angle) throws ArithmeticException {
        return sin(90 - Math.abs(angle)); // cos(-a) = cos(a) keeps the angle in sin's range
    }

    public static final long tan(final int angle) throws ArithmeticException {
        // tan(45) is divide(707, 707), which is 1000. At 90 or 270 degrees cos is 0, so divide
        // throws ArithmeticException.
        return divide(sin(angle), cos(angle));
    }
}
