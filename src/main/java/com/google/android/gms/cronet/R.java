package com.google.android.gms.cronet;

/** @hide */
public final class R {
  private R() {}

  /** @hide */
  public static final class string {
    private string() {}

    public static final int CronetProviderClassName = 2131492867;
  }
}
