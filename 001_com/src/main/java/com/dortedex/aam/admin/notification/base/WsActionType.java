package com.dortedex.aam.admin.notification.base;

import com.dortedex.aam.admin.notification.SubscribeEvent;

/**
 * Action of a data change, derived from the event code of a database event
 */
public enum WsActionType {
  /**
   * toString gives the lower-case names that notify compares and sends.
   */
  ADDED, REMOVED, UPDATED;

  /**
   * Returns null when the event code is missing or not recognised.
   */
  public static String getAction(SubscribeEvent dbEvent) {
    if (dbEvent.getE() == null) {
      return null;
    }

    WsActionType action = getEnumAction(dbEvent);

    if (action == null) {
      return null;
    } else {
      return action.toString();
    }
  }

  public static WsActionType getEnumAction(SubscribeEvent dbEvent) {
    if (dbEvent.getE() == null) {
      return null;
    }

    WsActionType retVal = null;
    // the event code may carry further flags beside the action, so the action bits are masked with 7 (0b111)
    if ((dbEvent.getE() & 7) == 0) {
      // no action bits set: the code itself encodes the action
      switch (dbEvent.getE()) {
        // With no low bits set, only these three codes are recognised; any other code yields null.
        case 2048:
        case 1024:
          retVal = WsActionType.UPDATED;
          break;
        case 4096:
          retVal = WsActionType.REMOVED;
          break;
      }
    } else {
      // Only single bits map to an action. Example: 5 (0b101) sets two bits and yields null.
      switch (dbEvent.getE() & 7) {
        case 1:
          retVal = WsActionType.ADDED;
          break;
        case 4:
          retVal = WsActionType.REMOVED;
          break;
        case 2:
          retVal = WsActionType.UPDATED;
          break;
      }
    }
    return retVal;
  }

  @Override
  public String toString() {
    return this.name().toLowerCase();
  }

}
