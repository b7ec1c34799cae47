package com.zenrivio.engine;

/**
 * The result of a scan.
 */
public class ScanResult {
  /**
   * Constructs the scan result.
   */
  public ScanResult(Infection[] infections, Profile[] profiles) {
    // Both arrays are stored as passed, without a copy or null check. The getters return those
    // same arrays.
    this.infections = infections;
    this.profiles = profiles;
  }

  /**
   * Gets the list of infections.
   */
  public Infection[] getInfections() { return infections; }

  /**
   * Gets the list of profiles.
   */
  public Profile[] getProfiles() { return profiles; }

  private Infection[] infections;
  private Profile[] profiles;
}
