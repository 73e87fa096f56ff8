/*
 * STAND-IN for the "Server Runtime Environments" preference page of WST's server UI
 * (org.eclipse.wst.server.ui.runtime.preferencePage), which no registry serves. It lists the
 * installed server runtimes and adds or removes one through the WST server core API. An added
 * runtime's id and name are its type's name.
 */
package stubs.wst.server.ui;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeType;
import org.eclipse.wst.server.core.IRuntimeWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;

public class RuntimePreferencePage extends PreferencePage implements IWorkbenchPreferencePage
{
    private List _runtimeList;

    private IRuntime[] _runtimes;

    private Combo _typeCombo;

    private IRuntimeType[] _types;

    public void init(IWorkbench workbench)
    {
    }

    @Override
    protected Control createContents(Composite parent)
    {
        noDefaultAndApplyButton();
        Composite page = new Composite(parent, SWT.NONE);
        page.setLayout(new GridLayout(2, false));

        new Label(page, SWT.NONE).setText("Installed runtimes:");
        new Label(page, SWT.NONE);
        _runtimeList = new List(page, SWT.BORDER | SWT.SINGLE);
        _runtimeList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        Button remove = new Button(page, SWT.PUSH);
        remove.setText("Remove");
        remove.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        remove.addListener(SWT.Selection, e -> remove());

        _typeCombo = new Combo(page, SWT.READ_ONLY);
        _typeCombo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        _types = ServerCore.getRuntimeTypes();
        for (IRuntimeType type : _types)
        {
            _typeCombo.add(type.getName());
        }
        _typeCombo.select(0);
        Button add = new Button(page, SWT.PUSH);
        add.setText("Add");
        add.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        add.addListener(SWT.Selection, e -> add());

        refresh();
        return page;
    }

    private void add()
    {
        int index = _typeCombo.getSelectionIndex();
        if (index >= 0)
        {
            IRuntimeType type = _types[index];
            try
            {
                // Clicking Add creates and saves the runtime at once, using the selected type's
                // name as its id and name. WST's own page does not do this: its Add opens the New
                // Server Runtime wizard, where the user picks the type and fills in the name and
                // the install location.
                IRuntimeWorkingCopy runtime = type.createRuntime(type.getName(), null);
                runtime.setName(type.getName());
                runtime.save(true, null);
            }
            catch (CoreException e)
            {
                setErrorMessage(e.getMessage());
            }
            refresh();
        }
    }

    private void remove()
    {
        int index = _runtimeList.getSelectionIndex();
        if (index >= 0)
        {
            try
            {
                _runtimes[index].delete();
            }
            catch (CoreException e)
            {
                setErrorMessage(e.getMessage());
            }
            refresh();
        }
    }

    private void refresh()
    {
        _runtimes = ServerCore.getRuntimes();
        _runtimeList.removeAll();
        for (IRuntime runtime : _runtimes)
        {
            _runtimeList.add(runtime.getName() + " (" + runtime.getRuntimeType().getName() + ")");
        }
    }
}
