/*
 * Supplies the second page of the declared test wizard, and its record of calls lets tests check
 * when the wizard creates, enters and exits a page and with which maps. Properties and validation
 * come wholly from the single flavour combo, so what a test selects there decides both the page's
 * message and its "flavour" property. The preview list is the base class's declared items with
 * "Own item" added.
 */
package com.bea.workshop.common.ui.appwizard.tests;

import com.bea.workshop.common.ui.appwizard.wizard.AbstractAppWizardPage;
import com.bea.workshop.common.ui.appwizard.wizard.fields.AWAbstractComboField;
import com.bea.workshop.common.ui.appwizard.wizard.fields.AWAbstractField;
import com.bea.workshop.common.ui.appwizard.wizard.fields.IAppWizard;
import com.bea.workshop.common.ui.appwizard.wizard.internal.AppWizardBean;
import com.bea.workshop.common.ui.util.ValidationMarker;
import com.bea.workshop.common.ui.util.ValidationMarker.MarkerType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A declared test page that records the calls the wizard makes on it. It holds a contributor's combo
 * field, which gives the page its properties and its message.
 */
public class RecordingPage extends AbstractAppWizardPage
{
    /**
     * Shared by all instances and never cleared here; tests clear it before opening a wizard.
     */
    public static final List<String> CALLS = new ArrayList<String>();

    private final FlavourField _flavourField;

    public RecordingPage(Composite parent, Map<String, String> pageParameters, IAppWizard appWizard)
    {
        super(parent, pageParameters, appWizard);
        // FillLayout lets the single field take the whole page.
        setLayout(new FillLayout());
        _flavourField = new FlavourField(this, appWizard);
        // The map's toString gives, for example, "created {greeting=hello}" for the declared
        // parameters.
        CALLS.add("created " + pageParameters);
    }

    @Override
    public Map<String, String> getProperties(Map<String, String> previousProperties)
    {
        // Delegates entirely to the field; tests find the combo text under "flavour" in the
        // result.
        return _flavourField.getProperties(previousProperties);
    }

    @Override
    public ValidationMarker validatePage(Map<String, String> properties, AWAbstractField modifiedField)
    {
        // Ignores the properties and which field changed; the page's marker is the flavour
        // field's, null meaning no message.
        return _flavourField.validateFields();
    }

    @Override
    public void pageEntered(Map<String, String> properties)
    {
        // Records the properties of the earlier pages, for example "entered
        // {applicationName=app}".
        CALLS.add("entered " + properties);
    }

    @Override
    public void pageExited(Map<String, String> properties)
    {
        CALLS.add("exited");
    }

    @Override
    public List<String> getPreviewItems(AppWizardBean propsBean)
    {
        // The base class returns the declared items already rendered; this relies on that list
        // being modifiable.
        List<String> items = super.getPreviewItems(propsBean);
        items.add("Own item");
        return items;
    }

    /** A contributor's combo field, property "flavour": it rejects the flavour "broken". */
    static class FlavourField extends AWAbstractComboField
    {
        FlavourField(Composite parent, IAppWizard appWizard)
        {
            super(parent, appWizard, "flavour", "Flavour:", false);
            setItems(new String[] { "plain", "fancy", "broken" });
            // "plain" is the starting value, so the page starts valid.
            setText("plain");
        }

        @Override
        protected ValidationMarker validateFields()
        {
            // Only the exact text "broken" gives an error marker; any other text gives null.
            return "broken".equals(getTextValue())
                ? new ValidationMarker(false, "Broken is not a flavour.", MarkerType.ERROR_TYPE) : null;
        }
    }
}
