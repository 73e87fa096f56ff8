package com.bea.workshop.common.ui.appwizard.example;

import org.eclipse.wst.server.core.model.RuntimeDelegate;

/**
 * The delegate of the example's runtime types. WST can create a runtime of a type only when the
 * type names a delegate; the example's runtimes need nothing more.
 */
public class ExampleRuntime extends RuntimeDelegate
{
}
