/*
 * SliderProgress that, whenever the owning cell's slider is not being dragged, truncates a new
 * value to a whole step, so 2.7 becomes 2.
 */
package com.lanteria.cmcomercial;

import java.util.ArrayList;

class CompraHistorySlider extends SliderProgress {

    final CompraHistorySliderCell cell;

    CompraHistorySlider( CompraHistorySliderCell cell, int width, ArrayList initialList) {
        super(width, initialList );
        this.cell = cell;
    }

    @Override
    public void onValueChanged(Number oldValue, Number newValue) {
        if( !cell.slider.isValueChanging() ) {
            cell.slider.setValue( (int) newValue.doubleValue() );
        }
    }
    
}
