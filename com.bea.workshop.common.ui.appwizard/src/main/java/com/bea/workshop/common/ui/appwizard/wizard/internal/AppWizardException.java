/*
 * Checked exception for appwizard failures, carrying either a message or a wrapped cause such as
 * an I/O or XML parse error.
 */
package com.bea.workshop.common.ui.appwizard.wizard.internal;

public class AppWizardException extends Exception {

  private static final long serialVersionUID = 8937533990292055285L;

  public AppWizardException(String message) {
    super(message);
  }

  public AppWizardException(Throwable rootCause) {
    super(rootCause);
  }

}
