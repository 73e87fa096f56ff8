/*
 * Checks the application name page: its validation runs only after a pause in typing, its verdict
 * drives Next and Finish, and names are checked in a fixed order. Workspace resource rules come
 * first, then characters that project folders and .project files may not hold, then clashes with
 * projects that already exist or that the wizard itself would generate twice. Each test opens a
 * fresh wizard and types through the driver, then waits on the page's error message.
 */
package com.bea.workshop.common.ui.appwizard.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.junit.Test;

public class AWApplicationNamePageTest extends WorkspaceCleaner
{
    @Test
    public void typingValidatesAfterThePauseAndNextAndFinishFollow()
        throws Exception
    {
        WizardDriver wizard = WizardDriver.open(AppWizardFinishTest.EXAMPLE);
        // A fresh wizard starts with an empty name, so this error shows before anything is typed.
        assertEquals("Name cannot be empty.", wizard.page().getErrorMessage());
        assertFalse(wizard.isEnabled(IDialogConstants.NEXT_ID));

        wizard.type(WizardDriver.NAME, "shop");
        // Spinning the event loop for 200 ms is shorter than the page's pause after typing, so the
        // old error must still be showing; waitForError then waits out the delayed check.
        UITestUtil.spin(200);
        assertEquals("not before the pause", "Name cannot be empty.", wizard.page().getErrorMessage());
        wizard.waitForError(null);
        assertTrue(wizard.isEnabled(IDialogConstants.NEXT_ID));
        assertTrue(wizard.canFinish());

        // Clearing the name again brings the error back and disables both Next and Finish.
        wizard.type(WizardDriver.NAME, "");
        wizard.waitForError("Name cannot be empty.");
        assertFalse(wizard.isEnabled(IDialogConstants.NEXT_ID));
        assertFalse(wizard.canFinish());
    }

    @Test
    public void nameRules()
        throws Exception
    {
        // Creating a project named "taken" first makes that name clash with an existing workspace
        // project later on.
        ResourcesPlugin.getWorkspace().getRoot().getProject("taken").create(null);
        WizardDriver wizard = WizardDriver.open(AppWizardFinishTest.EXAMPLE);

        // the workspace's own rules first
        wizard.type(WizardDriver.NAME, "a/b");
        wizard.waitForError("/ is an invalid character in resource name 'a/b'.");
        // then what project folders and .project files may not hold
        wizard.type(WizardDriver.NAME, "a:b");
        wizard.waitForError("The name may not contain ':'.");
        wizard.type(WizardDriver.NAME, "a&b");
        wizard.waitForError("The name may not contain '&'.");
        // then the generated projects
        wizard.type(WizardDriver.NAME, "taken");
        wizard.waitForError("A project named \"taken\" already exists in the workspace.");
        assertFalse(wizard.canFinish());
    }

    @Test
    public void twoGeneratedProjectsWithOneName()
        throws Exception
    {
        // The content of tests.wizard would create two projects with whatever name is typed, so
        // any name, here "twin", is rejected with that clash.
        WizardDriver wizard = WizardDriver.open("tests.wizard");
        wizard.type(WizardDriver.NAME, "twin");
        wizard.waitForError("The application would create two projects named \"twin\".");
    }
}
