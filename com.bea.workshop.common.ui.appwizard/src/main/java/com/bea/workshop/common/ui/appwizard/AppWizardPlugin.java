package com.bea.workshop.common.ui.appwizard;

import com.bea.workshop.common.util.logging.LoggingService;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * This is the main plugin class for the application wizard plug-in.
 * 
 */
public class AppWizardPlugin extends AbstractUIPlugin
{
    public static final String PLUGIN_ID = "com.bea.workshop.common.ui.appwizard"; //$NON-NLS-1$

    /**
     * Set by the constructor and cleared in stop, so getDefault returns null before construction
     * and after the bundle stops.
     */
    private static AppWizardPlugin _plugin;
    
    public AppWizardPlugin()
    {
        _plugin = this;
    }
    
    public static AppWizardPlugin getDefault()
    {
        return _plugin;
    }
    
    /**
     * Log an error and open error dialog box describing the error.
     * 
     * This method is synchronous.
     * 
     * This method can be called from either the user interface thread
     * or from non-user interface threads.
     * 
     * @param title String title of the error dialog
     * 
     * @param message String simple error message string that
     *                   will be displayed
     * 
     * @param cause Throwable actual Java throwable object of the error.
     * This object will be logged using <code>LoggingService.logException()</code>.
     * If this parameter is null, then this method logs the error with
     * <code>LoggingService.logError()</code>.
     * 
     * @param owner Shell UI shell that owns the dialog that will be opened to
     * display the error message.  This parameter can be null.
     */
    public static void showErrorDialog(final String title, final String message, final Throwable cause, final Shell owner)
    {
        // syncExec runs the dialog on the UI thread and blocks the caller until the dialog is
        // closed. From the UI thread the runnable runs at once, so either thread may call this.
        Display.getDefault().syncExec(new Runnable() {
            public void run()
            {
                IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, IStatus.ERROR, message, cause);
                ErrorDialog.openError(owner, title, message, status);
            }
        });
        
        // The log entry is written only after the user dismisses the dialog. The throwable picks
        // the logging call; without one, only the message is logged.
        if (cause != null)
        {
            LoggingService.logException(getDefault(), cause, message);
        }
        else
        {
            LoggingService.logError(getDefault(), message);
        }
    }
    
    @Override
    public void stop(BundleContext context) throws Exception
    {
        // Cleared so that getDefault no longer returns the stopped instance.
        _plugin = null;
        super.stop(context);
    }
}
