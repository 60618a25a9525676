/*
 * An immutable complex number for FFT; abs is the magnitude through Math.hypot, e.g. 3+4i gives 5.
 */
package com.evnelor.app.blemulti.component;

public class Complex {
    private final double re;
    private final double im;

    public Complex(double re, double im) {
        this.re = re;
        this.im = im;
    }

    public double re() {
        return re;
    }

    public double im() {
        return im;
    }

    public double abs() {
        return Math.hypot(re, im);
    }
}
