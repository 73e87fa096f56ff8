/*
 * Checks the plug-in activator. Its bundle is active and is the same bundle the singleton reports.
 * showErrorDialog shows the message in a dialog first and logs the error only once the dialog has
 * closed, with the given message, cause and the plug-in's id.
 */
package com.bea.workshop.common.ui.appwizard.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.common.ui.appwizard.AppWizardPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class AppWizardPluginTest
{
    @Test
    public void pluginIsActiveInTheWorkbench()
    {
        Bundle bundle = Platform.getBundle(AppWizardPlugin.PLUGIN_ID);
        assertEquals(Bundle.ACTIVE, bundle.getState());
        assertSame(bundle, AppWizardPlugin.getDefault().getBundle());
    }

    @Test
    public void showErrorDialogOpensTheDialogThenLogs()
    {
        final List<IStatus> logged = new ArrayList<IStatus>();
        // Collects every status logged while the listener is registered; it is removed in finally
        // so that later tests are not affected.
        ILogListener listener = (status, plugin) -> logged.add(status);
        Platform.addLogListener(listener);
        // Setting AUTOMATED_MODE to false makes ErrorDialog really open in this test run, so the
        // watcher can find it.
        ErrorDialog.AUTOMATED_MODE = false;
        Throwable cause = new IllegalStateException("cause");
        try
        {
            Shell owner = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
            // Holds the number of statuses logged at the moment the dialog was seen; it stays -1
            // if the dialog never opened.
            final int[] loggedWhileOpen = { -1 };
            List<String> shown = UITestUtil.closeShellWhenOpen("Error title",
                                                               shell -> loggedWhileOpen[0] = logged.size());
            AppWizardPlugin.showErrorDialog("Error title", "Error message", cause, owner);
            assertTrue(shown.toString(), String.join("\n", shown).contains("Error message"));
            assertEquals("nothing logged while the dialog is open", 0, loggedWhileOpen[0]);
        }
        finally
        {
            Platform.removeLogListener(listener);
        }
        // Exactly one status after closing: the error is logged once, after the dialog.
        assertEquals(1, logged.size());
        assertEquals("Error message", logged.get(0).getMessage());
        assertSame(cause, logged.get(0).getException());
        assertEquals(AppWizardPlugin.PLUGIN_ID, logged.get(0).getPlugin());
    }
}
