/*
 * Declares a single-method contract that maps one string to another.
 */
package cat.util;

public interface StringTranslator
{
    public String translate(String text);
}
