package com.quatalor.core;

import net.nordedex.schema.Element;

/**
 *
 * @Brief Base interface for every activity/fragment/listener that is a subscriber to UI events.
 *
 **/
public interface FillrBaseUIEventListener
{
  /**
   * The field argument is the schema element the event concerns.
   */
  void onManualEntry(Element field);
  void refreshView();
}
