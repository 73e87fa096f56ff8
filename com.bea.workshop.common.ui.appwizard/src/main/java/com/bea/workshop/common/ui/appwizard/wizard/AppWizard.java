/*
 * Turns a zip of declared application content into generated folders on disk and imports each
 * top-level folder as an Eclipse project, driven by the values entered on a sequence of wizard
 * pages. addPages parses the zip once into a tree of directory and file definitions and adds one
 * page per declared page, followed by a preview page. Each page's properties are merged in page
 * order into one map, which becomes an AppWizardBean. That bean drives child renaming through
 * per-directory AppWizardFile entries, evaluation of ".vm" templates and the output location.
 * performFinish validates folder and project names, runs page preprocessing, then runs generation
 * under a workspace root rule: top-level children run as Jobs and nested children on threads
 * capped by a static slot counter. It then imports the projects, waits for auto-build and runs
 * page postprocessing, while _finishClicked blocks re-entry until a failure clears it.
 */
package com.bea.workshop.common.ui.appwizard.wizard;

import com.bea.wlw.template.exceptions.GenerationFailedException;
import com.bea.workshop.common.template.core.TemplateService;
import com.bea.workshop.common.ui.appwizard.AppWizardPlugin;
import com.bea.workshop.common.ui.appwizard.wizard.fields.AWAbstractField;
import com.bea.workshop.common.ui.appwizard.wizard.fields.IAppWizard;
import com.bea.workshop.common.ui.appwizard.wizard.internal.AppWizardBean;
import com.bea.workshop.common.ui.appwizard.wizard.internal.AppWizardException;
import com.bea.workshop.common.ui.appwizard.wizard.internal.AppWizardFile;
import com.bea.workshop.common.ui.appwizard.wizard.internal.AppWizardPage;
import com.bea.workshop.common.ui.appwizard.wizard.internal.AppWizardPreviewPage;
import com.bea.workshop.common.ui.appwizard.wizard.internal.AppWizardRegistry;
import com.bea.workshop.common.ui.appwizard.wizard.internal.DeclaredAppWizard;
import com.bea.workshop.common.ui.appwizard.wizard.internal.DeclaredAppWizardPage;
import com.bea.workshop.common.ui.appwizard.wizard.internal.IAppWizardPreviewProvider;
import com.bea.workshop.common.util.Pair;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.logging.LoggingService;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;

/**
 * Both _config and _declaration are null until setInitializationData and then addPages have run,
 * and the peek and finish methods depend on what addPages builds, so the extension registry's call
 * order matters here.
 */
public class AppWizard extends Wizard implements IAppWizard, IAppWizardPreviewProvider, IExecutableExtension, INewWizard
{
    /**
     * Shared by the static and inner classes below to look up dialog titles, messages and task
     * names by key, with optional arguments filled into the text.
     */
    private static final ResourceLoader _resourceLoader = new ResourceLoader(AppWizard.class);
    public static boolean FINISHED = false;

    /**
     * Caps how many CreateThread instances may be reserved at once; because it is static, the cap
     * is shared by every wizard instance in the process, and once it is reached, directory
     * children are generated on the calling thread instead.
     */
    private static int MAX_THREADS = 120;
    /**
     * Counts reserved thread slots; it is read and changed only while holding _poolLock, in
     * isThreadAvailable and makeThreadAvailable.
     */
    private static int CURRENT_THREAD_POOL = 0;
    private final static Object _poolLock = new Object();

    /**
     * A zip entry whose path ends with this suffix is run through TemplateService instead of being
     * copied byte for byte, and the suffix is cut from its output name.
     */
    private final static String VM_EXTENSION = ".vm"; //$NON-NLS-1$

    private String _applicationName;

    /**
     * Supplies the "id" and "name" attributes in addPages and is handed to updatePerspective after
     * a successful finish.
     */
    private IConfigurationElement _config;

    private DeclaredAppWizard _declaration;

    /**
     * Holds only the declared pages, in declaration order, and not the preview page; property
     * accumulation walks this list, so its order decides which page's value wins for a shared key.
     */
    private List<AppWizardPage> _pages;

    private AppWizardPreviewPage _preview;

    /**
     * Root of the parsed content tree; it stays null if addPages never ran or its runnable failed,
     * and peekProjectLocations and peekProjectNames then throw.
     */
    private ContentZipFileDefinition _contentFile;

    /**
     * Cached result of peekProjectNames; it is recomputed on every call until Finish is pressed,
     * and from then on it is served as is.
     */
    private List<String> _projectNames;

    /**
     * Set first thing in performFinish and cleared on every failure path; while set, canFinish is
     * false, pages are not re-entered or validated, and the project name cache is kept.
     */
    private boolean _finishClicked;

    /**
     * Pairs one content definition with the name it will be written under for a given set of
     * properties. That name comes from the directory's AppWizardFile, or else from the short name,
     * with any ".vm" suffix cut off.
     */
    private class AWFProcessedEntry
    {
        private AbstractContentDefinition _definition;

        private String _outputName;

        public AWFProcessedEntry(AbstractContentDefinition definition, String outputName)
        {
            _definition = definition;
            _outputName = outputName;
        }

        /**
         * Valid only for directory entries. The lookup is by processed output name, so the search
         * name must match what renaming produces, and the result is null when no child maps to it
         * or the AppWizardFile drops that child.
         */
        public AWFProcessedEntry findEntry(AppWizardBean propertiesBean, String searchOutputName)
        {
            assert (!isFileType());

            // The children map is rebuilt from the bean on every call and is not cached, so the
            // answer always reflects the current property values.
            Map<String, AWFProcessedEntry> processedEntries = getAWFProcessedChildren(propertiesBean);
            return processedEntries.get(searchOutputName);
        }

        /**
         * Dispatches to the file or directory generate through the definition, passing the
         * processed name so the item lands at parentFolderPath/_outputName rather than under its
         * zip name.
         */
        protected boolean generate(ZipFile content, IPath parentFolderPath, AppWizardBean propertiesBean,
                                   IProgressMonitor monitor)
            throws AppWizardException
        {
            return _definition.generate(content, parentFolderPath, _outputName, propertiesBean, monitor);
        }

        protected Map<String, AWFProcessedEntry> getAWFProcessedChildren(AppWizardBean propertiesBean)
        {
            assert (!isFileType());

            ContentDirectoryDefinition directoryDef = (ContentDirectoryDefinition) _definition;
            return directoryDef.getAWFProcessedChildren(propertiesBean);
        }

        /**
         * Valid only for file entries. It always evaluates the entry as a template, whether or not
         * its path ends in ".vm", and returns the text in memory without writing anything;
         * peekProjectName uses it to read a .project before generation.
         */
        public String getProcessedContents(ZipFile source, AppWizardBean propertiesBean)
            throws AppWizardException
        {
            assert (isFileType());

            String contents = null;

            // The entry path is the portable form of the definition's full path, which was built
            // segment by segment from the zip entry name, so getEntry finds the original entry.
            String zipEntryPath = getZipEntryPath();
            ZipEntry fileEntry = source.getEntry(zipEntryPath);
            assert (fileEntry != null);
            try
            {
                // Evaluate the zip entry as a template into a string
                final InputStream inputStream = source.getInputStream(fileEntry);
                try
                {
                    final InputStreamReader reader = new InputStreamReader(inputStream);
                    try
                    {
                        final StringWriter writer = new StringWriter();
                        try
                        {
                            TemplateService.evaluate(reader, propertiesBean, writer);
                            contents = writer.toString();
                        }
                        finally
                        {
                            // The streams close innermost first, and the finally blocks close each
                            // one even when evaluation throws.
                            writer.close();
                        }
                    }
                    finally
                    {
                        reader.close();
                    }
                }
                finally
                {
                    inputStream.close();
                }
            }
            catch (GenerationFailedException gfe)
            {
                // Both template and I/O failures surface to callers as AppWizardException, the
                // only checked type callers here catch.
                throw new AppWizardException(gfe);
            }
            catch (IOException ioe)
            {
                throw new AppWizardException(ioe);
            }

            return contents;
        }

        public String getZipEntryPath()
        {
            return _definition.getZipEntryPath();
        }

        public String getOutputName()
        {
            return _outputName;
        }

        public boolean isFileType()
        {
            return _definition.isFileType();
        }
    }

    /**
     * Base node of the content tree. The full path is relative to the zip root for real entries,
     * while the root node uses the absolute path of the zip file itself.
     */
    private abstract class AbstractContentDefinition
    {
        private IPath _fullPath;

        private String _zipEntryPath;

        private String _shortName;

        private boolean _isFileType;

        protected AbstractContentDefinition(IPath fullPath, boolean isFileType)
        {
            _fullPath = fullPath;
            // toPortableString joins segments with '/', the separator zip entry names use; for
            // example the entry "web/WEB-INF/web.xml" gives back the same string for getEntry.
            _zipEntryPath = fullPath.toPortableString();
            // The last segment serves both as the key in the parent's children map and as the
            // default output name before any renaming.
            _shortName = fullPath.lastSegment();
            _isFileType = isFileType;
        }

        public abstract boolean generate(ZipFile content, IPath parentFolderPath, String outputName,
                                         AppWizardBean propertiesBean, IProgressMonitor monitor)
            throws AppWizardException;

        public IPath getFullPath()
        {
            return _fullPath;
        }

        public String getShortName()
        {
            return _shortName;
        }

        public String getZipEntryPath()
        {
            return _zipEntryPath;
        }

        public boolean isFileType()
        {
            return _isFileType;
        }
    }

    private class ContentFileDefinition extends AbstractContentDefinition
    {
        public ContentFileDefinition(IPath fullPath)
        {
            super(fullPath, true);
        }

        /**
         * Copies raw bytes in 1024-byte chunks until read returns -1, creating or overwriting the
         * target file. The target's parent directory must already exist, and the enclosing
         * directory's generate creates it with mkdirs before its children run.
         */
        public void copyInputStream(InputStream in, IPath outputPath)
            throws AppWizardException
        {
            byte[] buffer = new byte[1024];
            int len;

            File outputFile = outputPath.toFile();
            try
            {
                final FileOutputStream outputStream = new FileOutputStream(outputFile);
                try
                {
                    final BufferedOutputStream out = new BufferedOutputStream(outputStream);
                    try
                    {
                        while ((len = in.read(buffer)) >= 0)
                            out.write(buffer, 0, len);
                    }
                    finally
                    {
                        out.close();
                    }
                }
                finally
                {
                    outputStream.close();
                }
            }
            catch (IOException ioe)
            {
                LoggingService.logException(AppWizardPlugin.getDefault(), ioe);
                throw new AppWizardException(ioe);
            }
        }

        /**
         * The choice between template and copy follows the zip entry path, not the output name,
         * which already had ".vm" cut off. The method reports one unit of work per file and
         * returns true; failures arrive as AppWizardException.
         */
        public boolean generate(ZipFile content, IPath parentFolderPath, String outputName,
                                final AppWizardBean propertiesBean, IProgressMonitor monitor)
            throws AppWizardException
        {
            String zipEntryPath = getZipEntryPath();
            ZipEntry zipEntry = content.getEntry(zipEntryPath);
            assert (zipEntry != null) : zipEntryPath;

            try
            {
                // Copy the contents of the zip to the file system
                final InputStream input = content.getInputStream(zipEntry);
                try
                {
                    IPath outputPath = parentFolderPath.append(new Path(outputName));

                    // For example, an entry "web/index.jsp.vm" with output name "index.jsp" is
                    // evaluated into index.jsp, while an entry "lib/util.jar" is copied unchanged.
                    if (zipEntryPath.endsWith(VM_EXTENSION))
                    {
                        LoggingService.logDebug(AppWizardPlugin.getDefault(), "APP WIZARD PROCESSING: " //$NON-NLS-1$
                                                + outputPath.toPortableString());
                        processTemplate(input, propertiesBean, outputPath);
                    }
                    else
                    {
                        LoggingService.logDebug(AppWizardPlugin.getDefault(), "APP WIZARD COPYING: " //$NON-NLS-1$
                                                + outputPath.toPortableString());
                        copyInputStream(input, outputPath);
                    }
                }
                finally
                {
                    input.close();
                }
            }
            catch (IOException ioe)
            {
                LoggingService.logException(AppWizardPlugin.getDefault(), ioe);
                throw new AppWizardException(ioe);
            }

            monitor.worked(1);

            return true;
        }

        /**
         * Evaluates a template stream with the bean's values and writes the result to outputPath
         * as UTF-8; the reader is built without a charset, so input is decoded with the platform
         * default.
         */
        private void processTemplate(InputStream input, AppWizardBean propertiesBean, IPath outputPath)
            throws AppWizardException
        {
            try
            {
                final InputStreamReader reader = new InputStreamReader(input);
                try
                {
                    final File outputFile = outputPath.toFile();
                    final FileOutputStream outputStream = new FileOutputStream(outputFile);
                    try
                    {

                        final OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8"); //$NON-NLS-1$
                        try
                        {
                            TemplateService.evaluate(reader, propertiesBean, writer);
                        }
                        finally
                        {
                            writer.close();
                        }
                    }
                    finally
                    {
                        outputStream.close();
                    }
                }
                finally
                {
                    reader.close();
                }
            }
            catch (GenerationFailedException gfe)
            {
                LoggingService.logException(AppWizardPlugin.getDefault(), gfe);
                throw new AppWizardException(gfe);
            }
            catch (IOException ioe)
            {
                LoggingService.logException(AppWizardPlugin.getDefault(), ioe);
                throw new AppWizardException(ioe);
            }
        }
    }

    /**
     * Directory node whose children are keyed by short name. It may also carry one AppWizardFile,
     * which turns each child's short name into an output name, or into null to leave that child
     * out.
     */
    private class ContentDirectoryDefinition extends AbstractContentDefinition
    {
        private Map<String, AbstractContentDefinition> _children;

        private AppWizardFile _appWizardFile;

        protected ContentDirectoryDefinition(IPath fullPath)
        {
            super(fullPath, false);
            _children = new HashMap<String, AbstractContentDefinition>();
            _appWizardFile = null;
        }

        /**
         * Treats the entry's whole name as a path relative to this node, so directory entries read
         * from the zip are always placed from the root.
         */
        protected ContentDirectoryDefinition addDirectory(ZipEntry zipEntry)
        {
            IPath entryPath = new Path(zipEntry.getName());
            return addDirectory(entryPath);
        }

        protected ContentDirectoryDefinition addDirectory(IPath zipEntryPath)
        {
            return addDirectory(new Path(""), zipEntryPath); //$NON-NLS-1$
        }

        /**
         * Walks the path one segment at a time, reusing nodes that exist and creating the rest,
         * and returns the deepest node. For example, "a/b" under an empty prefix creates or finds
         * "a" with full path "a", recurses with prefix "a", and returns the node whose full path
         * is "a/b".
         */
        protected ContentDirectoryDefinition addDirectory(IPath prefixPath, IPath entryRelativePath)
        {
            // Find the directory element that this zip entry should refer to
            String shortName = entryRelativePath.segment(0);
            // Reusing an existing child here makes repeated entries harmless and lets a file entry
            // seen before its directory entry share the node created for it.
            ContentDirectoryDefinition directoryElement = (ContentDirectoryDefinition) _children.get(shortName);

            // If the directory element is missing, create it
            if (directoryElement == null)
            {
                IPath fullPath = prefixPath.append(new Path(shortName));
                directoryElement = new ContentDirectoryDefinition(fullPath);
                _children.put(shortName, directoryElement);
            }

            // If more segments remain, continue recursively
            ContentDirectoryDefinition lastRootDir = directoryElement;
            if (entryRelativePath.segmentCount() > 1)
            {
                IPath childRelativePath = entryRelativePath.removeFirstSegments(1);
                IPath newPrefixPath = prefixPath.append(new Path(shortName));
                lastRootDir = directoryElement.addDirectory(newPrefixPath, childRelativePath);
            }
            return lastRootDir;
        }

        /**
         * Always called on the root with the entry's full name, and intermediate directories are
         * created on demand, so zip entry order does not matter. An entry recognised by
         * AppWizardFile becomes its folder's renaming rules rather than output; if it fails to
         * parse, the error is logged and the folder keeps no rules from it.
         */
        protected void addFile(ZipFile content, ZipEntry zipEntry)
        {
            IPath zipEntryPath = new Path(zipEntry.getName());

            // Find the parent directory
            ContentDirectoryDefinition parent = this;
            if (zipEntryPath.segmentCount() > 1)
            {
                IPath parentPath = zipEntryPath.removeLastSegments(1);
                parent = addDirectory(parentPath);
            }

            if (AppWizardFile.isAppWizardFile(zipEntryPath))
            {
                try
                {
                    AppWizardFile awFile = new AppWizardFile(content, zipEntry);
                    parent.setAppWizardFile(awFile);
                }
                catch (AppWizardException awe)
                {
                    String message = _resourceLoader.resource("error.couldNotParseAWFile", //$NON-NLS-1$
                                                              new Object[] { zipEntryPath.toPortableString(),
                                                                  awe.getLocalizedMessage() });
                    LoggingService.logException(AppWizardPlugin.getDefault(), awe, message);
                }
            }
            else
            {
                // Create a new entry
                ContentFileDefinition fileDef = new ContentFileDefinition(zipEntryPath);
                // Keyed by short name, so a later file with the same name in the same folder
                // replaces the earlier one.
                parent._children.put(fileDef.getShortName(), fileDef);
            }
        }

        /**
         * Creates the folder, then generates every processed child. A child runs on a new
         * CreateThread when a pool slot can be reserved, and inline otherwise. The result is false
         * when any child's status is not OK_STATUS, and the same monitor is shared by all threads.
         */
        public boolean generate(ZipFile content, IPath parentFolderPath, String outputName,
                                AppWizardBean propertiesBean, IProgressMonitor monitor)
            throws AppWizardException
        {
            IPath newPath = parentFolderPath.append(new Path(outputName));
            LoggingService.logDebug(AppWizardPlugin.getDefault(), "APP WIZARD GENERATING:  " //$NON-NLS-1$
                                    + newPath.toPortableString());

            File pathAsFile = newPath.toFile();
            // mkdirs also creates a location that does not exist yet, which the location field
            // allows with a warning. Its result is ignored, so a directory that already exists is
            // fine.
            pathAsFile.mkdirs();
            monitor.worked(1);
            boolean success = true;

            // Children are processed with the same bean, so renaming and skipping apply at every
            // level, not only at the top.
            Map<String, AWFProcessedEntry> processedChildren = getAWFProcessedChildren(propertiesBean);
            List<CreateThread> threadsToJoin = new ArrayList<CreateThread>();
            for (AWFProcessedEntry nextChild : processedChildren.values())
            {
                final CreateRunnable createRunner = new CreateRunnable(nextChild, content, newPath, propertiesBean,
                                                                       monitor);

                if (isThreadAvailable())
                {
                    final CreateThread createThread = new CreateThread(createRunner);
                    threadsToJoin.add(createThread);
                    createThread.start();
                }
                else
                {
                    createRunner.run();
                    final IStatus status = createRunner.getStatus();
                    // Success is judged by identity with Status.OK_STATUS, the exact instance
                    // CreateRunnable stores on success, so any other status, including a null one,
                    // counts as failure.
                    success = success && (status == Status.OK_STATUS);
                }
            }

            // Every thread is started before any join, so siblings run at the same time, and the
            // method returns only after the whole subtree is written. An interrupted join leaves
            // success unchanged for that thread.
            for (CreateThread nextThread : threadsToJoin)
            {
                try
                {
                    nextThread.join();
                    success = success && (nextThread.getStatus() == Status.OK_STATUS);
                }
                catch (InterruptedException ie)
                {
                    // do nothing
                }
            }

            return success;
        }

        protected AppWizardFile getAppWizardFile()
        {
            return _appWizardFile;
        }

        /**
         * Builds a fresh map on every call. Without an AppWizardFile, each child keeps its short
         * name less ".vm". A null from evaluate leaves the child out. Two children that evaluate
         * to the same output name collapse into one entry, and which one remains depends on
         * HashMap iteration order.
         */
        protected Map<String, AWFProcessedEntry> getAWFProcessedChildren(AppWizardBean propertiesBean)
        {
            Map<String, AWFProcessedEntry> entriesToOutput = new HashMap<String, AWFProcessedEntry>();

            AppWizardFile appWizardFile = getAppWizardFile();
            for (AbstractContentDefinition nextChild : _children.values())
            {
                String outputName = nextChild.getShortName();
                if (appWizardFile != null)
                {
                    outputName = appWizardFile.evaluate(nextChild.getShortName(), propertiesBean);
                }

                // If we received a name to output
                if (outputName != null)
                {
                    // Remove any extensions that files might need for us to have
                    // processed them
                    if (outputName.endsWith(VM_EXTENSION))
                    {
                        // Cuts off exactly the ".vm" suffix, so a child named pom.xml.vm is
                        // written out as pom.xml. The file definition still decides template
                        // evaluation from its zip entry path, which keeps the suffix.
                        outputName = outputName.substring(0, outputName.length() - VM_EXTENSION.length());
                    }

                    AWFProcessedEntry processedChild = new AWFProcessedEntry(nextChild, outputName);
                    entriesToOutput.put(outputName, processedChild);
                }
            }

            return entriesToOutput;
        }

        private void setAppWizardFile(AppWizardFile awFile)
        {
            _appWizardFile = awFile;
        }
    }

    /**
     * Root of the tree for one zip file. Its own path is the absolute path of the file, while its
     * children hold paths relative to the zip root, so the root's entry path is never used for
     * lookups.
     */
    private class ContentZipFileDefinition extends ContentDirectoryDefinition
    {
        private File _contentSource;

        /**
         * Counts the zip entries seen while parsing; performFinish adds two units per page to it
         * to size the generation progress bar.
         */
        private int _totalWork = 0;

        /**
         * Opens the zip only long enough to build the tree. Later operations reopen _contentSource
         * through their own ZipFile. On an IOException the tree is left partial or empty, which
         * generate later reports as nothing to generate.
         */
        public ContentZipFileDefinition(final File contentSource, IProgressMonitor monitor)
        {
            super(new Path(contentSource.getAbsolutePath()));
            _contentSource = contentSource;

            // Build the tree of directory and file definitions from the zip entries
            try
            {
                final ZipFile content = new ZipFile(contentSource);

                try
                {
                    Enumeration<? extends ZipEntry> topLevel = content.entries();
                    while (topLevel.hasMoreElements())
                    {
                        ZipEntry nextEntry = topLevel.nextElement();

                        if (nextEntry.isDirectory())
                        {
                            addDirectory(nextEntry);
                        }
                        else
                        {
                            addFile(content, nextEntry);
                        }

                        // Ticks once per entry; the total that addPages passes to beginTask
                        // includes these ticks, counted by getEntryCount.
                        monitor.worked(1);
                        _totalWork++;
                    }
                }
                finally
                {
                    content.close();
                }
            }
            catch (IOException ioe)
            {
                LoggingService.logException(AppWizardPlugin.getDefault(), ioe);
            }
        }

        /**
         * Loads the .project at a file system path, creates a workspace project named by its
         * description, and opens it, splitting 100 ticks 30 and 70. CoreException from create or
         * open is wrapped in InvocationTargetException, while one from loadProjectDescription
         * propagates unwrapped; generate handles both.
         */
        private void createExistingProject(IPath dotProjectFileLocation, IProgressMonitor monitor)
            throws InvocationTargetException, InterruptedException, CoreException
        {
            // get a project descriptor
            IWorkspace workspace = ResourcesPlugin.getWorkspace();
            IProjectDescription projectDescription = workspace.loadProjectDescription(dotProjectFileLocation);
            String projectName = projectDescription.getName();

            // The workspace project takes the name written in .project, not the folder name, which
            // is why validateProjectFormat requires the two to match before anything is written.
            IProject project = workspace.getRoot().getProject(projectName);
            try
            {
                // create project and open it
                project.create(projectDescription, new SubProgressMonitor(monitor, 30));
                project.open(0, new SubProgressMonitor(monitor, 70));
            }
            catch (CoreException e)
            {
                throw new InvocationTargetException(e);
            }
            finally
            {
                monitor.done();
            }
        }

        /**
         * Every top-level processed child is generated in its own Job into the bean's output
         * location, and its folder's .project path is queued for import. Once all Jobs are joined
         * and the zip is closed, the queued projects are imported one by one on this thread. The
         * result is false if any Job or import fails.
         */
        public boolean generate(Map<String, String> totalProperties, IProgressMonitor monitor)
            throws AppWizardException
        {
            // Filled from several jobs at once
            final List<IPath> projectsToImport = Collections.synchronizedList(new ArrayList<IPath>());
            boolean success = true;

            final AppWizardBean propertiesBean = new AppWizardBean(totalProperties);
            final IPath outputLocation = propertiesBean.getProjectOutputLocation();

            try
            {
                final ZipFile content = new ZipFile(_contentSource);
                try
                {
                    Map<String, AWFProcessedEntry> processedChildren = getAWFProcessedChildren(propertiesBean);

                    if (processedChildren.isEmpty())
                    {
                        final String title = AppWizard._resourceLoader
                            .resource("warning.nothingToGenerate.title", new Object[0]); //$NON-NLS-1$
                        final String message = AppWizard._resourceLoader
                            .resource("warning.nothingToGenerate.message", new Object[0]); //$NON-NLS-1$
                        // Dialogs go through syncExec because this code runs off the UI thread,
                        // given that performFinish forks the runnable; the wizard waits until the
                        // warning is dismissed and then goes on with zero Jobs.
                        Display.getDefault().syncExec(() -> MessageDialog.openWarning(getShell(), title, message));
                    }

                    final String jobName = AppWizard._resourceLoader
                        .resource("creating.projects", new Object[0]); //$NON-NLS-1$
                    final List<Job> jobsToJoin = new ArrayList<Job>();
                    for (final AWFProcessedEntry nextChild : processedChildren.values())
                    {
                        // A Job that catches AppWizardException returns an error status and never
                        // queues its project path, so a failed folder is skipped at import and
                        // only marks the overall result as false.
                        final Job createJob = new Job(jobName)
                        {
                            protected IStatus run(IProgressMonitor pm)
                            {
                                IStatus status = null;
                                try
                                {
                                    nextChild.generate(content, outputLocation, propertiesBean, monitor);
                                    String outputName = nextChild.getOutputName();
                                    IPath dotProjectPath = new Path(outputName + "/" //$NON-NLS-1$
                                                                    + IProjectDescription.DESCRIPTION_FILE_NAME);
                                    IPath projectPath = outputLocation.append(dotProjectPath);
                                    projectsToImport.add(projectPath);
                                    status = Status.OK_STATUS;
                                }
                                catch (AppWizardException awe)
                                {
                                    LoggingService.logException(AppWizardPlugin.getDefault(), awe);
                                    status = new Status(IStatus.ERROR, AppWizardPlugin.PLUGIN_ID,
                                                        IStatus.ERROR, awe.getLocalizedMessage(), awe);
                                }

                                return status;
                            }
                        };

                        jobsToJoin.add(createJob);
                        createJob.schedule();
                    }

                    // Wait for all generation jobs to finish
                    for (final Job nextJob : jobsToJoin)
                    {
                        try
                        {
                            nextJob.join();
                            // getResult is compared by identity with OK_STATUS, matching the
                            // instance the Job returns on success.
                            if (nextJob.getResult() != Status.OK_STATUS)
                            {
                                success = false;
                            }
                        }
                        catch (InterruptedException ie)
                        {
                            // Do nothing
                        }
                    }
                }
                finally
                {
                    // The zip is closed only after every Job has been joined, because all of them
                    // read entries from this one ZipFile.
                    content.close();
                }
            }
            catch (IOException ioe)
            {
                throw new AppWizardException(ioe);
            }

            // Import the generated projects into the workspace
            for (final IPath nextProjectPath : projectsToImport)
            {
                // The queued path already points at the .project file itself,
                // outputLocation/outputName/.project, so only its existence is checked.
                File nextDotProject = nextProjectPath.toFile();
                // A project folder without a .project file is reported and counted as a failure.
                // The remaining projects are still imported, unless assertions are enabled: then
                // the assert stops the import here.
                if (!nextDotProject.exists())
                {
                    final String title = AppWizard._resourceLoader
                        .resource("error.missingProjectFile.title", new Object[0]); //$NON-NLS-1$
                    final String message = AppWizard._resourceLoader
                        .resource("error.missingProjectFile.message", //$NON-NLS-1$
                                  new Object[] { nextProjectPath.toPortableString() });
                    Display.getDefault().syncExec(() -> MessageDialog.openError(getShell(), title, message));
                    assert (false) : message;
                    success = false;
                    continue;
                }

                try
                {
                    createExistingProject(nextProjectPath, monitor);
                }
                catch (InvocationTargetException e)
                {
                    // The exception is unwrapped to its target so that the log and the dialog show
                    // the real cause; when that cause is a CoreException, the message comes from
                    // its deepest failing status.
                    Throwable logThis = e;
                    String message = e.getLocalizedMessage();
                    Throwable te = e.getTargetException();
                    if (te != null)
                    {
                        logThis = te;
                        if (te instanceof CoreException)
                        {
                            final CoreException ce = (CoreException) logThis;
                            final IStatus status = ce.getStatus();
                            message = getRootStatusMessage(status);
                        }
                    }
                    logImportFailure(nextProjectPath, message, logThis);
                    success = false;
                }
                catch (InterruptedException e)
                {
                    // Don't need to do anything here
                }
                catch (CoreException ce)
                {
                    IStatus status = ce.getStatus();
                    String message = getRootStatusMessage(status);
                    logImportFailure(nextProjectPath, message, ce);
                    success = false;
                }
            }

            return success;
        }

        /**
         * Descends depth first into the first non-OK child at each level and returns the message
         * of the last status reached. For example, an error whose children are [OK, ERROR "a" with
         * child ERROR "b"] yields "b", and a status with no failing children yields its own
         * message.
         */
        private String getRootStatusMessage(IStatus status)
        {
            IStatus[] children = status.getChildren();
            if (children != null && children.length > 0)
            {
                for (IStatus nextChild : children)
                {
                    if (!nextChild.isOK())
                    {
                        return getRootStatusMessage(nextChild);
                    }
                }
            }

            return status.getMessage();
        }

        public int getTotalWork()
        {
            return _totalWork;
        }

        /**
         * Shows the error dialog on the UI thread and waits until it is closed, then logs the
         * cause, so each failed import holds up the next one until the user responds.
         */
        private void logImportFailure(final IPath projectPath, final String errorMessage, final Throwable reason)
        {
            Display.getDefault().syncExec(new Runnable()
            {
                public void run()
                {
                    final String title = AppWizard._resourceLoader.resource("error.importFailed.title", //$NON-NLS-1$
                                                                            new Object[0]);
                    final String message = AppWizard._resourceLoader.resource("error.importFailed.message", //$NON-NLS-1$
                                                                              new Object[] {
                                                                                  projectPath.toPortableString(),
                                                                                  errorMessage });
                    IStatus status = new Status(IStatus.ERROR, AppWizardPlugin.PLUGIN_ID,
                                                IStatus.ERROR, message, reason);
                    ErrorDialog.openError(getShell(), title, message, status);
                }
            });
            LoggingService.logException(AppWizardPlugin.getDefault(), reason);
        }

        /**
         * Only directory children count as projects. Each location is the bean's output location
         * plus the processed folder name, so renaming is applied and skipped folders are left out.
         * The zip is not opened here.
         */
        public List<IPath> peekProjectLocations(AppWizardBean propertiesBean)
            throws AppWizardException
        {
            List<IPath> projectLocations = new ArrayList<IPath>();

            IPath rootLocation = propertiesBean.getProjectOutputLocation();
            Map<String, AWFProcessedEntry> children = getAWFProcessedChildren(propertiesBean);
            for (AWFProcessedEntry nextChild : children.values())
            {
                if (!nextChild.isFileType())
                {
                    IPath outputPath = rootLocation.append(nextChild.getOutputName());
                    projectLocations.add(outputPath);
                }
            }

            return projectLocations;
        }

        /**
         * Looks for the child whose processed name is ".project", evaluates it in memory, encodes
         * it as UTF-8 and lets the workspace parse it. The result is null when the folder has no
         * such child or no description is returned; nothing is written to disk.
         */
        private String peekProjectName(ZipFile content, AWFProcessedEntry folderEntry, AppWizardBean propertiesBean)
            throws AppWizardException, CoreException, IOException
        {
            String projectName = null;

            final IWorkspace workspace = ResourcesPlugin.getWorkspace();

            // Find the .project file and get its contents
            AWFProcessedEntry nextEntry = folderEntry.findEntry(propertiesBean,
                                                             IProjectDescription.DESCRIPTION_FILE_NAME);
            if (nextEntry != null)
            {
                String projectFileContents = nextEntry.getProcessedContents(content, propertiesBean);
                final ByteArrayInputStream projectInput = new ByteArrayInputStream(projectFileContents
                    .getBytes("UTF-8")); //$NON-NLS-1$
                try
                {
                    IProjectDescription projectDescription = workspace.loadProjectDescription(projectInput);
                    if (projectDescription != null)
                    {
                        projectName = projectDescription.getName();
                    }
                }
                finally
                {
                    projectInput.close();
                }
            }

            return projectName;
        }

        /**
         * Folders with no .project are silently left out, so this list can be shorter than the one
         * from peekProjectLocations.
         */
        public List<String> peekProjectNames(AppWizardBean propertiesBean)
            throws AppWizardException
        {
            List<String> projectNames = new ArrayList<String>();

            try
            {
                final ZipFile content = new ZipFile(_contentSource);

                try
                {
                    // Find all projects that we will be creating and
                    // collect their names
                    Map<String, AWFProcessedEntry> children = getAWFProcessedChildren(propertiesBean);
                    for (AWFProcessedEntry nextChild : children.values())
                    {
                        if (!nextChild.isFileType())
                        {
                            String projectName = peekProjectName(content, nextChild, propertiesBean);
                            if (projectName != null)
                            {
                                projectNames.add(projectName);
                            }
                        }
                    }
                }
                finally
                {
                    content.close();
                }
            }
            catch (CoreException ce)
            {
                throw new AppWizardException(ce);
            }
            catch (IOException ioe)
            {
                throw new AppWizardException(ioe);
            }

            return projectNames;
        }

        /**
         * Each top-level folder's output name must equal the name in its .project. A folder with
         * no .project yields a null name, and since equals(null) is false it is reported too. For
         * example, folder "web" with project "webApp" adds the pair (web, webApp), and the result
         * is false.
         */
        public boolean validateProjectFormat(final AppWizardBean propertiesBean)
        {
            boolean success = true;
            final List<Pair<String, String>> illegalProjects = new ArrayList<Pair<String, String>>();

            // Find all projects that we will be creating - for each, make sure that the project name and directory name
            // match
            Map<String, AWFProcessedEntry> children = getAWFProcessedChildren(propertiesBean);

            try
            {
                // Dialogs are opened directly with getShell, so this method expects the UI thread;
                // performFinish calls it before forking the generation runnable.
                final ZipFile content = new ZipFile(_contentSource);
                try
                {
                    for (AWFProcessedEntry nextChild : children.values())
                    {
                        if (!nextChild.isFileType())
                        {
                            final String folderName = nextChild.getOutputName();
                            final String projectName = peekProjectName(content, nextChild, propertiesBean);
                            if (!folderName.equals(projectName))
                            {
                                Pair<String, String> newPair = new Pair<String, String>(folderName, projectName);
                                illegalProjects.add(newPair);
                            }
                        }
                    }
                }
                finally
                {
                    content.close();
                }
            }
            catch (Exception ce)
            {
                final String title = AppWizard._resourceLoader
                    .resource("error.generationFailed.title", new Object[0]); //$NON-NLS-1$
                final String message = AppWizard._resourceLoader
                    .resource("error.generationFailed.message", new Object[] { ce.getLocalizedMessage() }); //$NON-NLS-1$
                // Any failure while reading or parsing, including runtime exceptions, ends
                // validation with a generic error dialog and a false result.
                AppWizardPlugin.showErrorDialog(title, message, ce, getShell());
                return false;
            }

            if (!illegalProjects.isEmpty())
            {
                success = false;
                // The message holds the heading, then one detail line per mismatch, each followed
                // by a blank line, and it is shown in a single dialog.
                final StringBuilder message = new StringBuilder();
                message.append(_resourceLoader
                    .resource("error.projectFormat", new Object[0])); //$NON-NLS-1$
                message.append("\n\n"); //$NON-NLS-1$
                for (Pair<String, String> nextError : illegalProjects)
                {
                    message.append(_resourceLoader
                        .resource("error.projectFormat.detail", //$NON-NLS-1$
                                  new Object[] { nextError.getFirst(), nextError.getSecond() }));
                    message.append("\n\n"); //$NON-NLS-1$
                }

                final String title = AppWizard._resourceLoader
                    .resource("error.generationFailed.title", new Object[0]); //$NON-NLS-1$
                AppWizardPlugin.showErrorDialog(title, message.toString(), null, getShell());
            }

            return success;
        }
    }

    /**
     * Carries the work for one child so that it can run either inline or on a CreateThread. Its
     * status is null until run completes, after which it is OK_STATUS or an error status wrapping
     * the AppWizardException.
     */
    private static class CreateRunnable implements Runnable
    {
        private IStatus _status;

        private AWFProcessedEntry _entry;

        private ZipFile _content;

        private IPath _outputPath;

        private AppWizardBean _propertiesBean;

        private IProgressMonitor _monitor;

        public CreateRunnable(AWFProcessedEntry entry, ZipFile content, IPath outputPath,
                              AppWizardBean propertiesBean, IProgressMonitor monitor)
        {
            _entry = entry;
            _content = content;
            _outputPath = outputPath;
            _propertiesBean = propertiesBean;
            _monitor = monitor;
        }

        /**
         * @return Returns the status.
         */
        public IStatus getStatus()
        {
            return _status;
        }

        /**
         * A failure is logged and turned into a status rather than rethrown, so the caller reads
         * the outcome through getStatus whichever thread ran it.
         */
        public void run()
        {
            try
            {
                LoggingService.logDebug(AppWizardPlugin.getDefault(), "APP WIZARD GENERATING: " //$NON-NLS-1$
                                        + _entry._outputName);
                _entry.generate(_content, _outputPath, _propertiesBean, _monitor);
                _status = Status.OK_STATUS;
            }
            catch (AppWizardException awe)
            {
                LoggingService.logException(AppWizardPlugin.getDefault(), awe);
                _status = new Status(IStatus.ERROR, AppWizardPlugin.PLUGIN_ID,
                                     IStatus.ERROR, awe.getLocalizedMessage(), awe);
            }
        }

    }

    /**
     * Runs one CreateRunnable and then gives back the pool slot that isThreadAvailable reserved
     * before this thread was created.
     */
    private static class CreateThread extends Thread
    {
        private CreateRunnable _createRunner;

        public CreateThread(CreateRunnable createRunner)
        {
            _createRunner = createRunner;
        }

        public IStatus getStatus()
        {
            return _createRunner.getStatus();
        }

        /**
         * The slot is released only after the runnable returns; a caller that reads getStatus
         * after join sees the value the runnable stored, because join orders the thread's writes
         * before the read.
         */
        public void run()
        {
            _createRunner.run();
            makeThreadAvailable();
        }
    }

    /**
     * The progress monitor is requested here because performFinish runs generation through the
     * container with a monitor.
     */
    public AppWizard()
    {
        _pages = new ArrayList<AppWizardPage>();
        _finishClicked = false;

        setNeedsProgressMonitor(true);
    }

    /**
     * @see org.eclipse.jface.wizard.IWizard#addPages()
     */
    public void addPages()
    {
        // Requires setInitializationData to have run first; "id" selects the declaration in
        // AppWizardRegistry, and "name" becomes the window title.
        String id = _config.getAttribute("id"); //$NON-NLS-1$
        assert (id != null);

        _applicationName = _config.getAttribute("name"); //$NON-NLS-1$
        setWindowTitle(_applicationName);

        _declaration = AppWizardRegistry.getAppWizardDeclaration(id);
        assert (_declaration != null) : "Could not find app wizard for id:" + id; //$NON-NLS-1$

        IProgressService progressService = PlatformUI.getWorkbench().getProgressService();

        try
        {
            // Runs on the UI thread and cannot be cancelled, so parsing and page creation finish
            // before the wizard opens.
            progressService.run(false, false, new IRunnableWithProgress()
            {
                public void run(IProgressMonitor monitor)
                    throws InvocationTargetException, InterruptedException
                {
                    List<DeclaredAppWizardPage> pages = _declaration.getWizardPages();
                    // Total work is one unit per page, one for the finished parse and one per zip
                    // entry; for example, 3 pages and 50 entries give 54, which the constructor's
                    // 50 ticks, the single tick and the 3 page ticks use up exactly.
                    int totalWork = pages.size() + 1;

                    File contentSource = _declaration.getApplicationContent();
                    totalWork += getEntryCount(contentSource);
                    monitor.beginTask(_resourceLoader.resource("task.parse", new Object[0]), totalWork); //$NON-NLS-1$
                    _contentFile = new ContentZipFileDefinition(contentSource, monitor);
                    monitor.worked(1);

                    // Create a wizard page for each declared page
                    for (DeclaredAppWizardPage nextPageDef : pages)
                    {
                        AppWizardPage nextPage = new AppWizardPage(nextPageDef, AppWizard.this);
                        _pages.add(nextPage);
                        addPage(nextPage);

                        monitor.worked(1);
                    }

                    // The preview page is added after all declared pages, so it is always the last
                    // page and is never in _pages.
                    _preview = new AppWizardPreviewPage(AppWizard.this);
                    addPage(_preview);

                    monitor.done();
                }
            });
        }
        catch (InvocationTargetException ite)
        {
            // On failure a dialog is shown and addPages returns normally; _contentFile may then be
            // null, which makes the peek methods throw and leaves performFinish with no tree to
            // use.
            final String message = _resourceLoader
                .resource("error.couldNotReadContentFile", new Object[0]); //$NON-NLS-1$
            AppWizardPlugin.showErrorDialog(message, message, ite, getShell());
        }
        catch (InterruptedException ie)
        {
            final String message = _resourceLoader
                .resource("error.couldNotReadContentFile", new Object[0]); //$NON-NLS-1$
            AppWizardPlugin.showErrorDialog(message, message, ie, getShell());
        }
    }

    /**
     * @see org.eclipse.jface.wizard.Wizard#canFinish()
     */
    public boolean canFinish()
    {
        // Once Finish is pressed, the button stays disabled until a failure path clears
        // _finishClicked, so generation cannot be started twice.
        return !_finishClicked && super.canFinish();
    }

    private AppWizardBean getAppWizardBean()
    {
        // Built from the properties of every declared page, so any change on a page is reflected
        // the next time a bean is made.
        Map<String, String> totalProperties = getTotalProperties();

        return new AppWizardBean(totalProperties);
    }

    private static int getEntryCount(final File contentSource)
    {
        // Opens the zip a separate time only to count entries for sizing the progress bar; if the
        // zip cannot be read, it logs the error and returns the count reached so far, 0 if it
        // failed on open.
        int totalWork = 0;

        try
        {
            ZipFile content = new ZipFile(contentSource);
            try
            {
                Enumeration<? extends ZipEntry> topLevel = content.entries();
                while (topLevel.hasMoreElements())
                {
                    topLevel.nextElement();
                    totalWork++;
                }
            }
            finally
            {
                content.close();
            }
        }
        catch (IOException ioe)
        {
            LoggingService.logException(AppWizardPlugin.getDefault(), ioe);
        }

        return totalWork;
    }

    /**
     * @see org.eclipse.jface.wizard.Wizard#getNextPage(org.eclipse.jface.wizard.IWizardPage)
     */
    public IWizardPage getNextPage(IWizardPage oldPage)
    {
        return getNextPage(oldPage, true);
    }

    public final IWizardPage getNextPage(IWizardPage oldPage, boolean isFlip)
    {
        // With isFlip false, the next page can be looked up without firing exit and enter
        // callbacks; with true, the old page exits before the next one is resolved and entered.
        if (isFlip && (oldPage instanceof AppWizardPage))
        {
            pageExited((AppWizardPage) oldPage);
        }

        IWizardPage nextPage = super.getNextPage(oldPage);

        if (isFlip && (nextPage instanceof AppWizardPage))
        {
            pageEntered((AppWizardPage) nextPage);
        }
        return nextPage;
    }

    /**
     * @see org.eclipse.jface.wizard.Wizard#getStartingPage()
     */
    public final IWizardPage getStartingPage()
    {
        // Entering the first page also goes through pageEntered, so the first page gets the same
        // setup as pages reached by flipping, with an empty map of earlier properties.
        IWizardPage page = super.getStartingPage();
        if (page instanceof AppWizardPage)
        {
            pageEntered((AppWizardPage) page);
        }
        return page;
    }

    /**
     * @see com.bea.workshop.common.ui.appwizard.wizard.internal.IAppWizardPreviewProvider#getPreviewItems()
     */
    public List<String> getPreviewItems()
    {
        // Properties accumulate page by page, so each page's preview items are built from its own
        // values and those of earlier pages only. A null map or list from a page counts as empty.
        List<String> totalPreviewItems = new ArrayList<String>();
        Map<String, String> totalProperties = new HashMap<String, String>();
        for (AppWizardPage nextPage : _pages)
        {
            Map<String, String> props = nextPage.getProperties(totalProperties);
            if (props == null)
            {
                props = new HashMap<String, String>();
            }

            totalProperties.putAll(props);
            AppWizardBean propsBean = new AppWizardBean(totalProperties);
            List<String> previewItems = nextPage.getPreviewItems(propsBean);
            if (previewItems != null)
            {
                totalPreviewItems.addAll(previewItems);
            }
        }

        return totalPreviewItems;
    }

    /**
     * With include false, the page's own contribution is dropped by stepping one index back. For
     * example, a page at list index 2 asks for index 1, and a page not in the list gives -2 and so
     * an empty map.
     */
    private Map<String, String> getProperties(AppWizardPage page, boolean include)
    {
        Map<String, String> properties = new HashMap<String, String>();

        if (page != null)
        {
            int index = _pages.indexOf(page);
            if (!include)
            {
                index--;
            }

            if (index >= 0)
            {
                properties.putAll(getProperties(index));
            }
        }

        return properties;
    }

    /**
     * Walks _pages in order and stops at the first page whose declared index is greater than
     * pageIndex. Each page sees the map built so far, and later pages overwrite earlier keys; for
     * example, pageIndex 1 takes pages declared 0 and 1 and stops at 2.
     */
    public Map<String, String> getProperties(int pageIndex)
    {
        Map<String, String> totalProperties = new HashMap<String, String>();
        for (int i = 0; i < _pages.size(); i++)
        {
            AppWizardPage nextPage = _pages.get(i);
            if (pageIndex < nextPage.getDeclaredIndex())
            {
                break;
            }

            Map<String, String> props = nextPage.getProperties(totalProperties);
            if (props == null)
            {
                props = new HashMap<String, String>();
            }

            totalProperties.putAll(props);
        }

        return totalProperties;
    }

    private Map<String, String> getTotalProperties()
    {
        // Passing the page count as the limit takes in every page whose declared index does not
        // exceed it, which gives the full set used for beans and generation.
        int totalPages = _pages.size();
        return getProperties(totalPages);
    }

    /**
     * @see org.eclipse.ui.INewWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void init(IWorkbench workbench, IStructuredSelection selection)
    {
        // Do nothing
    }

    /**
     * A true result reserves a slot. The caller must give it back through makeThreadAvailable once
     * the work is done, which CreateThread.run does after its runnable returns.
     */
    private static boolean isThreadAvailable()
    {
        boolean available = false;
        synchronized (_poolLock)
        {
            // The check and the increment happen under one lock, so two threads cannot both take
            // the last free slot.
            if (CURRENT_THREAD_POOL < MAX_THREADS)
            {
                CURRENT_THREAD_POOL++;
                available = true;
            }
        }

        return available;
    }

    private static void makeThreadAvailable()
    {
        synchronized (_poolLock)
        {
            // The count is floored at zero, so an extra release cannot make it negative.
            if (CURRENT_THREAD_POOL > 0)
            {
                CURRENT_THREAD_POOL--;
            }
        }
    }

    private void pageEntered(AppWizardPage page)
    {
        // After Finish, entering a page no longer re-initializes its fields from earlier
        // properties.
        if (_finishClicked)
        {
            // do nothing
            return;
        }

        LoggingService.logDebug(AppWizardPlugin.getDefault(), "APP WIZARD ENTERING PAGE: " //$NON-NLS-1$
                                + page.getTitle());

        // A page being entered gets only the properties of the pages before it.
        Map<String, String> properties = getProperties(page, false);
        page.pageEntered(properties);
    }

    private void pageExited(AppWizardPage page)
    {
        LoggingService.logDebug(AppWizardPlugin.getDefault(), "APP WIZARD EXITING PAGE: " //$NON-NLS-1$
                                + page.getTitle());

        // The exit callback runs even after Finish and, like pageEntered, passes only the
        // properties of earlier pages.
        Map<String, String> properties = getProperties(page, false);
        page.pageExited(properties);
    }

    /**
     * Gathers together the output locations of the projects that will be generated.
     * 
     * @return Returns the project locations.
     */
    public List<IPath> peekProjectLocations()
        throws AppWizardException
    {
        // The bean is built fresh on each call, so the locations follow the values currently on
        // the pages.
        if (_contentFile == null)
        {
            final String message = _resourceLoader.resource("error.couldNotReadContentFile", new Object[0]); //$NON-NLS-1$ 
            throw new AppWizardException(message);
        }

        AppWizardBean propertiesBean = getAppWizardBean();
        return _contentFile.peekProjectLocations(propertiesBean);
    }

    /**
     * Gathers together all of the eclipse project names for the projects that will be generated.
     * 
     * @return Returns the projectNames.
     */
    public List<String> peekProjectNames()
        throws AppWizardException
    {
        // Once Finish is pressed and the names are computed, later calls return the cached list
        // without reopening the zip.
        if (!_finishClicked || _projectNames == null)
        {
            if (_contentFile == null)
            {
                final String message = _resourceLoader.resource("error.couldNotReadContentFile", new Object[0]); //$NON-NLS-1$ 
                throw new AppWizardException(message);
            }

            AppWizardBean propertiesBean = getAppWizardBean();
            _projectNames = _contentFile.peekProjectNames(propertiesBean);
        }

        return _projectNames;
    }

    /**
     * @see org.eclipse.jface.wizard.IWizard#performFinish()
     */
    public final boolean performFinish()
    {
        // Setting the flag and refreshing the buttons right away disables Finish through canFinish
        // while the rest of this method runs.
        _finishClicked = true;
        getContainer().updateButtons();

        // For each page, collect the list of properties and run the preprocessor
        final Map<AppWizardPage, Map<String, String>> pageInputs = new HashMap<AppWizardPage, Map<String, String>>();
        final Map<String, String> totalProperties = new HashMap<String, String>();
        final boolean[] success = new boolean[] { true };
        // Each page's input is a copy of the map accumulated up to and including that page. For
        // example, A giving {a=1} and then B giving {a=3, b=2} store {a=1} for A and {a=3, b=2}
        // for B, while B itself was called with {a=1}.
        for (AppWizardPage nextPage : _pages)
        {
            Map<String, String> props = nextPage.getProperties(totalProperties);
            if (props == null)
            {
                props = new HashMap<String, String>();
            }

            totalProperties.putAll(props);
            HashMap<String, String> nextPageTotal = new HashMap<String, String>(totalProperties);
            pageInputs.put(nextPage, nextPageTotal);
        }

        // Validate that all eclipse projects names match their sub directories
        final AppWizardBean bean = getAppWizardBean();
        // Validation runs on the UI thread before anything is written; a mismatch re-enables
        // Finish and keeps the wizard open.
        if (!_contentFile.validateProjectFormat(bean))
        {
            _finishClicked = false;
            getContainer().updateButtons();
            return false;
        }

        IRunnableWithProgress generationRunnable = new IRunnableWithProgress()
        {
            public void run(IProgressMonitor monitor)
                throws InvocationTargetException, InterruptedException
            {
                if (_contentFile == null)
                {
                    assert (false);
                    success[0] = false;
                }

                // Progress covers the parsed entry count plus a preprocess and a postprocess tick
                // per page; for example, 50 entries and 3 pages give 56.
                int totalWork = _contentFile.getTotalWork();
                totalWork += _pages.size() * 2; // preprocess & postprocess

                final String creatingTaskName = _resourceLoader
                    .resource("creating.application", new Object[0]); //$NON-NLS-1$
                monitor.beginTask(creatingTaskName, totalWork);

                final String preprocessingTaskName = _resourceLoader
                    .resource("creating.preprocess", new Object[0]); //$NON-NLS-1$
                monitor.subTask(preprocessingTaskName);
                for (AppWizardPage nextPage : _pages)
                {
                    Map<String, String> nextPageInput = pageInputs.get(nextPage);
                    // Pages preprocess in order, and the first one that returns false stops all
                    // further work; the false result reaches the code after container.run, which
                    // re-enables Finish.
                    success[0] = nextPage.preprocess(nextPageInput);
                    monitor.worked(1);
                    if (!success[0])
                    {
                        _finishClicked = false;
                        return;
                    }
                }

                final IJobManager jobManager = Job.getJobManager();
                final IWorkspace workspace = ResourcesPlugin.getWorkspace();
                final IWorkspaceRoot root = workspace.getRoot();
                // Holding the workspace root rule keeps other rule-based jobs off the workspace
                // while files are written and projects are imported; the same thread must release
                // it, which the finally below does.
                jobManager.beginRule(root, monitor);

                try
                {
                    monitor.subTask(creatingTaskName);

                    // generate reports failure by returning false, but an AppWizardException
                    // cannot leave a workspace runnable as is, so it is converted into a
                    // CoreException.
                    IWorkspaceRunnable noResourceChangedEventsRunner = new IWorkspaceRunnable()
                    {
                        public void run(IProgressMonitor monitor)
                            throws CoreException
                        {
                            try
                            {
                                success[0] = _contentFile.generate(totalProperties, monitor);
                            }
                            catch (AppWizardException e)
                            {
                                // Wrap as a core exception
                                final IStatus status = new Status(IStatus.ERROR,
                                                                  AppWizardPlugin.PLUGIN_ID,
                                                                  IStatus.ERROR, e.getLocalizedMessage(), e);
                                throw new CoreException(status);
                            }
                        }
                    };

                    try
                    {
                        // AVOID_UPDATE asks the workspace to hold back resource change
                        // notifications until the whole operation ends, rather than sending them
                        // while files and projects appear.
                        workspace.run(noResourceChangedEventsRunner, root, IWorkspace.AVOID_UPDATE, monitor);
                    }
                    catch (CoreException e)
                    {
                        // The cause carried in the status is rethrown when present, so the error
                        // dialog below shows the original message instead of the CoreException
                        // wrapper.
                        success[0] = false;
                        _finishClicked = false;

                        final IStatus status = e.getStatus();
                        if (status != null)
                        {
                            Throwable t = status.getException();
                            if (t != null)
                            {
                                throw new InvocationTargetException(t);
                            }
                        }

                        throw new InvocationTargetException(e);
                    }
                }
                finally
                {
                    jobManager.endRule(root);
                }

                if (!success[0])
                {
                    _finishClicked = false;
                    return;
                }

                // Waits for auto-build jobs outside the rule, so page postprocessing sees projects
                // that are imported and built.
                jobManager.join(ResourcesPlugin.FAMILY_AUTO_BUILD, monitor);

                final String postprocessingTaskName = _resourceLoader.resource(
                                                                               "creating.postprocessingTaskName", //$NON-NLS-1$
                                                                               new Object[0]);
                monitor.subTask(postprocessingTaskName);
                for (AppWizardPage nextPage : _pages)
                {
                    Map<String, String> nextPageInput = pageInputs.get(nextPage);
                    success[0] = nextPage.postprocess(nextPageInput);
                    monitor.worked(1);
                    if (!success[0])
                    {
                        _finishClicked = false;
                        return;
                    }
                }

                if (!success[0])
                {
                    _finishClicked = false;
                    return;
                }
            }
        };

        // Generate the application
        final IWizardContainer container = getContainer();
        try
        {
            // fork true runs generation off the UI thread, without cancel, and blocks the wizard
            // until it finishes; this is why generate opens its dialogs through syncExec.
            container.run(true, false, generationRunnable);
        }
        catch (InvocationTargetException e)
        {
            // The target exception is preferred for the dialog and the log, falling back to the
            // wrapper when there is none.
            Throwable logThis = e;

            Throwable te = e.getTargetException();
            if (te != null)
            {
                logThis = te;
            }

            final String title = _resourceLoader.resource("error.generationFailed.title", new Object[0]); //$NON-NLS-1$

            final String message = _resourceLoader
                .resource("error.generationFailed.message", new Object[] { logThis.getLocalizedMessage() }); //$NON-NLS-1$
            AppWizardPlugin.showErrorDialog(title, message, logThis, getShell());
            success[0] = false;
        }
        catch (InterruptedException e)
        {
            // Don't need to do anything here
        }

        // The perspective is switched only on full success; otherwise the flag is cleared and the
        // buttons refreshed, so the user can fix inputs and press Finish again.
        if (success[0])
        {
            // Update the perspective according to the wizard's configuration
            BasicNewProjectResourceWizard.updatePerspective(_config);
        }
        else
        {
            _finishClicked = false;
            getContainer().updateButtons();
        }

        return success[0];
    }

    /**
     * @see org.eclipse.core.runtime.IExecutableExtension#setInitializationData(org.eclipse.core.runtime.IConfigurationElement,
     *      java.lang.String, java.lang.Object)
     */
    public void setInitializationData(IConfigurationElement config, String propertyName, Object data)
        throws CoreException
    {
        // Called when the wizard is created from its extension; the stored element is the only
        // state set before addPages.
        _config = config;
    }

    /**
     * @see com.bea.workshop.common.ui.appwizard.wizard.fields.IAppWizard#validatePage(com.bea.workshop.common.ui.appwizard.wizard.fields.AWAbstractField)
     */
    public void validatePage(AWAbstractField modifiedField)
    {
        // Does nothing after Finish. Otherwise only the container's current page is validated,
        // given the properties of the pages before it and the field that changed.
        if (!_finishClicked)
        {
            final IWizardContainer container = getContainer();
            if (container != null)
            {
                final IWizardPage currentPage = container.getCurrentPage();
                if (currentPage instanceof AppWizardPage)
                {
                    final AppWizardPage currentAppWizardPage = (AppWizardPage) currentPage;
                    currentAppWizardPage.validatePage(getProperties(currentAppWizardPage, false), modifiedField);
                }
            }
        }
    }
}
