// Stands in for the mail server the program sends through (Gmail's SMTP, smtp.gmail.com:465 with
// implicit TLS and password login): an SMTP server on 127.0.0.1:465 that uses the stand-in's
// certificate, accepts any login and writes each message it receives, as received, to
// .run/data/mail/<time>-<n>.eml.
'use strict';

const fs = require('fs');
const path = require('path');
const { SMTPServer } = require('smtp-server');

let counter = 0;

function start(ctx) {
    const mailDir = path.join(ctx.dataDir, 'mail');
    fs.mkdirSync(mailDir, { recursive: true });

    const server = new SMTPServer({
        secure: true,
        key: ctx.key,
        cert: ctx.cert,
        name: 'smtp.gmail.com',
        logger: false,
        authMethods: ['PLAIN', 'LOGIN'],
        onAuth(auth, session, callback) {
            callback(null, { user: auth.username });
        },
        onData(stream, session, callback) {
            const chunks = [];
            stream.on('data', (c) => chunks.push(c));
            stream.on('error', callback);
            stream.on('end', () => {
                counter += 1;
                const name = Date.now() + '-' + counter + '.eml';
                // Written under a temporary name first, so that a reader never sees half a message.
                const file = path.join(mailDir, name);
                fs.writeFile(file + '.part', Buffer.concat(chunks), (err) => {
                    if (err) {
                        callback(err);
                        return;
                    }
                    fs.rename(file + '.part', file, callback);
                });
            });
        },
    });

    return new Promise((resolve, reject) => {
        server.once('error', reject);
        server.listen(465, '127.0.0.1', () => {
            server.removeListener('error', reject);
            server.on('error', (err) => console.log(new Date().toISOString(), 'smtp:', err && err.message));
            resolve();
        });
    });
}

module.exports = { start };
