package com.bea.workshop.common.ui.appwizard.wizard.fields;

import com.bea.workshop.common.ui.util.ValidationMarker;

import org.eclipse.swt.widgets.Composite;

/**
 * Base for wizard fields: a Composite that keeps the owning wizard, so a subclass can ask it to
 * revalidate the page when its value changes.
 */
public abstract class AWAbstractField extends Composite 
{
    /**
     * Construct a new <code>AppWizard Field</code>, a <code>Composite</code>
     * managed by an app wizard.
     * 
     * @param parent the parent of this field
     * @param style the style of this field
     * @param appWizard
     */
    protected AWAbstractField(Composite parent, int style, IAppWizard appWizard) 
    {
        super(parent, style);
        _appWizard = appWizard;
    }
    
    /**
     * Get the app wizard that owns this field
     * @return the app wizard passed to the constructor
     */
    protected IAppWizard getAppWizard()
    {
        return _appWizard;
    }
    
    /**
     * Validate the fields managed by this field
     * @return the marker that contains the type of marker (ok, warning, error, etc.)
     */
    protected abstract ValidationMarker validateFields();
    
    /** The appWizard that is managing this field */
    private IAppWizard _appWizard;
}
