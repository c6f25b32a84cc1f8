package cinnamon.shaded.asm.util;

import cinnamon.shaded.asm.Label;

import java.util.Map;

/**
 * Support for custom attributes in the Textifier.
 */
public interface TextifierSupport {

    /** Add to the given StringBuilder a textual representation of this attribute. */
    void textify(StringBuilder stringBuilder, Map<Label, String> labelNames);
}
