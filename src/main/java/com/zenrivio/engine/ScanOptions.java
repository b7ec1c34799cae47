package com.zenrivio.engine;

/**
 * The ScanOptions class.
 */
public class ScanOptions {
  /**
   * Constructs the scan options object.
   */
  public ScanOptions() {
    this.profileType = 0;
  }

  /**
   * Constructs the scan options object.
   */
  public ScanOptions(boolean doProfile) {
    // True becomes profile type 1 and false becomes 0.
    this.profileType = doProfile ? 1 : 0;
  }

  /**
   * Constructs the scan options object.
   */
  public ScanOptions(int profileType) {
    // Any int is kept. getDoProfile treats every nonzero value, negatives included, as profiling
    // enabled.
    this.profileType = profileType;
  }

  /**
   * Returns whether profiling is enabled.
   */
  public boolean getDoProfile() { return this.profileType != 0; }

  /**
   * Gets the profile type.
   */
  public int getProfileType() { return this.profileType; }

  private int profileType;
}
