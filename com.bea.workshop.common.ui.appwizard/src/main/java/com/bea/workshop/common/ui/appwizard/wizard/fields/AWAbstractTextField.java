package com.bea.workshop.common.ui.appwizard.wizard.fields;

import com.bea.workshop.common.ui.util.ValidationMarker;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Labelled text field. It reports its untrimmed text under one property name and revalidates the
 * page on every edit.
 */
public abstract class AWAbstractTextField extends AWAbstractField 
{
    /**
     * Construct a new labelled text field.
     * 
     * @param parent the parent of this field
     * @param appWizard
     * @param propertyName the name of the property that the value in the text field will be put in the map as.
     * @param label the label that is to be displayed beside the text editor
     * @param hasFocus <code>true</code> if the text editor should have focus
     */
    public AWAbstractTextField(
            Composite parent,
            IAppWizard appWizard,
            String propertyName,
            String label,
            boolean hasFocus) {
        super(parent, SWT.NONE, appWizard);
        _propertyName = propertyName;
        // Two columns: the label, then the text, which takes the spare width.
        setLayout(new GridLayout(2, false));
        
        // Create label
        Label fieldLabel = new Label(this, SWT.WRAP);
        fieldLabel.setText(label);
        GridData gd = new GridData();
        gd.grabExcessVerticalSpace = false;
        gd.grabExcessHorizontalSpace = false;
        fieldLabel.setLayoutData(gd);
        
        // Create text field
        _textField = new Text(this, SWT.BORDER);
        gd = new GridData();
        gd.grabExcessVerticalSpace = false;
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = SWT.FILL;
        _textField.setLayoutData(gd);
        // Uses _textField, so this must come after the text is created.
        setFocus(hasFocus);
        
        // Set up listener
        _textField.addModifyListener(new EfficientModifyListener(appWizard.getShell()) {

            @Override
            public void execute() {
                // Runs validatePage on the UI thread and returns only after it finishes.
                Display.getDefault().syncExec(new Runnable() {

                    public void run() {
                        AWAbstractTextField.this.getAppWizard().validatePage(AWAbstractTextField.this);
                    }});
                
            }});
        
        // Set data name value for testing
        _textField.setData("name", "awproperty.text." + propertyName); //$NON-NLS-1$
    }

    /**
     * Passing false does nothing; focus is never taken away.
     */
    public void setFocus(boolean hasFocus)
    {
        if (hasFocus)
        {
            _textField.setFocus();
        }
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
        // Unlike getTextValue, this reads the widget without a disposal check. The text is not
        // trimmed either, so " app " is stored with its spaces.
        String nameValue = _textField.getText();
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
     * Get the current value of the text field.
     * @return the value of the text field if it exists or
     * <code>null</code> if it does not.
     */
    public String getTextValue()
    {
        String value = null;
        if (_textField != null && !_textField.isDisposed())
        {
            // Not trimmed, unlike the combo field's value.
            value = _textField.getText();
        }
        return value;
    }
    
    /** The name of the property */
    private String _propertyName;
    
    /** The text field containing the value */
    private Text _textField;
}
