/*
 * Tests AppWizardRegistry, which looks up declared app wizards by id. A good declaration gives its
 * content zip as a file and its pages sorted by index, each with class, icon, parameters and raw
 * preview items. Declarations with no zip, a missing zip or no usable page give null, and bad
 * pages are dropped. Each problem leaves a warning in the platform log.
 */
package com.bea.workshop.common.ui.appwizard.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.common.ui.appwizard.wizard.internal.AppWizardRegistry;
import com.bea.workshop.common.ui.appwizard.wizard.internal.DeclaredAppWizard;
import com.bea.workshop.common.ui.appwizard.wizard.internal.DeclaredAppWizardPage;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.junit.Test;

public class AppWizardRegistryTest
{
    @Test
    public void everyGoodDeclarationLoadsWithItsPagesSortedByIndex()
    {
        // tests.wizard is declared by this test bundle and has two good pages.
        DeclaredAppWizard wizard = AppWizardRegistry.getAppWizardDeclaration("tests.wizard");
        assertTrue(wizard.getApplicationContent().isFile());
        List<DeclaredAppWizardPage> pages = wizard.getWizardPages();
        // The titles show the pages in index order.
        assertEquals(Arrays.asList("Name", "Recording"), titles(pages));
        DeclaredAppWizardPage recording = pages.get(1);
        assertEquals(RecordingPage.class, recording.getPageClass());
        assertNotNull(recording.getPageIcon());
        assertEquals(Collections.singletonMap("greeting", "hello"), recording.getPageParameterMap());
        // Preview items are kept as raw template text here, the broken one included; they are
        // rendered later, as AppWizardTest shows.
        assertEquals(Arrays.asList("Declared $props.getProperty(\"applicationName\")", "Broken #if("),
                     recording.getPagePreviewItems());

        // declared in another bundle, a jar: its zip is extracted to a file
        DeclaredAppWizard example = AppWizardRegistry.getAppWizardDeclaration(AppWizardFinishTest.EXAMPLE);
        assertTrue(example.getApplicationContent().isFile());
        // The example wizard declares two pages.
        assertEquals(2, example.getWizardPages().size());
    }

    @Test
    public void badDeclarationsAreLoggedAndSkipped()
        throws Exception
    {
        assertNull(AppWizardRegistry.getAppWizardDeclaration("tests.bad.noZip"));
        assertNull(AppWizardRegistry.getAppWizardDeclaration("tests.bad.missingZip"));
        assertNull(AppWizardRegistry.getAppWizardDeclaration("tests.bad.noPages"));
        // bad pages are dropped; a non-numeric index sorts last
        List<DeclaredAppWizardPage> pages = AppWizardRegistry.getAppWizardDeclaration("tests.bad.pages").getWizardPages();
        // "Kept" has a valid index; "Bad index" has a non-numeric one and so comes after it.
        assertEquals(Arrays.asList("Kept", "Bad index"), titles(pages));

        // The platform log file is read as text to look for each warning.
        String log = Files.readString(Platform.getLogFileLocation().toFile().toPath());
        // One fragment per problem: no id, no zip, zip path not found, a declaration without
        // pages, a page without class, an unknown class, a class that is not a page, a missing
        // icon and a page without title.
        for (String warning : new String[] { "has no wizardID; it is skipped.", "has no zipFile; it is skipped.",
            "data/missing.zip of an app wizard", "tests.bad.noPages declared in", "has no class; the page is skipped.",
            "tests.NoSuchClass", "java.lang.String of the app wizard", "icons/none.gif",
            "has no title; the page is skipped." })
        {
            assertTrue(warning, log.contains(warning));
        }
    }

    /**
     * Page titles in list order, for comparing with an expected list.
     */
    private static List<String> titles(List<DeclaredAppWizardPage> pages)
    {
        return pages.stream().map(DeclaredAppWizardPage::getPageTitle).toList();
    }
}
