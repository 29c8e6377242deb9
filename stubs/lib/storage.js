// Stands in for Cloud Storage (the bucket cmcomercial-tienda.appspot.com behind Firebase Storage):
// the JSON API calls the Java client makes on www.googleapis.com to read the bucket, read an
// object's metadata, download an object and upload one, and the download link it gives out as an
// object's mediaLink. Each object is a file under .run/data/storage/<bucket>/objects/<name>, with
// its metadata in .run/data/storage/<bucket>/meta/<name>.json.
'use strict';

const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');

const HOST = 'www.googleapis.com';
const LINK_BASE = 'https://' + HOST;

let root;

function objectFile(bucket, name) {
    return path.join(root, bucket, 'objects', name);
}

function metaFile(bucket, name) {
    return path.join(root, bucket, 'meta', name + '.json');
}

function readMeta(bucket, name) {
    try {
        return JSON.parse(fs.readFileSync(metaFile(bucket, name), 'utf8'));
    } catch (err) {
        if (err.code === 'ENOENT' || err.code === 'ENOTDIR') {
            return null;
        }
        throw err;
    }
}

function readBody(req) {
    return new Promise((resolve, reject) => {
        const chunks = [];
        req.on('data', (c) => chunks.push(c));
        req.on('end', () => {
            const body = Buffer.concat(chunks);
            resolve(req.headers['content-encoding'] === 'gzip' ? zlib.gunzipSync(body) : body);
        });
        req.on('error', reject);
    });
}

function sendJson(res, status, value) {
    res.writeHead(status, { 'Content-Type': 'application/json; charset=UTF-8' });
    res.end(JSON.stringify(value));
}

function notFound(res, bucket, name) {
    sendJson(res, 404, {
        error: {
            code: 404,
            message: 'No such object: ' + bucket + '/' + name,
            errors: [{ domain: 'global', reason: 'notFound', message: 'No such object: ' + bucket + '/' + name }],
        },
    });
}

// Splits a multipart/related body into its parts: [{ headers, body }].
function multipartParts(body, contentType) {
    const boundary = /boundary="?([^";]+)"?/i.exec(contentType)[1];
    const delimiter = Buffer.from('--' + boundary);
    const parts = [];
    let pos = body.indexOf(delimiter);
    while (pos >= 0) {
        const start = pos + delimiter.length;
        if (body.slice(start, start + 2).toString() === '--') {
            break;
        }
        const next = body.indexOf(delimiter, start);
        const part = body.slice(start + 2, next - 2); // drop the CRLF after the delimiter and before the next
        const headerEnd = part.indexOf('\r\n\r\n');
        const headers = {};
        for (const line of part.slice(0, headerEnd).toString('utf8').split('\r\n')) {
            const colon = line.indexOf(':');
            headers[line.slice(0, colon).trim().toLowerCase()] = line.slice(colon + 1).trim();
        }
        parts.push({ headers, body: part.slice(headerEnd + 4) });
        pos = next;
    }
    return parts;
}

function store(bucket, metadata, content) {
    const name = metadata.name;
    const previous = readMeta(bucket, name);
    const now = new Date().toISOString();
    const generation = String(Date.now() * 1000);
    const encoded = encodeURIComponent(name);
    const meta = {
        kind: 'storage#object',
        id: bucket + '/' + name + '/' + generation,
        selfLink: LINK_BASE + '/storage/v1/b/' + bucket + '/o/' + encoded,
        name,
        bucket,
        generation,
        metageneration: '1',
        contentType: metadata.contentType || 'application/octet-stream',
        timeCreated: previous ? previous.timeCreated : now,
        updated: now,
        storageClass: 'STANDARD',
        size: String(content.length),
        md5Hash: crypto.createHash('md5').update(content).digest('base64'),
        mediaLink: LINK_BASE + '/download/storage/v1/b/' + bucket + '/o/' + encoded + '?generation=' + generation + '&alt=media',
        etag: crypto.createHash('md5').update(generation).digest('base64'),
    };
    fs.mkdirSync(path.dirname(objectFile(bucket, name)), { recursive: true });
    fs.mkdirSync(path.dirname(metaFile(bucket, name)), { recursive: true });
    fs.writeFileSync(objectFile(bucket, name), content);
    fs.writeFileSync(metaFile(bucket, name), JSON.stringify(meta, null, 2));
    return meta;
}

module.exports = {
    start(ctx) {
        root = path.join(ctx.dataDir, 'storage');
        fs.mkdirSync(root, { recursive: true });
    },

    async handle(req, res, url) {
        if (url.hostname !== HOST) {
            return false;
        }
        let m = /^\/storage\/v1\/b\/([^/]+)$/.exec(url.pathname);
        if (m && req.method === 'GET') {
            // StorageClient.bucket() first reads the bucket's metadata; every bucket exists here.
            const bucket = decodeURIComponent(m[1]);
            sendJson(res, 200, {
                kind: 'storage#bucket',
                id: bucket,
                selfLink: LINK_BASE + '/storage/v1/b/' + bucket,
                name: bucket,
                metageneration: '1',
                location: 'US',
                storageClass: 'STANDARD',
                etag: 'CAE=',
            });
            return true;
        }
        m = /^\/upload\/storage\/v1\/b\/([^/]+)\/o$/.exec(url.pathname);
        if (m && req.method === 'POST') {
            const bucket = decodeURIComponent(m[1]);
            const body = await readBody(req);
            // google-cloud-storage 1.27 sends every upload as uploadType=multipart (metadata part,
            // then media part), gzip-encoded.
            const [metaPart, mediaPart] = multipartParts(body, req.headers['content-type']);
            const metadata = JSON.parse(metaPart.body.toString('utf8'));
            metadata.contentType = metadata.contentType || mediaPart.headers['content-type'];
            sendJson(res, 200, store(bucket, metadata, mediaPart.body));
            return true;
        }
        m = /^\/(download\/)?storage\/v1\/b\/([^/]+)\/o\/(.+)$/.exec(url.pathname);
        if (m && req.method === 'GET') {
            const bucket = decodeURIComponent(m[2]);
            const name = decodeURIComponent(m[3]);
            const meta = readMeta(bucket, name);
            if (!meta) {
                notFound(res, bucket, name);
            } else if (m[1] || url.searchParams.get('alt') === 'media') {
                const content = fs.readFileSync(objectFile(bucket, name));
                res.writeHead(200, { 'Content-Type': meta.contentType, 'Content-Length': content.length });
                res.end(content);
            } else {
                sendJson(res, 200, meta);
            }
            return true;
        }
        return false;
    },
};
