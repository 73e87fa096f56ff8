/*
 * Tests how a declared wizard runs. The dialog takes the declared title, the declared pages come
 * in index order followed by a preview page, and RecordingPage logs when it is created, entered
 * and exited. The preview page renders each page's preview items with the current properties, and
 * renders them again after the user goes back and changes the name.
 */
package com.bea.workshop.common.ui.appwizard.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.common.ui.appwizard.wizard.internal.AppWizardPreviewPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Composite;
import org.junit.Test;

public class AppWizardTest extends WorkspaceCleaner
{
    @Test
    public void opensTheDeclaredPagesInIndexOrderAndFiresEntryAndExitOnNext()
        throws Exception
    {
        // CALLS is static and shared, so it is cleared first to hold only this wizard's calls.
        RecordingPage.CALLS.clear();
        WizardDriver wizard = WizardDriver.open("tests.wizard");

        assertEquals("Test Application", wizard.getShell().getText());
        IWizardPage[] pages = wizard.page().getWizard().getPages();
        // The two declared pages plus the appended preview page.
        assertEquals(3, pages.length);
        assertEquals("Name", pages[0].getTitle());
        assertEquals("Recording", pages[1].getTitle());
        assertEquals("Records what the wizard calls.", pages[1].getDescription());
        assertTrue(pages[2] instanceof AppWizardPreviewPage);
        // The page is created when the wizard opens, before it is shown.
        assertEquals(Arrays.asList("created {greeting=hello}"), RecordingPage.CALLS);

        wizard.type(WizardDriver.NAME, "app");
        wizard.waitForError(null);
        wizard.next();
        // entered with the properties of the pages before it
        assertEquals(Arrays.asList("created {greeting=hello}", "entered {applicationName=app}"), RecordingPage.CALLS);
        // The second next() leaves the recording page for the preview page, which records the
        // exit.
        wizard.next();
        assertEquals(Arrays.asList("created {greeting=hello}", "entered {applicationName=app}", "exited"),
                     RecordingPage.CALLS);
    }

    @Test
    public void previewListsEachPagesItemsWithTheLatestProperties()
        throws Exception
    {
        WizardDriver wizard = WizardDriver.openNamed("tests.wizard", "app");
        wizard.next();
        wizard.next();
        // "Declared app" is the template rendered with the name; the broken #if( template cannot
        // render and is shown as its raw text between ?? marks; "Own item" comes from
        // RecordingPage.
        assertEquals(Arrays.asList("Declared app", "??Broken #if(??", "Own item"), previewRows(wizard));

        wizard.back();
        wizard.back();
        wizard.type(WizardDriver.NAME, "app2");
        wizard.waitForError(null);
        wizard.next();
        wizard.next();
        // Going back and renaming to app2 re-renders the first item with the new name.
        assertEquals(Arrays.asList("Declared app2", "??Broken #if(??", "Own item"), previewRows(wizard));
    }

    /** The texts of the preview's rows: the labels with text after the header. */
    private static List<String> previewRows(WizardDriver wizard)
    {
        // collectLabels walks the page's controls depth first; empty labels are dropped and the
        // first remaining text, the header, is skipped.
        List<String> texts = new ArrayList<String>();
        UITestUtil.collectLabels((Composite) wizard.getCurrentPage().getControl(), texts);
        texts.removeIf(String::isEmpty);
        return texts.subList(1, texts.size());
    }
}
