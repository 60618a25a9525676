package com.evnelor.app.blemulti.util;

/**
 * Kept by the main screen for calculations on the sampled values; it holds no state and the
 * screen calls none yet.
 */
public class CalculateUtil {
}
