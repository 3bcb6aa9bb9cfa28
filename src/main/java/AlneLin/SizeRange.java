package AlneLin;

/**
 * A range of sizes in bits, from min to max in steps of step; a step of 0 allows min only.
 */
class SizeRange {
    final int min;
    final int max;
    final int step;

    SizeRange(int min, int max, int step) {
        this.min = min;
        this.max = max;
        this.step = step;
    }

    boolean contains(int bits) {
        if (bits < min || bits > max)
            return false;
        return step == 0 ? bits == min : (bits - min) % step == 0;
    }
}
