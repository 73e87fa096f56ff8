/*
 * Lays out a single-column page whose only content is an AWNameField that takes initial focus and
 * stretches to the full width; gathering properties and validating are both handed to that field.
 */
package com.bea.workshop.common.ui.appwizard.wizard;

import com.bea.workshop.common.ui.appwizard.wizard.fields.AWAbstractField;
import com.bea.workshop.common.ui.appwizard.wizard.fields.AWNameField;
import com.bea.workshop.common.ui.appwizard.wizard.fields.IAppWizard;
import com.bea.workshop.common.ui.util.ValidationMarker;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class AWApplicationNamePage extends AbstractAppWizardPage {

    private AWNameField _nameField;

    public AWApplicationNamePage(
        Composite parent,
        Map<String, String> pageParameters,
        IAppWizard appWizard) {
        super(parent, pageParameters, appWizard);
        // A zero marginWidth keeps the name field flush with the page's left and right edges.
        GridLayout layout = new GridLayout(1, true);
        layout.marginWidth = 0;
        setLayout(layout);

        _nameField = new AWNameField(this, appWizard, true);
        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = SWT.FILL;
        _nameField.setLayoutData(gd);
    }

    @Override
    public Map<String,String> getProperties(Map<String,String> properties) {
        // Returns only the name field's single entry; that field ignores the properties passed in.
        return _nameField.getProperties(properties);
    }

    @Override
    public ValidationMarker validatePage(Map<String,String> properties, AWAbstractField modifiedField) {
        // Both arguments are ignored, so every call reruns the full name checks whichever field
        // changed.
        return _nameField.validateFields();
    }
}
