/*
 * Exposes one static, modifiable set that any code can add to or remove from.
 */
package app.portrait;

import java.util.HashSet;
import java.util.Set;

public class ProcessorRegistry {
    public static final Set<Object> processors = new HashSet<>();
}
