/*
 * Callback with no arguments, run once a login succeeds.
 */
package com.velnevel.fishhunter.interfaces;

public interface OnLoginSuccessListener
{
    void onLoginSuccess();
}
