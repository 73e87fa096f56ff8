/*
 * Drives the test wizard to its second page and checks that the combo field subclass there decides
 * the page's error message and the Next button, and that the combo's text ends up in that page's
 * properties under the field's property name.
 */
package com.bea.workshop.common.ui.appwizard.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.common.ui.appwizard.wizard.fields.IAppWizard;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Combo;
import org.junit.Test;

public class AWAbstractComboFieldTest extends WorkspaceCleaner
{
    @Test
    public void theSubclassDecidesThePageMessageAndTheTextIsReportedUnderItsProperty()
        throws Exception
    {
        // openNamed fills in the application name "app", so the first page is valid and next() can
        // reach the page that holds the flavour combo.
        WizardDriver wizard = WizardDriver.openNamed("tests.wizard", "app");
        wizard.next();
        Combo combo = wizard.control("awproperty.combo.flavour");

        combo.setText("broken");
        wizard.waitForError("Broken is not a flavour.");
        assertFalse(wizard.isEnabled(IDialogConstants.NEXT_ID));

        combo.setText("fancy");
        wizard.waitForError(null);
        assertTrue(wizard.isEnabled(IDialogConstants.NEXT_ID));
        // getProperties(1) reads the properties of the page at index 1, the page reached by
        // next(), where "fancy" is stored under "flavour".
        assertEquals("fancy", ((IAppWizard) wizard.page().getWizard()).getProperties(1).get("flavour"));
    }
}
