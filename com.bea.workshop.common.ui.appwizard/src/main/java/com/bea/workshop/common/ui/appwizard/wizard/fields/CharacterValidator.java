package com.bea.workshop.common.ui.appwizard.wizard.fields;

/**
 * Character rules for what the wizard's input becomes. An application name becomes project and
 * folder names and the name inside each generated .project file, so it may hold no character that
 * a file name forbids on Windows, Linux or Mac OS (\ / : * ? " &lt; &gt; |) and no '&amp;', which
 * XML needs escaped. A location is a whole path, so its separators and a drive's colon stay legal;
 * the rest of those file name characters do not.
 */
public final class CharacterValidator
{
    private static final String ILLEGAL_NAME_CHARACTERS = "\\/:*?\"<>|&";

    private static final String ILLEGAL_DIRECTORY_CHARACTERS = "*?\"<>|";

    private CharacterValidator()
    {
    }

    /**
     * @return the first character that a generated project name may not hold, or null
     */
    public static Character returnFirstIllegalCharacter(String name)
    {
        return returnFirstOf(name, ILLEGAL_NAME_CHARACTERS);
    }

    /**
     * @return the first character that a location may not hold, or null
     */
    public static Character returnFirstIllegalDirectoryCharacter(String directory)
    {
        return returnFirstOf(directory, ILLEGAL_DIRECTORY_CHARACTERS);
    }

    private static Character returnFirstOf(String value, String illegalCharacters)
    {
        for (char next : value.toCharArray())
        {
            if (illegalCharacters.indexOf(next) >= 0)
            {
                return next;
            }
        }
        return null;
    }
}
