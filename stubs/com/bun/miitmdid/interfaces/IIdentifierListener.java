/*
 * Stand-in for the OAID helper library, which can't be had here: the listener the helper calls
 * with the device's identifiers.
 */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
