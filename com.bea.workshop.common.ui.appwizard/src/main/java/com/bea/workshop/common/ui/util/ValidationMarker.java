package com.bea.workshop.common.ui.util;

/**
 * The outcome of a validation: whether the input may be used, the message to show, and whether it
 * is an error or a warning.
 */
public class ValidationMarker
{
    public enum MarkerType
    {
        ERROR_TYPE, WARNING_TYPE
    }

    private final boolean _valid;

    private final String _message;

    private final MarkerType _type;

    public ValidationMarker(boolean valid, String message, MarkerType type)
    {
        _valid = valid;
        _message = message;
        _type = type;
    }

    public boolean isValid()
    {
        return _valid;
    }

    public String getMessage()
    {
        return _message;
    }

    public boolean isError()
    {
        return _type == MarkerType.ERROR_TYPE;
    }

    public boolean isWarning()
    {
        return _type == MarkerType.WARNING_TYPE;
    }
}
