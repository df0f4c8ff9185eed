/*
 * Marker interface with no methods that bounds the listener type a BaseWebServiceManager accepts.
 */
package com.syderia.model;

public interface BaseWebServiceManagerListener
{
}
