package com.lanteria.cmcomercial;

import com.lanteria.material.components.MaterialTextField;

/**
 * Field for the lot of an article whose pieces are being assembled.
 */
public class LoteField extends MaterialTextField {

    /**
     * A MaterialTextField labelled "Lote"; the lot text gets no extra checks.
     */
    public LoteField() {
        super("Lote");
    }
}
