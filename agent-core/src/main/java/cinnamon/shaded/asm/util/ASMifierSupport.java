package cinnamon.shaded.asm.util;

import cinnamon.shaded.asm.Label;

import java.util.Map;

/**
 * Support for custom attributes in the ASMifier.
 */
public interface ASMifierSupport {
    /** Add to the given StringBuilder a source code string that can be used to generate this attribute. */
    void asmify(StringBuilder stringBuilder, String varName, Map<Label, String> labelNames);
}
