/*
 * Stand-in for the OAID helper library, which can't be had here: what the helper hands its
 * listener, holding the device's OAID.
 */
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}
