package com.bea.workshop.common.ui.appwizard.wizard.fields;

import com.bea.workshop.common.ui.appwizard.AppWizardPlugin;
import com.bea.workshop.common.util.ResourceLoader;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * Provides an efficient method for executing code on a modify event on a
 * widget if the user is being slow about typing.
 *
 * Example - The user types "abcdef" into a text field "x". The "x"
 * text field then changes it's item list based on the
 * user typing the first few characters. Instead of changing the combo box
 * once for each change of text, the change occurs only once,
 * when the user finishes what they want to type in. The drawback of this
 * method is there can be no feedback on the text box being changed while
 * the user is typing.
 * 
 * If the user is being slow and hits the typing sequence "abc...d" then
 * a modify event will occur for each character. That means if the user is
 * changing a combo <code>a</code> and the difference between typing each
 * character is greater than VALIDATION_DELAY_MS, then there will be a
 * modify event for each character, resulting in multiple changes of combo
 * <code>b</code>.
 * 
 * This class aims to prevent the situation where multiple changes in
 * combo <code>b</code> occur by insuring that no less than
 * VALIDATION_DELAY_MS elapses in between a change in combo <code>a</code>
 * and combo <code>b</code>. This is accomplished by having a separate
 * thread that sleeps for VALIDATION_DELAY_MS when a modify event occurs.
 * If modify events occur during the sleeping time they push the end of
 * the sleep time to VALIDATION_DELAY_MS after the latest event. Once the
 * thread completes sleeping time it fires the actual execution method
 * which can respond to the event without getting multiple successive,
 * rapid events.
 *
 * An implementation of this class allows the abstract method execute
 * (what combo <code>b</code> will be set based on <code>a</code>) to be a
 * bit more slow about updating (VALIDATION_DELAY_MS slower) but more
 * efficient about only running execute when it has a need to (i.e., on
 * the user finishing what they have to type as opposed to executing
 * everytime the user presses a key).
 */
public abstract class EfficientModifyListener implements ModifyListener
{
  private static ResourceLoader _resourceLoader = new ResourceLoader(EfficientModifyListener.class);

  /**
   * Called at most once per burst of modify events. It runs inside busyCursorWhile, off the UI
   * thread, so UI work must be posted back to the display thread.
   */
  public abstract void execute();

  /*
   * This is the delay that we should wait if the user is typing real slow
   * before we execute a validation. Multiple key presses occurring in an
   * amount of time less than VALIDATION_DELAY_MS will be seen as one key
   * press, otherwise a they will be seen as separate key presses.
   */
  private static int VALIDATION_DELAY_MS = 500;

  /*
   * This lock guards access to _timerThread.
   */
  private volatile Object _lock = new Object();

  /*
   * Marker to indicate what thread is currently waiting.  No new thread
   * will be waiting if this is != null, instead the old thread will be
   * updated.
   */
  private Thread _timerThread = null;

  /*
   * Marker to indicate how long the timer thread is supposed to sleep
   * for.  It is safe for the timer thread to sleep on this thread for
   * as long as is needed, or to sleep until it is sure there aren't
   * any other key presses coming in.
   */
  private volatile long _timerThreadSleepUntil = 0;

  /**
   * The parent shell used for error reporting.
   */
  private Shell _parentShell;

  /**
   * Creates a new modify listener.
   *
   * @param parentShell
   *          Parent shell used for error reporting.
   */
  public EfficientModifyListener(Shell parentShell)
  {
    _parentShell = parentShell;
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent
   * )
   */
  public void modifyText(ModifyEvent e)
  {
    /*
     * We make the assumption that the modify event is still in the
     * same GUI thread as when this class is created, otherwise the sync
     * exec calls won't work.
     */
    synchronized (_lock)
    {
      /*
       * Each modify event pushes back the time the timer thread sleeps
       * until; if a timer thread is already waiting, no new one is
       * started, so execute only runs once.
       */

      long now = System.currentTimeMillis();
      // Each event moves the deadline to 500 ms after itself. For example, keys at t=0, 300 and
      // 700 ms give a deadline of 1200 ms, and execute runs once, shortly after that.
      _timerThreadSleepUntil = now + VALIDATION_DELAY_MS;

      // At most one timer thread waits at a time. While it waits, later events only move the
      // deadline, and runListener clears the thread.
      if (_timerThread == null)
      {
        _timerThread = new Thread()
        {
          @Override
          public void run()
          {
            long threadNow = System.currentTimeMillis();
            // The deadline is checked again after every sleep because events may have pushed it
            // later. When the deadline equals now, the thread sleeps 0 ms and loops once more.
            while (threadNow <= _timerThreadSleepUntil)
            {
              long sleepValue = _timerThreadSleepUntil - threadNow;
              try
              {
                // If the sleep is interrupted, threadNow is not updated, so the loop recomputes
                // the remaining time from the old value.
                Thread.sleep(sleepValue);
                threadNow = System.currentTimeMillis();
              }
              catch (InterruptedException ie)
              {
                // ignore
              }
            }

            // The work is handed to the UI thread because runListener uses the workbench progress
            // service and may show error dialogs.
            Display.getDefault().asyncExec(new Runnable()
            {
              public void run()
              {
                runListener();
              }
            });
          }
        };

        _timerThread.start();
      }
    }
  }

  public void runListener()
  {
    // _timerThread is cleared under the lock before execute runs, so any later modify event starts
    // a fresh timer instead of extending this finished one.
    synchronized (_lock)
    {
      /*
       * This closes the condition for when another modify event occurs
       * to allow us to create another timer thread.
       */
      _timerThread = null;

      IProgressService service = PlatformUI.getWorkbench().getProgressService();
      try
      {
        service.busyCursorWhile(new IRunnableWithProgress()
        {
          public void run(IProgressMonitor iProgressMonitor)
          {
            execute();
          }
        });
      }
      catch (InvocationTargetException ite)
      {
        // Both failure kinds show the same title and message, and the exception is passed along
        // for detail.
        String title = _resourceLoader.resource("error.validation.title");
        String message = _resourceLoader.resource("error.validation.message");
        AppWizardPlugin.showErrorDialog(title, message, ite, _parentShell);
      }
      catch (InterruptedException ie)
      {
        String title = _resourceLoader.resource("error.validation.title");
        String message = _resourceLoader.resource("error.validation.message");
        AppWizardPlugin.showErrorDialog(title, message, ie, _parentShell);
      }
    }
  }
}
