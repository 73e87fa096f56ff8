/*
 * Builds a group that lets the user keep the workspace location or type or browse to another
 * directory, and validates that directory for the application wizard. The 'use default' checkbox
 * starts selected, and while it is selected the directory widgets stay disabled; rechecking it
 * restores the workspace path. Every change to the directory text goes through a modify listener
 * to the wizard's validatePage, passing this field. getProperties reports the trimmed text, and
 * validateFields returns the first problem found or null.
 */
package com.bea.workshop.common.ui.appwizard.wizard.fields;

import com.bea.workshop.common.ui.appwizard.wizard.internal.AppWizardBean;
import com.bea.workshop.common.ui.appwizard.wizard.internal.AppWizardException;
import com.bea.workshop.common.ui.util.ValidationMarker;
import com.bea.workshop.common.util.ObjectUtil;
import com.bea.workshop.common.util.ResourceLoader;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class AWLocationField extends AWAbstractField
{
    private static final ResourceLoader _resourceLoader = new ResourceLoader(AWLocationField.class);
    
    public AWLocationField(Composite parent, IAppWizard appWizard, boolean hasFocus)
    {
        super(parent, SWT.NONE, appWizard);

        GridLayout layout = new GridLayout(1, true);
        layout.marginWidth = 0;
        setLayout(layout);

        _group = new Group(this, SWT.NONE);
        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = SWT.FILL;
        _group.setLayoutData(gd);
        layout = new GridLayout(1, true);
        layout.verticalSpacing = 0;
        _group.setLayout(layout);

        _group.setText(_resourceLoader.resource("label.applicationLocation", new Object[0]));
        
        // 'Use default location' checkbox
        _useDefaultLocation = new Button(_group, SWT.CHECK );
        gd = new GridData();
        gd.grabExcessVerticalSpace = false;
        gd.grabExcessHorizontalSpace = false;
        gd.horizontalAlignment = SWT.BEGINNING;
        _useDefaultLocation.setLayoutData(gd);
        _useDefaultLocation.setText(_resourceLoader.resource("label.useDefaultLocation", new Object[0]));
        // Starts checked so the wizard opens on the default location, which is why the label, text
        // and browse button below are all created disabled.
        _useDefaultLocation.setSelection(true);
        setFocus(hasFocus);
        _useDefaultLocation.setData("name", "aw.checkbox.useDefaultLocation");
        
        // Directory field
        _location = new Composite(_group, SWT.NONE);
        layout = new GridLayout(3, false);
        layout.marginWidth = 0;
        _location.setLayout(layout);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = SWT.FILL;
        _location.setLayoutData(gd);
        
        // Label of directory text editor
        _directoryLabel = new Label(_location, SWT.WRAP);
        _directoryLabel.setText(_resourceLoader.resource("label.directory", new Object[0])); 
        _directoryLabel.setEnabled(false);
        gd = new GridData();
        gd.grabExcessVerticalSpace = false;
        gd.grabExcessHorizontalSpace = false;
        _directoryLabel.setLayoutData(gd);
        
        // Contains the directory location
        _directory = new Text(_location, SWT.BORDER);
        _directory.setEnabled(false);
        // The workspace location is kept so that rechecking the box can restore it; setDirectory
        // fills the text before the modify listener is attached, so this first value does not
        // itself trigger validation.
        _initialDirectory = getCurrentWorkspace();
        setDirectory(_initialDirectory);
        // Each text change, whether typed, browsed or set in code, asks the wizard to revalidate
        // the page on the display thread through syncExec.
        _directory.addModifyListener(new EfficientModifyListener(appWizard.getShell()) {

            @Override
            public void execute() {
                Display.getDefault().syncExec(new Runnable() {

                    public void run() {
                        AWLocationField.this.getAppWizard().validatePage(AWLocationField.this);
                    }});
                
            }});
        
        gd = new GridData();
        gd.grabExcessVerticalSpace = false;
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = SWT.FILL;
        _directory.setLayoutData(gd);
        
        // Browse button
        _browse = new Button(_location, SWT.NONE);
        _browse.setEnabled(false);
        _browse.setText(_resourceLoader.resource("label.browse", new Object[0]));
        _browse.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent event) 
            {
                browseButtonPressed();
            }

        });
        _browse.setData("name", "aw.button.location.browse");
        
        gd = new GridData();
        gd.grabExcessVerticalSpace = false;
        gd.grabExcessHorizontalSpace = false;
        _browse.setLayoutData(gd);
        
        _directory.setData("name", "aw.text.directory");
        
        _useDefaultLocation.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(SelectionEvent e) 
            {
                // Called from pressing <return> or <enter> on the widget
                widgetSelected(e);
            }

            public void widgetSelected(SelectionEvent e) 
            {
                if (e.widget instanceof Button)
                {
                    boolean selected = ((Button)e.widget).getSelection();
                    setEnabled(!selected);
                    if (selected)
                    {
                        // Rechecking resets the text to the workspace path; validatePage is called
                        // explicitly because setDirectory leaves the text alone when it already
                        // holds that path, and then no modify event would fire to revalidate.
                        setDirectory(_initialDirectory);
                        getAppWizard().validatePage(AWLocationField.this);
                    }
                }
            }});
    }

    public void setFocus( boolean hasFocus )
    {
        if( hasFocus )
        {
            _useDefaultLocation.setFocus();
        }
    }
    
    public boolean useDefaultLocation()
    {
        return _useDefaultLocation.getSelection();
    }
    
    /**
     * Overrides Control.setEnabled without calling super, so only the label, text and browse
     * button change; the checkbox and this composite keep their state, which leaves the checkbox
     * usable.
     */
    public void setEnabled( boolean enabled )
    {
        _directoryLabel.setEnabled( enabled );
        _directory.setEnabled( enabled );
        _browse.setEnabled( enabled );
    }
    
    /**
     * @return Returns the directory name (trimmed).
     */
    public String getDirectoryName()
    {
        return _directory.getText().trim();
    }

    /**
     * Returns null for blank or whitespace-only text, otherwise a File for the trimmed text; for
     * example "  /work/apps  " gives File("/work/apps").
     */
    public File getDirectory() {
        if( getDirectoryName().length() == 0 ) {
            return null;
        }
        return new File( getDirectoryName() );
    }
    
    /**
     * @param f The directory to set.
     */
    public void setDirectory(File f)
    {
        // The text is rewritten only when ObjectUtil.equals reports a difference from the current
        // value, so passing the path already shown causes no modify event and no validation.
        if (!ObjectUtil.equals(f, getDirectory()))
        {
            if (f == null)
            {
                _directory.setText("");
            }
            else
            {
                _directory.setText(f.getPath());
            }
        }
    }

    /**
     * Folder Selection Dialog
     */
    private void browseButtonPressed() 
    {
        DirectoryDialog dialog = new DirectoryDialog(getShell());
        dialog.setMessage(_resourceLoader.resource("browse.message", new Object[0]));
        // The dialog opens at the directory currently typed; cancelling returns null and leaves
        // the text as it is, while a chosen path replaces the text and the modify listener then
        // revalidates.
        dialog.setFilterPath(getDirectoryName());
        String path = dialog.open();
        if (path != null) 
        {
            _directory.setText(path);
        }
    }
    
    private static File getCurrentWorkspace()
    {
        // Resolves the workspace root to a local File, used as the default location and, in
        // validation, to find the workspace's parent.
        return ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
    }
    
    public Map<String,String> getProperties(Map<String,String> knownProperties) 
    {
        // The known properties are not read; the result holds one entry, the trimmed directory
        // text under the application-location key.
        Map<String,String> properties = new HashMap<String, String>();
        properties.put(AppWizardBean.PROPERTY_APPLICATIONLOCATION, getDirectoryName() );
        return properties;
    }
    
    /**
     * Checks run in a fixed order and the first failure wins: empty, illegal character,
     * nonexistent, not a directory, not writable, collision with projected project folders, then
     * the workspace's parent. Null means none of them applied.
     */
    public ValidationMarker validateFields() 
    {
        String directoryName = getDirectoryName();
        if (directoryName.length() == 0) 
        {
            return createMarker(ValidationMarker.MarkerType.ERROR_TYPE, "error.directory.notSpecified");
        }
        
        // The character check comes before any file-system lookup, so a bad character is reported
        // as such and not as a missing or odd path.
        Character invalid = CharacterValidator.returnFirstIllegalDirectoryCharacter(directoryName);
        if (invalid != null)
        {
            // Note: always check actual entered name before checking collisions
            return createMarker( ValidationMarker.MarkerType.ERROR_TYPE, "error.directory.illegalCharacter", invalid.toString());
        }
        
        File directory = new File(directoryName);
        
        // A missing directory is only a warning and returns at once, so the collision and
        // workspace-parent checks are skipped for it.
        if (!directory.exists())
        {
            try
            {
                // The canonical form shows where the path will really land; if it differs beyond
                // letter case the warning names both paths. For example, a relative "apps"
                // resolves against the current directory to an absolute path and gets the
                // doesNotExistNewName message.
                String canonicalPath = directory.getCanonicalPath();
                if (directoryName.equalsIgnoreCase(canonicalPath))
                {
                    return createMarker(ValidationMarker.MarkerType.WARNING_TYPE, "warning.directory.doesNotExist", directoryName);
                    
                }
                else
                {
                    return createMarker(ValidationMarker.MarkerType.WARNING_TYPE, "warning.directory.doesNotExistNewName", directoryName, canonicalPath);
                }
            }
            catch (IOException ioe)
            {
                return createMarker(ValidationMarker.MarkerType.ERROR_TYPE, "error.directory.doesNotExistNoCanonicalPath", directoryName);
            }
        }
        else if (!directory.isDirectory())
        {
            return createMarker(ValidationMarker.MarkerType.ERROR_TYPE, "error.directory.notADirectory", directoryName);
        }
        else if (!directory.canWrite())
        {
            return createMarker(ValidationMarker.MarkerType.ERROR_TYPE, "error.directory.notWritable", directoryName);
        }
        
        // Now see if the directories (generated projects) collide with any
        // existing directories
        
        IAppWizard appWizard = getAppWizard();
        List<String> projectedProjects = null;
        
        try
        {
            // These are the project names the wizard expects to generate; if they cannot be
            // computed, the exception's message becomes the error.
            projectedProjects = appWizard.peekProjectNames();
        }
        catch (AppWizardException awe)
        {
            return new ValidationMarker(false, awe.getLocalizedMessage(), ValidationMarker.MarkerType.ERROR_TYPE);
        }
        final List<String> finalProjectedProjects = projectedProjects;
        
        // Lists only the entries in the chosen directory whose names match a projected project.
        // For example, projected ["app", "appWeb"] plus an existing appWeb folder gives an error
        // naming appWeb; only the first match is reported.
        String[] collisions = directory.list(new FilenameFilter() {

            public boolean accept(File dir, String name)
            {
                if (finalProjectedProjects.contains(name))
                {
                    return true;
                }
                
                return false;
            }});

        if (collisions.length > 0)
        {
            // The folder has a collision -- the user should pick a new folder.
            return createMarker(ValidationMarker.MarkerType.ERROR_TYPE, "error.directory.collision", collisions[0]);
        }

        
        // Finally, make sure we are not using the parent directory of the current workspace
        
        File workspaceDir = getCurrentWorkspace();
        // The application may not be placed directly in the directory that holds the workspace;
        // getParent is null when the workspace is a file-system root, and then this check is
        // skipped.
        String workspaceRoot = workspaceDir.getParent();
        
        if (workspaceRoot != null)
        {
            // File.equals compares abstract path names, not resolved canonical paths.
            if (new File(workspaceRoot).equals(directory))
            {
                // Cannot locate the new application in the parent directory of the workspace
                return createMarker(ValidationMarker.MarkerType.ERROR_TYPE, "error.directory.workspaceRoot");
            }
        }
        
        return null;
    }
    
    /**
     * Formats the message for key with args and builds the marker; its boolean is false only for
     * the error type, so warnings pass true.
     */
    private ValidationMarker createMarker(ValidationMarker.MarkerType type, String key, Object... args)
    {
        String message = _resourceLoader.resource(key, args);
        ValidationMarker marker = new ValidationMarker(type != ValidationMarker.MarkerType.ERROR_TYPE, message, type);
        return marker;
    }
    
    private Group _group;
    private Button _useDefaultLocation;
    /** Contains the location directory field */
    private Composite _location;
    /** Label for the directory location text editor */
    private Label _directoryLabel;
    /** Contains the directory location */
    private Text _directory;
    /** The browse button */
    private Button _browse;
    /** The default directory (the workspace location) */
    private File _initialDirectory;

}
