// Stands in for Firebase Authentication: the identity toolkit (www.googleapis.com/identitytoolkit/v3/
// relyingparty/...) and the secure-token service (securetoken.googleapis.com/v1/token) as the sign-in
// page's Firebase JS SDK 8.10.1 and firebase-admin's user management call them, and serves that SDK's
// files at www.gstatic.com/firebasejs/8.10.1/. The accounts live in memory and start from seed.json's
// "accounts" on every start; requested verification e-mails are appended to
// .run/data/verification-emails.jsonl.
'use strict';

const crypto = require('crypto');
const fs = require('fs');
const path = require('path');

const SDK_PATH = '/firebasejs/8.10.1/';
const SDK_DIR = path.join(__dirname, '..', 'node_modules', 'firebase');
const TOOLKIT_PATH = '/identitytoolkit/v3/relyingparty/';
const TOKEN_LIFE = 3600;

let key;
let emailsFile;
const accounts = new Map(); // localId -> account

function now() {
    return Date.now();
}

function readBody(req) {
    return new Promise((resolve, reject) => {
        const chunks = [];
        req.on('data', (c) => chunks.push(c));
        req.on('end', () => resolve(Buffer.concat(chunks).toString('utf8')));
        req.on('error', reject);
    });
}

// The page is a local file, so its requests are cross-origin: every answer allows any origin.
function cors(req) {
    return {
        'Access-Control-Allow-Origin': '*',
        'Access-Control-Allow-Methods': 'GET, POST, OPTIONS',
        'Access-Control-Allow-Headers': req.headers['access-control-request-headers'] || 'Content-Type',
        'Access-Control-Max-Age': '3600',
    };
}

function sendJson(req, res, status, value) {
    res.writeHead(status, Object.assign({ 'Content-Type': 'application/json; charset=UTF-8' }, cors(req)));
    res.end(JSON.stringify(value));
}

// The error shape of Google's APIs; both SDKs read the code from error.message.
function sendError(req, res, code) {
    sendJson(req, res, 400, {
        error: { code: 400, message: code, errors: [{ message: code, domain: 'global', reason: 'invalid' }] },
    });
}

function base64url(value) {
    return Buffer.from(value).toString('base64').replace(/=+$/, '').replace(/\+/g, '-').replace(/\//g, '_');
}

function newLocalId() {
    const chars = 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789';
    let id = '';
    for (const b of crypto.randomBytes(28)) {
        id += chars[b % chars.length];
    }
    return id;
}

function validEmail(email) {
    return typeof email === 'string' && /^[^\s@]+@[^\s@]+$/.test(email);
}

function findByEmail(email) {
    const wanted = String(email).toLowerCase();
    for (const account of accounts.values()) {
        if (account.email.toLowerCase() === wanted) {
            return account;
        }
    }
    return null;
}

// An ID token as Firebase issues it: a JWT signed with the stand-in's key (RS256).
function idToken(account) {
    const iat = Math.floor(now() / 1000);
    const claims = {
        iss: 'https://securetoken.google.com/stand-in',
        aud: 'stand-in',
        auth_time: iat,
        user_id: account.localId,
        sub: account.localId,
        iat,
        exp: iat + TOKEN_LIFE,
        email: account.email,
        email_verified: account.emailVerified,
        firebase: { identities: { email: [account.email] }, sign_in_provider: 'password' },
    };
    if (account.displayName) {
        claims.name = account.displayName;
    }
    const unsigned = base64url(JSON.stringify({ alg: 'RS256', typ: 'JWT' })) + '.' + base64url(JSON.stringify(claims));
    return unsigned + '.' + base64url(crypto.sign('sha256', Buffer.from(unsigned), key));
}

// The refresh token names its account, so it outlives the session that got it.
function refreshToken(account) {
    return account.localId + '.' + crypto.randomBytes(16).toString('hex');
}

function tokens(account) {
    return { idToken: idToken(account), refreshToken: refreshToken(account), expiresIn: String(TOKEN_LIFE) };
}

function accountOfIdToken(token) {
    try {
        const claims = JSON.parse(Buffer.from(String(token).split('.')[1], 'base64').toString('utf8'));
        return accounts.get(claims.sub) || null;
    } catch (err) {
        return null;
    }
}

// The account as getAccountInfo lists it (the shape both SDKs parse).
function accountInfo(account) {
    const info = {
        localId: account.localId,
        email: account.email,
        emailVerified: account.emailVerified,
        passwordHash: 'UkVEQUNURUQ=',
        passwordUpdatedAt: account.createdAt,
        providerUserInfo: [{
            providerId: 'password', federatedId: account.email, email: account.email, rawId: account.email,
        }],
        validSince: String(Math.floor(account.createdAt / 1000)),
        createdAt: String(account.createdAt),
        lastLoginAt: String(account.lastLoginAt),
    };
    if (account.displayName) {
        info.displayName = account.displayName;
        info.providerUserInfo[0].displayName = account.displayName;
    }
    return info;
}

const toolkit = {
    verifyPassword(req, res, body) {
        if (!validEmail(body.email)) {
            return sendError(req, res, 'INVALID_EMAIL');
        }
        if (!body.password) {
            return sendError(req, res, 'MISSING_PASSWORD');
        }
        const account = findByEmail(body.email);
        if (!account) {
            return sendError(req, res, 'EMAIL_NOT_FOUND');
        }
        if (account.password !== body.password) {
            return sendError(req, res, 'INVALID_PASSWORD');
        }
        account.lastLoginAt = now();
        sendJson(req, res, 200, Object.assign({
            kind: 'identitytoolkit#VerifyPasswordResponse',
            localId: account.localId,
            email: account.email,
            displayName: account.displayName || '',
            registered: true,
        }, tokens(account)));
    },

    signupNewUser(req, res, body) {
        if (!validEmail(body.email)) {
            return sendError(req, res, 'INVALID_EMAIL');
        }
        if (!body.password) {
            return sendError(req, res, 'MISSING_PASSWORD');
        }
        if (body.password.length < 6) {
            return sendError(req, res, 'WEAK_PASSWORD : Password should be at least 6 characters');
        }
        if (findByEmail(body.email)) {
            return sendError(req, res, 'EMAIL_EXISTS');
        }
        const account = {
            localId: newLocalId(),
            email: body.email,
            password: body.password,
            displayName: null,
            emailVerified: false,
            createdAt: now(),
            lastLoginAt: now(),
        };
        accounts.set(account.localId, account);
        sendJson(req, res, 200, Object.assign({
            kind: 'identitytoolkit#SignupNewUserResponse',
            localId: account.localId,
            email: account.email,
        }, tokens(account)));
    },

    // The page asks with its ID token; firebase-admin asks by localId.
    getAccountInfo(req, res, body) {
        let found;
        if (body.idToken) {
            const account = accountOfIdToken(body.idToken);
            if (!account) {
                return sendError(req, res, 'INVALID_ID_TOKEN');
            }
            found = [account];
        } else {
            found = [].concat(body.localId || []).map((id) => accounts.get(id));
        }
        found = found.filter((a) => a);
        const answer = { kind: 'identitytoolkit#GetAccountInfoResponse' };
        if (found.length) {
            answer.users = found.map(accountInfo);
        }
        sendJson(req, res, 200, answer);
    },

    // The page changes its own display name (idToken); firebase-admin changes anyone's (localId).
    setAccountInfo(req, res, body) {
        const account = body.idToken ? accountOfIdToken(body.idToken) : accounts.get(body.localId);
        if (!account) {
            return sendError(req, res, body.idToken ? 'INVALID_ID_TOKEN' : 'USER_NOT_FOUND');
        }
        if (body.displayName !== undefined) {
            account.displayName = body.displayName;
        }
        if ([].concat(body.deleteAttribute || []).includes('DISPLAY_NAME')) {
            account.displayName = null;
        }
        const info = accountInfo(account);
        const answer = {
            kind: 'identitytoolkit#SetAccountInfoResponse',
            localId: info.localId,
            email: info.email,
            displayName: info.displayName,
            providerUserInfo: info.providerUserInfo,
            passwordHash: info.passwordHash,
            emailVerified: info.emailVerified,
        };
        sendJson(req, res, 200, body.returnSecureToken ? Object.assign(answer, tokens(account)) : answer);
    },

    // Only the verification e-mail (VERIFY_EMAIL) is asked for; it is recorded, not sent.
    getOobConfirmationCode(req, res, body) {
        const account = accountOfIdToken(body.idToken);
        if (!account) {
            return sendError(req, res, 'INVALID_ID_TOKEN');
        }
        fs.appendFileSync(emailsFile, JSON.stringify({
            requestType: body.requestType, email: account.email, localId: account.localId, time: new Date().toISOString(),
        }) + '\n');
        sendJson(req, res, 200, { kind: 'identitytoolkit#GetOobConfirmationCodeResponse', email: account.email });
    },
};

function refresh(req, res, form) {
    const token = form.get('refresh_token') || '';
    const account = form.get('grant_type') === 'refresh_token' && accounts.get(token.split('.')[0]);
    if (!account) {
        return sendError(req, res, 'INVALID_REFRESH_TOKEN');
    }
    const fresh = tokens(account);
    sendJson(req, res, 200, {
        access_token: fresh.idToken,
        expires_in: fresh.expiresIn,
        token_type: 'Bearer',
        refresh_token: token,
        id_token: fresh.idToken,
        user_id: account.localId,
        project_id: 'stand-in',
    });
}

module.exports = {
    start(ctx) {
        key = ctx.key;
        fs.mkdirSync(ctx.dataDir, { recursive: true });
        emailsFile = path.join(ctx.dataDir, 'verification-emails.jsonl');
        accounts.clear();
        for (const a of ctx.seed.accounts || []) {
            accounts.set(a.localId, {
                localId: a.localId,
                email: a.email,
                password: a.password,
                displayName: a.displayName || null,
                emailVerified: true,
                createdAt: now(),
                lastLoginAt: now(),
            });
        }
    },

    async handle(req, res, url) {
        const host = url.hostname;
        const toolkitCall = host === 'www.googleapis.com' && url.pathname.startsWith(TOOLKIT_PATH);
        const tokenCall = host === 'securetoken.googleapis.com' && url.pathname === '/v1/token';
        if (toolkitCall || tokenCall) {
            if (req.method === 'OPTIONS') {
                res.writeHead(204, cors(req));
                res.end();
                return true;
            }
            const text = await readBody(req);
            if (tokenCall) {
                refresh(req, res, new URLSearchParams(text));
                return true;
            }
            const method = toolkit[url.pathname.slice(TOOLKIT_PATH.length)];
            if (!method || req.method !== 'POST') {
                return false;
            }
            method(req, res, text ? JSON.parse(text) : {});
            return true;
        }
        if (host === 'www.gstatic.com' && req.method === 'GET' && url.pathname.startsWith(SDK_PATH)) {
            const file = path.join(SDK_DIR, path.basename(url.pathname));
            if (!fs.existsSync(file)) {
                return false;
            }
            const type = file.endsWith('.js') ? 'application/javascript' : 'application/json';
            res.writeHead(200, Object.assign({ 'Content-Type': type + '; charset=UTF-8' }, cors(req)));
            fs.createReadStream(file).pipe(res);
            return true;
        }
        return false;
    },
};
