/*
 * Supplies the lines shown as bullets on the preview page.
 */
package com.bea.workshop.common.ui.appwizard.wizard.internal;

import java.util.List;

public interface IAppWizardPreviewProvider {
	
	public List<String> getPreviewItems();

}
