/*
 * Tests the server runtime combo on the example wizard's second page. The combo lists the declared
 * server types whether or not any runtime is installed, and reports an error until a runtime of
 * the chosen type exists. It publishes both the runtime id and the chosen display name as page
 * properties. Its Installed Runtimes button opens Preferences, then revalidates and calls each
 * registered listener.
 */
package com.bea.workshop.common.ui.appwizard.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.common.ui.appwizard.wizard.fields.AWServerRuntimeField;
import com.bea.workshop.common.ui.appwizard.wizard.fields.IAppWizard;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.junit.Test;

public class AWServerRuntimeFieldTest extends WorkspaceCleaner
{
    /**
     * Error shown while no runtime of any type is installed, as at the start of each test here.
     */
    private static final String NO_RUNTIMES = "No server runtime is installed. Add one with Installed Runtimes.";

    private static WizardDriver openRuntimePage()
        throws Exception
    {
        WizardDriver wizard = WizardDriver.openNamed(AppWizardFinishTest.EXAMPLE, "shop");
        wizard.next();
        return wizard;
    }

    @Test
    public void runtimeRulesAndProperties()
        throws Exception
    {
        WizardDriver wizard = openRuntimePage();
        Combo combo = wizard.control("awproperty.combo.serverRuntimeName");
        // The items are server types, listed although none is installed; the first is preselected.
        assertArrayEquals(new String[] { "Example Server 1.0", "Example Server 2.0" }, combo.getItems());
        assertEquals("Example Server 1.0", combo.getText());
        assertEquals(NO_RUNTIMES, wizard.page().getErrorMessage());

        // Installing the extended runtime and then choosing its type clears the error; changing
        // the combo text is what triggers the revalidation.
        installRuntime(AppWizardFinishTest.EXTENDED);
        combo.setText("Example Server 2.0");
        wizard.waitForError(null);
        // Properties of page index 1 hold the installed runtime's id under serverRuntime and the
        // combo text under serverRuntimeName.
        Map<String, String> properties = ((IAppWizard) wizard.page().getWizard()).getProperties(1);
        assertEquals(AppWizardFinishTest.EXTENDED, properties.get("serverRuntime"));
        assertEquals("Example Server 2.0", properties.get("serverRuntimeName"));

        combo.setText("Example Server 1.0");
        // Switching back to 1.0 now fails with a message naming that type, since the only
        // installed runtime is the extended one.
        wizard.waitForError("No runtime is installed for Example Server 1.0. Add one with Installed Runtimes.");
    }

    @Test
    public void installedRuntimesOpensThePreferencePageThenRevalidatesAndNotifies()
        throws Exception
    {
        WizardDriver wizard = openRuntimePage();
        Button installedRuntimes = wizard.control("aw.button.installedRuntimes");
        // A one-element array lets the lambda count calls.
        int[] notified = { 0 };
        ((AWServerRuntimeField) installedRuntimes.getParent()).addRuntimeInstalledListenerObject(() -> notified[0]++);

        // The watcher is armed before the click because Preferences is modal: notifyListeners
        // blocks in the dialog's event loop until the watcher, running there, installs the basic
        // runtime and closes the shell.
        List<String> shown = UITestUtil.closeShellWhenOpen("Preferences", shell -> {
            try
            {
                installRuntime(AppWizardFinishTest.BASIC);
            }
            catch (CoreException e)
            {
                throw new IllegalStateException(e);
            }
        });
        installedRuntimes.notifyListeners(SWT.Selection, null);

        // The labels captured from the dialog show it was the runtimes preference page that
        // opened.
        assertTrue(shown.toString(), shown.contains("Installed runtimes:"));
        // After the dialog closes the field revalidates, so the no-runtime error is gone, and the
        // listener ran exactly once.
        assertEquals(null, wizard.page().getErrorMessage());
        assertEquals(1, notified[0]);
    }
}
