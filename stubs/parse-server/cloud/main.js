// The app's cloud functions.
const fs = require('fs');
const path = require('path');

// Postgres answers an equality query on an Array field with an error: ask with $all instead.
Parse.Cloud.beforeFind('username_hashed', (req) => {
  const where = req.query._where;
  if (where && typeof where.un === 'string') where.un = { $all: [where.un] };
});

// The current UTC time as yyyy-mm-dd hh:mm:ss.fff (java.sql.Timestamp.valueOf reads it).
Parse.Cloud.define('getservertime', () => new Date().toISOString().replace('T', ' ').replace('Z', ''));

// {usercontacts: {rowId: hashedNumber}, currentcounter} -> one {id: rowId} per hashed number a
// registered user holds, then {contact: "<currentcounter>"}.
Parse.Cloud.define('checkcontacts', async (req) => {
  const contacts = req.params.usercontacts || {};
  const hashes = [...new Set(Object.values(contacts))];
  const found = new Set();
  if (hashes.length > 0) {
    const query = new Parse.Query('username_hashed');
    query.containedIn('un', hashes);
    query.limit(10000);
    for (const entry of await query.find({ useMasterKey: true })) {
      for (const un of entry.get('un') || []) found.add(un);
    }
  }
  const result = Object.keys(contacts).filter((id) => found.has(contacts[id])).map((id) => ({ id }));
  result.push({ contact: String(req.params.currentcounter) });
  return result;
});

// {pushchannel: [channels], expirationtimeinterval, pushdata (a JSON text: the Android SDK sends
// no JSON objects as parameters)} -> a push to those channels with pushdata as its data. An empty
// list reaches no one (Postgres would match it against every installation without channels).
Parse.Cloud.define('sendpushnotification', async (req) => {
  const channels = req.params.pushchannel || [];
  if (channels.length === 0) return 'OK';
  const where = new Parse.Query(Parse.Installation);
  where.containedIn('channels', channels);
  // The app's installations carry no device token (no GCM here).
  where.notEqualTo('deviceToken', '<no such token>');
  await Parse.Push.send(
    { where, data: JSON.parse(req.params.pushdata), expiration_interval: Number(req.params.expirationtimeinterval) },
    { useMasterKey: true }
  );
  return 'OK';
});

// STAND-IN for the SMS gateway: {sendto, secrettoken (the text)} -> a {to, body} line in the outbox.
Parse.Cloud.define('twiliosendsms', (req) => {
  const line = JSON.stringify({ to: req.params.sendto, body: req.params.secrettoken });
  fs.appendFileSync(path.join(process.env.TELNONO_DATA_DIR, 'sms-outbox.jsonl'), line + '\n');
  return 'OK';
});
