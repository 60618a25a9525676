/*
 * Joins B1 and BB: types that both build a frame and parse received bytes.
 */
package com.evnelor.app.blemulti.data.interfaces;

public interface B1_BB extends B1, BB {
}
