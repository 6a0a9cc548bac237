// Replacement for the app's backend, which cannot be had here: an in-memory REST API (express) and
// socket.io 2.x namespaces (the protocol of io.socket:socket.io-client 1.0.x) on localhost, written
// from the app's Api*Repository classes, entities and websocket namespaces. Nothing is persisted.
const express = require('express');
const http = require('http');
const path = require('path');
const zlib = require('zlib');
const crypto = require('crypto');
const multer = require('multer');

const PORT = process.env.PORT || 3210;
const APP_VERSION = process.env.APP_VERSION || '4.5.2';
const UPDATE_METERS = 200;
const PAGE_SIZE = 10;

const app = express();
const server = http.createServer(app);
const io = require('socket.io')(server);
const upload = multer({ storage: multer.memoryStorage() }).any();

// Uploaded images and generated KML/PNG files, served under /resources/<name>
const files = {};
const store = {
    seq: 0, billingPaid: false, users: [], tokens: {}, groups: [], travels: [], follows: [], links: [],
    beacons: [], ects: [], messages: [], alerts: [], pushes: [], kpis: [], phoneCodes: {}, resets: [],
    intents: [], qrs: [], feedbacks: [],
};

// Catalogue: brand -> model -> [first year, last year]; names carry no spaces because the app puts
// them into the query string unencoded
const BIKES = {
    'Honda': { 'CBR600RR': [2007, 2024], 'Africa-Twin': [2016, 2024], 'CB500F': [2013, 2024] },
    'Yamaha': { 'MT-07': [2014, 2024], 'Tracer-9': [2021, 2024], 'R1': [2015, 2024] },
    'BMW': { 'R1250GS': [2019, 2024], 'S1000RR': [2009, 2024], 'F900R': [2020, 2024] },
    'Ducati': { 'Monster': [2014, 2024], 'Panigale-V4': [2018, 2024], 'Multistrada-V4': [2021, 2024] },
    'Kawasaki': { 'Z900': [2017, 2024], 'Ninja-650': [2017, 2024], 'Versys-650': [2015, 2024] },
    'Harley-Davidson': { 'Sportster-S': [2021, 2024], 'Fat-Boy': [2018, 2024] },
};
// storeId -> [type_purchase, name, price EUR, months, days]
const PRODUCTS = {
    20: ['silver', 'Silver 1 year', 14.99, 12, 365], 21: ['silver', 'Silver 1 year + QR', 18.98, 12, 365],
    22: ['silver', 'Silver 1 week', 4.99, 0, 7], 23: ['silver', 'Silver 1 week + QR', 8.98, 0, 7],
    24: ['gold', 'Gold 1 year', 59.99, 12, 365], 25: ['gold', 'Gold 1 year + QR', 63.98, 12, 365],
    0: ['insurance', 'Insurance 12 months', 98.99, 12, 365], 1: ['insurance', 'Insurance 6 months', 85.99, 6, 182],
};
// /bikes/technical parameter -> User.UserBike key
const CHEST = {
    drivingLicenceType: 'driver_licence_type', lastTechnicalRevision: 'last_technical_revision_date',
    assuranceBrand: 'assurance_brand', assuranceExpiresDate: 'assurance_expires_date',
    driverLicenceDate: 'driver_licence_date', lastRetenOilChange: 'last_reten_oil_change',
    lastBateryChange: 'last_batery_change', lastBrandUsed: 'last_brand_used', last_tires_brand: 'last_tires_brand',
};
const CHEST_INT = {
    km: 'km', lastOilChange: 'last_oil_change', lastTiresChange: 'last_tires_change',
    lastAirFilterChange: 'last_air_filter_change', nextBrakesChange: 'next_brakes_change',
    nextPlugsChange: 'next_plugs_change', nextAntiFreezeChange: 'next_anti_freeze_change',
    lastTransmissionOilChange: 'last_transmission_oil_change', nextKitChange: 'next_kit_change',
};
const PROFILE = ['name', 'healthinfo1', 'healthinfo2', 'sex_gender', 'date_of_birth', 'nif', 'country', 'province', 'city', 'postal_code', 'address'];
const ALERTS = ['accident_manual', 'break', 'petrol', 'lost', 'prick'];
const STYLES = { 1: 'markerStart', 3: 'markerEnd', 2: 'markerParada', 4: 'markerGasolinera' };

// ---- helpers
const nextId = () => ++store.seq;
const newHash = () => crypto.randomBytes(6).toString('hex');
const sha = s => crypto.createHash('sha256').update(String(s)).digest('hex');
const ok = (res, data) => res.json({ state: 1, msg: 'ok', data: data === undefined ? null : data });
// Answers nothing usable (undefined), so `const g = groupOf(...); if (!g) return` stops after a failure
const fail = (res, status, msg) => void res.status(status).json({ state: status, msg });
const iso = d => new Date(d).toISOString().slice(0, 19);
// Beacon and purchase dates are read with "yyyy-MM-dd'T'HH:mm:ssz"
const isoZone = d => iso(d) + '+0000';
const secs = d => Math.floor(new Date(d).getTime() / 1000);
const num = v => (v === undefined || v === null || v === '' || isNaN(Number(v)) ? null : Number(v));
const bool = v => v === true || v === 'true' || v === '1' || v === 1;
// Lists arrive as JSON arrays, or as JSON text in multipart bodies
const list = v => (typeof v === 'string' ? JSON.parse(v) : v || []);
const esc = s => String(s == null ? '' : s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');
const host = req => `${req.protocol}://${req.get('host')}`;
const saveFile = (file, prefix) => {
    const name = `${prefix}_${newHash()}${path.extname(file.originalname || '') || '.jpg'}`;
    files[name] = { type: file.mimetype || 'image/jpeg', data: file.buffer };
    return name;
};
const distance = (a, b) => {
    const r = x => (x * Math.PI) / 180;
    const h = Math.sin(r(b.latitude - a.latitude) / 2) ** 2 +
        Math.cos(r(a.latitude)) * Math.cos(r(b.latitude)) * Math.sin(r(b.longitude - a.longitude) / 2) ** 2;
    return 2 * 6371000 * Math.asin(Math.sqrt(h));
};

// ---- entities as the app's Gson/fromJson read them
const userById = id => store.users.find(u => u.id === Number(id));
const userOf = req => userById(store.tokens[req.get('Authentication')]);
const auth = (req, res, next) => ((req.user = userOf(req)) ? next() : fail(res, 401, 'Invalid token'));
const activeBeacon = u => store.beacons.find(b => b.userId === u.id && b.enabled && b.end > Date.now());
const beaconJson = b => b && { id: b.id, unique_url: b.unique_url, date_creation: isoZone(b.start), date_end: isoZone(b.end), enabled: b.enabled, minuts: b.minutes };
const isPremium = u => u.purchases.some(p => (p.type_purchase === 'silver' || p.type_purchase === 'gold') && new Date(p.date_end.replace('+0000', 'Z')) > Date.now());
const bikeName = u => (u.userbikes[0] ? [u.userbikes[0].brand, u.userbikes[0].model, u.userbikes[0].year].filter(Boolean).join(' ') : null);
const memberJson = (g, u) => ({
    id: u.id, name: u.name, photo: u.photo || null, latitude: u.position.latitude, longitude: u.position.longitude,
    admin: g.admins.includes(u.id), phone_number: u.phone_number ? String(u.phone_number) : null,
    phone_country_code: u.phone_country_code || null, motorbike: bikeName(u),
});
const groupJson = (g, viewer) => g && {
    id: g.id, name: g.name, imageName: g.image, members_amount: g.members.length,
    chat_members: g.members.map(userById).filter(Boolean).map(u => memberJson(g, u)),
    created: iso(g.created).slice(0, 10), isActive: !!viewer && viewer.activeGroup === g.id,
};
const userJson = u => {
    const { password, pushId, platform, location, position, activeGroup, ...pub } = u;
    return { ...pub, beacon: beaconJson(activeBeacon(u)) || null, group_active: groupJson(store.groups.find(g => g.id === activeGroup), u) || null };
};
const formatDuration = s => `${Math.floor(s / 3600)}h ${Math.floor((s % 3600) / 60)}min ${s % 60}sec`;
const routeJson = (t, viewer) => {
    const json = {
        id: t.id, duration: formatDuration(t.duration_int), duration_int: t.duration_int, name: t.name,
        distance: t.distance, active: !t.planned && !t.closed, deleted: false, createdAt: iso(t.created),
        updatedAt: iso(t.updated), group: groupJson(store.groups.find(g => g.id === t.groupId), viewer) || null,
        average_speed: t.average_speed, preview: t.preview, date: secs(t.created), comment: t.comment,
        public: t.public, type_tour: String(t.type_tour),
    };
    // The presence of "route" alone marks a planned route in Route.fromJson
    if (t.planned) json.route = t.kml;
    return json;
};
const follows = (u, t) => store.follows.some(f => f.userId === u.id && f.travelId === t.id);
const canSee = (u, t) => t.userId === u.id || t.public || follows(u, t);
const travelOf = (req, res, planned) => {
    const t = store.travels.find(x => x.id === Number(req.params.id) && (planned === undefined || x.planned === planned));
    if (!t || t.userId !== req.user.id) fail(res, 404, 'Travel not found');
    else return t;
};
const groupOf = (req, res, admin) => {
    const g = store.groups.find(x => x.id === Number(req.params.id));
    if (!g) return fail(res, 404, 'Group not found');
    if (!g.members.includes(req.user.id)) return fail(res, 403, 'Not a member');
    if (admin && !g.admins.includes(req.user.id)) return fail(res, 403, 'Not an admin');
    return g;
};
// Pushes are recorded, not sent: Notification.fromJson reads title, body, date, type and attr (JSON text)
const notifyGroup = (g, from, type, latitude, longitude) => g.members.filter(id => id !== from.id).map(userById).forEach(u => {
    store.pushes.push({
        userId: u.id, pushId: u.pushId || null, title: from.name, body: type, date: iso(Date.now()).replace('T', ' '), type: 'group_message',
        attr: JSON.stringify({ type, id: from.id, name: from.name, phone: from.phone, latitude: Number(latitude), longitude: Number(longitude) }),
    });
});
const leaveGroup = (g, id) => {
    g.members = g.members.filter(m => m !== id);
    g.admins = g.admins.filter(m => m !== id);
    if (!g.admins.length && g.members.length) g.admins.push(g.members[0]);
    if (!g.members.length) store.groups = store.groups.filter(x => x !== g);
    const u = userById(id);
    if (u && u.activeGroup === g.id) u.activeGroup = null;
};

// KML read back by com.drareza.util.KmlParser: every Placemark holds name, description, styleUrl
// in that order, separated by one-character text nodes, and one "lng,lat,0" tuple per line
const kml = (name, line, marks) => {
    const placemark = (title, style, geometry) => `<Placemark>\n<name>${esc(title)}</name>\n<description></description>\n<styleUrl>#${style}</styleUrl>\n${geometry}\n</Placemark>`;
    const tuple = p => `${p.longitude},${p.latitude},0`;
    return '<?xml version="1.0" encoding="UTF-8"?>\n<kml xmlns="http://www.opengis.net/kml/2.2"><Document>\n' +
        `<name>${esc(name)}</name>\n` +
        ['markerStart', 'markerEnd', 'markerParada', 'markerGasolinera', 'markerWaypts', 'lineRoute'].map(s => `<Style id="${s}"/>`).join('\n') + '\n' +
        placemark(name || 'Route', 'lineRoute', `<LineString><coordinates>\n${line.map(tuple).join('\n')}\n</coordinates></LineString>`) + '\n' +
        marks.map(m => placemark(m.title, m.style, `<Point><coordinates>${tuple(m)}</coordinates></Point>`)).join('\n') +
        '\n</Document></kml>\n';
};

// Route preview: grayscale PNG with the track drawn in black
const crc32 = buf => {
    let crc = ~0;
    for (const byte of buf) {
        let c = (crc ^ byte) & 0xff;
        for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
        crc = (crc >>> 8) ^ c;
    }
    return ~crc >>> 0;
};
const previewPng = points => {
    const W = 240, H = 160, M = 10, rows = Buffer.alloc((W + 1) * H, 255);
    for (let y = 0; y < H; y++) rows[y * (W + 1)] = 0;
    const lat = points.map(p => p.latitude), lng = points.map(p => p.longitude);
    const [a, b, c, d] = [Math.min(...lng), Math.max(...lng), Math.min(...lat), Math.max(...lat)];
    const xy = p => [M + ((p.longitude - a) / (b - a || 1)) * (W - 2 * M), H - M - ((p.latitude - c) / (d - c || 1)) * (H - 2 * M)];
    for (let i = 1; i < points.length; i++) {
        const [x0, y0] = xy(points[i - 1]), [x1, y1] = xy(points[i]);
        for (let s = 0, n = Math.ceil(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0))) + 1; s <= n; s++) {
            rows[Math.round(y0 + ((y1 - y0) * s) / n) * (W + 1) + 1 + Math.round(x0 + ((x1 - x0) * s) / n)] = 0;
        }
    }
    const chunk = (type, data) => {
        const body = Buffer.concat([Buffer.from(type), data]), out = Buffer.alloc(body.length + 8);
        out.writeUInt32BE(data.length, 0);
        body.copy(out, 4);
        out.writeUInt32BE(crc32(body), body.length + 4);
        return out;
    };
    const ihdr = Buffer.from([0, 0, 0, W, 0, 0, 0, H, 8, 0, 0, 0, 0]);
    return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr), chunk('IDAT', zlib.deflateSync(rows)), chunk('IEND', Buffer.alloc(0))]);
};

// ---- REST: every path answers with and without the locale segment
const api = express.Router();
app.use(express.json({ limit: '20mb' }));
app.use(express.urlencoded({ extended: false }));
app.use(['/api/:cc([a-z]{2})', '/api'], api);

// Users and session
api.post('/users/register', (req, res) => {
    const { email, password } = req.body;
    if (!email || !password) return fail(res, 400, 'Email and password are required');
    if (store.users.some(u => u.email === email.toLowerCase())) return fail(res, 409, 'Email already registered');
    const id = nextId();
    const u = {
        id, email: email.toLowerCase(), password: sha(password), name: '', phone: '', sex_gender: null, date_of_birth: null,
        nif: null, country: null, province: null, city: null, postal_code: null, address: null, photo: '',
        healthinfo1: '', healthinfo2: '', phone_number: 0, phone_country_code: 0, have_phone_requests: false,
        phone_validated: false, userbikes: [], contacts: [], stripe_customer_id: `cus_${newHash()}`,
        image_archives: [], purchases: [], qrs: [], gas_station_code: { identifier: `WL${String(id).padStart(8, '0')}` },
        pushId: null, platform: null, location: null, position: { latitude: 0, longitude: 0 }, activeGroup: null,
    };
    store.users.push(u);
    ok(res, userJson(u));
});
api.post('/users/login', (req, res) => {
    const u = store.users.find(x => x.email === String(req.body.email || '').toLowerCase() && x.password === sha(req.body.password));
    if (!u) return fail(res, 401, 'Wrong email or password');
    const token = crypto.randomBytes(16).toString('hex');
    store.tokens[token] = u.id;
    ok(res, { token });
});
api.post('/users/logout', (req, res) => {
    delete store.tokens[req.get('Authentication')];
    ok(res, true);
});
api.post('/users/password/reset', (req, res) => {
    const u = store.users.find(x => x.email === String(req.body.email || '').toLowerCase());
    if (!u) return fail(res, 404, 'Unknown email');
    store.resets.push({ userId: u.id, code: newHash(), date: iso(Date.now()) });
    ok(res, true);
});
api.get('/users/me', auth, (req, res) => ok(res, userJson(req.user)));
api.post('/users/profile', auth, upload, (req, res) => {
    const u = req.user, b = req.body;
    PROFILE.forEach(k => {
        if (b[k] !== undefined) u[k] = b[k] === '' && !['name', 'healthinfo1', 'healthinfo2'].includes(k) ? null : b[k];
    });
    if (num(b.phone_number) !== null && (num(b.phone_number) !== u.phone_number || num(b.phone_country_code) !== u.phone_country_code)) {
        Object.assign(u, { phone_number: num(b.phone_number), phone_country_code: num(b.phone_country_code) || 0, phone_validated: false });
    }
    if (b.contacts !== undefined) u.contacts = list(b.contacts).filter(c => c && c.phone).map(c => ({ id: nextId(), name: c.name || '', phone: String(c.phone) }));
    if (b.brand) {
        if (!u.userbikes.length) u.userbikes.push({ id: nextId(), brand: '', model: '', year: '', km: 0, last_oil_change: 0 });
        Object.assign(u.userbikes[0], { brand: b.brand, model: b.model || '', year: b.year || null });
    }
    const photo = (req.files || [])[0];
    if (photo) u.photo = saveFile(photo, 'user');
    ok(res, userJson(u));
});
api.post('/users/qr', auth, (req, res) => {
    const code = String(req.body.code || '');
    if (!code) return fail(res, 400, 'Code is required');
    const taken = store.qrs.find(q => q.code === code);
    if (taken && taken.userId !== req.user.id) return fail(res, 409, 'QR already assigned');
    if (taken) return ok(res, { id: taken.id });
    const qr = { id: nextId(), code, userId: req.user.id };
    store.qrs.push(qr);
    req.user.qrs.push({ id: qr.id });
    ok(res, { id: qr.id });
});
// The code is kept in the store (GET /test/store), not sent by SMS
api.post('/users/phone/request', auth, (req, res) => {
    const prefix = num(req.body.phone_country_code), phone = num(req.body.phone_number);
    if (!prefix || !phone) return fail(res, 400, 'Prefix and phone are required');
    store.phoneCodes[req.user.id] = { prefix, phone, code: String(1000 + crypto.randomInt(9000)) };
    req.user.have_phone_requests = true;
    ok(res, true);
});
api.post('/users/phone/check', auth, (req, res) => {
    const pending = store.phoneCodes[req.user.id];
    if (!pending || num(req.body.code) !== Number(pending.code)) return fail(res, 400, 'Wrong code');
    Object.assign(req.user, { phone_number: pending.phone, phone_country_code: pending.prefix, phone: String(pending.phone), phone_validated: true, have_phone_requests: false });
    delete store.phoneCodes[req.user.id];
    ok(res, true);
});
api.post('/users/image-archives', auth, upload, (req, res) => {
    const file = (req.files || [])[0];
    if (!file) return fail(res, 400, 'Image is required');
    req.user.image_archives.push({ common_photo: saveFile(file, 'archive'), id: nextId(), date_creation: iso(Date.now()) });
    ok(res, req.user.image_archives);
});
api.delete('/users/image-archives/:id', auth, (req, res) => {
    const before = req.user.image_archives.length;
    req.user.image_archives = req.user.image_archives.filter(a => a.id !== Number(req.params.id));
    if (before === req.user.image_archives.length) return fail(res, 404, 'Image not found');
    ok(res, req.user.image_archives);
});
api.post('/users/location', auth, (req, res) => {
    const latitude = num(req.body.latitude), longitude = num(req.body.longitude);
    if (latitude === null || longitude === null) return fail(res, 400, 'Latitude and longitude are required');
    req.user.location = { latitude, longitude, country: req.body.country || null, region: req.body.region || null };
    req.user.position = { latitude, longitude };
    ok(res, true);
});
// Phone contacts matched to users by their national number (the last digits of what the phone book holds)
api.post('/users/contacts', auth, (req, res) => {
    const phones = list(req.body.phones).map(p => String(p).replace(/\D/g, '')).filter(Boolean);
    const found = store.users.filter(u => u.id !== req.user.id && u.phone_number && phones.some(p => p.endsWith(String(u.phone_number))));
    ok(res, found.map(u => ({ id: u.id, name: u.name, photo: u.photo || null, phone_number: String(u.phone_number), phone_country_code: String(u.phone_country_code), motorbike: bikeName(u) })));
});
api.post('/users/update-push-id', auth, (req, res) => {
    Object.assign(req.user, { pushId: req.body.id || null, platform: req.body.platform || null });
    ok(res, true);
});

// Billing answers unpaid until a test calls POST /test/billing {"paid":true}
api.post('/users/purchase/complete', auth, (req, res) => {
    const product = PRODUCTS[req.body.storeId];
    if (!product) return fail(res, 400, 'Unknown product');
    if (num(req.body.amount) !== Math.round(product[2] * 100)) return fail(res, 400, 'Wrong amount');
    if (!store.billingPaid) return fail(res, 402, 'Payment not completed');
    const intent = { id: `pi_${newHash()}`, userId: req.user.id, storeId: Number(req.body.storeId), purchase: null };
    intent.client_secret = `${intent.id}_secret_${newHash()}`;
    store.intents.push(intent);
    ok(res, { client_secret: intent.client_secret, id: intent.id });
});
api.post('/users/purchase/check', auth, (req, res) => {
    const intent = store.intents.find(i => i.id === req.body.id && i.userId === req.user.id);
    if (!store.billingPaid || !intent) return fail(res, 402, 'Payment not completed');
    if (!intent.purchase) {
        const [type, name, price, months, days] = PRODUCTS[intent.storeId];
        intent.purchase = {
            id: nextId(), name, date_start: isoZone(Date.now()), date_end: isoZone(Date.now() + days * 86400000), months, price,
            observations: null, status: 'active', auto_renewal: false, type_purchase: type,
        };
        req.user.purchases.push(intent.purchase);
    }
    ok(res, intent.purchase);
});
api.get('/users/ephemeral', auth, (req, res) => {
    if (!store.billingPaid) return fail(res, 402, 'Payment not available');
    const now = secs(Date.now());
    ok(res, { id: `ephkey_${newHash()}`, object: 'ephemeral_key', associated_objects: [{ id: req.user.stripe_customer_id, type: 'customer' }], created: now, expires: now + 3600, livemode: false, secret: `ek_test_${newHash()}` });
});

// Bike catalogue and chest
api.get('/brands', (req, res) => ok(res, Object.keys(BIKES).map((name, i) => ({ id: i + 1, name }))));
api.get('/bikes', (req, res) => ok(res, Object.keys(BIKES[req.query.brand] || {}).map((model, i) => ({ id: i + 1, model }))));
api.get('/bikes/years', (req, res) => {
    const range = Object.values(BIKES).map(models => models[req.query.model]).find(Boolean);
    ok(res, range ? Array.from({ length: range[1] - range[0] + 1 }, (_, i) => range[1] - i) : []);
});
api.post('/bikes/technical', auth, (req, res) => {
    const b = req.body;
    // The app keeps one bike: an unknown id updates the first one
    let bike = req.user.userbikes.find(x => x.id === num(b.userBikeId)) || req.user.userbikes[0];
    if (!bike) req.user.userbikes.push((bike = { id: nextId(), brand: '', model: '', year: null, km: 0, last_oil_change: 0 }));
    ['brand', 'model', 'year'].forEach(k => b[k] !== undefined && (bike[k] = b[k]));
    Object.entries(CHEST).forEach(([k, key]) => b[k] !== undefined && (bike[key] = b[k]));
    Object.entries(CHEST_INT).forEach(([k, key]) => b[k] !== undefined && (bike[key] = num(b[k])));
    bike.notify_assurance_expires = bool(b.notifyAssuranceExpires);
    bike.notify_technical_revision = bool(b.notifyTechnicalRevision);
    ok(res, bike);
});

// Beacon: 24 h or more needs a silver or gold purchase
api.post('/beacon', auth, (req, res) => {
    const hours = num(req.body.hours);
    if (!hours || hours <= 0) return fail(res, 400, 'Hours are required');
    if (hours >= 24 && !isPremium(req.user)) return fail(res, 402, 'Payment required');
    store.beacons.filter(b => b.userId === req.user.id).forEach(b => (b.enabled = false));
    const b = { id: nextId(), userId: req.user.id, unique_url: newHash(), start: Date.now(), end: Date.now() + hours * 3600000, enabled: true, minutes: hours * 60, position: null };
    store.beacons.push(b);
    ok(res, beaconJson(b));
});
api.post('/beacon/disable', auth, (req, res) => {
    store.beacons.filter(b => b.userId === req.user.id).forEach(b => (b.enabled = false));
    ok(res, true);
});

// ECTS, KPI
api.post('/ects', (req, res) => {
    const user = userOf(req), { id, message_id, ...point } = req.body;
    let record = store.ects.find(e => e.id === num(id));
    if (!record) store.ects.push((record = { id: nextId(), userId: user ? user.id : null, message_id: null, points: [] }));
    if (message_id) record.message_id = message_id;
    record.points.push({ ...point, date: iso(Date.now()) });
    ok(res, record.id);
});
api.post('/sendMessage', (req, res) => {
    const user = userOf(req), message = { ...req.body, userId: user ? user.id : null, date: iso(Date.now()) };
    store.messages.push(message);
    // "chat" is the group the accident message goes to; its other members get a push
    const g = store.groups.find(x => x.id === num(req.body.chat));
    if (user && g && g.members.includes(user.id)) notifyGroup(g, user, req.body.type, req.body.latitude, req.body.longitude);
    ok(res, { id: req.body.id });
});
api.post('/kpi/register-action', (req, res) => {
    const user = userOf(req);
    store.kpis.push({ userId: user ? user.id : null, action: num(req.body.action), timezone: req.body.timezone, resource: req.body.resource || null, date: iso(Date.now()) });
    ok(res, true);
});
// App feedback from the Menu's feedback sheet, kept for GET /test/store
api.post('/feedback', auth, (req, res) => {
    const feedback = { ...req.body, userId: req.user.id, date: iso(Date.now()) };
    store.feedbacks.push(feedback);
    ok(res, feedback);
});
api.get('/version', (req, res) => {
    const u = store.update || { version: APP_VERSION, forced: false };
    ok(res, { ...u, content: `<p>Version ${u.version} for ${esc(req.query.platform || 'android')}</p>`, url: `${host(req)}/pages/update` });
});

// Travels: made ones (open/points/close) and planned ones (generate)
api.post('/travels/open', auth, (req, res) => {
    const t = {
        id: nextId(), userId: req.user.id, planned: false, closed: false, name: null, type_tour: 0, comment: null, public: false,
        hash: newHash(), created: Date.now(), updated: Date.now(), duration_int: 0, distance: 0, average_speed: 0,
        groupId: req.user.activeGroup, preview: null, points: [],
    };
    store.travels.push(t);
    ok(res, t.id);
});
api.post('/travels/points', auth, (req, res) => {
    const points = list(req.body.points);
    const mine = points.map(p => store.travels.find(t => t.id === num(p.travelId) && t.userId === req.user.id && !t.planned));
    if (mine.some(t => !t)) return fail(res, 404, 'Travel not found');
    points.forEach((p, i) => mine[i].points.push({
        travel_id: mine[i].id, created_at: iso(num(p.time) ? num(p.time) * 1000 : Date.now()), speed: num(p.speed) || 0,
        forceGx: num(p.forceGx) || 0, forceGy: num(p.forceGy) || 0, forceGz: num(p.forceGz) || 0, latitude: num(p.latitude), longitude: num(p.longitude),
    }));
    ok(res, true);
});
api.post('/travels/:id(\\d+)/close', auth, (req, res) => {
    const t = travelOf(req, res, false);
    if (!t) return;
    Object.assign(t, { closed: true, updated: Date.now(), duration_int: num(req.body.duration) || 0, distance: num(req.body.distance) || 0, average_speed: num(req.body.average_speed) || 0 });
    ok(res, routeJson(t, req.user));
});
api.post('/travels/:id(\\d+)/preview', auth, (req, res) => {
    const t = travelOf(req, res, false);
    if (!t) return;
    const points = list(req.body.points).map(p => ({ latitude: num(p.latitude), longitude: num(p.longitude) })).filter(p => p.latitude !== null && p.longitude !== null);
    if (points.length < 2) return fail(res, 400, 'At least two points are required');
    const name = `preview_${t.id}_${newHash()}.png`;
    files[name] = { type: 'image/png', data: previewPng(points) };
    t.preview = `${host(req)}/resources/${name}`;
    ok(res, true);
});
api.post('/travels/generate', auth, (req, res) => {
    const b = req.body, point = p => ({ latitude: num(p.latitude), longitude: num(p.longitude), title: p.title || null, type: p.type });
    const stops = list(b.stops).map(point), waypoints = list(b.waypoints).map(point);
    if ([...stops, ...waypoints].some(p => p.latitude === null || p.longitude === null)) return fail(res, 400, 'Bad coordinates');
    stops.forEach(s => (s.style = STYLES[s.type] || 'markerParada'));
    waypoints.forEach(w => (w.style = 'markerWaypts'));
    const starts = stops.filter(s => s.style === 'markerStart'), ends = stops.filter(s => s.style === 'markerEnd');
    if (!starts.length || !ends.length) return fail(res, 400, 'A start and an end are required');
    // The line runs from the start through the other stops and waypoints, nearest to the start first, to the end
    const middle = [...stops.filter(s => !starts.includes(s) && !ends.includes(s)), ...waypoints].sort((p, q) => distance(starts[0], p) - distance(starts[0], q));
    const line = [...starts, ...middle, ...ends];
    let t = num(b.id) && store.travels.find(x => x.id === num(b.id) && x.planned && x.userId === req.user.id);
    if (!t) {
        t = { id: nextId(), userId: req.user.id, planned: true, hash: newHash(), created: Date.now(), groupId: null, preview: null, average_speed: 0 };
        store.travels.push(t);
    }
    if (t.kml) delete files[t.kml];
    const meters = line.slice(1).reduce((sum, p, i) => sum + distance(line[i], p), 0);
    Object.assign(t, {
        name: b.name || null, type_tour: num(b.type_tour) || 0, comment: b.comment || null, public: bool(b.public), updated: Date.now(),
        distance: Math.round(meters), duration_int: Math.round(meters / (60 / 3.6)), stops, waypoints, kml: `route_${t.id}_${newHash()}.kml`,
    });
    files[t.kml] = { type: 'application/vnd.google-earth.kml+xml', data: Buffer.from(kml(t.name, line, [...stops, ...waypoints])) };
    ok(res, routeJson(t, req.user));
});
api.get('/travels', auth, (req, res) => {
    const page = Math.max(0, num(req.query.page) || 0);
    const mine = store.travels.filter(t => t.userId === req.user.id && !t.planned).sort((a, b) => b.id - a.id);
    ok(res, mine.slice(page * PAGE_SIZE, (page + 1) * PAGE_SIZE).map(t => routeJson(t, req.user)));
});
api.get('/travels/generated', auth, (req, res) => ok(res, store.travels.filter(t => t.userId === req.user.id && t.planned).map(t => routeJson(t, req.user))));
api.get('/travels/following', auth, (req, res) => ok(res, store.travels.filter(t => follows(req.user, t)).map(t => routeJson(t, req.user))));
api.get('/travels/public/:hash', auth, (req, res) => {
    const type = req.query.type, t = store.travels.find(x => x.hash === req.params.hash && canSee(req.user, x));
    if (!t || (type === 'planned' && !t.planned) || (type === 'made' && t.planned)) return fail(res, 404, 'Travel not found');
    ok(res, routeJson(t, req.user));
});
api.get('/travels/drareza/:hash', auth, (req, res) => {
    const t = store.travels.find(x => x.hash === req.params.hash);
    t ? ok(res, routeJson(t, req.user)) : fail(res, 404, 'Travel not found');
});
api.get('/travels/search', auth, (req, res) => {
    const t = store.travels.find(x => x.hash === String(req.query.code || '').trim() && canSee(req.user, x));
    t ? ok(res, routeJson(t, req.user)) : fail(res, 404, 'Travel not found');
});
api.post('/travels/follow', auth, (req, res) => {
    const t = store.travels.find(x => x.hash === req.body.hash);
    if (!t) return fail(res, 404, 'Travel not found');
    if (t.userId !== req.user.id && !follows(req.user, t)) store.follows.push({ userId: req.user.id, travelId: t.id });
    ok(res, routeJson(t, req.user));
});
api.delete('/travels/:id(\\d+)/follow', auth, (req, res) => {
    const before = store.follows.length;
    store.follows = store.follows.filter(f => !(f.userId === req.user.id && f.travelId === Number(req.params.id)));
    before === store.follows.length ? fail(res, 404, 'Not following') : ok(res, true);
});
api.post('/travels/:id(\\d+)/share', auth, (req, res) => {
    const t = travelOf(req, res);
    if (!t) return;
    const now = Date.now(), link = {
        id: t.hash, date_creation: new Date(now).toISOString(), date_expiration: new Date(now + 30 * 86400000).toISOString(),
        url: `${host(req)}/pages/travel?type=travel_link&resource=${t.hash}`,
    };
    store.links.push({ ...link, travelId: t.id, type: req.body.type || (t.planned ? 'planned' : 'made') });
    ok(res, link);
});
api.get('/travels/:id(\\d+)/points', auth, (req, res) => {
    const t = store.travels.find(x => x.id === Number(req.params.id));
    if (!t || !canSee(req.user, t)) return fail(res, 404, 'Travel not found');
    // Newest first: the app reverses the list
    ok(res, (t.points || []).slice().reverse());
});
api.post('/travels/:id(\\d+)', auth, (req, res) => {
    const t = travelOf(req, res), b = req.body;
    if (!t) return;
    if (b.name !== undefined) t.name = b.name;
    if (b.type_tour !== undefined) t.type_tour = num(b.type_tour) || 0;
    if (b.comment !== undefined) t.comment = b.comment;
    if (b.public !== undefined) t.public = bool(b.public);
    t.updated = Date.now();
    ok(res, true);
});
const removeTravel = planned => (req, res) => {
    const t = travelOf(req, res, planned);
    if (!t) return;
    store.travels = store.travels.filter(x => x !== t);
    store.follows = store.follows.filter(f => f.travelId !== t.id);
    ok(res, true);
};
api.delete('/travels/generated/:id(\\d+)', auth, removeTravel(true));
api.delete('/travels/:id(\\d+)', auth, removeTravel(false));

// Groups
api.get('/groups', auth, (req, res) => ok(res, store.groups.filter(g => g.members.includes(req.user.id)).map(g => groupJson(g, req.user))));
api.post('/groups', auth, upload, (req, res) => {
    if (!req.body.name) return fail(res, 400, 'Name is required');
    const members = list(req.body.members).map(Number).filter(id => userById(id) && id !== req.user.id);
    const image = (req.files || [])[0];
    const g = { id: nextId(), name: req.body.name, image: image ? saveFile(image, 'group') : null, created: Date.now(), members: [req.user.id, ...new Set(members)], admins: [req.user.id], hash: newHash() };
    store.groups.push(g);
    ok(res, groupJson(g, req.user));
});
api.post('/groups/join', auth, (req, res) => {
    const g = store.groups.find(x => x.hash === req.body.resource);
    if (!g) return fail(res, 404, 'Group not found');
    if (!g.members.includes(req.user.id)) g.members.push(req.user.id);
    ok(res, groupJson(g, req.user));
});
api.post('/groups/active', auth, (req, res) => {
    if (!num(req.body.groupId)) {
        req.user.activeGroup = null;
        return ok(res, null);
    }
    req.params.id = req.body.groupId;
    const g = groupOf(req, res);
    if (!g) return;
    req.user.activeGroup = g.id;
    ok(res, groupJson(g, req.user));
});
api.get('/groups/:id(\\d+)', auth, (req, res) => {
    const g = groupOf(req, res);
    if (g) ok(res, groupJson(g, req.user));
});
api.post('/groups/:id(\\d+)', auth, (req, res) => {
    const g = groupOf(req, res, true);
    if (!g) return;
    if (!req.body.name) return fail(res, 400, 'Name is required');
    g.name = req.body.name;
    ok(res, groupJson(g, req.user));
});
api.post('/groups/:id(\\d+)/image', auth, upload, (req, res) => {
    const g = groupOf(req, res, true), image = (req.files || [])[0];
    if (!g) return;
    if (!image) return fail(res, 400, 'Image is required');
    g.image = saveFile(image, 'group');
    ok(res, groupJson(g, req.user));
});
api.post('/groups/:id(\\d+)/share', auth, (req, res) => {
    const g = groupOf(req, res);
    if (g) ok(res, `${host(req)}/pages/group?type=group_link&resource=${g.hash}`);
});
const setAdmin = admin => (req, res) => {
    const g = groupOf(req, res, true), member = Number(req.params.member);
    if (!g) return;
    if (!g.members.includes(member)) return fail(res, 404, 'Member not found');
    if (!admin && g.admins.length === 1 && g.admins[0] === member) return fail(res, 409, 'A group needs an admin');
    g.admins = g.admins.filter(id => id !== member).concat(admin ? [member] : []);
    ok(res, groupJson(g, req.user));
};
api.post('/groups/:id(\\d+)/admins/:member(\\d+)', auth, setAdmin(true));
api.delete('/groups/:id(\\d+)/admins/:member(\\d+)', auth, setAdmin(false));
api.post('/groups/:id(\\d+)/members', auth, (req, res) => {
    const g = groupOf(req, res);
    if (!g) return;
    list(req.body.members).map(Number).filter(id => userById(id) && !g.members.includes(id)).forEach(id => g.members.push(id));
    ok(res, groupJson(g, req.user));
});
api.delete('/groups/:id(\\d+)/members/:member(\\d+)', auth, (req, res) => {
    const g = groupOf(req, res, true);
    if (!g) return;
    if (!g.members.includes(Number(req.params.member))) return fail(res, 404, 'Member not found');
    leaveGroup(g, Number(req.params.member));
    ok(res, groupJson(g, req.user));
});
api.post('/groups/:id(\\d+)/exit', auth, (req, res) => {
    const g = groupOf(req, res);
    if (!g) return;
    leaveGroup(g, req.user.id);
    ok(res, true);
});
api.post('/groups/:id(\\d+)/alert', auth, (req, res) => {
    const g = groupOf(req, res), { type, latitude, longitude, deviceId } = req.body;
    if (!g) return;
    if (!ALERTS.includes(type)) return fail(res, 400, 'Unknown alert type');
    const alert = { id: nextId(), groupId: g.id, userId: req.user.id, deviceId, type, latitude: num(latitude), longitude: num(longitude), date: iso(Date.now()) };
    store.alerts.push(alert);
    notifyGroup(g, req.user, type, latitude, longitude);
    io.of('/global_map').emit('added_alert', { type, latitude: alert.latitude, longitude: alert.longitude });
    ok(res, true);
});
api.use((req, res) => fail(res, 404, `Unknown path ${req.method} ${req.path}`));

// Resources (uploads, KML, previews); any folder prefix is accepted, the file name decides
app.get('/resources/*', (req, res) => {
    const f = files[path.basename(req.params[0])];
    f ? res.type(f.type).send(f.data) : fail(res, 404, 'Not found');
});
// Web pages the app opens (config_url_* / url_* strings); /pages/beacon/<unique_url> shows the beacon
app.all(['/pages/:name', '/pages/:name/*'], (req, res) => {
    let body = `<p>${esc(req.params.name)}</p>`;
    const b = req.params.name === 'beacon' && store.beacons.find(x => x.unique_url === req.params[0]);
    if (b) {
        const u = userById(b.userId), p = b.position;
        body = `<p>Beacon of ${esc(u.name || u.email)}, ${b.enabled && b.end > Date.now() ? 'active until ' + iso(b.end) : 'expired'}</p>` +
            (p ? `<p>Last position: ${esc(p.latitude)}, ${esc(p.longitude)} (${esc(p.date)})</p>` : '<p>No position yet</p>');
    }
    res.type('html').send(`<!DOCTYPE html><html><head><meta charset="utf-8"><title>${esc(req.params.name)}</title></head><body><h1>${esc(req.params.name)}</h1>${body}</body></html>`);
});

// Test-only endpoints: switch billing, set the update the version check offers ({} for the default), read the store (e.g. the phone code the server "sent")
app.post('/test/billing', (req, res) => {
    store.billingPaid = bool(req.body.paid);
    ok(res, { paid: store.billingPaid });
});
app.post('/test/update', (req, res) => ok(res, store.update = req.body.version ? { version: req.body.version, forced: bool(req.body.required) } : null));
app.get('/test/store', (req, res) => ok(res, { ...store, files: Object.keys(files) }));
app.use((err, req, res, next) => fail(res, 400, err.message));

// ---- socket.io namespaces
io.of('/beacon').on('connection', s => {
    s.emit('beacon_update_meters', UPDATE_METERS);
    const position = d => {
        const b = d && store.beacons.find(x => x.unique_url === d.travel_group_id && String(x.userId) === String(d.id));
        if (!b) return;
        s.join(b.unique_url);
        b.position = { latitude: num(d.latitude), longitude: num(d.longitude), battery: num(d.battery), date: iso(Date.now()) };
        s.to(b.unique_url).emit('position_update', d);
    };
    s.on('join_beacon', position);
    s.on('position_update', position);
});
const travelGroup = io.of('/travel_group');
travelGroup.use((s, next) => ((s.user = userById(store.tokens[s.handshake.query.token])) ? next() : next(new Error('Invalid token'))));
travelGroup.on('connection', s => {
    s.emit('travel_group_update_meters', UPDATE_METERS);
    const leave = () => s.room && (s.leave(s.room), travelGroup.to(s.room).emit('travel_group_user_disconnected', s.member), (s.room = null));
    // The member's last known position, from joining or moving, is the one the group answer carries
    const keepPosition = d => (s.user.position = { latitude: num(d.latitude) || 0, longitude: num(d.longitude) || 0 });
    s.on('travel_group_join_group', d => {
        const g = d && store.groups.find(x => x.id === num(d.travel_group_id) && x.members.includes(s.user.id));
        if (!g) return;
        leave();
        s.room = `group_${g.id}`;
        s.member = { ...d, id: String(s.user.id), travel_group_id: String(g.id) };
        keepPosition(d);
        s.join(s.room);
        s.emit('travel_group_connected_users', Object.values(travelGroup.connected).filter(o => o.room === s.room).map(o => o.member));
        s.to(s.room).emit('travel_group_user_connected', s.member);
    });
    s.on('travel_group_user_position_update', d => {
        if (!s.room || !d) return;
        Object.assign(s.member, d, { id: String(s.user.id), travel_group_id: s.member.travel_group_id });
        keepPosition(d);
        s.to(s.room).emit('travel_group_user_position_updated', s.member);
    });
    s.on('disconnect', leave);
});
io.of('/global_map');

server.listen(PORT, '127.0.0.1', () => console.log(`backend replacement on http://localhost:${PORT}`));
