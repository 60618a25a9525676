/*
 * Callback that hands over a Product once it is read, or a BleException on failure.
 */
package com.evnelor.app.blemulti.interfaces;

import com.evnelor.app.blemulti.Product;
import com.evnelor.app.blemulti.exception.BleException;

public interface Product_CB {
    void onProduct_UI(Product product);

    void onFail_UI(BleException e);
}
