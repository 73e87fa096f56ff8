/*
 * Exercises the location field on the example wizard's second page. A "use default location"
 * checkbox locks the directory text to the workspace folder and disables the text and Browse;
 * unchecked, a typed directory is checked for forbidden characters, being a file, clashing with
 * the projects to be created and being the workspace's parent. A missing folder is only a warning
 * and still allows Finish, which then writes the project under that folder. Tests find controls by
 * the name set on them and send SWT events by hand.
 */
package com.bea.workshop.common.ui.appwizard.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class AWLocationFieldTest extends WorkspaceCleaner
{
    /**
     * Name of the directory text control, passed to control() and type().
     */
    private static final String DIRECTORY = "aw.text.directory";

    /**
     * Workspace root folder on disk; the default location shows its path.
     */
    private static final File WORKSPACE = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();

    /**
     * Installs the basic runtime so the runtime field on the same page is valid, opens the example
     * wizard with the name "shop" and moves to the page that holds the location field.
     */
    private static WizardDriver openLocationPage()
        throws Exception
    {
        installRuntime(AppWizardFinishTest.BASIC);
        WizardDriver wizard = WizardDriver.openNamed(AppWizardFinishTest.EXAMPLE, "shop");
        wizard.next();
        return wizard;
    }

    /**
     * setSelection alone fires no listeners, so a Selection event is sent by hand to make the
     * field react as it would to a click.
     */
    private static void setUseDefault(WizardDriver wizard, boolean useDefault)
    {
        Button box = wizard.control("aw.checkbox.useDefaultLocation");
        box.setSelection(useDefault);
        box.notifyListeners(SWT.Selection, null);
    }

    @Test
    public void defaultLocationBoxTogglesTheDirectory()
        throws Exception
    {
        WizardDriver wizard = openLocationPage();
        Text directory = wizard.control(DIRECTORY);
        Button browse = wizard.control("aw.button.location.browse");
        // With the box checked at start, the text shows the workspace path and neither it nor
        // Browse can be used.
        assertEquals(WORKSPACE.getPath(), directory.getText());
        assertFalse(directory.isEnabled());
        assertFalse(browse.isEnabled());

        setUseDefault(wizard, false);
        assertTrue(directory.isEnabled());
        assertTrue(browse.isEnabled());
        wizard.type(DIRECTORY, "");
        wizard.waitForError("Enter the folder that the application is created in.");

        // Checking the box again puts the workspace path back even after the user cleared the
        // text, and the empty-folder error goes away.
        setUseDefault(wizard, true);
        assertEquals(WORKSPACE.getPath(), directory.getText());
        assertFalse(directory.isEnabled());
        wizard.waitForError(null);
    }

    @Test
    public void locationRules()
        throws Exception
    {
        // The temp folder holds taken/shop, a folder that already has the project name "shop", and
        // a plain file, the cases the rules below reject.
        Path temp = Files.createTempDirectory("location");
        Files.createDirectories(temp.resolve("taken/shop"));
        Files.createFile(temp.resolve("file"));
        WizardDriver wizard = openLocationPage();
        setUseDefault(wizard, false);

        // Appending "/a*b" to the temp path makes the forbidden character the only fault.
        wizard.type(DIRECTORY, temp + "/a*b");
        wizard.waitForError("The location may not contain '*'.");
        wizard.type(DIRECTORY, temp.resolve("file").toString());
        wizard.waitForError(temp.resolve("file") + " is not a folder.");
        wizard.type(DIRECTORY, temp.resolve("taken").toString());
        // The wizard would create "shop" inside the chosen folder, so a folder already holding
        // "shop" is rejected.
        wizard.waitForError("The folder already holds \"shop\", which the application would create.");
        wizard.type(DIRECTORY, WORKSPACE.getParent());
        wizard.waitForError("The application cannot be created in the folder that holds the workspace.");

        // a missing folder is only a warning, with the name it will get when that differs
        wizard.type(DIRECTORY, "relative");
        // A relative path is resolved against the process's working directory, so the warning
        // gives the canonical path the folder will be created as.
        wizard.waitForMessage("The folder relative does not exist; it will be created as "
                              + new File("relative").getCanonicalPath() + ".");
        assertEquals(IMessageProvider.WARNING, wizard.page().getMessageType());
        // An absolute missing path already names itself, so the warning drops the "created as"
        // part; being a warning, it leaves no error and Finish stays enabled.
        String missing = temp.resolve("new").toString();
        wizard.type(DIRECTORY, missing);
        wizard.waitForMessage("The folder " + missing + " does not exist; it will be created.");
        assertEquals(null, wizard.page().getErrorMessage());
        assertTrue(wizard.canFinish());

        // Finish writes where the location says
        wizard.finish();
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
        // The project folder is the location plus the application name, temp/new/shop, which
        // Finish creates along with the missing new folder.
        assertEquals(temp.resolve("new/shop").toFile(), project.getLocation().toFile());
        assertTrue(Files.isRegularFile(temp.resolve("new/shop/README.txt")));
    }
}
