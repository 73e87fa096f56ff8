package com.bea.workshop.common.ui.appwizard.wizard.fields;

import com.bea.workshop.common.ui.util.ValidationMarker;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Labelled read-only combo. It reports its trimmed text under one property name and asks the
 * wizard to revalidate the page whenever the text changes. Subclasses fill in the items and supply
 * validateFields.
 */
public abstract class AWAbstractComboField extends AWAbstractField 
{
    /**
     * Combo selection Field.
     * 
     * @param parent the parent of this field
     * @param appWizard
     * @param propertyName the name of the property that the selected value from the combo will be put in the map as.
     * @param label the label that is to be displayed beside the combo box
     * @param hasFocus <code>true</code> if the combo box should have focus
     */
    public AWAbstractComboField(
            Composite parent,
            IAppWizard appWizard,
            String propertyName,
            String label,
            boolean hasFocus) {
        
        super(parent, SWT.NONE, appWizard);
        _propertyName = propertyName;
        // Two columns: the label, then the combo, which takes the spare width.
        setLayout(new GridLayout(2, false));
        
        // Create label
        Label fieldLabel = new Label(this, SWT.WRAP);
        fieldLabel.setText(label);
        GridData gd = new GridData();
        gd.grabExcessVerticalSpace = false;
        gd.grabExcessHorizontalSpace = false;
        fieldLabel.setLayoutData(gd);
        
        // Create combo box
        _comboField = new Combo(this, SWT.READ_ONLY);
        gd = new GridData();
        gd.grabExcessVerticalSpace = false;
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = SWT.FILL;
        _comboField.setLayoutData(gd);
        if (hasFocus)
        {
            _comboField.setFocus();
        }
        
        // Set up listener
        _comboField.addModifyListener(new EfficientModifyListener(appWizard.getShell()) {

            @Override
            public void execute() {
                // syncExec makes validatePage run on the UI thread, and execute returns only after
                // validation has finished.
                Display.getDefault().syncExec(new Runnable() {

                    public void run() {
                        AWAbstractComboField.this.getAppWizard().validatePage(AWAbstractComboField.this);
                    }});
                
            }});
        
        // Set data name value for tool access
        _comboField.setData("name", "awproperty.combo." + propertyName);
    }

    /** 
     * Get the <code>Map</code> with the current <code>properties</code> for
     * this field.
     * @return The value of <code>Map</code> with the current
     * <code>properties</code> for 
     * this field.  The result is never <code>null</code>. 
     */
    public Map<String, String> getProperties(Map<String,String> knownProperties) 
    {
        String nameValue = getTextValue();
        // A new map holding only this field's entry. knownProperties is neither read nor changed.
        // The value is null once the combo is disposed.
        Map<String,String> properties = new HashMap<String,String>();
        properties.put(_propertyName, nameValue);
        return properties;
    }

    /**
     * Validate the fields managed by this field
     * @return the marker that contains the type of marker (ok, warning, error, etc.)
     */
    protected abstract ValidationMarker validateFields();
    
    /**
     * Get the current value of the <code>Combo</code> (trimmed).
     * @return the value of the <code>Combo</code> if it exists or
     * <code>null</code> if it does not.
     */
    protected String getTextValue() 
    {
        String value = null;
        // After disposal this returns null instead of touching the widget.
        if (_comboField != null && !_comboField.isDisposed()) 
        {
            value = _comboField.getText().trim();
        }
        return value;
    }
    
    /**
     * Set the items of the <code>Combo</code>.
     * @param items the items to be placed into the <code>Combo</code>
     * @see org.eclipse.swt.widgets.Combo#setItems(java.lang.String[])
     */
    protected void setItems(String[] items) 
    {
        // These asserts run only when assertions are enabled. Without them, the array goes to
        // Combo.setItems unchecked.
        assert(items != null);
        assert(items.length > 0);
        _comboField.setItems(items);
    }
    
    /**
     * Set the text of the <code>Combo</code> to the given <code>text</code>
     * @param text the text of the <code>Combo</code> after this call.
     * @see org.eclipse.swt.widgets.Combo#setText(java.lang.String)
     */
    protected void setText(String text)
    {
        assert(text != null);
        _comboField.setText(text);
    }
    
    /**
     * Add a <code>SelectionListener</code> to the <code>Combo</code>
     * @param listener the listener of for the <code>Combo</code>.  Cannot be <code>null</code>.
     * @see org.eclipse.swt.widgets.Combo#addSelectionListener(org.eclipse.swt.events.SelectionListener)
     */
    protected void addSelectionListener(SelectionListener listener)
    {
        // The listener is added to the combo itself, not to this composite.
        _comboField.addSelectionListener(listener);
    }
    
    /**
     * Remove a <code>SelectionListener</code> from the <code>Combo</code>
     * @param listener the listener to be removed.
     * @see org.eclipse.swt.widgets.Combo#removeSelectionListener(org.eclipse.swt.events.SelectionListener)
     */
    protected void removeSelectionListener(SelectionListener listener)
    {
        _comboField.removeSelectionListener(listener);
    }
    
    /** The name of the property */
    private String _propertyName;
    
    /** The combo box containing the value */
    private Combo _comboField;
}
