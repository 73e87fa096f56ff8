package com.bea.workshop.common.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The messages of one class, read from the properties file beside it (the class's own name with
 * ".properties") and formatted with {@link MessageFormat}.
 */
public class ResourceLoader
{
    private final ResourceBundle _bundle;

    public ResourceLoader(Class<?> owner)
    {
        _bundle = ResourceBundle.getBundle(owner.getName(), Locale.getDefault(), owner.getClassLoader(),
                                           ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    }

    /**
     * @param key the message's key
     * @param args the values for the message's {0}, {1}, ... placeholders
     * @return the formatted message
     */
    public String resource(String key, Object... args)
    {
        return MessageFormat.format(_bundle.getString(key), args);
    }
}
