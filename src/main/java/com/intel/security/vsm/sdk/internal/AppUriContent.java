/*
 * Scan object for an application package addressed by its location string, tagged with the APP
 * scan type. It carries no bytes of its own.
 */
package com.intel.security.vsm.sdk.internal;

public class AppUriContent extends ScanObject {

  private final String value;

  /**
   * The one string serves as location, display name and identifier.
   */
  protected AppUriContent(String value) {
    super(SourceType.APP.getValue());
    this.value = value;
  }

  @Override
  public LocationType getType() {
    return LocationType.URI;
  }

  @Override
  public String getLocation() {
    return value;
  }

  @Override
  public byte[] getData() {
    return null;
  }

  @Override
  public String getDisplayName() {
    return value;
  }

  @Override
  public String getIdentifier() {
    return value;
  }

}
