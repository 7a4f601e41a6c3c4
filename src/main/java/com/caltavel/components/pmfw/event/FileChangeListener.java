package com.caltavel.components.pmfw.event;

/**
 * Low level notification for file changes
 */
public interface FileChangeListener
{
  /**
   * file change event callback
   * @param event
   */
  public void fileChangeEvent( FileChangeEvent event  );
}
