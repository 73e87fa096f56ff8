/*
 * Wraps a declared page as a JFace wizard page whose body is created by reflection from the
 * declaration's page class. createControl must run first. It builds the body from the parent
 * composite, the declared parameter map and the owning wizard. Property, pre- and post-processing,
 * preview and validation calls then forward to that body. Validation returns a ValidationMarker
 * that sets the page message and its completeness, and each time the page becomes visible it is
 * validated again with the wizard's properties for its declared index.
 */
package com.bea.workshop.common.ui.appwizard.wizard.internal;

import com.bea.wlw.template.exceptions.GenerationFailedException;
import com.bea.workshop.common.template.core.TemplateService;
import com.bea.workshop.common.ui.appwizard.AppWizardPlugin;
import com.bea.workshop.common.ui.appwizard.wizard.AbstractAppWizardPage;
import com.bea.workshop.common.ui.appwizard.wizard.fields.AWAbstractField;
import com.bea.workshop.common.ui.appwizard.wizard.fields.IAppWizard;
import com.bea.workshop.common.ui.util.ValidationMarker;
import com.bea.workshop.common.util.logging.LoggingService;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Composite;

public class AppWizardPage extends EntryExitPXAppWizardPage implements IWizardPage  {

    private DeclaredAppWizardPage     _declaration;
    private AbstractAppWizardPage     _pageContents;
    /**
     * Owning wizard; it is passed to the body and asked for this page's properties each time the
     * page is shown.
     */
    private IAppWizard                _appWizard;
    
    public AppWizardPage( DeclaredAppWizardPage declaredPage, IAppWizard container ) {
        super( declaredPage.getPageTitle(), declaredPage.getPageTitle(), declaredPage.getPageIcon() );
        setDescription(declaredPage.getPageDescription());
        _appWizard = container;
        _declaration = declaredPage;
    }

    // Apply String parameters
    protected String applyProperties( String content, AppWizardBean props ) {
        
        // Fallback returned if template evaluation fails: the raw content wrapped in question
        // marks, so content abc gives ??abc??.
        String value = "??" + content + "??";

        try {
            value = TemplateService.evaluate( content, props );
        } catch( GenerationFailedException gfe ) {
            LoggingService.logWarning( AppWizardPlugin.getDefault(), gfe.getLocalizedMessage() );
            LoggingService.logException( AppWizardPlugin.getDefault(), gfe );
        }
        
        return value;
    }

    public void createControl(Composite parent) {
        Class<? extends AbstractAppWizardPage> pageClass = _declaration.getPageClass();
        try {
            // The page class needs a public constructor taking (Composite, Map, IAppWizard). Any
            // reflection failure is logged as fatal, and _pageContents keeps its earlier value
            // (null on the first call), which is then passed to setControl.
            Constructor<? extends AbstractAppWizardPage> ctor = pageClass.getConstructor( new Class[] {
                    Composite.class, Map.class, IAppWizard.class } );
            Map<String,String> parameters = _declaration.getPageParameterMap();
            _pageContents = ctor.newInstance( new Object[] { parent, parameters, _appWizard } );
        } catch( SecurityException e ) {
            LoggingService.logFatal( AppWizardPlugin.getDefault(), e );
        } catch( NoSuchMethodException e ) {
            LoggingService.logFatal( AppWizardPlugin.getDefault(), e );
        } catch( IllegalAccessException e ) {
            LoggingService.logFatal( AppWizardPlugin.getDefault(), e );
        } catch( InvocationTargetException e ) {
            LoggingService.logFatal( AppWizardPlugin.getDefault(), e );
        } catch( InstantiationException e ) {
            LoggingService.logFatal( AppWizardPlugin.getDefault(), e );
        }
        setControl(_pageContents);
    }

    /**
     * @return The index attribute that references this page in the AppWizard UI definition.
     */
    public final int getDeclaredIndex() {
        return _declaration.getPageIndex();
    }

    public List<String> getPreviewItems(AppWizardBean propsBean) {
        List<String> allItems = new ArrayList<String>();
        List<String> rawItems = _declaration.getPagePreviewItems();
        // Declared preview strings are expanded with the bean first and the body's own items are
        // appended after them. Null expansions are skipped, and a null list from the body adds
        // nothing.
        for (String nextRawItem : rawItems) {
            String processedItem = applyProperties(nextRawItem, propsBean);
            if (processedItem != null) {
                allItems.add(processedItem);
            }
        }

        List<String> implPreviewItems = _pageContents.getPreviewItems(propsBean);
        if (implPreviewItems != null) {
            allItems.addAll(implPreviewItems);
        }
        return allItems;
    }

    /**
     * This method, preprocess and postprocess forward straight to the body, so they need
     * createControl to have built it.
     */
    public Map<String, String> getProperties(Map<String, String> properties) {
        return _pageContents.getProperties(properties);
    }

    public boolean preprocess(Map<String, String> properties) {
      return _pageContents.preprocess(properties);
    }

    public void pageEntered(Map<String, String> properties) {
        // Entry and exit notices are skipped if the body was never built or its widget is already
        // disposed.
        if (_pageContents != null && !_pageContents.isDisposed()) {
            _pageContents.pageEntered(properties);
        }
    }

    public void pageExited(Map<String, String> properties) {
        if (_pageContents != null && !_pageContents.isDisposed()) {
            _pageContents.pageExited(properties);
        }
    }

    public boolean postprocess(Map<String, String> properties) {
      return _pageContents.postprocess(properties);
    }

    public final void setMessage( ValidationMarker marker ) {
        // Both message slots are cleared first so no message from an earlier marker stays. A null
        // marker therefore clears everything and marks the page complete.
        setMessage( null, IMessageProvider.NONE );
        setErrorMessage( null );

        if ( marker != null ) {
            // An error goes to the error slot; otherwise the message is shown with type WARNING or
            // NONE.
            if ( marker.isError() ) {
                setErrorMessage( marker.getMessage() );
            } else {
                int type = IMessageProvider.NONE;
                if (marker.isWarning()) {
                    type = IMessageProvider.WARNING;
                }
                setMessage( marker.getMessage(), type );
            }
        }
        // Completeness comes from marker.isValid, separately from the message type shown.
        boolean complete = marker != null ? marker.isValid() : true;
        setPageComplete( complete );
    }
    
    /**
     * Another entry point under the setPageComplete name; it updates the messages as well as
     * completeness.
     */
    public void setPageComplete( ValidationMarker marker ) {
        setMessage( marker );
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Only when the page becomes visible is it validated against its own property map with no
        // modified field, so entry messages appear before the user edits anything.
        if (visible) {
            // Messages at page entry
            Map<String,String> pageProperties = _appWizard.getProperties(getDeclaredIndex());
            validatePage(pageProperties, null);
        }
    }

    public final void validatePage(Map<String,String> properties, AWAbstractField modifiedField) {
        // modifiedField is null for whole-page checks such as the one run on entry.
        ValidationMarker marker = _pageContents.validatePage(properties, modifiedField);
        setPageComplete( marker );
    }

}
