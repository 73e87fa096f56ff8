package com.bea.workshop.common.ui.appwizard.wizard.fields;

import com.bea.workshop.common.ui.appwizard.AppWizardPlugin;
import com.bea.workshop.common.ui.util.ValidationMarker;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.logging.LoggingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.common.EventManager;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeType;
import org.eclipse.wst.server.core.ServerCore;

/**
 * A specialized field for selecting runtime types.
 */
@SuppressWarnings({"restriction","deprecation"})
public class AWServerRuntimeField extends AWAbstractField
{
  private static final ResourceLoader _resourceLoader = new ResourceLoader(AWServerRuntimeField.class);

  /**
   * Id of the preference page for the runtimes.
   */
  protected static final String INSTALLED_RUNTIMES_PREFERENCE_ID = "org.eclipse.wst.server.ui.runtime.preferencePage";
  // Key under which getProperties stores the selected runtime type's id.
  protected static final String SERVER_RUNTIME_KEY = "serverRuntime";
  // Key under which getProperties stores the selected runtime type's display name.
  protected static final String SERVER_RUNTIME_NAME_KEY = "serverRuntimeName";

  private Combo _serverRuntimeField;
  private Button _installedRuntimes;

  // _runtimeTypes and _runtimeTypeNames are parallel: the name at index i belongs to the type at
  // index i. getSelectedRuntime relies on this when it maps the combo text back to a type.
  protected List<IRuntimeType> _runtimeTypes;
  protected IRuntimeType _defaultRuntimeType;
  protected String[] _runtimeTypeNames;
  protected String _defaultRuntimeTypeName;

  /**
   * Initialize a runtime type field.
   * 
   * @param parent
   *          The composite on which this field will be placed.
   * @param appWizard
   *          The AppWizard that will contain this field.
   * @param hasFocus
   *          Set the focus to this field.
   */
  public AWServerRuntimeField(Composite parent, IAppWizard appWizard,
                              boolean hasFocus)
  {
    // 3 grid columns, not of equal size
    super(parent, SWT.NONE, appWizard);
    // Three columns, filled in order: the label, the combo that takes the spare width, and the
    // Installed Runtimes button.
    setLayout(new GridLayout(3, false));

    // label (1 column)
    Label fieldLabel = new Label(this, SWT.WRAP);
    fieldLabel.setText(_resourceLoader.resource("field.label"));
    GridData gd = new GridData();
    gd.grabExcessVerticalSpace = false;
    gd.grabExcessHorizontalSpace = false;
    fieldLabel.setLayoutData(gd);

    // combo box (1 column)
    _serverRuntimeField = new Combo(this, SWT.READ_ONLY);
    gd = new GridData();
    gd.grabExcessVerticalSpace = false;
    gd.grabExcessHorizontalSpace = true;
    gd.horizontalAlignment = SWT.FILL;
    _serverRuntimeField.setLayoutData(gd);

    // This must come after the combo is created, because setFocus uses _serverRuntimeField.
    setFocus(hasFocus);

    // add modify listener
    _serverRuntimeField.addModifyListener(new EfficientModifyListener(appWizard.getShell())
    {
      // execute runs inside busyCursorWhile, off the UI thread. Validation therefore goes through
      // syncExec, which runs it on the UI thread and waits for it to finish.
      @Override
      public void execute()
      {
        // Validate the page. Need to do it in a sync execution so
        // that any changes to the display take place.
        Display.getDefault().syncExec(new Runnable()
        {
          public void run()
          {
            getAppWizard().validatePage(AWServerRuntimeField.this);
          }
        });
      }
    });

    // set data
    _serverRuntimeField.setData("name", "awproperty.combo.serverRuntimeName");

    // installed runtimes button
    _installedRuntimes = new Button(this, SWT.READ_ONLY);
    gd = new GridData();
    gd.grabExcessVerticalSpace = false;
    gd.grabExcessHorizontalSpace = false;
    _installedRuntimes.setLayoutData(gd);
    _installedRuntimes.setText(_resourceLoader.resource("button.installedRuntimes"));
    _installedRuntimes.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        popUpInstalledRuntimes();
      }

      // A default selection, such as pressing Enter on the button, opens the dialog just like a
      // click.
      @Override
      public void widgetDefaultSelected(SelectionEvent e)
      {
        widgetSelected(e);
      }
    });

    // set data
    _installedRuntimes.setData("name", "aw.button.installedRuntimes");
  }

  /**
   * Enable or disable the Installed Runtimes button.
   * 
   * @param enabled
   */
  public void enableInstalledRuntimesButton(boolean enabled)
  {
    // The button may already be disposed when the wizard is closing, so check before touching it.
    if (!_installedRuntimes.isDisposed())
      _installedRuntimes.setEnabled(enabled);
  }

  public void setFocus(boolean hasFocus)
  {
    if (hasFocus)
      _serverRuntimeField.setFocus();
  }

  /**
   * This method shows the "Installed Runtimes" preference page, then
   * revalidates the page and notifies the runtime installed listeners
   * once the preference page is dismissed.
   */
  @SuppressWarnings({"unchecked","rawtypes"})
  private void popUpInstalledRuntimes()
  {
    // The dialog shows only the runtimes preference page, because the display filter contains just
    // that id.
    PreferenceDialog dialog = 
      PreferencesUtil.createPreferenceDialogOn(getShell(),
                                               INSTALLED_RUNTIMES_PREFERENCE_ID,
                                               new String[]{INSTALLED_RUNTIMES_PREFERENCE_ID},
                                               null);

    dialog.open();

    // validate the page. Need to do it in a sync execution so
    // that any changes to the display take place.
    Display.getDefault().syncExec(new Runnable()
    {
      public void run()
      {
        getAppWizard().validatePage(AWServerRuntimeField.this);
      }
    });

    // Listeners are notified every time the dialog closes, whether or not the runtimes changed.
    // This happens after the page has been revalidated.
    _manager.fireUpdate();
  }

  /**
   * Add a listener on this field.
   *
   * @param l
   *          The listener being added.
   */
  public void addRuntimeInstalledListenerObject(IRuntimeInstalledListener l)
  {
    _manager.addRuntimeInstalledListenerObject(l);
  }

  /**
   * Remove a listener on this field.
   *
   * @param l
   *          The listener being removed.
   */
  public void removeRuntimeInstalledListenerObject(IRuntimeInstalledListener l)
  {
    _manager.removeRuntimeInstalledListenerObject(l);
  }

  protected static class RuntimeInstalledUpdateManager extends EventManager
  {
    /**
     * Add a listener to the manager.
     *
     * @param l
     *          The listener being added.
     */
    public void addRuntimeInstalledListenerObject(IRuntimeInstalledListener l)
    {
      addListenerObject(l);
    }

    /**
     * Remove a listener from the manager.
     *
     * @param l
     *          The listener being removed.
     */
    public void removeRuntimeInstalledListenerObject(IRuntimeInstalledListener l)
    {
      removeListenerObject(l);
    }

    /**
     * Run the listeners.
     */
    public final void fireUpdate()
    {
      Object[] list = getListeners();
      for (int i = 0; i < list.length; ++i)
        ((IRuntimeInstalledListener) list[i]).runtimeInstalled();
    }
  }

  // Each field has its own listener set.
  protected RuntimeInstalledUpdateManager _manager = new RuntimeInstalledUpdateManager();

  /**
   * Extracts the RuntimeType from the combo box.
   *
   * @return The text listed in combo box.
   */
  protected String getTextValue()
  {
    // Returns null when the combo is missing or disposed. Otherwise the text is trimmed before it
    // is compared with the type names.
    String value = null;
    if (_serverRuntimeField != null && !_serverRuntimeField.isDisposed())
      value = _serverRuntimeField.getText().trim();
    return value;
  }

  /**
   * Set the items in the RuntimeType field.
   *
   * @param items
   *          The items to be shown in the field.
   */
  private void setItems(String[] items)
  {
    // These checks only run when assertions are enabled.
    assert items != null;
    assert items.length > 0;

    _serverRuntimeField.setItems(items);
  }

  /**
   * Set the text in the RuntimeType field.
   *
   * @param text
   *          The text selected in the combobox.
   */
  private void setText(String text)
  {
    assert text != null;

    _serverRuntimeField.setText(text);
  }

  /**
   * Sets the list of acceptable RuntimeType's.
   *
   * @param runtimeTypeIds
   *          List of ids of the acceptable RuntimeType projects.
   */
  public void setServerRuntimeTypes(String[] runtimeTypeIds, String defaultRuntimeTypeId)
  {
    // Ids that don't resolve are logged and skipped. The combo lists the remaining types in the
    // order their ids were given.
    List<IRuntimeType> runtimeTypes = new ArrayList<IRuntimeType>();
    for (String runtimeTypeId : runtimeTypeIds)
    {
      IRuntimeType runtimeType = ServerCore.findRuntimeType(runtimeTypeId);
      if (runtimeType == null)
        LoggingService.logDebug(AppWizardPlugin.getDefault(), "Unable to find IRuntimeType for \"" + runtimeTypeId + "\"");
      else
        runtimeTypes.add(runtimeType);
    }

    assert runtimeTypes.size() > 0 : "None of the runtime type id's were valid!";
    _runtimeTypes = runtimeTypes;

    IRuntimeType defaultRuntimeType = ServerCore.findRuntimeType(defaultRuntimeTypeId);
    assert defaultRuntimeType != null : "Default runtime type is invalid!";
    assert _runtimeTypes.contains(defaultRuntimeType) : "Default runtime type is not in list of runtime type id;s";
    _defaultRuntimeType = defaultRuntimeType;

    // update the runtime type display names
    String[] runtimeTypeNames = new String[_runtimeTypes.size()];
    // Names are filled in list order, which keeps them aligned with _runtimeTypes.
    int i = 0;
    for (IRuntimeType runtimeType : _runtimeTypes)
      runtimeTypeNames[i++] = runtimeType.getName();
    _runtimeTypeNames = runtimeTypeNames;

    _defaultRuntimeTypeName = _defaultRuntimeType.getName();

    // Items go in before the text. On a read-only combo, setText only takes effect for text that
    // matches an existing item.
    setItems(_runtimeTypeNames);
    setText(_defaultRuntimeTypeName);
  }

  /**
   * Returns true if at least one of the server runtimes supported by
   * the wizard page is installed.
   */
  protected boolean isAtLeastOneServerRuntimeInstalled()
  {
    boolean atLeastOneInstalled = false;
    for (IRuntimeType runtimeType : _runtimeTypes)
    {
      IRuntime runtime = getRuntime(runtimeType);
      if (runtime != null)
      {
        atLeastOneInstalled = true;
        break;
      }
    }

    return atLeastOneInstalled;
  }
  /**
   * Return the name of the RuntimeType which has been selected.
   *
   * @return The RuntimeType name selected in this combobox.
   */
  public String getSelectedRuntimeName()
  {
    return getTextValue();
  }

  /**
   * Set the selected RuntimeType name.
   *
   * @param runtimeName
   *          The RuntimeType name set to this field.
   */
  public void setSelectedRuntimeName(String runtimeName)
  {
    setText(runtimeName);
  }

  /**
   * Reset the field back to its default value.
   */
  public void resetSelectedRuntimeName()
  {
    setText(_defaultRuntimeTypeName);
  }

  /**
   * Helper method to get the runtime from the field.
   *
   * @return The currently selected RuntimeType.
   */
  public IRuntimeType getSelectedRuntime()
  {
    // If two types share a display name, the first one in the list is returned.
    String runtimeName = getSelectedRuntimeName();
    assert runtimeName != null && !runtimeName.equals("");

    IRuntimeType runtimeType = null;
    for (int i = 0; i < _runtimeTypeNames.length; ++i)
    {
      if (_runtimeTypeNames[i].equals(runtimeName))
      {
        runtimeType = _runtimeTypes.get(i);
        break;
      }
    }

    assert runtimeType != null;

    return runtimeType;
  }

  /**
   * Get a list of configured RuntimeTypes.
   *
   * @return An unmodifiable list of the configured RuntimeType's.
   */
  public List<IRuntimeType> getConfiguredRuntimes()
  {
    // The view wraps the current list. A later setServerRuntimeTypes assigns a new list, so views
    // taken earlier keep showing the old types.
    return Collections.unmodifiableList(_runtimeTypes);
  }

  public void addSelectionListener(SelectionListener listener)
  {
    _serverRuntimeField.addSelectionListener(listener);
  }

  public void removeSelectionListener(SelectionListener listener)
  {
    _serverRuntimeField.removeSelectionListener(listener);
  }

  public Map<String, String> getProperties(Map<String, String> knownProperties)
  {
    // Turn the field into a pair of properties based on the selected runtime.
    IRuntimeType runtimeType = getSelectedRuntime();
    // If no type matched the combo text, both properties are stored as null.
    String serverRuntime = runtimeType == null ? null : runtimeType.getId();
    String serverRuntimeName = runtimeType == null ? null : runtimeType.getName();

    Map<String, String> properties = new HashMap<String, String>();

    // add the id
    properties.put(SERVER_RUNTIME_KEY, serverRuntime);

    // add the name
    properties.put(SERVER_RUNTIME_NAME_KEY, serverRuntimeName);

    return properties;
  }

  @Override
  public ValidationMarker validateFields()
  {
    // check that at least one server runtime is installed
    if (!isAtLeastOneServerRuntimeInstalled())
    {
      return new ValidationMarker(false,
                                  _resourceLoader.resource("error.noRuntimesInstalled"),
                                  ValidationMarker.MarkerType.ERROR_TYPE);
    }

    // check if such a Runtime exists for the selected type
    IRuntimeType runtimeType = getSelectedRuntime();
    IRuntime runtime = getRuntime(runtimeType);
    if (runtime == null)
    {
      return new ValidationMarker(false,
                                  _resourceLoader.resource("error.noRuntimeForType", 
                                                           runtimeType.getName()),
                                  ValidationMarker.MarkerType.ERROR_TYPE);
    }

    // Null means the field is valid.
    return null;
  }
  
  /**
   * Returns the IRuntime that can be used with the given IRuntimeType.
   */
  protected IRuntime getRuntime(IRuntimeType runtimeType)
  {
    assert (runtimeType != null);

    // The first installed runtime of that type, whatever its id and name.
    IRuntime runtime = null;
    for (IRuntime installed : ServerCore.getRuntimes())
    {
      if (runtimeType.equals(installed.getRuntimeType()))
      {
        runtime = installed;
        break;
      }
    }

    return runtime;
  }
}
