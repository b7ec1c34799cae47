package com.zenrivio.engine;

/**
 * Versions of the loader, the engine, its XLM part and the signature database (SDB).
 */
public class MCSVersion {
  public MCSVersion(String ldrVer, String mcsVer, String xlmVer, String sdbVer) {
    this.ldrVer = ldrVer;
    this.mcsVer = mcsVer;
    this.xlmVer = xlmVer;
    this.sdbVer = sdbVer;
  }

  public String getLdrVer() { return ldrVer; }

  public String getMCSVer() { return mcsVer; }

  public String getXLMVer() { return xlmVer; }

  public String getSDBVer() { return sdbVer; }

  private String ldrVer;
  private String mcsVer;
  private String xlmVer;
  private String sdbVer;
}
