package com.zenrivio.engine;

/**
 * Outcome of one entity's update: the entity (MCS_UPDATE_ENTITY_*) and its status
 * (MCS_UPDATE_COMPLETED, NOTPERFORMED, SKIPPED or a negative MCS_UPDATE_FAILED_* code).
 */
public class UpdateProfile {
  public UpdateProfile(int entityType, int updateStatus) {
    this.entityType = entityType;
    this.updateStatus = updateStatus;
  }

  public int getEntityType() { return entityType; }

  public int getUpdateStatus() { return updateStatus; }

  private int entityType;
  private int updateStatus;
}
