/*
 * Describes one wizard page as declared in the extension registry: the page class to instantiate,
 * its icon, index, title, description, named parameters and preview items. The registry builds
 * instances and they are only read afterwards; the list getters return fresh lists, so callers
 * cannot change the stored order or contents.
 */
package com.bea.workshop.common.ui.appwizard.wizard.internal;

import com.bea.workshop.common.ui.appwizard.wizard.AbstractAppWizardPage;
import com.bea.workshop.common.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;

public class DeclaredAppWizardPage
{
	private Class<? extends AbstractAppWizardPage> _class;
	private ImageDescriptor _icon;
	private int _index;
	private String _title;
	private String _description;
	private List<Pair<String, String>> _parameters;
	private List<String> _previewItems;
	
	DeclaredAppWizardPage(Class<? extends AbstractAppWizardPage> pageClass, ImageDescriptor pageIcon, int pageIndex, 
						  String pageTitle, String pageDescription, List<Pair<String, String>> pageParameters,
						  List<String> previewItems) {
		_class = pageClass;
		_icon = pageIcon;
		_index = pageIndex;
		_title = pageTitle;
		_description = pageDescription;
		_parameters = pageParameters;
		_previewItems = new ArrayList<String>(previewItems);
	}
	
	// Accessors
	
	public Class<? extends AbstractAppWizardPage> getPageClass() {
		return _class;
	}
	
	public String getPageDescription() {
		return _description;
	}
	
	public ImageDescriptor getPageIcon() {
		return _icon;
	}
	
	/**
	 * Sort key used by DeclaredAppWizard; it holds either the declared value or the registry's
	 * fallback.
	 */
	public int getPageIndex() {
		return _index;
	}
	
	public List<Pair<String, String>> getPageParameters() { 
		return new ArrayList<Pair<String, String>>(_parameters);
	}
	
	/**
	 * Later parameters overwrite earlier ones with the same name, so a=1 followed by a=2 gives a
	 * map with a=2. Use getPageParameters to see every entry in order.
	 */
	public Map<String, String> getPageParameterMap() { 
		Map<String, String> paramMap = new HashMap<String, String>();
		for (Pair<String, String> nextParam : _parameters) {
			paramMap.put(nextParam.getFirst(), nextParam.getSecond());
		}
		return paramMap;
	}
	
	public List<String> getPagePreviewItems() {
		return new ArrayList<String>(_previewItems);
	}
	
	public String getPageTitle() {
		return _title;
	}
}
