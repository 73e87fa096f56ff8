/*
 * Reads an appwizard XML file, from a zip entry or a file path, and turns each target element
 * under the first processing element into a Target keyed by its name attribute. A target may carry
 * an outputName template and one boolean condition built from nested and, or, not, exists and
 * valueEquals elements, which are parsed recursively into Expression objects. evaluate maps an
 * input key to its target's output. It tests the condition against an AppWizardBean's properties
 * and, if the condition holds, expands outputName through TemplateService. Keys with no target
 * come back unchanged.
 */
package com.bea.workshop.common.ui.appwizard.wizard.internal;

import com.bea.wlw.template.exceptions.GenerationFailedException;
import com.bea.workshop.common.template.core.TemplateService;
import com.bea.workshop.common.ui.appwizard.AppWizardPlugin;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.logging.LoggingService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class AppWizardFile {

  /**
   * Supplies the localized warning text logged when the file has no processing element.
   */
  private static final ResourceLoader            _resourceLoader     = new ResourceLoader(AppWizardFile.class);

  private String                                 _sourceInputName;

  private String                                 _sourceApplicationName;

  private Map<String, Target>                    _targets;

  private static final String                    APPWIZARD_FILE      = "appwizard";

  /**
   * Debug option that, when enabled for the plugin, makes handleParseException trace parse
   * warnings and errors.
   */
  private static final String                    DEBUG_DOM           = "/logging/appwizard/dom";

  private static String                          NODE_PROCESSING     = "processing";
  private static String                          NODE_TARGET         = "target";
  private static String                          NODE_OUTPUTNAME     = "outputName";
  private static String                          NODE_EXISTS         = "exists";
  private static String                          NODE_VALUEEQUALS    = "valueEquals";
  private static String                          NODE_NOT            = "not";
  private static String                          NODE_AND            = "and";
  private static String                          NODE_OR             = "or";
  private static String                          ATTR_TARGET_NAME    = "name";
  private static String                          ATTR_ANY_PROPERTY   = "property";
  private static String                          ATTR_VALUEEQUALS_VALUE = "value";

  /**
   * Base of the condition tree. Each subclass evaluates against the bean's properties and has a
   * static parser that returns null when its element is unusable, so the parent can drop that
   * child.
   */
  private static abstract class Expression {

    public Expression() {
      super();
    }

    public abstract boolean evaluate(AppWizardBean properties);

    /**
     * Parse the specified element, which must contain one of the allowed 
     * expressions of an appwizard file.
     * 
     * @param expressionEl  The element for an expression.
     * @return  The expression for the specified element.
     */
    public static Expression parseExpression(Element expressionEl) {
      // Element names not listed here yield null. List parsers and not skip such children, and a
      // target left with a null condition is unconditional.
      Expression creationExpression = null;
      String elementName = expressionEl.getNodeName();
      if (elementName.equals(NODE_AND)) {
        creationExpression = AndExpression.parseAndExpression(expressionEl);
      } else if (elementName.equals(NODE_EXISTS)) {
        creationExpression = ExistsExpression.parseExistsExpression(expressionEl);
      } else if (elementName.equals(NODE_NOT)) {
        creationExpression = NotExpression.parseNotExpression(expressionEl);
      } else if (elementName.equals(NODE_OR)) {
        creationExpression = OrExpression.parseOrExpression(expressionEl);
      } else if (elementName.equals(NODE_VALUEEQUALS)) {
        creationExpression = ValueEqualsExpression.parseValueEqualsExpression(expressionEl);
      }

      return creationExpression;
    }

    /**
     * Parse inner elements of the expressionEl, which are boolean expressions.
     * 
     * @param expressionEl  An expression element.
     * @return  A list of expressions.
     */
    protected static List<Expression> parseSubExpressions(Element expressionEl) {
      List<Expression> subExpressions = new ArrayList<Expression>();
      NodeList childNodes = expressionEl.getChildNodes();
      int size = childNodes.getLength();
      for (int i = 0; i < size; i++) {
        Node nextChild = childNodes.item(i);
        // Text, comment and whitespace nodes are skipped, and child elements that fail to parse
        // are dropped without failing the rest of the list.
        if (nextChild.getNodeType() == Node.ELEMENT_NODE) {
          Expression nextSubExpression = parseExpression((Element) nextChild);
          if (nextSubExpression != null) {
            subExpressions.add(nextSubExpression);
          }
        }
      }

      return subExpressions;
    }
  }

  /*
   * <target> [             <outputName>${packageName}.model</outputName> <exists property="reverseEngineer"/>           
   * </target>
   */

  private static class Target {
    /**
     * Key under which this target is stored in and looked up from _targets.
     */
    private String            _targetName;

    /**
     * Template text from the outputName element, or null if there is none; then the target name
     * itself is returned as the output.
     */
    private String            _outputName;

    /**
     * Condition for producing output; null means output is always produced.
     */
    private Expression _creationExpression;

    private Target(String targetName, String targetOutputName, Expression creationExpression) {
      super();
      _targetName = targetName;
      _outputName = targetOutputName;
      _creationExpression = creationExpression;
    }

    public String evaluate(AppWizardBean properties) {
      String value = null;

      // With a false condition the result is null. For example, with the condition exists
      // property="reverseEngineer" and no such property in the bean, evaluate returns null.
      if (_creationExpression == null || _creationExpression.evaluate(properties)) {
        if (_outputName != null) {
          try {
            // A template failure is logged and leaves value null, the same result a false
            // condition gives.
            value = TemplateService.evaluate(_outputName, properties);
          } catch (GenerationFailedException gfe) {
            LoggingService.logError(AppWizardPlugin.getDefault(), gfe.getLocalizedMessage());
          }
        } else {
          value = _targetName;
        }
      }

      return value;
    }

    public String getTargetName() {
      return _targetName;
    }

    public static Target parseTarget(Element targetEl) {
      Target newTarget = null;

      String targetName = targetEl.getAttribute(ATTR_TARGET_NAME);
      Expression creationExpression = null;

      // A target with no non-empty name attribute is ignored by returning null.
      if (targetName != null && targetName.length() > 0) {
        String targetOutput = null;

        NodeList childNodes = targetEl.getChildNodes();
        int size = childNodes.getLength();
        for (int i = 0; i < size; i++) {
          Node nextChild = childNodes.item(i);
          if (nextChild.getNodeType() == Node.ELEMENT_NODE) {

            // Each element child overwrites the previous value, so the last outputName and the
            // last other element win. A trailing unrecognised element sets the condition back to
            // null.
            if (NODE_OUTPUTNAME.equals(nextChild.getNodeName())) {
              targetOutput = nextChild.getTextContent();
            } else {
              creationExpression = Expression.parseExpression((Element) nextChild);
            }
          }

        }

        newTarget = new Target(targetName, targetOutput, creationExpression);
      }

      return newTarget;
    }

    @Override
    public String toString() {
      return _targetName;
    }
  }

  /*
   * <and> [ <exists property="grammarPath"/> <exists property="mapPath"/> ] </and>
   */

  private static class AndExpression extends Expression {
    private List<Expression> _subExpressions;

    private AndExpression(List<Expression> subExpressions) {
      super();
      _subExpressions = subExpressions;
    }

    @Override
    public boolean evaluate(AppWizardBean properties) {
      // Starts true and stops at the first false sub-expression. For children evaluating true,
      // false, true, the third child is never evaluated and the result is false.
      boolean value = true;
      for (Expression nextExpression : _subExpressions) {
        value = value && nextExpression.evaluate(properties);
        if (!value) {
          break;
        }
      }

      return value;
    }

    public static AndExpression parseAndExpression(Element expressionEl) {
      AndExpression newExpression = null;

      List<Expression> subExpressions = parseSubExpressions(expressionEl);
      // An and with no usable children yields null, because an empty list would evaluate to true.
      if (!subExpressions.isEmpty()) {
        newExpression = new AndExpression(subExpressions);
      }

      return newExpression;
    }
  }

  /*
   * <exists property="includePasswordControl" />
   */

  private static class ExistsExpression extends Expression {
    private String _propertyName;

    private ExistsExpression(String propertyName) {
      super();
      _propertyName = propertyName;
    }

    @Override
    public boolean evaluate(AppWizardBean properties) {
      // True whenever the key is present in the bean, whatever its value.
      return properties.getProperty(_propertyName) != null;
    }

    public static ExistsExpression parseExistsExpression(Element expressionEl) {
      ExistsExpression newExpression = null;

      String propertyName = expressionEl.getAttribute(ATTR_ANY_PROPERTY);

      if (propertyName != null) {
        newExpression = new ExistsExpression(propertyName);
      }

      return newExpression;
    }
  }

  /*
   * <not> <valueEquals property="outputPath" value="docRoot"/> </not>
   */

  private static class NotExpression extends Expression {
    private Expression _subExpression;

    private NotExpression(Expression subExpression) {
      super();
      _subExpression = subExpression;
    }

    @Override
    public boolean evaluate(AppWizardBean properties) {
      // Negates the one sub-expression kept at parse time.
      return !_subExpression.evaluate(properties);
    }

    public static NotExpression parseNotExpression(Element expressionEl) {
      NotExpression newExpression = null;

      Expression subExpression = null;

      NodeList childNodes = expressionEl.getChildNodes();
      int size = childNodes.getLength();
      // Only the first child element that parses is kept, and later children are ignored. A not
      // with no usable child yields null.
      for (int i = 0; i < size; i++) {
        Node nextChild = childNodes.item(i);
        if (nextChild.getNodeType() == Node.ELEMENT_NODE) {
          Expression nextSubExpression = Expression.parseExpression((Element) nextChild);
          if (nextSubExpression != null) {
            subExpression = nextSubExpression;
            break;
          }
        }
      }

      if (subExpression != null) {
        newExpression = new NotExpression(subExpression);
      }

      return newExpression;
    }
  }

  /*
   * <or> [ <valueEquals property="outputPath" value="docRoot"/> <valueEquals property="outputPath"
   * value="otherPath"/> ] </or>
   */

  private static class OrExpression extends Expression {
    private List<Expression> _subExpressions;

    private OrExpression(List<Expression> subExpressions) {
      super();
      _subExpressions = subExpressions;
    }

    @Override
    public boolean evaluate(AppWizardBean properties) {
      // Starts false and stops at the first true sub-expression. With outputPath=docRoot, the
      // first valueEquals in the sample above matches and the second is never evaluated.
      boolean value = false;
      for (Expression nextExpression : _subExpressions) {
        value = value || nextExpression.evaluate(properties);
        if (value) {
          break;
        }
      }

      return value;
    }

    public static OrExpression parseOrExpression(Element expressionEl) {
      OrExpression newExpression = null;

      List<Expression> subExpressions = parseSubExpressions(expressionEl);
      // As with and, an or with no usable children yields null; an empty list would evaluate to
      // false.
      if (!subExpressions.isEmpty()) {
        newExpression = new OrExpression(subExpressions);
      }

      return newExpression;
    }
  }

  /*
   * <valueEquals property="outputPath" value="docRoot"/>
   */

  private static class ValueEqualsExpression extends Expression {
    private String _propertyName;

    private String _propertyValue;

    private ValueEqualsExpression(String propertyName, String propertyValue) {
      super();
      _propertyName = propertyName;
      _propertyValue = propertyValue;
    }

    @Override
    public boolean evaluate(AppWizardBean properties) {
      String actualValue = properties.getProperty(_propertyName);

      // A missing property never matches, and the comparison is exact and case-sensitive.
      return actualValue != null && actualValue.equals(_propertyValue);
    }

    public static ValueEqualsExpression parseValueEqualsExpression(Element expressionEl) {
      ValueEqualsExpression newExpression = null;

      String propertyName = expressionEl.getAttribute(ATTR_ANY_PROPERTY);
      String propertyValue = expressionEl.getAttribute(ATTR_VALUEEQUALS_VALUE);

      if (propertyName != null && propertyValue != null) {
        newExpression = new ValueEqualsExpression(propertyName, propertyValue);
      }

      return newExpression;
    }
  }
  /**
   * Construct an AppWizardFile from the specified entry of a zip file.
   * 
   * @param parentFile
   *          The zip file (i.e. the application) containing the entry.
   * @param appWizardFile
   *          The entry of the .appwizard file within the zip file.
   * @throws AppWizardException
   */
  public AppWizardFile(ZipFile parentFile, ZipEntry appWizardFile) throws AppWizardException {
    try {
      // The stream is closed in finally whether or not parsing succeeds. An I/O failure on opening
      // or closing is wrapped as AppWizardException. The entry name and zip file name are kept for
      // toString and for the format warning.
      InputStream input = parentFile.getInputStream(appWizardFile);
      try {
        initFromInputStream(input, appWizardFile.getName(), parentFile.getName());
      } finally {
        input.close();
      }
    } catch (IOException ioe) {
      throw new AppWizardException(ioe);
    }
  }

  /**
   * Construct an AppWizardFile from the specified file name.
   * 
   * @param pathToAppWizardFile
   *          A path to a .appwizard file
   * @throws AppWizardException
   */
  public AppWizardFile(IPath pathToAppWizardFile) throws AppWizardException {
    // The last path segment becomes the input name. The parent directory's portable path fills the
    // application-name slot used by toString and the format warning.
    File appWizardFile = pathToAppWizardFile.toFile();
    try {
      FileInputStream fin = new FileInputStream(appWizardFile);

      try {
        initFromInputStream(fin, pathToAppWizardFile.lastSegment(), pathToAppWizardFile.removeLastSegments(1)
                                                                                       .toPortableString());
      } finally {
        fin.close();
      }

    } catch (IOException ioe) {
      throw new AppWizardException(ioe);
    }
  }

  public String evaluate(String inputKey, AppWizardBean properties) {
    // Defaults to the key itself, so a null key, a null bean or a key with no target is returned
    // unchanged; evaluate("x", bean) with no target x returns "x". A matching target may instead
    // return null.
    String value = inputKey;
    if (inputKey != null && properties != null) {
      Target target = _targets.get(inputKey);
      if (target != null) {
        value = target.evaluate(properties);
      }
    }
    return value;
  }

  /**
   * Returns a document builder with the specified validating state.
   * 
   * @param validating
   * @return A document builder with the specified validating state.
   * @throws ParserConfigurationException
   */
  protected DocumentBuilder getDocumentBuilder(boolean validating) throws ParserConfigurationException {
    // A new factory is made on each call. Entity references stay unexpanded, CDATA is merged into
    // adjacent text nodes, and XInclude processing is off.
    DocumentBuilderFactory instance = DocumentBuilderFactory.newInstance();
    instance.setValidating(validating);
    instance.setExpandEntityReferences(false);
    instance.setCoalescing(true);
    // Do not resolve external entities
    instance.setFeature("http://xml.org/sax/features/external-general-entities", false);
    instance.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    instance.setXIncludeAware(false);
    return instance.newDocumentBuilder();
  }

  /**
   * Problems are traced only while the DOM debug option is enabled, and this method never stops
   * the parse itself.
   */
  protected void handleParseException(Exception e) {
    if (LoggingService.isOptionEnabled(AppWizardPlugin.getDefault(), DEBUG_DOM)) {
      LoggingService.traceException(AppWizardPlugin.getDefault(), e);
    }
  }

  private void initFromInputStream(InputStream input, String sourceInputName, String sourceApplicationName)
          throws AppWizardException {
    _sourceInputName = sourceInputName;
    _sourceApplicationName = sourceApplicationName;
    // A fresh map, so the targets come only from the stream just read.
    _targets = new HashMap<String, Target>();
    Document document = null;

    try {
      DocumentBuilder builder = getDocumentBuilder(false);
      // Warnings and recoverable errors are only passed to handleParseException, so parsing
      // continues. Fatal errors are rethrown and end up wrapped as AppWizardException below.
      builder.setErrorHandler(new ErrorHandler() {
        public void warning(SAXParseException spe) throws SAXException {
          handleParseException(spe);
        }

        public void error(SAXParseException spe) throws SAXException {
          handleParseException(spe);
        }

        public void fatalError(SAXParseException spe) throws SAXException {
          handleParseException(spe);
          throw spe;
        }

      });

      document = builder.parse(input);
    } catch (IOException ioe) {
      throw new AppWizardException(ioe);
    } catch (ParserConfigurationException pce) {
      throw new AppWizardException(pce);
    } catch (SAXException se) {
      throw new AppWizardException(se);
    }

    // A file without a processing element is not an error. A warning naming the application and
    // the file is logged, _targets stays empty, and evaluate then returns every key unchanged.
    NodeList processingNodes = document.getElementsByTagName(NODE_PROCESSING);
    if (processingNodes.getLength() == 0) {
      String message = _resourceLoader.resource("warning.appwizardfileformat", new Object[] {
              sourceApplicationName, sourceInputName });
      LoggingService.logWarning(AppWizardPlugin.getDefault(), message);
    } else {
      // Only the first processing element is read. getElementsByTagName searches all its
      // descendants, so target elements at any depth are collected.
      Element rootProcessingNode = (Element) processingNodes.item(0);

      NodeList targetNodes = rootProcessingNode.getElementsByTagName(NODE_TARGET);
      int targetsSize = targetNodes.getLength();
      for (int i = 0; i < targetsSize; i++) {
        Element nextTargetEl = (Element) targetNodes.item(i);
        Target nextTarget = Target.parseTarget(nextTargetEl);
        if (nextTarget != null) {
          // A later target with the same name replaces the earlier one in the map.
          _targets.put(nextTarget.getTargetName(), nextTarget);
        }
      }
    }
  }

  public static boolean isAppWizardFile(IPath filePath) {
    // Matches on the extension alone, case-sensitively; a path with no extension gives null and
    // fails the match.
    return APPWIZARD_FILE.equals(filePath.getFileExtension());
  }

  @Override
  public String toString() {
    // Renders as <application::input> using the names recorded by initFromInputStream.
    StringBuilder buffer = new StringBuilder();
    buffer.append("<");
    buffer.append(this._sourceApplicationName);
    buffer.append("::");
    buffer.append(this._sourceInputName);
    buffer.append(">");
    return buffer.toString();
  }
}
