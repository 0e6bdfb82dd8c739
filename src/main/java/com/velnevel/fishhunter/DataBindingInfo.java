/*
 * Declares an empty class that holds no state and has only a public no-argument constructor.
 */
package com.velnevel.fishhunter;

public class DataBindingInfo {
  public DataBindingInfo() {
  }
}
