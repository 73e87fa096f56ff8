package com.bea.workshop.common.ui.appwizard.tests;

import com.bea.workshop.common.ui.appwizard.wizard.AbstractAppWizardPage;
import com.bea.workshop.common.ui.appwizard.wizard.fields.AWAbstractField;
import com.bea.workshop.common.ui.appwizard.wizard.fields.IAppWizard;
import com.bea.workshop.common.ui.appwizard.wizard.internal.AppWizardBean;
import com.bea.workshop.common.ui.util.ValidationMarker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;

/** A declared test page that records the calls the wizard makes on it. */
public class RecordingPage extends AbstractAppWizardPage
{
    public static final List<String> CALLS = new ArrayList<String>();

    public RecordingPage(Composite parent, Map<String, String> pageParameters, IAppWizard appWizard)
    {
        super(parent, pageParameters, appWizard);
        CALLS.add("created " + pageParameters);
    }

    @Override
    public Map<String, String> getProperties(Map<String, String> previousProperties)
    {
        return new HashMap<String, String>();
    }

    @Override
    public ValidationMarker validatePage(Map<String, String> properties, AWAbstractField modifiedField)
    {
        return null;
    }

    @Override
    public void pageEntered(Map<String, String> properties)
    {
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
        List<String> items = super.getPreviewItems(propsBean);
        items.add("Own item");
        return items;
    }
}
