package com.evnelor.app.blemulti.handler;

import com.evnelor.app.blemulti.data.B1_SampleData;
import com.evnelor.app.blemulti.exception.DataWrongException;
import com.evnelor.app.blemulti.handler.base.BaseCheckHandler;
import com.evnelor.app.blemulti.util.ByteUtil;

import java.util.Arrays;

/**
 * The per-axis modulus that turns AD samples into physical values: the reply to a sample command
 * of data type 6 carries it for x, y and z as floats.
 */
public class ADModulusHandler extends BaseCheckHandler<B1_SampleData> {

    public ADModulusHandler(B1_SampleData cmd) {
        super(cmd);
        if (cmd.getDataType() != B1_SampleData.DataType.AD) {
            throw new IllegalArgumentException("cmd's dataType must be AD！");
        }
    }

    @Override
    public void handleChecked(byte[] data) {
        super.handleChecked(data);
        if (data.length < 16) {
            onError(new DataWrongException());
            return;
        }
        onXYZ(ByteUtil.bytes2float(Arrays.copyOfRange(data, 4, 8)),
                ByteUtil.bytes2float(Arrays.copyOfRange(data, 8, 12)),
                ByteUtil.bytes2float(Arrays.copyOfRange(data, 12, 16)));
    }

    public void onXYZ(float ox, float oy, float oz) {
    }
}
