/*
 * Draws random outcomes from one shared Random. A static method gives a percent check, and each
 * instance holds a fixed list of weights and picks an index in proportion to them.
 */
package com.velsadex.slib.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Random choices: a percent chance (hit) and a pick of one index by weight (elect).
 */
public class SProbability {
    private static final Random sRandom = new Random();

    private final List<Integer> mWeights;
    private final int mTotal;

    /**
     * Each entry is the weight of its index; negative weights count as 0.
     */
    public SProbability(List<Integer> weights) {
        // Copied into a new list, so later changes to the caller's list do not alter the odds;
        // null entries also count as 0.
        mWeights = new ArrayList<>();
        int total = 0;
        if (weights != null) {
            for (Integer w : weights) {
                int v = (w == null || w < 0) ? 0 : w;
                mWeights.add(v);
                total += v;
            }
        }
        mTotal = total;
    }

    /**
     * True with a chance of percent in 100 (0 or less never, 100 or more always).
     */
    public static boolean hit(int percent) {
        // nextInt(100) gives 0 to 99, so hit(30) is true for the 30 values 0 to 29.
        return sRandom.nextInt(100) < percent;
    }

    /**
     * An index from 0 to size-1, each with a chance of its weight over the sum. When all weights
     * are 0 the index is picked evenly; with no weights it is 0.
     */
    public int elect() {
        int n = mWeights.size();
        if (n == 0)
            return 0;
        if (mTotal <= 0)
            return sRandom.nextInt(n);
        // For weights [2, 0, 3] the total is 5 and r runs from 0 to 4. An r of 0 or 1 gives index
        // 0, and an r of 2 to 4 gives index 2. The zero weight is never picked, since subtracting
        // 0 never drops r below 0.
        int r = sRandom.nextInt(mTotal);
        for (int i = 0; i < n; i++) {
            r -= mWeights.get(i);
            if (r < 0)
                return i;
        }
        return n - 1;
    }
}
