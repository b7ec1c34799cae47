package com.zenrivio.engine;

/**
 * Information about a detected infection, such as the name, variant,
 * action and type.
 */
public class VirusInfo {
  /**
   * Every argument is stored as given. The dTypes array is not copied, so changes the caller makes
   * to it show through getDTypes.
   */
  public VirusInfo(long iNode, int size, String name, String variant, int action, int type, int[] dTypes, int priority, int purpose) {
    this.iNode = iNode;
    this.size = size;
    this.name = name;
    this.variant = variant;
    this.action = action;
    this.type = type;
    this.dTypes = dTypes;
    this.priority = priority;
    this.purpose = purpose;
  }

  /**
   * Gets the inode.
   *
   * @return The inode.
   */
  public long getINode() { return iNode; }

  /**
   * Gets the size.
   *
   * @return The size.
   */
  public int getSize() { return size; }

  /**
   * Gets the infection name.
   *
   * @return The name.
   */
  public String getName() { return name; }

  /**
   * Gets the infection variant.
   *
   * @return The variant.
   */
  public String getVariant() { return variant; }

  /**
   * Gets the action.
   */
  public int getAction() { return action; }

  /**
   * Gets the signature type.
   */
  public int getType() { return type; }

  /**
   * Gets the data types.
   */
  public int[] getDTypes() { return dTypes; }

  /**
   * Gets the priority.
   */
  public int getPriority() { return priority; }

  /**
   * Gets the purpose.
   */
  public int getPurpose() { return purpose; }

  private long iNode;
  /**
   * Size is an int, so it holds at most 2147483647, unlike the long iNode.
   */
  private int size;
  private String name;
  private String variant;
  private int action;
  private int type;
  private int[] dTypes;
  private int priority;
  private int purpose;
}
