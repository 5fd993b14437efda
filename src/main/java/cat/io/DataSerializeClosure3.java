/*
 * Reverses a reference such as "&#65;" by parsing the digits between "&#" and ";", giving "A".
 */
package cat.io;

import cat.util.StringTranslator;

class DataSerializeClosure3 implements StringTranslator {
    public String translate(String input) {
        return String.valueOf((char) Integer.parseInt(input.substring(2, input.length() - 1)));
    }
}
