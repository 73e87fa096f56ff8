package com.bea.workshop.common.ui.util;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public final class ImageUtil
{
    private ImageUtil()
    {
    }

    /**
     * @return the image that the element's attribute names, in the plug-in that declares the
     *         element, or null when the attribute is missing or names no image there
     */
    public static ImageDescriptor getImageFromPlugin(String attribute, IConfigurationElement element)
    {
        String path = element.getAttribute(attribute);
        return path == null ? null : AbstractUIPlugin.imageDescriptorFromPlugin(element.getNamespaceIdentifier(), path);
    }

    /**
     * @return the image at that path in the plug-in, or null when there is none
     */
    public static ImageDescriptor getImageFromPlugin(Plugin plugin, IPath path)
    {
        return AbstractUIPlugin.imageDescriptorFromPlugin(plugin.getBundle().getSymbolicName(), path.toString());
    }
}
