package com.evtelio.bike.util;

import java.util.Random;

public class RandomUtils {

    private static final Random RANDOM = new Random();

    /**
     * A random number from 0 to n - 1.
     */
    public static int randomNumber(int n) {
        return RANDOM.nextInt(n);
    }
}
