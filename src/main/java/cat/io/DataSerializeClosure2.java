/*
 * Replaces input with its entry from DataSerialize.escapeMap via getProperty.
 */
package cat.io;

import cat.util.StringTranslator;

class DataSerializeClosure2 implements StringTranslator {
    public String translate(String input) {
        return DataSerialize.escapeMap.getProperty(input);
    }
}
