package com.bea.workshop.common.ui.appwizard.example;

import com.bea.workshop.common.ui.appwizard.wizard.AbstractAppWizardPage;
import com.bea.workshop.common.ui.appwizard.wizard.fields.AWAbstractField;
import com.bea.workshop.common.ui.appwizard.wizard.fields.AWLocationField;
import com.bea.workshop.common.ui.appwizard.wizard.fields.AWServerRuntimeField;
import com.bea.workshop.common.ui.appwizard.wizard.fields.IAppWizard;
import com.bea.workshop.common.ui.util.ValidationMarker;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The example's second page: where the application is created and the server runtime it targets.
 * The page parameters give the runtime types: "runtimeTypes" (ids, comma separated) and
 * "defaultRuntimeType".
 */
public class LocationAndRuntimePage extends AbstractAppWizardPage
{
    private AWLocationField _locationField;

    private AWServerRuntimeField _runtimeField;

    public LocationAndRuntimePage(Composite parent, Map<String, String> pageParameters, IAppWizard appWizard)
    {
        super(parent, pageParameters, appWizard);
        setLayout(new GridLayout(1, true));

        _locationField = new AWLocationField(this, appWizard, true);
        _locationField.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        _runtimeField = new AWServerRuntimeField(this, appWizard, false);
        _runtimeField.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        _runtimeField.setServerRuntimeTypes(pageParameters.get("runtimeTypes").split(","),
                                            pageParameters.get("defaultRuntimeType"));
    }

    @Override
    public Map<String, String> getProperties(Map<String, String> previousProperties)
    {
        Map<String, String> properties = _locationField.getProperties(previousProperties);
        properties.putAll(_runtimeField.getProperties(previousProperties));
        return properties;
    }

    @Override
    public ValidationMarker validatePage(Map<String, String> properties, AWAbstractField modifiedField)
    {
        // The first marker wins. The runtime is checked first, so that a warning on the location,
        // which lets Finish pass, never hides a missing runtime.
        ValidationMarker marker = _runtimeField.validateFields();
        return marker != null ? marker : _locationField.validateFields();
    }
}
