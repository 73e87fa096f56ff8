package com.bea.workshop.common.ui.appwizard.wizard.internal;

import com.bea.workshop.common.ui.appwizard.wizard.fields.IAppWizard;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;

/**
 * A page that supports guarded entry and exit (getNextPage() may return null and a given control
 * must be completed before proceeding).
 */
public abstract class EntryExitPXAppWizardPage extends WizardPage
{

  /**
   * A page that takes its navigation from the owning IAppWizard, not from the default page order.
   */
  public EntryExitPXAppWizardPage(String pageName, String title, ImageDescriptor titleImage)
  {
    super(pageName, title, titleImage);
  }

  /**
   * Checks if the 'Next' button should be enabled
   */
  public boolean canFlipToNextPage()
  {
    // isFlip false marks this as a query for the Next button, not actual navigation.
    return isPageComplete() && getNextPage(false) != null;
  }

  @Override
  public IWizardPage getNextPage()
  {
    return getNextPage(true);
  }

  /**
   * Returns null when no wizard is attached. With assertions off, a wizard that is not an
   * IAppWizard fails at the cast instead.
   */
  public IWizardPage getNextPage(boolean isFlip)
  {
    IWizard parentWizard = getWizard();
    if (parentWizard == null) {
      return null;
    }
    assert parentWizard instanceof IAppWizard : parentWizard.getClass().getName();
    IAppWizard appWizard = (IAppWizard) parentWizard;
    return appWizard.getNextPage(this, isFlip);
  }

}
