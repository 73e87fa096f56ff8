package com.bea.workshop.common.util.fileio;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

public final class EclipseFileUtil
{
    private EclipseFileUtil()
    {
    }

    /**
     * @return the file at that path inside the bundle or its fragments, extracted to the file
     *         system when the bundle is a jar, or null when the bundle has no such file
     */
    public static File getFileFromPlugin(Bundle bundle, String pluginRelativePath)
        throws IOException
    {
        URL url = FileLocator.find(bundle, new Path(pluginRelativePath), null);
        if (url == null)
        {
            return null;
        }
        return new File(FileLocator.toFileURL(url).getPath());
    }
}
