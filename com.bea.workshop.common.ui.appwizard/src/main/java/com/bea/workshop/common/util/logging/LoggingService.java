package com.bea.workshop.common.util.logging;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * Writes entries to a plug-in's Eclipse log. Debug entries and traces are written only while the
 * plug-in's debug option (<code>&lt;plug-in id&gt;/debug</code>) is on.
 */
public final class LoggingService
{
    private LoggingService()
    {
    }

    public static void logException(Plugin plugin, Throwable t)
    {
        logException(plugin, t, t.getLocalizedMessage());
    }

    public static void logException(Plugin plugin, Throwable t, String message)
    {
        log(plugin, IStatus.ERROR, message, t);
    }

    public static void logFatal(Plugin plugin, Throwable t)
    {
        logException(plugin, t);
    }

    public static void logError(Plugin plugin, String message)
    {
        log(plugin, IStatus.ERROR, message, null);
    }

    public static void logWarning(Plugin plugin, String message)
    {
        log(plugin, IStatus.WARNING, message, null);
    }

    public static void logDebug(Plugin plugin, String message)
    {
        if (plugin.isDebugging())
        {
            log(plugin, IStatus.INFO, message, null);
        }
    }

    public static void traceException(Plugin plugin, Throwable t)
    {
        if (plugin.isDebugging())
        {
            log(plugin, IStatus.INFO, t.getLocalizedMessage(), t);
        }
    }

    /**
     * @param option a debug option of the plug-in, such as "/logging/appwizard/dom"
     * @return true when the option is set to true in the platform's debug options
     */
    public static boolean isOptionEnabled(Plugin plugin, String option)
    {
        return Boolean.parseBoolean(Platform.getDebugOption(plugin.getBundle().getSymbolicName() + option));
    }

    private static void log(Plugin plugin, int severity, String message, Throwable t)
    {
        plugin.getLog().log(new Status(severity, plugin.getBundle().getSymbolicName(), message, t));
    }
}
