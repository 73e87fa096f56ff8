package com.bea.wlw.template.exceptions;

/**
 * A template could not be evaluated.
 */
public class GenerationFailedException extends Exception
{
    private static final long serialVersionUID = 1L;

    public GenerationFailedException(Throwable cause)
    {
        super(cause.getMessage(), cause);
    }
}
