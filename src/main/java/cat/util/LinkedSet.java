package cat.util;

import java.util.LinkedHashSet;

/**
 * An insertion-ordered set
 */
public class LinkedSet extends LinkedHashSet {
}
