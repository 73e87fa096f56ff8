/*
 * Holds one registered app wizard: its ID, the application zip file, and its pages, which the
 * constructor copies and sorts by ascending page index. Collections.sort is stable, so pages with
 * equal indexes keep their declaration order. getWizardPages hands out a copy, so callers cannot
 * reorder the stored list.
 */
package com.bea.workshop.common.ui.appwizard.wizard.internal;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeclaredAppWizard
{
	private String _wizardID;
	private File _zipFile;
	private List<DeclaredAppWizardPage> _pages;
	
	DeclaredAppWizard(String wizardID, File zipFile, List<DeclaredAppWizardPage> pages) {
		_wizardID = wizardID;
		_zipFile = zipFile;
		_pages = new ArrayList<DeclaredAppWizardPage>(pages);
		Collections.sort(_pages, new Comparator<DeclaredAppWizardPage>() {
			public int compare(DeclaredAppWizardPage p1, DeclaredAppWizardPage p2) {
				return p1.getPageIndex() - p2.getPageIndex();
			}
		});
	}
	
	public File getApplicationContent() {
		return _zipFile;
	}
	
	public List<DeclaredAppWizardPage> getWizardPages() {
		return new ArrayList<DeclaredAppWizardPage>(_pages);
	}
	
	public String getWizardID() {
		return _wizardID;
	}
}
