package com.bea.workshop.common.ui.appwizard.tests;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Helpers for tests that run on the UI thread: they spin the event loop while they wait, so
 * asyncExec work, timers and modal dialogs go on.
 */
public final class UITestUtil
{
    private UITestUtil()
    {
    }

    /** Spins the event loop until the condition holds; fails after 30 seconds. */
    public static void waitUntil(String what, BooleanSupplier condition)
    {
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out waiting for " + what);
            }
            if (!display.readAndDispatch())
            {
                display.timerExec(20, () -> { });
                display.sleep();
            }
        }
    }

    /** Spins the event loop for that long. */
    public static void spin(long millis)
    {
        long end = System.currentTimeMillis() + millis;
        waitUntil("time to pass", () -> System.currentTimeMillis() >= end);
    }

    /**
     * Watches for a visible shell whose title starts with that title. When it opens (a modal
     * dialog, whose own event loop runs the watcher), its label texts go into the returned list,
     * whileOpen runs on it and the shell is closed. When none opens within 30 seconds, every dialog
     * is closed, so that a test waiting on the wrong dialog fails instead of hanging.
     */
    public static List<String> closeShellWhenOpen(final String title, final Consumer<Shell> whileOpen)
    {
        final Display display = Display.getCurrent();
        final List<String> texts = new ArrayList<String>();
        display.timerExec(100, new Runnable()
        {
            private int _tries;

            public void run()
            {
                for (Shell shell : display.getShells())
                {
                    if (shell.isVisible() && shell.getText().startsWith(title))
                    {
                        collectLabels(shell, texts);
                        if (whileOpen != null)
                        {
                            whileOpen.accept(shell);
                        }
                        shell.close();
                        return;
                    }
                }
                if (++_tries < 300)
                {
                    display.timerExec(100, this);
                    return;
                }
                for (Shell shell : display.getShells())
                {
                    if (shell.getParent() != null)
                    {
                        shell.close();
                    }
                }
            }
        });
        return texts;
    }

    /** Adds the texts of every label under parent. */
    static void collectLabels(Composite parent, List<String> texts)
    {
        for (Control child : parent.getChildren())
        {
            if (child instanceof Label)
            {
                texts.add(((Label) child).getText());
            }
            else if (child instanceof Composite)
            {
                collectLabels((Composite) child, texts);
            }
        }
    }

    /** The first control under parent whose data "name" is that name, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Control> T findNamed(Composite parent, String name)
    {
        for (Control child : parent.getChildren())
        {
            if (name.equals(child.getData("name")))
            {
                return (T) child;
            }
            if (child instanceof Composite)
            {
                T found = findNamed((Composite) child, name);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }
}
