package com.bea.workshop.common.ui.appwizard.tests;

import com.bea.workshop.common.ui.appwizard.wizard.internal.AppWizardPage;

import java.util.Objects;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;

/**
 * A wizard dialog opened the way File > New opens a wizard (from the workbench's new-wizard
 * registry), with its buttons and fields driven by the test.
 */
public class WizardDriver extends WizardDialog
{
    /** The application name field of the name page. */
    public static final String NAME = "awproperty.text.applicationName";

    public static WizardDriver open(String wizardId)
        throws CoreException
    {
        IWorkbench workbench = PlatformUI.getWorkbench();
        IWorkbenchWizard wizard = workbench.getNewWizardRegistry().findWizard(wizardId).createWizard();
        wizard.init(workbench, StructuredSelection.EMPTY);
        WizardDriver dialog = new WizardDriver(workbench.getActiveWorkbenchWindow().getShell(), wizard);
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    /** Opens the wizard and enters a valid application name, as the first page needs. */
    public static WizardDriver openNamed(String wizardId, String applicationName)
        throws CoreException
    {
        WizardDriver wizard = open(wizardId);
        wizard.type(NAME, applicationName);
        wizard.waitForError(null);
        return wizard;
    }

    private WizardDriver(Shell parent, IWorkbenchWizard wizard)
    {
        super(parent, wizard);
    }

    public void next()
    {
        nextPressed();
    }

    public void back()
    {
        backPressed();
    }

    public void finish()
    {
        finishPressed();
    }

    public boolean isEnabled(int buttonId)
    {
        return getButton(buttonId).isEnabled();
    }

    public boolean canFinish()
    {
        return isEnabled(IDialogConstants.FINISH_ID);
    }

    public AppWizardPage page()
    {
        return (AppWizardPage) getCurrentPage();
    }

    public <T extends Control> T control(String name)
    {
        return UITestUtil.findNamed((Composite) page().getControl(), name);
    }

    /** Types into the current page's text field of that name, as the user does. */
    public void type(String name, String text)
    {
        this.<Text> control(name).setText(text);
    }

    /**
     * Waits until the current page shows that error (null: none). The fields validate only after
     * the user pauses typing.
     */
    public void waitForError(String error)
    {
        UITestUtil.waitUntil("error " + error, () -> Objects.equals(error, page().getErrorMessage()));
    }

    /** Waits until the current page shows that message in its message line. */
    public void waitForMessage(String message)
    {
        UITestUtil.waitUntil("message " + message, () -> Objects.equals(message, page().getMessage()));
    }
}
