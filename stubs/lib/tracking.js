// Stands in for the parcel-tracking service (api.aftership.com, REST API v4): registering a tracking,
// reading a tracking, reading its last checkpoint and listing the account's couriers, as the
// program's tracking client calls them with its API key. A new tracking has the tag "Pending" and
// no checkpoints; while it has none, its last checkpoint carries only that tag. Each tracking is a
// file .run/data/tracking/<slug>/<number>.json, kept across restarts; adding checkpoints (and a new
// tag) to that file is how a shipment moves on here.
'use strict';

const fs = require('fs');
const path = require('path');

const HOST = 'api.aftership.com';
const COURIERS = [
    { slug: 'estafeta', name: 'Estafeta', web_url: 'https://www.estafeta.com/' },
];

let root;

function trackingFile(slug, number) {
    return path.join(root, encodeURIComponent(slug), encodeURIComponent(number) + '.json');
}

function readTracking(slug, number) {
    try {
        return JSON.parse(fs.readFileSync(trackingFile(slug, number), 'utf8'));
    } catch (err) {
        if (err.code === 'ENOENT') {
            return null;
        }
        throw err;
    }
}

function readBody(req) {
    return new Promise((resolve, reject) => {
        const chunks = [];
        req.on('data', (c) => chunks.push(c));
        req.on('end', () => resolve(Buffer.concat(chunks).toString('utf8')));
        req.on('error', reject);
    });
}

// ISO 8601 with its offset and without milliseconds, as the service writes its times.
function now() {
    return new Date().toISOString().replace(/\.\d{3}Z$/, '+00:00');
}

function send(res, status, meta, data) {
    res.writeHead(status, { 'Content-Type': 'application/json; charset=UTF-8' });
    res.end(JSON.stringify({ meta: Object.assign({ code: status }, meta), data: data || {} }));
}

function notFound(res) {
    send(res, 404, { code: 4004, message: 'Tracking does not exist.', type: 'NotFound' });
}

module.exports = {
    start(ctx) {
        root = path.join(ctx.dataDir, 'tracking');
        fs.mkdirSync(root, { recursive: true });
    },

    async handle(req, res, url) {
        if (url.hostname !== HOST) {
            return false;
        }
        if (!req.headers['aftership-api-key']) {
            send(res, 401, { code: 401, message: 'Invalid API key.', type: 'Unauthorized' });
            return true;
        }
        const p = url.pathname;
        let m;
        if (p === '/v4/trackings' && req.method === 'POST') {
            const { slug, tracking_number: number } = JSON.parse(await readBody(req)).tracking;
            if (readTracking(slug, number)) {
                send(res, 400, { code: 4003, message: 'Tracking already exists.', type: 'BadRequest' },
                    { tracking: { slug, tracking_number: number } });
                return true;
            }
            const time = now();
            const tracking = { slug, tracking_number: number, tag: 'Pending', created_at: time, updated_at: time, checkpoints: [] };
            fs.mkdirSync(path.dirname(trackingFile(slug, number)), { recursive: true });
            fs.writeFileSync(trackingFile(slug, number), JSON.stringify(tracking, null, 2));
            send(res, 201, {}, { tracking });
        } else if ((m = /^\/v4\/trackings\/([^/]+)\/([^/]+)$/.exec(p)) && req.method === 'GET') {
            const tracking = readTracking(decodeURIComponent(m[1]), decodeURIComponent(m[2]));
            if (!tracking) {
                notFound(res);
                return true;
            }
            send(res, 200, {}, { tracking });
        } else if ((m = /^\/v4\/last_checkpoint\/([^/]+)\/([^/]+)$/.exec(p)) && req.method === 'GET') {
            const tracking = readTracking(decodeURIComponent(m[1]), decodeURIComponent(m[2]));
            if (!tracking) {
                notFound(res);
                return true;
            }
            const checkpoints = tracking.checkpoints || [];
            send(res, 200, {}, {
                slug: tracking.slug,
                tracking_number: tracking.tracking_number,
                tag: tracking.tag,
                checkpoint: checkpoints.length ? checkpoints[checkpoints.length - 1] : { slug: tracking.slug, tag: tracking.tag },
            });
        } else if (p === '/v4/couriers' && req.method === 'GET') {
            send(res, 200, {}, { total: COURIERS.length, couriers: COURIERS });
        } else {
            send(res, 404, { code: 404, message: 'The URI requested is invalid or the resource requested does not exist.', type: 'NotFound' });
        }
        return true;
    },
};
