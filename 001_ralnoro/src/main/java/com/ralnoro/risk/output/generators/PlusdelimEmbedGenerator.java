/*
 * A text generator whose Double values print as grouped whole numbers, e.g. 1234567.8 as
 * 1,234,568.
 */
package com.ralnoro.risk.output.generators;

import java.text.DecimalFormat;

public class PlusdelimEmbedGenerator extends TextGenerator {
    public PlusdelimEmbedGenerator() {
        super();
        this.setDoubleformatter(new DecimalFormat("###,###"));
    }
}
