// Stands in for the Firebase Realtime Database (cmcomercial-tienda.firebaseio.com: its websocket
// protocol and the REST read of /<path>.json) and for Google's OAuth2 token service, which trades
// the service account's signed JWT for an access token. The data lives in memory and starts from
// seed.json's "database" on every start.
'use strict';

const FirebaseServer = require('firebase-server');

const DB_HOST = 'cmcomercial-tienda.firebaseio.com';

let db;

function readBody(req) {
    return new Promise((resolve, reject) => {
        const chunks = [];
        req.on('data', (c) => chunks.push(c));
        req.on('end', () => resolve(Buffer.concat(chunks).toString('utf8')));
        req.on('error', reject);
    });
}

function sendJson(res, status, value, pretty) {
    res.writeHead(status, { 'Content-Type': 'application/json; charset=UTF-8' });
    res.end(JSON.stringify(value, null, pretty ? 2 : 0));
}

module.exports = {
    start(ctx) {
        // firebase-server accepts any JWT as credential: the "access token" below is the
        // service account's own assertion. The auth override the program asks for
        // ({"uid": "customuid"}) comes along with it and is allowed everything.
        db = new FirebaseServer({ server: ctx.httpsServer }, DB_HOST, ctx.seed.database);
        ctx.db = db;
    },

    async handle(req, res, url) {
        const host = url.hostname;
        if (req.method === 'POST' && ((host === 'accounts.google.com' && url.pathname === '/o/oauth2/token')
                || (host === 'oauth2.googleapis.com' && url.pathname === '/token'))) {
            const form = new URLSearchParams(await readBody(req));
            sendJson(res, 200, { access_token: form.get('assertion'), token_type: 'Bearer', expires_in: 3600 });
            return true;
        }
        if (host === DB_HOST && req.method === 'GET' && url.pathname.endsWith('.json')) {
            const dbPath = url.pathname.slice(0, -'.json'.length).split('/')
                .filter((s) => s !== '').map(decodeURIComponent).join('/');
            const ref = dbPath ? db.baseRef.child(dbPath) : db.baseRef;
            sendJson(res, 200, await db.getValue(ref), url.searchParams.get('print') === 'pretty');
            return true;
        }
        return false;
    },
};
