package com.bea.workshop.common.ui.appwizard.wizard.fields;

/**
 * Interface to listen for when runtimes are installed in the wizard.
 */
public interface IRuntimeInstalledListener
{
  /**
   * Called when the user changes the installed runtimes.
   */
  public void runtimeInstalled();
}
