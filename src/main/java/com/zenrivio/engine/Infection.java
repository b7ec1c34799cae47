package com.zenrivio.engine;

/**
 * One detection reported by the engine: the item's path, the threat's name and variant, the action
 * taken, the signature type and the purpose bits of the record that matched.
 */
public class Infection {
  public Infection(String path, String name, String variant, int action, int type, int purpose) {
    this.path = path;
    this.name = name;
    this.variant = variant;
    this.action = action;
    this.type = type;
    this.purpose = purpose;
  }

  public String getPath() { return path; }

  public String getName() { return name; }

  public String getVariant() { return variant; }

  public int getAction() { return action; }

  public int getType() { return type; }

  public int getPurpose() { return purpose; }

  private String path;
  private String name;
  private String variant;
  private int action;
  private int type;
  private int purpose;
}
