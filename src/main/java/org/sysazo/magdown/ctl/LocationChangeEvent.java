/*
 * Carries a navigation request: either a move back, built by the one-argument constructor with no
 * location, or a move to a new location, built by the two-argument one with back false.
 */
package org.sysazo.magdown.ctl;

import java.util.EventObject;

public class LocationChangeEvent extends EventObject {
  
  
  
  private String newLocation;
  private boolean back=false;
  
  
  public LocationChangeEvent(Object source) {
    super(source);
    this.back =true;
  }
  
  public LocationChangeEvent(Object source, String newLoc) {
    super(source);
    setNewLocation(newLoc);
  }

  public boolean isBack() {
    return back;
  }

  public void setBack(boolean back) {
    this.back = back;
  }

  public String getNewLocation() {
    return newLocation;
  }

  public void setNewLocation(String newLocation) {
    this.newLocation = newLocation;
  }
  
  

}
