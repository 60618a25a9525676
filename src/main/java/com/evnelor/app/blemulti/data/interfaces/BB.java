/*
 * Types that fill their own fields from a received byte array.
 */
package com.evnelor.app.blemulti.data.interfaces;

public interface BB {
    void bytes2Obj(byte[] bytes) ;

}
