// Local stand-in for the outside services the program talks to: one HTTPS server on
// 127.0.0.1:443 (and the same handlers over plain HTTP on 127.0.0.1:80) that answers, under
// their production host names, for the Firebase database, storage and sign-in, Google's token
// service, parcel tracking and maps. Each service lives in a module of lib/: a module exports
// start(ctx), called once when the server listens, and/or handle(req, res, url), which returns
// (or resolves to) true when it answered the request. url is a URL built from the Host header.
'use strict';

const fs = require('fs');
const http = require('http');
const https = require('https');
const path = require('path');

const runDir = path.join(__dirname, '.run');
const dataDir = path.join(runDir, 'data');
const key = fs.readFileSync(path.join(runDir, 'key.pem'));
const cert = fs.readFileSync(path.join(runDir, 'cert.pem'));
const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));

const libDir = path.join(__dirname, 'lib');

function log(...args) {
    console.log(new Date().toISOString(), ...args);
}

// database.js goes first: it creates ctx.db, which the other modules may use in start(). A module
// that fails to load or start is logged and left out, so that the other services keep answering.
const modules = [];
for (const name of fs.readdirSync(libDir).filter((f) => f.endsWith('.js'))
    .sort((a, b) => (a === 'database.js' ? -1 : b === 'database.js' ? 1 : a.localeCompare(b)))) {
    try {
        modules.push({ name, mod: require(path.join(libDir, name)) });
    } catch (err) {
        log('cannot load', name + ':', err && err.stack || err);
    }
}

let markReady;
const ready = new Promise((resolve) => { markReady = resolve; });

async function dispatch(req, res, scheme) {
    await ready;
    const url = new URL(req.url, scheme + '://' + (req.headers.host || '127.0.0.1'));
    try {
        for (const { mod } of modules) {
            if (mod.handle && await mod.handle(req, res, url)) {
                return;
            }
        }
        log('404', req.method, url.href);
        res.writeHead(404, { 'Content-Type': 'text/plain' });
        res.end('Not found\n');
    } catch (err) {
        log('500', req.method, url.href, err && err.stack || err);
        if (!res.headersSent) {
            res.writeHead(500, { 'Content-Type': 'text/plain' });
        }
        res.end();
    }
}

const httpsServer = https.createServer({ key, cert }, (req, res) => dispatch(req, res, 'https'));
const httpServer = http.createServer((req, res) => dispatch(req, res, 'http'));

function listen(server, port) {
    return new Promise((resolve, reject) => {
        server.once('error', reject);
        server.listen(port, '127.0.0.1', () => {
            server.removeListener('error', reject);
            resolve();
        });
    });
}

async function main() {
    await listen(httpsServer, 443);
    await listen(httpServer, 80);
    const ctx = { key, cert, runDir, dataDir, seed, httpsServer, db: null };
    for (const entry of modules.slice()) {
        if (entry.mod.start) {
            try {
                await entry.mod.start(ctx);
                log('started', entry.name);
            } catch (err) {
                log('cannot start', entry.name + ':', err && err.stack || err);
                modules.splice(modules.indexOf(entry), 1);
            }
        }
    }
    markReady();
    log('stand-in listening on 127.0.0.1:443 and :80');
}

main().catch((err) => {
    log('cannot start:', err && err.stack || err);
    process.exit(1);
});

process.on('SIGTERM', () => process.exit(0));
// One failing request must not take down the stand-in the whole run depends on.
process.on('uncaughtException', (err) => log('uncaught:', err && err.stack || err));
process.on('unhandledRejection', (err) => log('unhandled rejection:', err && err.stack || err));
