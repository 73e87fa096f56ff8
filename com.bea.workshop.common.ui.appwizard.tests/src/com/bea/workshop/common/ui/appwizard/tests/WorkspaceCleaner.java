package com.bea.workshop.common.ui.appwizard.tests;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.junit.After;
import org.junit.Before;

/**
 * Base of the tests that open wizards: each starts with dialogs shown for real, and ends with its
 * dialogs closed and its projects and server runtimes deleted.
 */
public abstract class WorkspaceCleaner
{
    @Before
    public void showDialogs()
    {
        ErrorDialog.AUTOMATED_MODE = false;
    }

    @After
    public void cleanUp()
        throws CoreException
    {
        Shell workbenchShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        for (Shell shell : Display.getCurrent().getShells())
        {
            if (shell != workbenchShell)
            {
                shell.close();
            }
        }
        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects())
        {
            project.delete(true, true, null);
        }
        for (IRuntime runtime : ServerCore.getRuntimes())
        {
            runtime.delete();
        }
    }

    /** Installs a runtime of that type under a name of the user's own, which WST takes as its id too. */
    protected static void installRuntime(String runtimeTypeId)
        throws CoreException
    {
        IRuntimeWorkingCopy runtime = ServerCore.findRuntimeType(runtimeTypeId).createRuntime(null, null);
        runtime.setName("My " + runtimeTypeId);
        runtime.save(true, null);
    }
}
