package com.evnelor.app.blemulti.handler;

import com.evnelor.app.blemulti.data.B1_SampleData;
import com.evnelor.app.blemulti.exception.DataWrongException;
import com.evnelor.app.blemulti.handler.base.BaseCheckHandler;
import com.evnelor.app.blemulti.util.ByteUtil;

import java.util.Arrays;

/**
 * A sampled value: the reply carries x, y and z as floats; only the axes the command asks for are
 * passed on, the others as 0. A temperature comes as z.
 */
public class SampleValueHandler extends BaseCheckHandler<B1_SampleData> {

    private final B1_SampleData sampleData;

    public SampleValueHandler(B1_SampleData cmd) {
        super(cmd);
        this.sampleData = cmd;
    }

    @Override
    public void handleChecked(byte[] data) {
        super.handleChecked(data);
        if (data.length < 16) {
            onError(new DataWrongException());
            return;
        }
        float x = ByteUtil.bytes2float(Arrays.copyOfRange(data, 4, 8));
        float y = ByteUtil.bytes2float(Arrays.copyOfRange(data, 8, 12));
        float z = ByteUtil.bytes2float(Arrays.copyOfRange(data, 12, 16));
        onXyz(sampleData.isX ? x : 0, sampleData.isY ? y : 0, sampleData.isZ ? z : 0);
    }

    public void onXyz(float x, float y, float z) {
    }
}
