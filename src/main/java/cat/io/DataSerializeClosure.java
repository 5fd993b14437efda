/*
 * Turns the first character into a numeric reference, e.g. "<" becomes "&#60;".
 */
package cat.io;

import cat.util.StringTranslator;

class DataSerializeClosure implements StringTranslator {
    public String translate(String input) {
        return new StringBuffer("&#").append((int) input.charAt(0)).append(";").toString();
    }
}
