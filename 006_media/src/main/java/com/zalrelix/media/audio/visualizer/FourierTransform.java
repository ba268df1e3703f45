/*
 * Computes a magnitude spectrum of real-valued samples with an in-place radix-2 fast Fourier
 * transform of fixed size. The constructor precomputes per-level twiddle sines and cosines and a
 * bit-reversal table. transform() copies evenly spaced input samples, runs one pass of butterflies
 * per level, reorders the bins by bit reversal and converts the lower half to amplitudes. The
 * layout assumes a power-of-two size; for example, 2048 gives 11 levels.
 */
package com.zalrelix.media.audio.visualizer;

public class FourierTransform
{

    private float[] real;
    private float[] imag;
    private float[] magnitudes;
    private int[] bitReverse;
    private float[] sinTable;
    private float[] cosTable;
    private int size;
    private int halfSize;
    private int levels;

    public FourierTransform(int size)
    {
        this.size = size;
        this.halfSize = size >> 1;
        this.real = new float[this.size];
        this.imag = new float[this.size];
        this.magnitudes = new float[this.halfSize];
        this.levels = (int) (Math.log(size) / Math.log(2));
        this.initTables();
    }

    private int reverseBits(final int i, final int bits)
    {
        // Moves the low bits of i into k one at a time in reverse order; with bits 3, an i of 1
        // (001) gives 4 (100).
        int k = 0;
        int tmp = i;
        for (int m = 1; m <= bits; m++) {
            int j = tmp >> 1;
            k = (k << 1) + tmp - (j << 1);
            tmp = j;
        }
        return k;
    }

    public float[] transform(final float[] input)
    {
        int n2 = halfSize;
        int nu1 = levels - 1;
        int k = 0;
        // Decimates longer input: 4096 samples into a size of 2048 gives a step of 2, so every
        // other sample is taken.
        int step = input.length / size;
        for (int i = 0, j = 0; i < input.length && j < size; i += step, j++)
        {
            real[j] = input[i];
            imag[j] = 0F;
        }
        // the twiddle tables are stored sequentially across all levels
        int tableIndex = 0;
        // The table index advances in the same order as in initTables, so each butterfly reads the
        // twiddle computed for it.
        for (int l = 1; l <= levels; l++)
        {
            while (k < size)
            {
                for (int i = 1; i <= n2; i++)
                {
                    float c = cosTable[tableIndex];
                    float s = sinTable[tableIndex];
                    float t1 = real[k + n2] * c + imag[k + n2] * s;
                    float t2 = imag[k + n2] * c - real[k + n2] * s;
                    real[k + n2] = real[k] - t1;
                    imag[k + n2] = imag[k] - t2;
                    real[k] += t1;
                    imag[k] += t2;
                    k++;
                    tableIndex++;
                }
                k += n2;
            }
            k = 0;
            nu1--;
            n2 >>= 1;
        }
        // Swapping only when idx > i exchanges each pair once; a second swap would undo the first.
        for (int i = 0; i < size; i++)
        {
            int idx = bitReverse[i];
            if (idx > i)
            {
                float tmpf = real[i];
                real[i] = real[idx];
                real[idx] = tmpf;
                tmpf = imag[i];
                imag[i] = imag[idx];
                imag[idx] = tmpf;
            }
        }
        // Bin 0 is divided by size and the others by size/2 to give one-sided amplitudes; the
        // returned array is reused and overwritten by the next call.
        magnitudes[0] = (float) Math.sqrt(real[0] * real[0] + imag[0] * imag[0]) / size;
        for (int i = 1; i < halfSize; i++)
        {
            magnitudes[i] = 2 * ((float) Math.sqrt(real[i] * real[i] + imag[i] * imag[i])) / size;
        }
        return magnitudes;
    }

    private void initTables()
    {
        int n2 = halfSize;
        int nu1 = levels - 1;
        int k = 0;
        int tableIndex = 0;
        // Each level does halfSize butterflies, so each table holds levels * halfSize entries.
        sinTable = new float[levels * n2];
        cosTable = new float[levels * n2];
        for (int l = 1; l <= levels; l++)
        {
            while (k < size)
            {
                for (int i = 1; i <= n2; i++)
                {
                    // The constant is 2π as a float, and the angle uses the bit-reversed value of
                    // k shifted right by nu1.
                    float arg = 6.2831855F * reverseBits(k >> nu1, levels) / size;
                    sinTable[tableIndex] = (float) Math.sin(arg);
                    cosTable[tableIndex] = (float) Math.cos(arg);
                    k++;
                    tableIndex++;
                }
                k += n2;
            }
            k = 0;
            nu1--;
            n2 >>= 1;
        }
        this.bitReverse = new int[size];
        for (int i = 0; i < size; i++)
        {
            bitReverse[i] = reverseBits(i, levels);
        }
    }

}
