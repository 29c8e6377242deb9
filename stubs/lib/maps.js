// Stands in for Google Maps as GMapsFX 2.12.0 loads it in its WebView: the loader script its page
// names (https://www.google.com/jsapi, whose google.load('maps', ...) loads the Maps JavaScript API)
// and the Maps JavaScript API (https://maps.googleapis.com/maps/api/js) with the google.maps calls
// GMapsFX makes to create a map, centre it and set or remove markers (Map, LatLng, Marker,
// MapTypeId, Point, the map's projection, event.addListener and event.trigger). The map is drawn
// as a plain grey placeholder showing its centre and zoom, with each marker as a red dot placed by
// the Web Mercator projection.
'use strict';

const LOADER = `
var google = window.google = window.google || {};
google.load = function (module, version, options) {
    var params = ['v=' + encodeURIComponent(version)];
    if (options.other_params) {
        params.push(options.other_params);
    }
    var script = document.createElement('script');
    script.src = 'https://maps.googleapis.com/maps/api/js?' + params.join('&');
    script.onload = function () {
        if (typeof options.callback === 'function') {
            options.callback();
        } else {
            window.eval(options.callback);
        }
    };
    document.getElementsByTagName('head')[0].appendChild(script);
};
`;

const MAPS_API = `
(function () {
    var google = window.google = window.google || {};
    var maps = google.maps = {};
    var TILE_SIZE = 256;

    var event = maps.event = {
        addListener: function (instance, name, handler) {
            var listeners = instance.__listeners || (instance.__listeners = {});
            (listeners[name] || (listeners[name] = [])).push(handler);
        },
        trigger: function (instance, name) {
            var args = Array.prototype.slice.call(arguments, 2);
            var handlers = (instance.__listeners && instance.__listeners[name]) || [];
            handlers.slice().forEach(function (handler) { handler.apply(instance, args); });
        }
    };

    maps.MapTypeId = { ROADMAP: 'roadmap', SATELLITE: 'satellite', HYBRID: 'hybrid', TERRAIN: 'terrain' };

    function LatLng(lat, lng) {
        this._lat = Number(lat);
        this._lng = Number(lng);
    }
    LatLng.prototype.lat = function () { return this._lat; };
    LatLng.prototype.lng = function () { return this._lng; };
    LatLng.prototype.toString = function () { return '(' + this._lat + ', ' + this._lng + ')'; };
    maps.LatLng = LatLng;

    function Point(x, y) {
        this.x = x;
        this.y = y;
    }
    maps.Point = Point;

    // Web Mercator, in world coordinates of 0..256 at zoom 0.
    function Projection() {
    }
    Projection.prototype.fromLatLngToPoint = function (latLng) {
        var sin = Math.min(Math.max(Math.sin(latLng.lat() * Math.PI / 180), -0.9999), 0.9999);
        return new Point(TILE_SIZE * (0.5 + latLng.lng() / 360),
            TILE_SIZE * (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)));
    };

    function Map(div, opts) {
        var map = this;
        opts = opts || {};
        this._div = div;
        this._center = opts.center || new LatLng(0, 0);
        this._zoom = opts.zoom === undefined ? 0 : opts.zoom;
        this._mapTypeId = opts.mapTypeId || maps.MapTypeId.ROADMAP;
        this._projection = null;
        this._markers = [];
        div.innerHTML = '';
        div.style.position = 'relative';
        div.style.overflow = 'hidden';
        div.style.background = '#e5e3df';
        this._label = document.createElement('div');
        this._label.style.cssText = 'position:absolute;left:0;right:0;bottom:8px;text-align:center;'
            + 'color:#666;font:12px Arial,sans-serif;';
        div.appendChild(this._label);
        this._draw();
        // The projection is there once the map has been laid out, as with the real map.
        setTimeout(function () {
            map._projection = new Projection();
            event.trigger(map, 'projection_changed');
        }, 0);
    }
    Map.prototype.getCenter = function () { return this._center; };
    Map.prototype.setCenter = function (latLng) {
        this._center = latLng;
        this._draw();
        event.trigger(this, 'center_changed');
    };
    Map.prototype.getZoom = function () { return this._zoom; };
    Map.prototype.setZoom = function (zoom) {
        this._zoom = zoom;
        this._draw();
        event.trigger(this, 'zoom_changed');
    };
    Map.prototype.getProjection = function () { return this._projection; };
    Map.prototype._draw = function () {
        var projection = new Projection();
        var center = projection.fromLatLngToPoint(this._center);
        var scale = Math.pow(2, this._zoom);
        this._label.textContent = this._center.lat().toFixed(6) + ', ' + this._center.lng().toFixed(6)
            + ' \\u00b7 zoom ' + this._zoom;
        this._markers.forEach(function (marker) {
            var point = projection.fromLatLngToPoint(marker._position);
            marker._element.style.left = 'calc(50% + ' + ((point.x - center.x) * scale - 6) + 'px)';
            marker._element.style.top = 'calc(50% + ' + ((point.y - center.y) * scale - 6) + 'px)';
            marker._element.style.display = marker._visible ? 'block' : 'none';
        });
    };
    maps.Map = Map;

    function Marker(opts) {
        opts = opts || {};
        this._position = opts.position;
        this._visible = opts.visible !== false;
        this._map = null;
        this._element = document.createElement('div');
        this._element.className = 'standin-marker';
        this._element.title = opts.title || '';
        this._element.style.cssText = 'position:absolute;width:12px;height:12px;border-radius:6px;'
            + 'background:#d93025;border:1px solid #7f1d1d;';
        if (opts.map) {
            this.setMap(opts.map);
        }
    }
    Marker.prototype.setMap = function (map) {
        if (this._map) {
            this._map._markers.splice(this._map._markers.indexOf(this), 1);
            this._element.parentNode.removeChild(this._element);
        }
        this._map = map || null;
        if (this._map) {
            this._map._markers.push(this);
            this._map._div.appendChild(this._element);
            this._map._draw();
        }
    };
    maps.Marker = Marker;
})();
`;

function sendScript(res, body) {
    res.writeHead(200, { 'Content-Type': 'text/javascript; charset=UTF-8' });
    res.end(body);
}

module.exports = {
    handle(req, res, url) {
        if (url.hostname === 'www.google.com' && url.pathname === '/jsapi') {
            sendScript(res, LOADER);
            return true;
        }
        if (url.hostname === 'maps.googleapis.com' && url.pathname === '/maps/api/js') {
            sendScript(res, MAPS_API);
            return true;
        }
        return false;
    },
};
