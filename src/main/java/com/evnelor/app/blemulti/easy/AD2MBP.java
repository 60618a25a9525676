/*
 * Turns raw per-axis samples from a BleDevice into a time waveform, spectra and an RMS value. run
 * starts the modulus stage, and only that stage's success callback starts runAD, so the per-axis
 * scale factors are set before any samples are processed. Each axis then goes through
 * oneDirectionGo: mean removal and scaling, then an FFT. Types other than ACCELERATION and
 * ENVELOPE are also integrated. Amplitude-table and low-frequency corrections follow, then the
 * waveform, spectrum and RMS. Results leave only through the empty on* hooks, which a subclass
 * overrides.
 */
package com.evnelor.app.blemulti.easy;

import com.evnelor.app.blemulti.BleDevice;
import com.evnelor.app.blemulti.Product;
import com.evnelor.app.blemulti.component.Complex;
import com.evnelor.app.blemulti.component.FFT;
import com.evnelor.app.blemulti.data.B1_SampleData;
import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.interfaces.ADModulus_CB;
import com.evnelor.app.blemulti.interfaces.AD_CB;
import com.evnelor.app.blemulti.interfaces.MBP_CB;
import com.evnelor.app.blemulti.util.ByteUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AD2MBP implements Runnable {

    enum Stage {
        MODULUS, AD
    }

    Recipe recipe;
    /**
     * type is compared with B1_SampleData.SignalType constants to choose the processing branch and
     * the RMS scale.
     */
    byte type;
    boolean useX, useY, useZ;
    Product product;
    /**
     * Spacing in frequency between adjacent FFT bins for this product and type; every frequency
     * test below multiplies a bin index by it.
     */
    float deltaPinpu;

    public AD2MBP(BleDevice dev_UI, byte type, boolean useX, boolean useY, boolean useZ) {
        this.recipe = new Recipe(dev_UI);
        this.type = type;
        this.product = dev_UI.getProduct();
        deltaPinpu = product.getDalta_Pinpu(type);
        this.useX = useX;
        this.useY = useY;
        this.useZ = useZ;
    }

    private void dispatch(Stage stage) {
        //先取模数，再取AD数据
        switch (stage) {
            case MODULUS:
                runModulus();
                break;
            case AD:
                runAD();
                break;
        }
    }


    /**
     * These stay at Float.MAX_VALUE until onXYZ stores the device values; runAD is started only
     * from that callback, so step1_avg sees the real factors.
     */
    private float modulusX = Float.MAX_VALUE;
    private float modulusY = Float.MAX_VALUE;
    private float modulusZ = Float.MAX_VALUE;

    private void runModulus() {
        B1_SampleData commandIn = B1_SampleData.getInstance(
                product,
                type,
                B1_SampleData.DataType.AD
        );
        commandIn.isX = useX;
        commandIn.isY = useY;
        commandIn.isZ = useZ;

        // On failure the chain stops here: onFail is called and the AD stage never starts.
        recipe.getADModulus(commandIn, new ADModulus_CB() {
            @Override
            public void onFail_UI(BleException e) {
                AD2MBP.this.onFail(e);
            }

            @Override
            public void onXYZ(float adModulus_x, float adModulus_y, float adModulus_z) {
                modulusX = adModulus_x;
                modulusY = adModulus_y;
                modulusZ = adModulus_z;
                dispatch(Stage.AD);
            }
        });

    }

    /**
     * Empty hook for failures of either stage; nothing is retried.
     */
    public void onFail(BleException e) {

    }


    /**
     * Set in runAD and read by calcRms to work out how many spectrum bins enter the RMS.
     */
    byte sampleLen;

    private void runAD() {
        B1_SampleData commandIn = B1_SampleData.getInstance(
                product,
                type,
                B1_SampleData.DataType.RAW
        );
        commandIn.isX = useX;
        commandIn.isY = useY;
        commandIn.isZ = useZ;
        this.sampleLen = commandIn.getSampleLen();

        recipe.getAD(commandIn, new AD_CB() {
            @Override
            public void onDataX(float[] adFs) {
                oneDirectionGo(adFs, modulusX, MBP_CB.XYZ.x);
            }

            @Override
            public void onDataY(float[] adFs) {
                oneDirectionGo(adFs, modulusY, MBP_CB.XYZ.y);
            }

            @Override
            public void onDataZ(float[] adFs) {
                oneDirectionGo(adFs, modulusZ, MBP_CB.XYZ.z);
            }

            @Override
            public void onCompleted() {
                AD2MBP.this.onCompleted();
            }

            @Override
            public void onFail_UI(BleException e) {
                AD2MBP.this.onFail(e);
            }
        });

    }


    /**
     * Empty output hooks: onBoxing gets the time waveform, onPinpu_Complex the raw spectrum bytes,
     * onPinpu the amplitude spectrum and onMathValue the RMS, each tagged with its axis.
     */
    public void onCompleted() {
    }

    public void onPinpu_Complex(byte[] complexBytes, MBP_CB.XYZ xyz) {
    }

    public void onPinpu(float[] mbp, MBP_CB.XYZ xyz) {
    }

    public void onMathValue(float mathValue, MBP_CB.XYZ xyz) {

    }

    public void onBoxing(float[] mbp, MBP_CB.XYZ xyz) {
    }

    //一个轴所有步骤
    public void oneDirectionGo(float[] adFs, float modulus, MBP_CB.XYZ xyz) {
        // 1、均值，模数
        step1_avg(adFs, modulus, xyz);

        //2、分类
        step2_category(adFs, modulus, xyz);

    }

    //2-1、均值，模数
    public void step1_avg(float[] adFs, float modulus, MBP_CB.XYZ xyz) {
        // adFs is changed in place, so afterwards the caller's array holds the centred, scaled
        // values, which the ENVELOPE branch later passes to onBoxing.
        Objects.requireNonNull(adFs, "adFs == null");
        //减去均值
        float sum = 0;
        for (float a : adFs) {
            sum += a;
        }

        // Example: [1, 2, 3] with modulus 2 gives avg 2 and becomes [-2, 0, 2]. An empty array
        // gives NaN here, but the loop below then does nothing.
        float avg = sum / adFs.length;
        if (type == B1_SampleData.SignalType.ENVELOPE) {
            avg = 0;
        }
        for (int i = 0; i < adFs.length; i++) {
            adFs[i] = (adFs[i] - avg) * modulus;
        }

    }

    //2-2、各类型之间的差异
    public void step2_category(float[] adFs, float modulus, MBP_CB.XYZ xyz) {
        // ACCELERATION and ENVELOPE are analysed as measured; any other type goes to step2_vd,
        // which integrates in the frequency domain first.
        if (type == B1_SampleData.SignalType.ACCELERATION
                || type == B1_SampleData.SignalType.ENVELOPE) {
            Complex[] complexs = step3_fft(adFs, modulus);
            step2_a(adFs, complexs, xyz);
        } else {
            step2_vd(step3_fft(adFs, modulus), xyz);
        }

    }

    //2a-ad
    public void step2_a(float[] adFs, Complex[] complexs, MBP_CB.XYZ xyz) {
        if (product == Product.SU100T) {
            modify_modulus(complexs, xyz);
        }
        modify_qudipin(complexs);

        if (type == B1_SampleData.SignalType.ACCELERATION) {//fft-->ifft-->data[]
        // The inverse FFT gets a shallow copy of the array, so it cannot reorder or replace the
        // entries of complexs that sendComplexBytes and shishu_Pinpu read next.
        Complex[] ifftCFloats = FFT.ifft(complexs.clone());
        float[] ifftMathValue = new float[ifftCFloats.length];
        for (int i = 0; i < ifftCFloats.length; i++) {
            ifftMathValue[i] = (float) ifftCFloats[i].re();
        }

            onBoxing(ifftMathValue, xyz);

        }else if (type == B1_SampleData.SignalType.ENVELOPE){
            // ENVELOPE skips the inverse FFT and boxes the scaled samples left by step1_avg.
            onBoxing(adFs,xyz);
        }

        sendComplexBytes(complexs, xyz);

        float[] mbp = shishu_Pinpu(complexs);
        onPinpu(mbp, xyz);

        // Example: if num2PointCount returns 1024, 1024 / 2.56 gives 400, so the first 400 of the
        // 401 spectrum bins enter the RMS.
        float rms = calcRms(mbp, (int) (B1_SampleData.SampleLen.num2PointCount(sampleLen) / 2.56f));
        onMathValue(rms, xyz);
    }

    //2vd
    public void step2_vd(Complex[] complexs, MBP_CB.XYZ xyz) {

        // VELOCITY is divided once by the bin frequency; every other type that reaches here is
        // divided twice.
        if (type == B1_SampleData.SignalType.VELOCITY) {//x1
            calJiFen(complexs);
        } else {//x2
            calJiFen(complexs);
            calJiFen(complexs);
        }


        if (product == Product.SU100T) {
            modify_modulus(complexs, xyz);

        }
        modify_qudipin(complexs);

        // fft-->ifft-->data[]
        Complex[] ifftCFloats = FFT.ifft(complexs);
        float[] ifftMathValue = new float[ifftCFloats.length];
        for (int i = 0; i < ifftCFloats.length; i++) {
            ifftMathValue[i] = (float) ifftCFloats[i].re();
        }
        onBoxing(ifftMathValue, xyz);

        sendComplexBytes(complexs, xyz);

        float[] mbp = shishu_Pinpu(complexs);
        onPinpu(mbp, xyz);

        // As in step2_a, the RMS is taken from the spectrum.
        float rms = calcRms(mbp, (int) (B1_SampleData.SampleLen.num2PointCount(sampleLen) / 2.56f));
        onMathValue(rms, xyz);
    }

    //3-fft,频谱
    public Complex[] step3_fft(float[] mathVs, float modulus) {
        Complex[] cfloat = ad2cfloat(mathVs, modulus);
        Complex[] afterFFT = FFT.fft(cfloat);
        return afterFFT;
    }

    //2.5、各轴模数表，一套算法
    //修正振幅、模数， 进行放大。
    //[begin]

    private final float[] modulusTableX = new float[]{
            1.0f, 1.0f, 1.03435f, 1.11264f, 1.13439f, 1.19832f, 1.2725f, 1.35284f, 1.47147f, 1.48244f,
            1.70263f, 1.85083f, 1.98115f, 2.33977f, 2.52081f, 2.72287f, 3.01951f, 3.41151f, 3.98213f, 4.72119f
    };
    private final float[] modulusTableY = new float[]{
            1.0f, 1.0f, 1.0f, 1.0f, 1.02238f, 1.04117f, 1.05493f, 1.05889f, 1.06846f, 1.09215f,
            1.09787f, 1.13255f, 1.18464f, 1.19444f, 1.34369f, 1.36309f, 1.41873f, 1.51795f, 1.7637f, 1.96633f
    };
    private final float[] modulusTableZ = new float[]{
            1.0f, 1.0f, 1.0f, 1.0f, 1.01488f, 1.02492f, 1.0348f, 1.04525f, 1.05322f, 1.05977f,
            1.06659f, 1.07351f, 1.08699f, 1.09479f, 1.13043f, 1.13999f, 1.15429f, 1.15752f, 1.16402f, 1.17297f
    };

    /**
     * Bins whose frequency (index times deltaPinpu) is an exact multiple of 50 are multiplied by
     * the next table entry; all other bins keep factor 1, and entries past the 20th reuse the last
     * one. Example with deltaPinpu 2.5: bins 0, 20 and 40 lie at 0, 50 and 100 and take entries 0,
     * 1 and 2.
     */
    public void modify_modulus(Complex[] complexs, MBP_CB.XYZ xyz) {
        float[] modulustable = null;
        switch (xyz) {
            case x:
                modulustable = modulusTableX;
                break;
            case y:
                modulustable = modulusTableY;
                break;
            case z:
                modulustable = modulusTableZ;
                break;
        }
        int times;
        int counter;
        // modu tabl key
        counter = 0;
        times = complexs.length / 2;
        for (int i = 0; i < times; i++) {
            float current_pinpu = i * deltaPinpu;
            float fda;
            // The float remainder must be exactly zero, so only bins that land exactly on a
            // multiple of 50 take a table entry.
            if (((current_pinpu % 50) == 0)) {
                if (counter < modulustable.length) {
                    fda = modulustable[counter];
                } else {
                    fda = modulustable[modulustable.length - 1];
                }
                counter++;
            } else {
                fda = 1.0f;
            }
            double re = complexs[i].re() * fda;
            double im = complexs[i].im() * fda;
            complexs[i] = new Complex(re, im);

        }

        //modu tabl key
        counter = 1;
        times = complexs.length / 2;
        // The upper half mirrors the lower: bin i takes the entry of bin length - i, from the top
        // bin downward. Bin 0 has no mirror, so the table resumes at entry 1.
        for (int i = complexs.length - 1; i >= times; i--) {
            float current_pinpu = (complexs.length - i) * deltaPinpu;
            float fda;
            if (((current_pinpu % 50) == 0)) {
                if (counter < modulustable.length) {
                    fda = modulustable[counter];
                } else {
                    fda = modulustable[modulustable.length - 1];
                }
                counter++;
            } else {
                fda = 1.0f;
            }
            double re = complexs[i].re() * fda;
            double im = complexs[i].im() * fda;
            complexs[i] = new Complex(re, im);
        }
    }
    //[end]


    // 去掉低于10Hz的频率分量（含对称部分）
    public void modify_qudipin(Complex[] complexs) {
        // The loop stops at the first bin at or above 10: with deltaPinpu 2.5 it zeroes bins 0 to
        // 3, and with 6.25 bins 0 and 1. A deltaPinpu of zero or below keeps the condition true,
        // so the index runs past the array.
        for (int i = 0; (i * deltaPinpu) < (10); i++) {
            complexs[i] = new Complex(0, 0);
        }

        // Zeroes the mirrors of those bins at the top of the array. With 2.5 that is the last three.
        for (int i = (complexs.length - 1); ((complexs.length - i) * deltaPinpu) < (10); i--) {
            complexs[i] = new Complex(0, 0);
        }
    }

    //2.6、数学值：不加窗！！！！
    public float[] shishu_Pinpu(Complex[] complexs) {

        //fft
        int length = (int) (complexs.length / 2.56) + 1;
        // Keeps (int)(N / 2.56) + 1 bins and scales each magnitude by 2 / N to give single-sided
        // amplitudes. Example: N = 1024 keeps 401 bins, and a bin of magnitude 512 becomes 1.0.
        float[] mbp = new float[length];
        for (int i = 0; i < length; i++) {
            mbp[i] = (float) complexs[i].abs() * 2 / complexs.length;
        }
        return mbp;
    }


    //fft
    public static List<Float> b2p(List<Float> signal) {
        // Standalone variant that takes a list and applies no mean removal, corrections or
        // integration. It keeps (int)(N / 2.56) bins, one fewer than shishu_Pinpu for the same N.
        List<Float> result = new ArrayList<>();
        Complex[] wave = new Complex[signal.size()];
        for (int i = 0; i < signal.size(); i++) {
            wave[i] = new Complex(signal.get(i), 0);
        }
        Complex[] complexs = FFT.fft(wave);
        int length = (int) (complexs.length / 2.56);

        for (int i = 0; i < length; i++) {
            result.add((float) complexs[i].abs() * 2 / complexs.length);
        }
        return result;
    }


    //频谱横轴间隔
    public float calDeltaX_Pinpu() {
        // Returns a fixed spacing for the type; the pipeline itself uses deltaPinpu from the
        // product instead.
        float deltaX_pinpu = 2.5f;//V,d,a
        if (type == B1_SampleData.SignalType.ACCELERATION) {
            deltaX_pinpu = 6.25f;
        }
        return deltaX_pinpu;
    }

    //各种type之data[]->cfloat[]
    public Complex[] ad2cfloat(float[] adFs, float modulus) {
        Objects.requireNonNull(adFs, "adFs == null");
        Complex[] mathVs_cfloat = new Complex[adFs.length];
        for (int i = 0; i < adFs.length; i++) {
            float mathV = adFs[i];
            Complex complex = new Complex(mathV, 0);//虚部为0，方便fft
            mathVs_cfloat[i] = complex;
        }
        return mathVs_cfloat;
    }


    //求积分
    public void calJiFen(Complex[] complexs) {
        // The lower half uses the bin index as the frequency count and the upper half uses length
        // - i, so a bin and its mirror are divided by the same frequency.
        for (int i = 0; i < complexs.length / 2; i++) {
            float vd_re = (float) complexs[i].re();
            float vd_impc = (float) complexs[i].im();
            Complex vd_j = new Complex(doJifen(vd_re, i), doJifen(vd_impc, i));
            complexs[i] = vd_j;

        }
        for (int i = complexs.length / 2; i < complexs.length; i++) {
            float vd_re = (float) complexs[i].re();
            float vd_impc = (float) complexs[i].im();
            Complex vd_j = new Complex(doJifen(vd_re, complexs.length - i), doJifen(vd_impc, complexs.length - i));//转置对称
            complexs[i] = vd_j;
        }
    }

    //单个积分
    public float doJifen(float f, int counter) {
        // Bin 0 has no frequency to divide by and becomes 0. Otherwise the value is multiplied by
        // 1000 and divided by 2π times the bin frequency: with deltaPinpu 2.5 and counter 4, a
        // value of 1 becomes about 15.92.
        if (counter == 0) {
            return 0;
        } else {
            double re = f * 1000 / (2 * Math.PI * deltaPinpu * counter * 1);
            return (float) re;
        }
    }


    private void sendComplexBytes(Complex[] complexs, MBP_CB.XYZ xyz) {
        // Each bin takes 8 bytes: the real part as a float in bytes 0-3 and the imaginary part in
        // bytes 4-7, so bin 3 occupies offsets 24 to 31. Byte order is whatever
        // ByteUtil.float2bytes produces.
        byte[] complexsBytes = new byte[complexs.length * 8];
        for (int i = 0; i < complexs.length; i++) {
            Complex complex = complexs[i];
            float re = (float) complex.re();
            float im = (float) complex.im();

            byte[] bytes_re = ByteUtil.float2bytes(re);
            byte[] bytes_im = ByteUtil.float2bytes(im);


            System.arraycopy(bytes_re, 0, complexsBytes, i * 8, 4);
            System.arraycopy(bytes_im, 0, complexsBytes, i * 8 + 4, 4);

        }
        onPinpu_Complex(complexsBytes, xyz);
    }


    /**
     * Sums the squared amplitudes over the first times bins, halving the first and last, then
     * takes sqrt(sum / 2). Example: mbp = [2, 2, 2] with times 3 gives 2 + 4 + 2 = 8 and rms 2.
     * times must not exceed mbp.length.
     */
    private float calcRms(float[] mbp, int times) {
        float t = 0;
        for (int i = 0; i < times; i++) {
            float mbp_single;
            if ((i != 0) && (i != times - 1)) {
                mbp_single = mbp[i] * mbp[i];
            } else {
                mbp_single = mbp[i] * mbp[i] / 2;
            }
            t += mbp_single;
        }

        float rms = (float) Math.sqrt(t / 2);

        // ACCELERATION is then scaled by √2, DISPLACEMENT and ENVELOPE by 2√2, and VELOCITY is
        // left unscaled.
        if (type == B1_SampleData.SignalType.ACCELERATION) {
            rms *= 1.4142135f;
        } else if (type == B1_SampleData.SignalType.DISPLACEMENT || type == B1_SampleData.SignalType.ENVELOPE) {
            rms *= 2.828427f;
        }
        return rms;
    }

    @Override
    public void run() {
        dispatch(Stage.MODULUS);
    }

}
