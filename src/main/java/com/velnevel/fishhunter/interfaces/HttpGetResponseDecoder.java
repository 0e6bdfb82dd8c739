package com.velnevel.fishhunter.interfaces;

import org.json.JSONException;

/**
 * Turns a raw GET response body into a typed result.
 */
public interface HttpGetResponseDecoder<T>
{
    /**
     * Decodes a http response of type String into the generic type specified. In other words,
     * wrap responseStr into an object that is of type T, and return the object;
     */
    T decodeResponse(String responseStr) throws JSONException;
}
