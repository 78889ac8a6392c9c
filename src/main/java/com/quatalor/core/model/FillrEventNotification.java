/*
 * Pairs a message with the kind of event it reports, and UPDATE_PROFILE_IMAGE is the only kind
 * defined. Both values are fixed at construction and have no setters.
 */
package com.quatalor.core.model;

public class FillrEventNotification {

   // update to add different types
   public enum EventNotifType {
      UPDATE_PROFILE_IMAGE;
   }

   private String message;
   private EventNotifType eventNotifType;

   public FillrEventNotification(String msg, EventNotifType eventNotifType) {
      this.message = msg;
      this.eventNotifType = eventNotifType;
   }

   public String getNotificationMessage() {
      return message;
   }

   public EventNotifType getEventNotifType() {
      return eventNotifType;
   }
}
