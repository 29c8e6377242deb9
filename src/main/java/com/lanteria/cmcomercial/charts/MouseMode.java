package com.lanteria.cmcomercial.charts;

/** Enum backing the mouse mode, i.e. PAN or ZOOM */
public enum MouseMode {
    /**
     * PAN drags the visible range; ZOOM rescales it.
     */
    PAN, ZOOM
}
