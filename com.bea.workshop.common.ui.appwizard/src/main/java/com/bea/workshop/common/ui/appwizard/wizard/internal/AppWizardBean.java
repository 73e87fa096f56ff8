/*
 * Holds the string properties for application generation and exposes them as an ITemplateBean, so
 * template evaluation and appwizard conditions can read them by key. The constructor copies the
 * given map and adds the application location from the workspace root if that key is missing.
 */
package com.bea.workshop.common.ui.appwizard.wizard.internal;

import com.bea.wlw.template.ITemplateBean;
import com.bea.workshop.common.ui.appwizard.AppWizardPlugin;
import com.bea.workshop.common.util.logging.LoggingService;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class AppWizardBean implements ITemplateBean {

  private Map<String, String> _properties;
  public static final String CONTEXT_ID = "props";
  public static final String PROPERTY_APPLICATIONLOCATION = "applicationLocation";

  public AppWizardBean(Map<String, String> properties) {
    // Copying into a private HashMap keeps later changes to the caller's map out of this bean, and
    // keeps the default added below out of the caller's map.
    _properties = new HashMap<String, String>(properties);

    String outputLocation = _properties.get(PROPERTY_APPLICATIONLOCATION);
    // Only a missing key triggers the default; a key present with any value is kept. The workspace
    // root location is stored in portable form, with '/' separators.
    if (outputLocation == null) {
      IPath defaultLocation = ResourcesPlugin.getWorkspace().getRoot().getLocation();
      _properties.put(PROPERTY_APPLICATIONLOCATION, defaultLocation.toPortableString());
    }
  }

  public void dump() {
    LoggingService.logDebug(AppWizardPlugin.getDefault(), toString());
  }

  public String getContextID() {
    return CONTEXT_ID;
  }

  public IPath getProjectOutputLocation() {
    String locationAsString = getProperty(PROPERTY_APPLICATIONLOCATION);
    // Parses back the portable string that the constructor or the caller stored under the
    // application location key.
    return new Path(locationAsString);
  }

  public String getProperty(String key) {
    return _properties.get(key);
  }

  public boolean isValid() {
    return true;
  }

  @Override
  public String toString() {
    // Output is a dashed banner with the class name, then one name<key> value<value> line per
    // property in HashMap iteration order, then a closing dashed line.
    StringBuilder buffer = new StringBuilder();
    buffer.append("\n----------------------\n");
    buffer.append(getClass().getName());
    buffer.append("\n----------------------\n");
    for (Map.Entry<String, String> nextEntry : _properties.entrySet()) {
      buffer.append("name<");
      buffer.append(nextEntry.getKey());
      buffer.append("> value<");
      buffer.append(nextEntry.getValue());
      buffer.append(">\n");
    }
    buffer.append("----------------------\n");
    return buffer.toString();
  }

}
