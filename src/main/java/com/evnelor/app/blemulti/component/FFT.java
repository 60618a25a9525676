/*
 * fft splits the input into its even and odd samples, transforms each recursively and joins them
 * with twiddle factors. ifft reuses fft by conjugating its input and output and dividing by n.
 */
package com.evnelor.app.blemulti.component;

/**
 * Radix-2 FFT; the length must be a power of two. ifft includes the 1/N scaling.
 */
public class FFT {

    public static Complex[] fft(Complex[] x) {
        int n = x.length;
        if (n == 1) {
            return new Complex[]{x[0]};
        }
        // Checked at every level, so length 6 passes here but its halves of 3 throw.
        if (n % 2 != 0) {
            throw new IllegalArgumentException("length is not a power of 2");
        }
        // The buffer is refilled with the odd samples after the first call, because fft returns a
        // new array.
        Complex[] half = new Complex[n / 2];
        for (int k = 0; k < n / 2; k++) {
            half[k] = x[2 * k];
        }
        Complex[] even = fft(half);
        for (int k = 0; k < n / 2; k++) {
            half[k] = x[2 * k + 1];
        }
        Complex[] odd = fft(half);
        Complex[] y = new Complex[n];
        for (int k = 0; k < n / 2; k++) {
            // Twiddle e^(-2πik/n); the two lines below multiply odd[k] by it.
            double angle = -2 * k * Math.PI / n;
            double c = Math.cos(angle), s = Math.sin(angle);
            double re = c * odd[k].re() - s * odd[k].im();
            double im = c * odd[k].im() + s * odd[k].re();
            y[k] = new Complex(even[k].re() + re, even[k].im() + im);
            y[k + n / 2] = new Complex(even[k].re() - re, even[k].im() - im);
        }
        return y;
    }

    public static Complex[] ifft(Complex[] x) {
        int n = x.length;
        Complex[] conj = new Complex[n];
        for (int i = 0; i < n; i++) {
            conj[i] = new Complex(x[i].re(), -x[i].im());
        }
        Complex[] y = fft(conj);
        for (int i = 0; i < n; i++) {
            // Example: [1,0] gives [1,1] forward; fft of [1,1] is [2,0], and dividing by 2 returns
            // [1,0].
            y[i] = new Complex(y[i].re() / n, -y[i].im() / n);
        }
        return y;
    }
}
