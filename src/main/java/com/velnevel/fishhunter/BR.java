/*
 * Fixed integer ids, numbered densely from zero, for the bindable properties used by data binding.
 * Change notifications pass these ids, and `_all` (0) means that every property changed.
 */
package com.velnevel.fishhunter;

public class BR {
  public static final int _all = 0;

  public static final int confirmedPassword = 1;

  public static final int email = 2;

  public static final int firstName = 3;

  public static final int issueDescription = 4;

  public static final int lastName = 5;

  public static final int password = 6;

  public static final int selectedIssue = 7;

  public static final int selectedModel = 8;

  public static final int signUpWithEmail = 9;

  public static final int username = 10;

  public static final int viewModel = 11;
}
