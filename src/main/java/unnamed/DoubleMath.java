package unnamed;

/**
 * Double arithmetic on raw IEEE-754 bit patterns held in a long. CLDC 1.1 has double arithmetic
 * and sin/cos/tan/sqrt but no exp/log/atan/pow, so those are series here.
 */
public final class DoubleMath {
    private static final double LN2 = 0.6931471805599453;

    private static double fromBits(long bits) { return Double.longBitsToDouble(bits); }

    private static long toBits(double value) { return Double.doubleToLongBits(value); }

    public static final long add(long a, long c) { return toBits(fromBits(a) + fromBits(c)); }

    public static final long sub(long a, long c) { return toBits(fromBits(a) - fromBits(c)); }

    public static final long mul(long a, long c) { return toBits(fromBits(a) * fromBits(c)); }

    public static final long div(long a, long c) { return toBits(fromBits(a) / fromBits(c)); }

    public static final long negate(long a) { return toBits(-fromBits(a)); }

    public static final int compare(long a, long c) {
        double x = fromBits(a), y = fromBits(c);
        return x < y ? -1 : x > y ? 1 : 0;
    }

    /** The long value as double bits. */
    public static final long toDouble(long value) { return toBits((double) value); }

    /** The double truncated toward zero. */
    public static final long toLong(long a) { return (long) fromBits(a); }

    /** The double rounded to the nearest long. */
    public static final long round(long a) { return (long) Math.floor(fromBits(a) + 0.5); }

    /** Decimal text as double bits; throws NumberFormatException on bad text. */
    public static final long parse(String text) { return toBits(Double.parseDouble(text.trim())); }

    public static final long toRadians(long a) { return toBits(Math.toRadians(fromBits(a))); }

    public static final long sin(long a) { return toBits(Math.sin(fromBits(a))); }

    public static final long cos(long a) { return toBits(Math.cos(fromBits(a))); }

    public static final long tan(long a) { return toBits(Math.tan(fromBits(a))); }

    public static final long atan(long a) { return toBits(atan(fromBits(a))); }

    public static final long exp(long a) { return toBits(exp(fromBits(a))); }

    public static final long log(long a) { return toBits(log(fromBits(a))); }

    public static final long pow(long a, long c) {
        double x = fromBits(a), y = fromBits(c);
        if (y == 0.0) return toBits(1.0);
        if (x == 0.0) return toBits(0.0);
        return toBits(exp(y * log(x)));
    }

    /**
     * The GPS sink (LocationTracker): a new fix in Mercator metres. While follow (slot 1404) is on,
     * the fix becomes the map centre at the next MapController.tick (1412/1414, applied once via
     * 1405); the map is asked to redraw (1424). The heading (0..359, 400 = unknown) has no reader.
     * A map no longer centred on the fix it followed last was moved by the user (a pan, a place
     * shown, a city overview: each sets the centre through MapView.setCenter): the follow ends
     * until the map opens again (MenuEntry.setActive). Between two ticks, as the program's own
     * changes of the map are.
     */
    public static final void positionUpdated(long x, long y, int heading) {
        synchronized (MenuEntry.lock) {
            MapView view = (MapView) SlotStore.getObject(1270);
            long[] last = followed;
            if (last != null && (view.centerLon != last[0] || view.centerLat != last[1]))
                SlotStore.setBool(1404, false);
            if (SlotStore.getBool(1404)) {
                SlotStore.setLong(1412, x);
                SlotStore.setLong(1414, y);
                SlotStore.setBool(1405, true);
                followed = new long[] { x, y };
            }
            SlotStore.setBool(1424, true);
        }
    }

    /** The centre the follow gave the map last; null from the map's opening to the first fix. */
    static long[] followed;

    /** Fixed-point text with the given number of fraction digits, rounded half up. */
    public static final String format(long a, int digits) {
        double x = fromBits(a);
        boolean negative = x < 0;
        long scale = 1;
        for (int i = 0; i < digits; ++i) scale *= 10;
        long v = (long) Math.floor(Math.abs(x) * scale + 0.5);
        StringBuffer sb = new StringBuffer();
        if (negative && v != 0) sb.append('-');
        sb.append(v / scale);
        if (digits > 0) {
            String fraction = Long.toString(v % scale + scale);
            sb.append('.').append(fraction.substring(1));
        }
        return sb.toString();
    }

    private static double exp(double x) {
        if (x != x) return x;
        if (x > 709.0) return Double.POSITIVE_INFINITY;
        if (x < -745.0) return 0.0;
        // x = k*ln2 + r with |r| <= ln2/2; exp(r) by its Taylor series, then scaled by 2^k.
        long k = (long) Math.floor(x / LN2 + 0.5);
        double r = x - k * LN2, term = 1.0, sum = 1.0;
        for (int n = 1; n < 30 && Math.abs(term) > 1e-17 * Math.abs(sum); ++n) {
            term *= r / n;
            sum += term;
        }
        for (; k > 0; --k) sum *= 2.0;
        for (; k < 0; ++k) sum *= 0.5;
        return sum;
    }

    private static double log(double x) {
        if (x != x || x < 0) return Double.NaN;
        if (x == 0) return Double.NEGATIVE_INFINITY;
        if (x == Double.POSITIVE_INFINITY) return x;
        // x = m * 2^e with m in [sqrt(1/2), sqrt(2)); ln m = 2 atanh((m-1)/(m+1)).
        int e = 0;
        while (x >= 1.4142135623730951) { x *= 0.5; ++e; }
        while (x < 0.7071067811865476) { x *= 2.0; --e; }
        double s = (x - 1.0) / (x + 1.0), s2 = s * s, term = s, sum = 0.0;
        for (int n = 1; n < 80; n += 2) {
            double part = term / n;
            sum += part;
            if (Math.abs(part) < 1e-18) break;
            term *= s2;
        }
        return 2.0 * sum + e * LN2;
    }

    private static double atan(double x) {
        if (x != x) return x;
        boolean negative = x < 0;
        if (negative) x = -x;
        boolean inverted = x > 1.0;
        if (inverted) x = 1.0 / x;
        // Halve the angle twice (atan x = 2 atan(x / (1 + sqrt(1 + x^2)))), then the series.
        int halvings = 0;
        while (x > 0.2) { x = x / (1.0 + Math.sqrt(1.0 + x * x)); ++halvings; }
        double x2 = x * x, term = x, sum = 0.0;
        for (int n = 1; n < 80; n += 2) {
            double part = term / n;
            sum += (n & 2) == 0 ? part : -part;
            if (Math.abs(part) < 1e-18) break;
            term *= x2;
        }
        sum *= 1 << halvings;
        if (inverted) sum = Math.PI / 2 - sum;
        return negative ? -sum : sum;
    }
}
