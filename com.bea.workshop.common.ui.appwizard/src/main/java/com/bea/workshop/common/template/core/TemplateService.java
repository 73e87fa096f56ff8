/*
 * Evaluates Velocity templates against a single bean. Both overloads go through the second one,
 * which builds a fresh context holding only that bean under its context id and runs the template
 * on one engine that is shared by every call. That engine is initialised once, when the class
 * loads. Any VelocityException becomes a GenerationFailedException carrying the same message. The
 * string overload gathers the output in memory and returns it.
 */
package com.bea.workshop.common.template.core;

import com.bea.wlw.template.ITemplateBean;
import com.bea.wlw.template.exceptions.GenerationFailedException;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;

/**
 * Evaluates Velocity templates. The bean is in the context under its context id, so with the app
 * wizard's bean a template reads a property as <code>$props.getProperty("applicationName")</code>.
 */
public final class TemplateService
{
    private static final VelocityEngine ENGINE = new VelocityEngine();

    static
    {
        ENGINE.init();
    }

    private TemplateService()
    {
    }

    public static String evaluate(String template, ITemplateBean bean)
        throws GenerationFailedException
    {
        StringWriter output = new StringWriter();
        evaluate(new StringReader(template), bean, output);
        return output.toString();
    }

    public static void evaluate(Reader template, ITemplateBean bean, Writer output)
        throws GenerationFailedException
    {
        VelocityContext context = new VelocityContext();
        context.put(bean.getContextID(), bean);
        try
        {
            // The context id is passed a second time as Velocity's log tag, so it also names the
            // template in Velocity's log and error messages.
            ENGINE.evaluate(context, output, bean.getContextID(), template);
        }
        catch (VelocityException ve)
        {
            throw new GenerationFailedException(ve);
        }
    }
}
