/*
 * Supplies the application-name text field and checks its value in order: workspace project-name
 * rules, then CharacterValidator, then the project names the wizard would generate. Those names
 * must neither repeat among themselves nor match a project already in the workspace. The first
 * failure becomes an error marker, and null means the name passed.
 */
package com.bea.workshop.common.ui.appwizard.wizard.fields;

import com.bea.workshop.common.ui.appwizard.wizard.internal.AppWizardException;
import com.bea.workshop.common.ui.util.ValidationMarker;
import com.bea.workshop.common.util.ResourceLoader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Composite;

public class AWNameField extends AWAbstractTextField
{
	private static final ResourceLoader _resourceLoader = new ResourceLoader(AWNameField.class);
	private static final String APPLICATION_NAME_KEY = "applicationName";
	
    public AWNameField(Composite parent, IAppWizard appWizard, boolean hasFocus)
    {
        // The value is published under the applicationName key, and the label text comes from the
        // field.label resource.
        super(parent, appWizard, APPLICATION_NAME_KEY, _resourceLoader.resource("field.label", new Object[0]), hasFocus);
    }

    /**
     * Creates an error marker for a project name collision.
     * 
     * @param key the resource key of the error message
     * @param projectName the colliding project name
     * @return the error marker
     */
    private ValidationMarker createProjectCollisionMarker(String key, String projectName) 
    {
        String message = _resourceLoader.resource(key, new Object[] { projectName });
        ValidationMarker marker = new ValidationMarker(false, message, ValidationMarker.MarkerType.ERROR_TYPE);
        return marker;
    }
    
    @Override
    public ValidationMarker validateFields()
    {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        
        // Is it a valid name?
        String textValue = getTextValue();
        // IResource.PROJECT applies the workspace's project-name rules, and the returned message
        // is shown as is when the name fails.
        IStatus nameValidation = workspace.validateName(textValue, IResource.PROJECT);
        if (!nameValidation.isOK())
        {
            ValidationMarker marker = new ValidationMarker(false, nameValidation.getMessage(), ValidationMarker.MarkerType.ERROR_TYPE);
            return marker;
        }
        
        Character invalid = CharacterValidator.returnFirstIllegalCharacter(textValue);
        if (invalid != null)
        {
            // Note: always check actual entered name before checking collisions
            String message = _resourceLoader.resource("error.illegalCharacter", new Object[] { invalid.toString() });
            ValidationMarker marker = new ValidationMarker(false, message, ValidationMarker.MarkerType.ERROR_TYPE);
            return marker;
        }
        
        IAppWizard appWizard = getAppWizard();
        List<String> projectedProjects = null;
        
        try
        {
            // The names come from the wizard and not from the text, so the check covers the
            // generated projects and not just the typed name.
            projectedProjects = appWizard.peekProjectNames();
        }
        catch (AppWizardException awe)
        {
            ValidationMarker marker = new ValidationMarker(false, awe.getLocalizedMessage(), ValidationMarker.MarkerType.ERROR_TYPE);
            return marker;
        }
        // Existing names go into a set so that each projected name is a single lookup.
        IProject[] existingProjects = workspace.getRoot().getProjects();
        Set<String> existingProjectNames = new HashSet<String>();
        
        for (IProject nextProject : existingProjects)
        {
            existingProjectNames.add(nextProject.getName());
        }
        
        
        int size = projectedProjects.size();

        // For each index, later entries are first scanned for a duplicate, then the name is
        // checked against the workspace. With ["a", "b", "a"], the pass at i=0 finds "a" again at
        // j=2 and reports a generated collision; with ["x", "y"] and a workspace project "y", the
        // i=1 pass reports an existing collision.
        for (int i = 0; i < size; i++)
        {
            String projectA = projectedProjects.get(i);
            for (int j = i + 1; j < size; j++)
            {
                String projectB = projectedProjects.get(j);
                if (projectA.equals(projectB))
                {
                    ValidationMarker marker = createProjectCollisionMarker( "error.generatedProjectCollision", projectA);
                    return marker;
                }
            }
            
            if (existingProjectNames.contains(projectA))
            {
                ValidationMarker marker = createProjectCollisionMarker("error.existingProjectCollision", projectA);
                return marker;
            }
        }
        
        return null;
    }
}
