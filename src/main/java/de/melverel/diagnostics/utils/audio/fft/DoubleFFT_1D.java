package de.melverel.diagnostics.utils.audio.fft;

/**
 * One-dimensional discrete Fourier transform of real double data. Hands the work on to
 * org.jtransforms.fft.DoubleFFT_1D of the JTransforms library.
 */
public class DoubleFFT_1D {

    private final org.jtransforms.fft.DoubleFFT_1D fft;

    /**
     * @param n size of the transform (number of samples)
     */
    public DoubleFFT_1D(int n) {
        fft = new org.jtransforms.fft.DoubleFFT_1D(n);
    }

    /**
     * Computes the transform of the first n real values of a, in place. Afterwards
     * a[2k] and a[2k+1] hold the real and imaginary part of frequency bin k (0 &lt;= k &lt; n/2);
     * a[1] holds the real part of bin n/2 (for even n).
     */
    public void realForward(double[] a) {
        fft.realForward(a);
    }
}
