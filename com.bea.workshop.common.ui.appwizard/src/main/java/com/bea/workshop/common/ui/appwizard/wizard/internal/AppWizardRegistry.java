/*
 * Reads every contribution to the app wizard extension point once, on the first lookup, and keeps
 * the valid ones as DeclaredAppWizard objects keyed by wizard ID. For each contribution, the
 * constructor checks the wizard ID and resolves the zip file inside the contributing bundle. It
 * then builds one DeclaredAppWizardPage per awpage child from that child's class, icon, index,
 * title, description, parameters and preview items. A missing or invalid required value is logged
 * as a warning and the wizard or page is skipped; optional values fall back to defaults. Lookups
 * go through a synchronized, lazily created single instance.
 */
package com.bea.workshop.common.ui.appwizard.wizard.internal;

import com.bea.workshop.common.ui.appwizard.AppWizardPlugin;
import com.bea.workshop.common.ui.appwizard.wizard.AbstractAppWizardPage;
import com.bea.workshop.common.ui.util.ImageUtil;
import com.bea.workshop.common.util.Pair;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.fileio.EclipseFileUtil;
import com.bea.workshop.common.util.logging.LoggingService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.osgi.framework.Bundle;

public class AppWizardRegistry
{
	private static final ResourceLoader _resourceLoader = new ResourceLoader(AppWizardRegistry.class);

	private static AppWizardRegistry _instance;
	
	private static String EXTENSION_POINT_ID = "com.bea.workshop.common.ui.appwizard.appwizard";
	private Map<String, DeclaredAppWizard> _appWizards = new HashMap<String, DeclaredAppWizard>();
	
	// Constants
	private static String ELEMENTATTR_APPWIZARD_WIZARDID = "wizardID";
	private static String ELEMENTATTR_APPWIZARD_ZIPFILE = "zipFile";
	private static String ELEMENT_AWPAGE = "awpage";
	private static String ELEMENTATTR_AWPAGE_CLASS = "class";
	private static String ELEMENTATTR_AWPAGE_ICON = "icon";
	private static String ELEMENTATTR_AWPAGE_INDEX = "index";
	private static String ELEMENTATTR_AWPAGE_TITLE = "title";
	private static String ELEMENT_DESCRIPTION = "description";
	private static String ELEMENT_PARAM = "param";
	private static String ELEMENTATTR_PARAM_NAME = "name";
	private static String ELEMENT_APPPREVIEW = "apppreview";
	private static String ELEMENT_ITEM = "item";
	
	/**
	 * Each problem the checks below find is logged, and the loop moves on to the next wizard or
	 * page, so one bad contribution does not stop the others from loading.
	 */
	private AppWizardRegistry() {
		IExtensionRegistry extensionReg = Platform.getExtensionRegistry();
		IConfigurationElement[] appWizards = extensionReg.getConfigurationElementsFor(EXTENSION_POINT_ID);
		
		// Fallback index for pages whose index attribute does not parse. It starts at 9999 and
		// goes up by one for every page that reaches the index parse. Example: a first page
		// declaring "2" moves it to 10000; a second page declaring "abc" then gets 10000.
		int lastBogusIndex = 9999;
		for (IConfigurationElement nextAppWizardElem : appWizards) {
			// The contributing plugin's ID names the bundle used to find the zip file and to load
			// the page classes.
			String pluginID = nextAppWizardElem.getNamespaceIdentifier();
			Bundle bundle = Platform.getBundle(pluginID);
				
			String wizardID = nextAppWizardElem.getAttribute(ELEMENTATTR_APPWIZARD_WIZARDID);
			if (wizardID == null || wizardID.length() == 0) {
				String message = _resourceLoader.resource("warning.noWizardIDProvided", pluginID);
				LoggingService.logWarning(AppWizardPlugin.getDefault(), message);
				continue;
			}
			// A redefined ID only draws a warning. If this later contribution passes the remaining
			// checks, put replaces the earlier entry, so the last valid declaration wins.
			if (_appWizards.containsKey(wizardID)) {
				String message = _resourceLoader.resource("warning.wizardRedefined", pluginID, wizardID);
				LoggingService.logWarning(AppWizardPlugin.getDefault(), message);
			}
			
			String zipFileString = nextAppWizardElem.getAttribute(ELEMENTATTR_APPWIZARD_ZIPFILE);
			if (zipFileString == null || zipFileString.length() == 0) {
				String message = _resourceLoader.resource("warning.noZipFileProvided", pluginID);
				LoggingService.logWarning(AppWizardPlugin.getDefault(), message);
				continue;
			}
			LoggingService.logDebug(AppWizardPlugin.getDefault(), "AppWizardRegistry loading zip file: " + zipFileString);
			// Resolved relative to the contributing bundle; null means the file could not be
			// obtained.
			File zipFile = getFileFromPlugin(bundle, zipFileString);
			if (zipFile == null) {
				String message = _resourceLoader.resource("warning.noZipFileFound", pluginID, zipFileString);
				LoggingService.logWarning(AppWizardPlugin.getDefault(), message);
				continue;
			}
			
			IConfigurationElement[] awPageElems = nextAppWizardElem.getChildren(ELEMENT_AWPAGE);
			// Only the absence of awpage children rejects a wizard. If every declared page is
			// skipped later, the wizard is still registered with an empty page list.
			if (awPageElems.length == 0) {
				String message = _resourceLoader.resource("warning.noPagesFound", pluginID, wizardID);
				LoggingService.logWarning(AppWizardPlugin.getDefault(), message);
				continue;
			}
			
			List<DeclaredAppWizardPage> wizardPages = new ArrayList<DeclaredAppWizardPage>();
			for (IConfigurationElement nextPageElem : awPageElems) {
				String pageClassString = nextPageElem.getAttribute(ELEMENTATTR_AWPAGE_CLASS);
				if (pageClassString == null || pageClassString.length() == 0) {
					String message = _resourceLoader.resource("warning.noPageClassProvided", pluginID, wizardID);
					LoggingService.logWarning(AppWizardPlugin.getDefault(), message);
					continue;
				}

				Class<?> tempPageClass = null;
				try {
					// Loaded through the contributing bundle, so the class is looked up in that
					// plugin.
					tempPageClass = bundle.loadClass(pageClassString);
				} catch (ClassNotFoundException cnfe) {
					LoggingService.logWarning(AppWizardPlugin.getDefault(), cnfe.getLocalizedMessage());
					continue;
				}
				// The class must extend AbstractAppWizardPage; the unchecked cast below relies on
				// this test.
				if (!AbstractAppWizardPage.class.isAssignableFrom(tempPageClass)) {
					String message = _resourceLoader.resource("warning.noPageNotPageClass", pluginID, wizardID, pageClassString);
					LoggingService.logWarning(AppWizardPlugin.getDefault(), message);
					continue;
				}
				Class<? extends AbstractAppWizardPage> pageClass = (Class<? extends AbstractAppWizardPage>)tempPageClass;
				
				// The icon is resolved from this page element's icon attribute; a page whose icon
				// cannot be resolved is skipped.
				ImageDescriptor pageIcon = ImageUtil.getImageFromPlugin(ELEMENTATTR_AWPAGE_ICON, nextPageElem);
				if (pageIcon == null) {
					String iconString = nextPageElem.getAttribute(ELEMENTATTR_AWPAGE_ICON);
					String message = _resourceLoader.resource("warning.noPageIconFound", pluginID, wizardID, pageClassString, iconString);
					LoggingService.logWarning(AppWizardPlugin.getDefault(), message);
					continue;
				}
				
				String pageIndexString = nextPageElem.getAttribute(ELEMENTATTR_AWPAGE_INDEX);
				if (pageIndexString == null || pageIndexString.length() == 0) {
					String message = _resourceLoader.resource("warning.noPageIndexProvided", pluginID, wizardID, pageClassString);
					LoggingService.logWarning(AppWizardPlugin.getDefault(), message);
					continue;
				}
				// A missing index skips the page, but an unparsable one only warns and keeps the
				// fallback value; parsing "2" replaces the fallback with 2.
				int pageIndex = lastBogusIndex++;
				try {
					pageIndex = Integer.parseInt(pageIndexString);			
				} catch (NumberFormatException nfe) {
					String message = _resourceLoader.resource("warning.noPageIndexProvided", pluginID, wizardID, pageClassString);
					LoggingService.logWarning(AppWizardPlugin.getDefault(), message);
				}
				
				String pageTitle = nextPageElem.getAttribute(ELEMENTATTR_AWPAGE_TITLE);
				if (pageTitle == null || pageTitle.length() == 0) {
					String message = _resourceLoader.resource("warning.noPageTitleProvided", pluginID, wizardID, pageClassString);
					LoggingService.logWarning(AppWizardPlugin.getDefault(), message);
					continue;
				}
				
				String pageDescription = "";
				// Only the first description element is read. Without one, or if it has no text,
				// the description stays empty and a warning is logged.
				IConfigurationElement[] descriptionElems = nextPageElem.getChildren(ELEMENT_DESCRIPTION);
				if (descriptionElems.length == 0) {
					String message = _resourceLoader.resource("warning.noPageDescriptionProvided", pluginID, wizardID, pageClassString);
					LoggingService.logWarning(AppWizardPlugin.getDefault(), message);
				} else {
					String tempValue = descriptionElems[0].getValue();
					if (tempValue == null) {
						String message = _resourceLoader.resource("warning.noPageDescriptionProvided", pluginID, wizardID, pageClassString);
						LoggingService.logWarning(AppWizardPlugin.getDefault(), message);
					} else {
						pageDescription = tempValue;
					}
				}

				List<Pair<String, String>> pageParameters = new ArrayList<Pair<String, String>>();
				IConfigurationElement[] paramElems = nextPageElem.getChildren(ELEMENT_PARAM);
				for (IConfigurationElement nextParamElem : paramElems) {
					String paramName = nextParamElem.getAttribute(ELEMENTATTR_PARAM_NAME);
					// A parameter with no name attribute is dropped with a warning. Its value may
					// be null, and names may repeat, because entries are kept in declaration
					// order.
					if (paramName == null) {
						String message = _resourceLoader.resource("warning.noParameterNameProvided", pluginID, wizardID, pageClassString);
						LoggingService.logWarning(AppWizardPlugin.getDefault(), message);
					} else {
						String paramValue = nextParamElem.getValue();
						Pair<String, String> parameter = new Pair<String, String>(paramName, paramValue);
						pageParameters.add(parameter);
					}
				}
				
				List<String> previewItems = new ArrayList<String>();
				IConfigurationElement[] appPreviewElems = nextPageElem.getChildren(ELEMENT_APPPREVIEW);
				// Only the first apppreview element counts, and any null or empty items in it are
				// dropped.
				if (appPreviewElems.length > 0) {
					IConfigurationElement appPreview = appPreviewElems[0];
					IConfigurationElement[] itemElems = appPreview.getChildren(ELEMENT_ITEM);
					for (IConfigurationElement nextItemElem : itemElems) {
						String nextItem = nextItemElem.getValue();
						if (nextItem != null && nextItem.length() > 0) {
							previewItems.add(nextItem);
						}
					}
				}
				
				DeclaredAppWizardPage nextPage = new DeclaredAppWizardPage(pageClass, pageIcon, pageIndex, pageTitle, 
																		   pageDescription, pageParameters, previewItems);
				wizardPages.add(nextPage);
			}
			
			DeclaredAppWizard nextWizard = new DeclaredAppWizard(wizardID, zipFile, wizardPages);
			_appWizards.put(wizardID, nextWizard);
		}
	}
	
	/**
	 * Logs an IOException from the helper and returns null instead of throwing; the caller treats
	 * null as a missing zip file.
	 */
	private File getFileFromPlugin(Bundle bundle, String pluginRelativePath) {
		File file = null;
		try {
			file = EclipseFileUtil.getFileFromPlugin(bundle, pluginRelativePath);
		} catch (IOException e) {
			LoggingService.logException(AppWizardPlugin.getDefault(), e);
		}
		return file;
	}
	
	// Accessors
	
	public static DeclaredAppWizard getAppWizardDeclaration(String wizardID) {
		// Returns null for an unknown ID. The first call triggers the read of the extension
		// registry.
		return instance()._appWizards.get(wizardID);
	}
	
	/**
	 * Synchronized so concurrent first calls build only one registry; after that the same instance
	 * is always returned, and the extension registry is not read again.
	 */
	private static synchronized AppWizardRegistry instance() {
		if (_instance == null) {
			_instance = new AppWizardRegistry();
		}
		return _instance;
	}
}
