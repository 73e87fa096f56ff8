package com.bea.workshop.common.ui.appwizard.wizard.fields;

import com.bea.workshop.common.ui.appwizard.wizard.internal.AppWizardException;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Shell;

/**
 * Fields use this to reach the wizard's shell and to request revalidation. AWServerRuntimeField
 * calls validatePage on the UI thread through Display.syncExec, both after typing settles and
 * after the runtimes preference dialog closes.
 */
public interface IAppWizard
{
  /**
   * Get the shell attached to the wizard.
   *
   * @return The shell.
   */
  Shell getShell();

  /**
   * Get the values for the fields on the wizard.
   *
   * @param flag
   *          Selects which fields to return the values of.
   * @return A map of field names to values.
   */
  public Map<String,String> getProperties(int flag);

  /**
   * Return a list of all the names of the projects that will be created.
   *
   * @return Names of projects that will be created.
   * @throws AppWizardException        
   */
  List<String> peekProjectNames() throws AppWizardException;

  /**
   * Return a list of all the locations of the projects that will be created.
   *
   * @return Locations of projects that will be created.
   * @throws AppWizardException 
   */
  List<IPath> peekProjectLocations() throws AppWizardException;

  /**
   * Returns the next page given the current page.
   */
  IWizardPage getNextPage(IWizardPage currentPage, boolean isFlip);

  /**
   * Causes validation to be performed on the wizard pages of this wizard.
   * This would be necessary if a field has been programmatically set, so that
   * a page completed event will be generated.
   */
  void validatePage(AWAbstractField field);
}
