/*
 * Unit-tests AppWizardFile, which reads an .appwizard XML file and, given an AppWizardBean of
 * properties, decides for each named target whether it is generated and under what name. evaluate
 * returns the output name, or null when the target's condition fails. A name with no target, and
 * every name when the file has no processing element, comes back unchanged. Malformed XML makes
 * the constructor throw AppWizardException.
 */
package com.bea.workshop.common.ui.appwizard.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bea.workshop.common.ui.appwizard.wizard.internal.AppWizardBean;
import com.bea.workshop.common.ui.appwizard.wizard.internal.AppWizardException;
import com.bea.workshop.common.ui.appwizard.wizard.internal.AppWizardFile;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.eclipse.core.runtime.Path;
import org.junit.Test;

public class AppWizardFileTest
{
    /**
     * Writes the XML to a temp file removed when the JVM exits and parses it through an Eclipse
     * Path, the type the constructor takes.
     */
    private static AppWizardFile parse(String xml)
        throws Exception
    {
        File file = File.createTempFile("test", ".appwizard");
        file.deleteOnExit();
        Files.writeString(file.toPath(), xml);
        return new AppWizardFile(new Path(file.getAbsolutePath()));
    }

    @Test
    public void eachConditionDecidesWhetherAndUnderWhatNameAChildIsGenerated()
        throws Exception
    {
        // One target per condition kind: exists, valueEquals, not, and, or; "renamed" also has an
        // outputName template in which props gives the bean's properties.
        AppWizardFile file = parse("<appwizard><processing>"
            + "<target name='exists'><exists property='a'/></target>"
            + "<target name='equals'><valueEquals property='a' value='1'/></target>"
            + "<target name='not'><not><exists property='a'/></not></target>"
            + "<target name='and'><and><exists property='a'/><exists property='b'/></and></target>"
            + "<target name='or'><or><exists property='a'/><exists property='b'/></or></target>"
            + "<target name='renamed'><outputName>${props.getProperty(\"a\")}.txt</outputName><exists property='a'/></target>"
            + "</processing></appwizard>");
        // a1 has only a=1, b has only b, and a2b has both with a=2.
        AppWizardBean a1 = new AppWizardBean(Map.of("a", "1"));
        AppWizardBean b = new AppWizardBean(Map.of("b", "2"));
        AppWizardBean a2b = new AppWizardBean(Map.of("a", "2", "b", "2"));

        assertEquals("exists", file.evaluate("exists", a1));
        assertNull(file.evaluate("exists", b));
        assertEquals("equals", file.evaluate("equals", a1));
        // a2b has a, but its value 2 is not 1, so valueEquals fails; b has no a at all.
        assertNull(file.evaluate("equals", a2b));
        assertNull(file.evaluate("equals", b));
        assertNull(file.evaluate("not", a1));
        assertEquals("not", file.evaluate("not", b));
        // "and" needs both a and b, and a1 lacks b; a2b has both.
        assertNull(file.evaluate("and", a1));
        assertEquals("and", file.evaluate("and", a2b));
        assertEquals("or", file.evaluate("or", a1));
        assertEquals("or", file.evaluate("or", b));
        // With a=1 the template ${props.getProperty("a")}.txt gives "1.txt"; for b the exists
        // condition fails first, so the result is null.
        assertEquals("1.txt", file.evaluate("renamed", a1));
        assertNull(file.evaluate("renamed", b));
        // No target is named "untargeted", so the name is kept as it is.
        assertEquals("untargeted", file.evaluate("untargeted", a1));
    }

    @Test
    public void fileWithoutProcessingKeepsEveryName()
        throws Exception
    {
        // The target sits directly under appwizard, not inside processing, so its condition, which
        // an empty bean would fail, is not applied.
        AppWizardFile file = parse("<appwizard><target name='x'><exists property='none'/></target></appwizard>");
        assertEquals("x", file.evaluate("x", new AppWizardBean(Map.of())));
    }

    @Test(expected = AppWizardException.class)
    public void malformedFileIsRejected()
        throws Exception
    {
        // Unclosed elements make the XML malformed.
        parse("<appwizard><processing>");
    }
}
