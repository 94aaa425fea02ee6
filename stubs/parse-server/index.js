// The app's backend here: the open-source Parse Server on a private PostgreSQL cluster, on
// 127.0.0.1:1337 under /parse, with the app's cloud functions (cloud/main.js).
// STAND-INS: push transport (GCM) and the SMS gateway are not rebuilt. The push adapter below
// appends each push as one JSON line to $DATA_DIR/pushes.jsonl; the SMS function appends
// {to, body} lines to $DATA_DIR/sms-outbox.jsonl (cloud/main.js). Tests read those files.
// The maker's web site is not rebuilt either: /legal and /about (the app's Legal and About menu
// items) answer a plain page each.
const express = require('express');
const fs = require('fs');
const path = require('path');
const { ParseServer } = require('parse-server');

const dataDir = process.env.DATA_DIR || path.join(__dirname, 'data');
const port = Number(process.env.PARSE_PORT || 1337);
const serverURL = `http://127.0.0.1:${port}/parse`;
process.env.TELNONO_DATA_DIR = dataDir;

const pushAdapter = {
  getValidPushTypes() {
    return ['android'];
  },
  async send(body, installations) {
    const line = {
      channels: (body.where && body.where.channels) || null,
      installations: installations.map((i) => ({ installationId: i.installationId, channels: i.channels || [] })),
      data: body.data,
    };
    fs.appendFileSync(path.join(dataDir, 'pushes.jsonl'), JSON.stringify(line) + '\n');
    return installations.map((device) => ({ transmitted: true, device }));
  },
};

async function main() {
  fs.mkdirSync(dataDir, { recursive: true });
  const server = new ParseServer({
    appId: 'b6becd2748b62b6381fa04de50f2fc2c',
    clientKey: '2c20c877054ea25d524779f5aeaa8e81',
    masterKey: process.env.PARSE_MASTER_KEY || 'local-master-key-for-cloud-code',
    databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:5433/parse',
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    serverURL,
    allowClientClassCreation: true,
    logsFolder: path.join(dataDir, 'logs'),
    push: { adapter: pushAdapter },
  });
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  for (const [page, title] of [['legal', 'Legal'], ['about', 'About']]) {
    app.get(`/${page}`, (req, res) =>
      res.type('html').send(`<h1>TelnoNo: ${title}</h1><p>This page stands in for the app's ${title} web page.</p>`));
  }
  app.listen(port, '127.0.0.1', () => console.log(`parse-server ready on ${serverURL}`));
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
