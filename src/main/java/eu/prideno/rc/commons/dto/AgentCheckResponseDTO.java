/*
 * Mutable bean for a build name, a build number and a force-update flag, each read and written
 * through a getter/setter pair. Fields left unset keep Java defaults: null, 0 and false.
 */
package eu.prideno.rc.commons.dto;

/**
 * Contains information about the current build and whether an update is forced.
 */
public class AgentCheckResponseDTO {
  private String currentBuildName;
  private int currentBuildNumber;
  private boolean forceUpdate;

  /**
   * The explicit no-argument constructor sets nothing, so every field starts at its default.
   */
  public AgentCheckResponseDTO() {
    
  }

  public String getCurrentBuildName() {
    return currentBuildName;
  }

  public void setCurrentBuildName(String currentBuildName) {
    this.currentBuildName = currentBuildName;
  }
  
  public int getCurrentBuildNumber() {
    return currentBuildNumber;
  }

  public void setCurrentBuildNumber(int currentBuildNumber) {
    this.currentBuildNumber = currentBuildNumber;
  }

  public boolean isForceUpdate() {
    return forceUpdate;
  }

  public void setForceUpdate(boolean forceUpdate) {
    this.forceUpdate = forceUpdate;
  }
}
