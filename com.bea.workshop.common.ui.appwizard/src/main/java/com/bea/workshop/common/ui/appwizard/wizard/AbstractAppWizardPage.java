package com.bea.workshop.common.ui.appwizard.wizard;

import com.bea.workshop.common.ui.appwizard.wizard.fields.AWAbstractField;
import com.bea.workshop.common.ui.appwizard.wizard.fields.IAppWizard;
import com.bea.workshop.common.ui.appwizard.wizard.internal.AppWizardBean;
import com.bea.workshop.common.ui.util.ValidationMarker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Base for app wizard pages: a Composite that keeps the page parameters and the owning wizard
 * given at construction. Subclasses must supply getProperties and validatePage. The lifecycle
 * hooks default to doing nothing or returning true.
 */
public abstract class AbstractAppWizardPage extends Composite {
    
    /**
     * Create a new page.
     * 
     * @param parent
     * 
     * @param pageParameters
     *            The page parameters of this page.
     * 
     * @param appWizard
     *            The app wizard that owns this page.
     */
    public AbstractAppWizardPage(
        final Composite parent,
        final Map<String,String> pageParameters,
        final IAppWizard appWizard)
    {
        // The page is created with no style bits and no layout; each subclass sets its own layout.
        super(parent,SWT.NONE);
        // The map is stored as given, not copied, so later changes by the caller show through
        // getPageParameters.
        _pageParameters = pageParameters;
        _appWizard = appWizard;
    }
    
    /**
     * Get the app wizard that owns this page
     * @return the app wizard passed to the constructor
     */
    protected IAppWizard getAppWizard()
    {
        return _appWizard;
    }    
    
    /**
     * Get the page parameters for this app wizard page.
     * @return the page parameters passed to the constructor
     */
    protected Map<String,String> getPageParameters()
    {
        return _pageParameters;
    }
    
    /**
     * Subclasses should override this method if they want to provide
     * items which will be used by <code>App Wizard</code> to give a preview
     * of all of the items that the <code>App Wizard</code> will
     * attempt to create.
     * 
     * @param propsBean AppWizardBean current wizard bean
     *       
     * @return List containing strings that should be displayed to
     * the user as preview items. By default, this list is empty.
     */
    public List<String> getPreviewItems( final AppWizardBean propsBean )
    {
        // A new list on each call, so an override may take this one and add to it.
        return new ArrayList<String>();
    }
    
    /**
     * Get the latest set of properties as well as a set of known properties that
     * can be passed along for future decisions.
     * @param previousProperties
     * @return the properties of this page
     */
    public abstract Map<String,String> getProperties(Map<String,String> previousProperties);

    /**
     * Prepare this page to accept another iteration of <code>App Wizard</code>.
     * 
     * @param previousProperties the current wizard properties
     *       
     * @return boolean whether to continue with <code>App Wizard</code> execution.
     * By default, <code>true</code>.
     */
    public boolean preprocess( final Map<String,String> previousProperties )
    {
        return true;
    }
    
    /**
     * Called when wizard page is made active in the wizard.
     * By default, this does nothing.
     *
     * @param properties
     */
    public void pageEntered(final Map<String,String> properties) {}
    
    /**
     * Called when a wizard page is removed from the wizard.
     * By default, this does nothing.
     *
     * @param properties
     */
    public void pageExited(final Map<String,String> properties) {}

    /**
     * @param properties
     * @return <code>true</code> by default
     */
    public boolean postprocess(final Map<String,String> properties) { return true; }
    
    /**
     * Perform page validation.
     * 
     * This method may be called multiple times.
     * 
     * @param properties
     * @param modifiedField the field that was modified
     * @return the validation marker, or <code>null</code> if there is none
     */
    public abstract ValidationMarker validatePage(
            final Map<String,String> properties,
            final AWAbstractField modifiedField);

    
    /** The page parameters for this app wizard page */
    private Map<String,String> _pageParameters;
    
    /** The app wizard that is managing this page */
    private IAppWizard _appWizard;
}
