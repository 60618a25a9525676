package com.evnelor.app.blemulti.exception;

/**
 * A reply that can't be parsed: too short, a wrong CRC or a wrong command.
 */
public class DataWrongException extends BleException {
    public DataWrongException() {
        super("数据错误");
    }
}
