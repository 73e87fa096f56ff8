/*
 * End-to-end tests of Finish. One run of the example wizard checks the generated project: its
 * folder under the workspace, templated files rendered with the application name and runtime,
 * template and .appwizard files left out, and binary content copied byte for byte from the
 * bundle's zip. The others use the tests.finish wizard, where the application name selects content
 * that makes Finish fail in one particular way. Each failure opens a titled dialog that
 * closeShellWhenOpen captures and closes. The wizard then stays open with Finish enabled, except
 * when there is nothing to generate, where it warns and closes.
 */
package com.bea.workshop.common.ui.appwizard.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.common.util.fileio.EclipseFileUtil;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Combo;
import org.junit.Test;

public class AppWizardFinishTest extends WorkspaceCleaner
{
    /**
     * Id of the example wizard; the other tests in this package open it through this constant.
     */
    static final String EXAMPLE = "com.bea.workshop.common.ui.appwizard.example.wizard";

    /**
     * Id of the runtime that lets the default Example Server 1.0 choice validate.
     */
    static final String BASIC = "com.bea.workshop.common.ui.appwizard.example.runtime.basic";

    /**
     * Id of the runtime needed when Example Server 2.0 is chosen.
     */
    static final String EXTENDED = "com.bea.workshop.common.ui.appwizard.example.runtime.extended";

    private static final Path WORKSPACE = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath();

    @Test
    public void finishGeneratesTheExampleAndImportsItsProject()
        throws Exception
    {
        // Without this runtime, choosing Example Server 2.0 would leave an error and
        // waitForError(null) would time out.
        installRuntime(EXTENDED);
        WizardDriver wizard = WizardDriver.openNamed(EXAMPLE, "shop");
        wizard.next();
        wizard.<Combo> control("awproperty.combo.serverRuntimeName").setText("Example Server 2.0");
        wizard.waitForError(null);
        wizard.finish();

        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
        assertTrue(project.isOpen());
        Path folder = WORKSPACE.resolve("shop");
        assertEquals(folder.toFile(), project.getLocation().toFile());
        // README.txt is rendered from README.txt.vm with the application name and the server's
        // display name; the .vm source itself is not copied, as checked below.
        assertEquals("shop\nCreated by the example application wizard for Example Server 2.0.\n",
                     Files.readString(folder.resolve("README.txt")));
        assertEquals("application=shop\nruntime=" + EXTENDED + "\n",
                     Files.readString(folder.resolve("extended-server.properties")));
        assertFalse(Files.exists(folder.resolve("README.txt.vm")));
        assertFalse(Files.exists(folder.resolve(".appwizard")));
        // The expected icon is read from app/icon.gif inside the example bundle's content.zip, so
        // the copy is compared with its own source bytes.
        try (ZipFile content = new ZipFile(EclipseFileUtil.getFileFromPlugin(
            Platform.getBundle("com.bea.workshop.common.ui.appwizard.example"), "content.zip"));
             InputStream icon = content.getInputStream(content.getEntry("app/icon.gif")))
        {
            assertArrayEquals(icon.readAllBytes(), Files.readAllBytes(folder.resolve("icon.gif")));
        }
    }

    @Test
    public void projectNameDifferentFromItsFolderStopsFinish()
        throws Exception
    {
        // With the name "proj" the content has a folder "mm" whose project is named "other";
        // Finish refuses the mismatch, and no mm folder is left in the workspace.
        WizardDriver wizard = WizardDriver.openNamed("tests.finish", "proj");
        // The watcher is armed before finish() because the error dialog is modal and finish() only
        // returns once it closes.
        List<String> shown = UITestUtil.closeShellWhenOpen("Application Not Created", null);
        wizard.finish();

        assertTrue(shown.toString(), String.join("\n", shown).contains("Folder \"mm\" holds project \"other\"."));
        assertFalse(wizard.getShell().isDisposed());
        assertTrue(wizard.canFinish());
        assertFalse(Files.exists(WORKSPACE.resolve("mm")));
    }

    @Test
    public void topLevelFileWithoutProjectIsReportedAndFinishStaysOpen()
        throws Exception
    {
        WizardDriver wizard = WizardDriver.openNamed("tests.finish", "loose");
        List<String> shown = UITestUtil.closeShellWhenOpen("Project File Missing", null);
        wizard.finish();

        // A top-level file has no .project, and the dialog names the path that was looked for.
        assertTrue(shown.toString(), String.join("\n", shown).contains("loose.txt/.project"));
        assertFalse(wizard.getShell().isDisposed());
        assertTrue(wizard.canFinish());
    }

    @Test
    public void projectThatCannotBeImportedKeepsTheWizardOpen()
        throws Exception
    {
        // The content for "commented" yields a project the workspace does not import, and
        // afterwards no project is left in the workspace.
        WizardDriver wizard = WizardDriver.openNamed("tests.finish", "commented");
        List<String> shown = UITestUtil.closeShellWhenOpen("Project Not Imported", null);
        wizard.finish();

        assertFalse(shown.isEmpty());
        assertFalse(wizard.getShell().isDisposed());
        assertTrue(wizard.canFinish());
        assertEquals(0, ResourcesPlugin.getWorkspace().getRoot().getProjects().length);
    }

    @Test
    public void nothingToGenerateWarnsAndCloses()
        throws Exception
    {
        WizardDriver wizard = WizardDriver.openNamed("tests.finish", "empty");
        List<String> shown = UITestUtil.closeShellWhenOpen("Nothing to Create", null);
        wizard.finish();

        assertFalse(shown.isEmpty());
        // getShell() returning null shows that the wizard dialog closed after the warning.
        assertTrue(wizard.getShell() == null);
        assertEquals(0, ResourcesPlugin.getWorkspace().getRoot().getProjects().length);
    }
}
