/*
 * Describes one sampling request and encodes it, through the B1 interface, as a 10-byte command
 * frame with a CRC byte. A request holds a signal type, a data type, a sample-length code, a
 * sample-rate code, a first-hit flag and a mode byte; the per-product factories fill these from
 * fixed preset tables. If the signal type is TEMPERATURE at construction, a B1_SampleData_Tmp is
 * created and toBytes and getExtCmd delegate to it, giving that class's 8-byte frame instead.
 * SampleLen translates its codes to point counts and back.
 */
package com.evnelor.app.blemulti.data;

import android.util.Log;

import com.evnelor.app.blemulti.Product;
import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;

import java.util.Map;
import java.util.TreeMap;

public class B1_SampleData implements B1{

    /**
     * Codes for frame index 4; TEMPERATURE is the byte 0xC4 (-60 as a Java byte), which the switch
     * cases match through the same cast.
     */
    public static final class SignalType {
        public static final byte ACCELERATION = 0;
        public static final byte VELOCITY = 1;
        public static final byte DISPLACEMENT = 2;
        public static final byte ENVELOPE = 3;
        public static final byte TEMPERATURE = (byte) 0xc4;
    }

    public static final class DataType {
        public static final byte MATH_VALUE = 0;
        public static final byte WAVEFORM_VALUE = 1;
        public static final byte SPECTRUM_VALUE = 2;
        public static final byte DPH = 5;
        public static final byte AD = 6;
        public static final byte RAW = 7;
    }

    /**
     * Codes for frame index 6; ZERO has no entry in map.
     */
    public static final class SampleLen {
        public static final byte ZERO = 0;
        public static final byte ONE = 1;
        public static final byte TWO = 2;
        public static final byte THREE = 3;
        public static final byte FOUR = 4;
        public static final byte FIVE = 5;


        /**
         * map turns codes ONE to FIVE into point counts that double at each step, 512 to 8192;
         * imap is its inverse, e.g. 2048 maps back to THREE.
         */
        public static final Map<Byte, Integer> map = new TreeMap<>();
        public static final Map<Integer, Byte> imap = new TreeMap<>();

        static {

            map.put(ONE, 512);
            map.put(TWO, 1024);
            map.put(THREE, 2048);
            map.put(FOUR, 4096);
            map.put(FIVE, 8192);

            imap.put(map.get(ONE), ONE);
            imap.put(map.get(TWO), TWO);
            imap.put(map.get(THREE), THREE);
            imap.put(map.get(FOUR), FOUR);
            imap.put(map.get(FIVE), FIVE);
        }

        /**
         * A code with no entry, ZERO included, makes map.get return null, and unboxing that null
         * throws NullPointerException.
         */
        public static int num2PointCount(byte type){
            return map.get(type);
        }

        /**
         * Two bytes per point, e.g. THREE gives 2048 * 2 = 4096; unmapped codes fail as above.
         */
        public static int num2BytesLength(byte type){
            return map.get(type)* 2;
        }

    }

    public static final class SampleRate {
        public static final byte ZERO = 0;
        public static final byte ONE = 1;
        public static final byte TWO = 2;
        public static final byte THREE = 3;
        public static final byte FOUR = 4;
        public static final byte FIVE = 5;
        public static final byte SIX = 6;
        public static final byte SEVEN = 7;
    }

    /**
     * Bytes 0 to 2 of every non-temperature frame; cmdLen equals the length of the array toBytes
     * builds.
     */
    public static final byte mstCmd = (byte)0xB1;
    public static final byte extCmd = (byte)0xc0;
    public static final byte cmdLen = 10;

    private byte signalType;
    private byte verify = 0x00;
    private byte dataType;
    private byte sampleLen;
    private byte sampleRate;
    /**
     * firstHit goes to index 8 and only btnHitFirst raises it; mode goes to index 9 and is 0x04
     * unless an ENVELOPE constructor sets 0x01.
     */
    private byte firstHit = 0x00;
    private byte mode = 0x04;
    public boolean isX = false;
    public boolean isY = false;
    public boolean isZ = true;

    /**
     * Non-null only when the constructor saw TEMPERATURE; its presence, not the current
     * signalType, decides which frame is produced.
     */
    private B1_SampleData_Tmp tempData;


    /**
     * Leaves sampleLen and sampleRate at 0 and never sets the ENVELOPE mode; the factories use it
     * only for TEMPERATURE, where toBytes delegates and those fields are not encoded.
     */
    @Deprecated
    public B1_SampleData(byte signalType, byte dataType) {
        this.signalType = signalType;
        this.dataType = dataType;
        if (signalType == SignalType.TEMPERATURE) {
            this.tempData = new B1_SampleData_Tmp();
        }
    }

    public B1_SampleData(byte signalType, byte dataType, byte sampleLen, byte sampleRate) {
        this.signalType = signalType;
        this.dataType = dataType;
        this.sampleLen = sampleLen;
        this.sampleRate = sampleRate;
        if (signalType == SignalType.TEMPERATURE) {
            this.tempData = new B1_SampleData_Tmp();
        }
        if(this.signalType == SignalType.ENVELOPE) {
            mode = 0x01;
        }
    }

    public B1_SampleData(byte signalType, byte dataType, byte sampleLen, byte sampleRate, boolean isX, boolean isY, boolean isZ) {
        this.signalType = signalType;
        this.dataType = dataType;
        this.sampleLen = sampleLen;
        this.sampleRate = sampleRate;
        if (signalType == SignalType.TEMPERATURE) {
            this.tempData = new B1_SampleData_Tmp();
        }
        if(this.signalType == SignalType.ENVELOPE) {
            mode = 0x01;
        }
        this.isX = isX;
        this.isY = isY;
        this.isZ = isZ;
    }

    /**
     * Two products share the first preset table and one more uses the second; any other product,
     * or null, returns null.
     */
    public static B1_SampleData getInstance(Product product, byte signalType, byte dataType){
        B1_SampleData data = null;
        if(product == Product.SU100A ||product == Product.SU100C) {
            data = instance_SU100A(signalType, dataType);
        }else if(product == Product.SU100T) {
            data = instance_SU100T(signalType, dataType);
        }
        return data;
    }



    /**
     * Acceleration gets length THREE (2048 points) and rate FOUR, velocity and displacement get
     * TWO and TWO, and envelope gets THREE and THREE; each sets isZ alone.
     */
    public static B1_SampleData instance_SU100A(byte signalType, byte dataType){
        B1_SampleData data = null;
        switch(signalType){
            case SignalType.ACCELERATION:
                data = new B1_SampleData(signalType, dataType, SampleLen.THREE, SampleRate.FOUR,false,false,true);
                break;
            case SignalType.VELOCITY:
                data = new B1_SampleData(signalType, dataType, SampleLen.TWO, SampleRate.TWO,false,false,true);
                break;
            case SignalType.DISPLACEMENT:
                data = new B1_SampleData(signalType, dataType, SampleLen.TWO, SampleRate.TWO,false,false,true);
                break;
            case SignalType.ENVELOPE:
                data = new B1_SampleData(signalType, dataType, SampleLen.THREE, SampleRate.THREE,false,false,true);
                break;
            case SignalType.TEMPERATURE:
                data = new B1_SampleData(signalType, dataType);
                break;
        }
        // Reads fields of data, so a signalType outside the five cases leaves data null and throws
        // NullPointerException here.
        Log.i("test", " cmd "+mstCmd+" , "+extCmd+" , "+cmdLen+" , "+data.verify
                +" , "+data.signalType+" , "+data.dataType+" , "+data.sampleLen
                +" , "+data.sampleRate+" , "+data.firstHit+" , "+data.mode+" , "
                +data.isX+" , "+data.isY+" , "+data.isZ);
        return data;
    }


    /**
     * Uses the same table except acceleration, which gets TWO and TWO; an unknown signalType
     * returns null.
     */
    public static B1_SampleData instance_SU100T(byte signalType, byte dataType){
        B1_SampleData data = null;
        switch(signalType){
            case SignalType.ACCELERATION:
                data =  new B1_SampleData(signalType, dataType, SampleLen.TWO, SampleRate.TWO,false,false,true);
                break;
            case SignalType.VELOCITY:
                data =  new B1_SampleData(signalType, dataType, SampleLen.TWO, SampleRate.TWO,false,false,true);
                break;
            case SignalType.DISPLACEMENT:
                data =  new B1_SampleData(signalType, dataType, SampleLen.TWO, SampleRate.TWO,false,false,true);
                break;
            case SignalType.ENVELOPE:
                data =  new B1_SampleData(signalType, dataType, SampleLen.THREE, SampleRate.THREE,false,false,true);
                break;
            case SignalType.TEMPERATURE:
                data =  new B1_SampleData(signalType, dataType);
                break;
        }
        return data;
    }

    @Override
    public byte getExtCmd() {
        return tempData!=null?tempData.getExtCmd():extCmd;
    }

    @Override
    public byte[] toBytes() {
        if (tempData != null) {
            return tempData.toBytes();
        }
        // Index 3 holds 10 while the CRC is computed over all ten bytes, and then the CRC replaces
        // it. Example: velocity waveform with codes TWO and TWO gives B1 C0 0A crc 01 01 02 02 00
        // 04.
        byte[] bytes = new byte[]{mstCmd, extCmd, cmdLen, 10, signalType,
                dataType, sampleLen, sampleRate, firstHit, mode};
        int crc = Crc8.calcCrc8(bytes);
        bytes[3] = (byte)crc;
        return bytes;
    }

    /**
     * Nothing here resets the flag, so every later frame from this object carries 0x01 at index 8.
     */
    public void btnHitFirst() {
        firstHit = 0x01;
    }

    public byte getSignalType() {
        return signalType;
    }

    /**
     * Neither creates nor drops tempData, and mode is not recomputed.
     */
    public void setSignalType(byte signalType) {
        this.signalType = signalType;
    }

    public byte getVerify() {
        return verify;
    }

    public void setVerify(byte verify) {
        this.verify = verify;
    }

    public byte getDataType() {
        return dataType;
    }

    public void setDataType(byte dataType) {
        this.dataType = dataType;
    }

    public byte getSampleLen() {
        return sampleLen;
    }

    public void setSampleLen(byte sampleLen) {
        this.sampleLen = sampleLen;
    }

    public byte getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(byte sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * On a non-temperature request the value is dropped without error.
     */
    public void setTempCoef(float tempCoef) {
        if (this.tempData != null) {
            this.tempData.emissivity = tempCoef;
        }
    }

}
