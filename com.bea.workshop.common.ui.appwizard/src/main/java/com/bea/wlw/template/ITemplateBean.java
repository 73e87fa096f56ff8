package com.bea.wlw.template;

/**
 * A bean handed to template evaluation. Templates reach it under its context id.
 */
public interface ITemplateBean
{
    String getContextID();
}
