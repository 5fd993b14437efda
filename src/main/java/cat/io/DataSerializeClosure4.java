/*
 * Replaces input with its entry from DataSerialize.unescapeMap via getProperty.
 */
package cat.io;

import cat.util.StringTranslator;

class DataSerializeClosure4 implements StringTranslator {
    public String translate(String input) {
        return DataSerialize.unescapeMap.getProperty(input);
    }
}
