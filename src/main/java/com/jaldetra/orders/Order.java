/*
 * Empty marker interface; it declares no methods and no constants.
 */
package com.jaldetra.orders;

public interface Order {

}
