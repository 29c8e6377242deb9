// Stands in for the shop's own server, which watches the database and writes two sets of records
// that the program reads but never writes:
// - the inventory history: history/inventory/<article>/<warehouse>/<entry> = {anterior, cantidad,
//   timestamp}, one entry each time article-inventory/<article>/<warehouse>/cantidad changes;
// - the monthly sales totals: users/<uid>/sales/<year>/<month>/total per seller (the sale's user)
//   and salesGlobal/<year>/<month>/total for all sellers, the amount of the sales not cancelled by
//   the month of their timeStamp (month 1 to 12, local time, as the program's dates).
// It computes them from what the program wrote, on this machine's database (database.js).
'use strict';

/**
 * The stock of each article's warehouses, from the snapshot of article-inventory.
 */
function stockOf(snap) {
    const stock = new Map();
    snap.forEach((article) => {
        const warehouses = new Map();
        article.forEach((warehouse) => {
            const cantidad = warehouse.child('cantidad').val();
            if (typeof cantidad === 'number') {
                warehouses.set(warehouse.key, cantidad);
            }
        });
        stock.set(article.key, warehouses);
    });
    return stock;
}

function followInventory(baseRef) {
    let before = null;
    baseRef.child('article-inventory').on('value', (snap) => {
        const now = stockOf(snap);
        if (before !== null) {
            for (const [article, warehouses] of now) {
                for (const [warehouse, cantidad] of warehouses) {
                    const anterior = (before.get(article) || new Map()).get(warehouse);
                    if (anterior !== cantidad) {
                        baseRef.child('history/inventory').child(article).child(warehouse)
                            .push({ anterior: anterior === undefined ? 0 : anterior, cantidad, timestamp: Date.now() });
                    }
                }
            }
        }
        before = now;
    });
}

function number(value) {
    return typeof value === 'number' ? value : Number(value) || 0;
}

/**
 * The amount of a sale as the program counts what was sold: its assembly, else its total written by
 * hand, else its lines, less what came back; 0 when it is cancelled.
 */
function amount(sale) {
    const changes = Object.values(sale.statusChanges || {});
    if (changes.some((change) => change && change.status === 'cancelada' && !change.cancelado)) {
        return 0;
    }
    let total;
    if (sale.armado) {
        total = number(sale.armado.importeTotal);
    } else if (number(sale.totalManual) > 0) {
        total = number(sale.totalManual);
    } else {
        total = number(sale.importeTotal);
    }
    return total - (sale.ingreso ? number(sale.ingreso.precioTotal) : 0);
}

function add(totals, date, value) {
    const year = String(date.getFullYear());
    const month = String(date.getMonth() + 1);
    totals[year] = totals[year] || {};
    totals[year][month] = { total: ((totals[year][month] || {}).total || 0) + value };
}

function followSales(baseRef) {
    const sellers = new Set();
    baseRef.child('sales').on('value', (snap) => {
        const global = {};
        const bySeller = {};
        snap.forEach((child) => {
            const sale = child.val();
            if (!sale || typeof sale.timeStamp !== 'number') {
                return;
            }
            const date = new Date(sale.timeStamp);
            const value = amount(sale);
            add(global, date, value);
            if (sale.user && sale.user.id) {
                bySeller[sale.user.id] = bySeller[sale.user.id] || {};
                add(bySeller[sale.user.id], date, value);
            }
        });
        baseRef.child('salesGlobal').set(global);
        // Only the sellers that have a user record; one whose sales all left keeps no totals.
        baseRef.child('users').once('value', (users) => {
            for (const uid of Object.keys(bySeller)) {
                if (users.hasChild(uid)) {
                    sellers.add(uid);
                }
            }
            for (const uid of sellers) {
                baseRef.child('users').child(uid).child('sales').set(bySeller[uid] || null);
            }
        });
    });
}

module.exports = {
    start(ctx) {
        followInventory(ctx.db.baseRef);
        followSales(ctx.db.baseRef);
    },
};
