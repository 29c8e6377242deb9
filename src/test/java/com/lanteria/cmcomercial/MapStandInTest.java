/*
 * Builds a GMapsFX map view and waits for its initialized and ready events, then adds a marker,
 * moves the centre and removes the marker. Each step is checked against the page that the view's
 * web engine draws. The map is made only inside the mapInitialized listener, and the marker work
 * waits until both flags are set.
 */
package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteria.Fx;
import com.lynden.gmapsfx.GoogleMapView;
import com.lynden.gmapsfx.javascript.object.GoogleMap;
import com.lynden.gmapsfx.javascript.object.LatLong;
import com.lynden.gmapsfx.javascript.object.MapOptions;
import com.lynden.gmapsfx.javascript.object.MapTypeIdEnum;
import com.lynden.gmapsfx.javascript.object.Marker;
import com.lynden.gmapsfx.javascript.object.MarkerOptions;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class MapStandInTest {

    @Test
    void mapIsCreatedCentredAndTakesAndDropsAMarker() {
        // Holders that the listeners fill in later, since the lambdas can only capture effectively
        // final locals.
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        AtomicBoolean ready = new AtomicBoolean();

        // As the clients list does: the map is created when the view reports mapInitialized. Every
        // GMapsFX object is made on the FX thread, once the view (and its JavaScript runtime) exists.
        GoogleMapView view = Fx.call(() -> {
            GoogleMapView v = new GoogleMapView();
            v.addMapReadyListener(() -> ready.set(true));
            v.addMapInializedListener(() -> map.set(v.createMap(new MapOptions()
                    .center(new LatLong(20.635862, -100.399684))
                    .mapType(MapTypeIdEnum.ROADMAP)
                    .zoom(16))));
            return v;
        });
        Fx.waitFor("mapInitialized", 30000, () -> map.get() != null);
        Fx.waitFor("mapReady", 30000, ready::get);

        Marker marker = Fx.call(() -> {
            Marker m = new Marker(new MarkerOptions().position(new LatLong(20.635862, -100.399684)).visible(Boolean.TRUE).title("Ubicación"));
            map.get().addMarker(m);
            map.get().setCenter(new LatLong(19.432608, -99.133209));
            return m;
        });
        // One marker element is on the page, and the centre read back from the map is the new one
        // rather than the initial 20.635862.
        assertEquals(1, markersShown(view));
        assertEquals(19.432608, Fx.call(() -> map.get().getCenter().getLatitude()), 1e-9);

        Fx.run(() -> map.get().removeMarker(marker));
        assertEquals(0, markersShown(view));
    }

    /**
     * Counts the page's elements with class standin-marker by running script in the view's web
     * engine; the script result comes back as a Number.
     */
    private static int markersShown(GoogleMapView view) {
        return Fx.call(() -> ((Number) view.getWebview().getEngine()
                .executeScript("document.getElementsByClassName('standin-marker').length")).intValue());
    }
}
