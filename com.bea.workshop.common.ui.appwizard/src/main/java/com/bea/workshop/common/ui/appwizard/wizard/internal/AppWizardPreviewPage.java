/*
 * Wizard page that shows a bulleted summary whose lines come from an IAppWizardPreviewProvider.
 * createControl builds a header label above a scrolled composite, and the content composite inside
 * it lays out bullet and text labels in two columns. createControl must run before the page is
 * shown, because setVisible(true) fills that content composite. Each time the page becomes
 * visible, the previous labels are disposed, one bullet/text pair is created for each provider
 * item, and the content is resized so the scroll bars match. The bullet image is created in
 * createControl and released in dispose.
 */
package com.bea.workshop.common.ui.appwizard.wizard.internal;

import com.bea.workshop.common.ui.appwizard.AppWizardPlugin;
import com.bea.workshop.common.ui.util.ImageUtil;
import com.bea.workshop.common.util.ResourceLoader;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class AppWizardPreviewPage extends EntryExitPXAppWizardPage {
	private static final ResourceLoader _resourceLoader = new ResourceLoader(AppWizardPreviewPage.class);

	private static final String PREVIEW_ICON_PATH = "/resources/preview-32x32.gif";
	private static final String BULLET_ICON_PATH = "/resources/bullet.gif";
	
	/**
	 * Created once in createControl and shared by every bullet label; this page owns it and
	 * disposes it in dispose.
	 */
	private Image _bulletImage;
	private IAppWizardPreviewProvider _previewProvider;
	/**
	 * Content of _scrolled; its two-column grid holds one bullet label and one text label per
	 * preview item.
	 */
	private Composite _buffer;
	/**
	 * Label pairs of the preview now shown, kept so the next refresh can dispose them before
	 * adding new ones.
	 */
	private List<PreviewLabel> _labelPool;
	private ScrolledComposite _scrolled;
	
	public AppWizardPreviewPage(final IAppWizardPreviewProvider previewProvider) {
		// The same resource string serves as both the page name and the title.
		super(_resourceLoader.resource("page.title"), _resourceLoader.resource("page.title"), getHeaderImageDescriptor());
	    final String description = _resourceLoader.resource("page.description");
	    setDescription(description);

	    _previewProvider = previewProvider;
	    _labelPool = new ArrayList<PreviewLabel>();
	}

	@Override
	public void createControl(Composite parent) {
		Composite root = new Composite(parent, SWT.NONE);
		
		GridData gd = new GridData();
	    gd.grabExcessHorizontalSpace = true;
	    gd.grabExcessVerticalSpace = true;
	    gd.horizontalAlignment = GridData.FILL;
	    gd.verticalAlignment = GridData.FILL;
	    root.setLayoutData(gd);

		GridLayout layout = new GridLayout(1, false);
	    layout.marginWidth = 0;
	    root.setLayout(layout);
	    
	    Label summaryHeader = new Label(root, SWT.WRAP);
	    summaryHeader.setText(_resourceLoader.resource("summary.header"));

	    // Note: the horizontal expand property only takes effect once the min size of the
	    // scrolled composite has been set (done in setSize())
	    _scrolled = new ScrolledComposite(root, SWT.H_SCROLL | SWT.V_SCROLL);
	    _scrolled.setExpandHorizontal(true);
	    _scrolled.setExpandVertical(true);
	    gd = new GridData();
	    gd.grabExcessHorizontalSpace = true;
	    gd.grabExcessVerticalSpace = true;
	    gd.horizontalAlignment = GridData.FILL;
	    gd.verticalAlignment = GridData.FILL;
	    // Fixes the preferred height at 250 pixels, so the scrolled area's requested size does not
	    // depend on how many items there are.
	    gd.heightHint = 250;
	    _scrolled.setLayoutData(gd);
	    
	    _buffer = new Composite(_scrolled, SWT.NONE);
	    layout = new GridLayout(2, false);
	    _buffer.setLayout(layout);
	    
	    ImageDescriptor bullet = ImageUtil.getImageFromPlugin(AppWizardPlugin.getDefault(), new Path(BULLET_ICON_PATH));
	    _bulletImage = bullet.createImage();
	    
	    _scrolled.setContent(_buffer);
	    
	    // Sizes the still-empty content once, so the scrolled composite has a minimum size before
	    // the first refresh.
	    setSize(_buffer);

		setControl(root);
	}
	
	@Override
	public void dispose() {
		super.dispose();
		if (_bulletImage != null) {
			_bulletImage.dispose();
			_bulletImage = null;
		}
	}
	
	private static ImageDescriptor getHeaderImageDescriptor() {
		return ImageUtil.getImageFromPlugin(AppWizardPlugin.getDefault(), new Path(PREVIEW_ICON_PATH));
	}

	/**
	 * Gives the composite its preferred size. When its parent is a ScrolledComposite, that size
	 * also becomes the parent's minimum size, so the scroll bars appear once the visible area is
	 * smaller than the content. A null composite is ignored.
	 */
	private void setSize(Composite composite) {
		if (composite != null) {
			Point minSize = composite.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			composite.setSize(minSize);
			if (composite.getParent() instanceof ScrolledComposite) {
				ScrolledComposite scrolled = (ScrolledComposite)composite.getParent();
				scrolled.setMinSize(minSize);
				scrolled.setExpandHorizontal(true);
				scrolled.setExpandVertical(true);
			}
		}
	}
	
	private void updatePreviewText() {
		// Dispose the labels of the previous preview before building the new set
		for (PreviewLabel nextLabel : _labelPool) {
			nextLabel.dispose();
		}
		_labelPool.clear();
		
		// Each item becomes one row: a bullet that does not grab space in the first column, and a
		// wrapping label that fills the second. An empty list leaves the content empty.
		List<String> previewItems = _previewProvider.getPreviewItems();
		for (String nextItem : previewItems) { 
		    Label bulletLabel = new Label(_buffer, SWT.NONE);
		    bulletLabel.setImage(_bulletImage);
			GridData gd = new GridData();
		    gd.grabExcessHorizontalSpace = false;
		    gd.grabExcessVerticalSpace = false;
		    bulletLabel.setLayoutData(gd);

		    Label itemLabel = new Label(_buffer, SWT.WRAP);
		    itemLabel.setText(nextItem);
		    gd = new GridData();
		    gd.grabExcessHorizontalSpace = true;
		    gd.horizontalAlignment = GridData.FILL;
		    gd.grabExcessVerticalSpace = false;
		    itemLabel.setLayoutData(gd);
		    
		    _labelPool.add(new PreviewLabel(bulletLabel, itemLabel));
		}
	}
	
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// The list is rebuilt on every show, not only the first, so it reflects whatever the
			// provider returns at that moment.
			updatePreviewText();
			// Recomputes the content size and the scroll minimum for the new set of labels;
			// without this the scroll range would still fit the previous list.
			setSize(_buffer);
		}
		// Content is rebuilt and resized before the superclass shows the page, so the page appears
		// already filled.
		super.setVisible(visible);
	}
	
	/**
	 * Pairs the bullet label and text label of one row, so both can be disposed together on
	 * refresh.
	 */
	private class PreviewLabel {
		private Label _imageLabel;
		private Label _textLabel;
		
		public PreviewLabel(Label imageLabel, Label textLabel) {
			_imageLabel = imageLabel;
			_textLabel = textLabel;
		}
		
		public void dispose() {
			_imageLabel.dispose();
			_textLabel.dispose();
		}
		
		public void setHidden() {
			setVisible(false, "");
		}
		
		public void setVisible(String textValue) {
			setVisible(true, textValue);
		}
		
		/**
		 * Skips whichever label is already disposed, so calling this after dispose does not touch
		 * released widgets.
		 */
		private void setVisible(boolean visible, String value) {
			if (!_imageLabel.isDisposed()) {
				_imageLabel.setVisible(visible);
			}
			if (!_textLabel.isDisposed()) {
				_textLabel.setVisible(visible);
				_textLabel.setText(value);
			}
		}
	}
	
}
