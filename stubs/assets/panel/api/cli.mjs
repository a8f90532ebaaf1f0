// Stand-in for the panel bundle's CLI, on the database at $DATABASE_URL.
//   migrate: applies $GARLAREN_MIGRATIONS/*.sql in name order, each once
//   create-admin --username U --email E: creates the owner account, password on stdin
import { readFileSync, readdirSync } from 'node:fs';
import { createRequire } from 'node:module';
import { join } from 'node:path';
import { randomBytes, scryptSync } from 'node:crypto';

const require = createRequire(import.meta.url);
const { Client } = require('pg');

const [command, ...args] = process.argv.slice(2);
const option = name => (args.indexOf(name) < 0 ? '' : args[args.indexOf(name) + 1] || '');
const client = new Client({ connectionString: process.env.DATABASE_URL });
await client.connect();
try {
  if (command === 'migrate') {
    await client.query('CREATE TABLE IF NOT EXISTS schema_migrations (name text PRIMARY KEY)');
    const dir = process.env.GARLAREN_MIGRATIONS;
    for (const name of readdirSync(dir).filter(file => file.endsWith('.sql')).sort()) {
      if ((await client.query('SELECT 1 FROM schema_migrations WHERE name = $1', [name])).rowCount) continue;
      await client.query(readFileSync(join(dir, name), 'utf8'));
      await client.query('INSERT INTO schema_migrations (name) VALUES ($1)', [name]);
      console.log(`applied ${name}`);
    }
  } else if (command === 'create-admin') {
    const username = option('--username'), email = option('--email');
    const password = readFileSync(0, 'utf8').replace(/\r?\n$/, '');
    if (!username || !email || !password) throw new Error('username, email and password are all required');
    if ((await client.query('SELECT 1 FROM users WHERE username = $1', [username])).rowCount) {
      throw new Error(`the username ${username} is already taken`);
    }
    const salt = randomBytes(16);
    const hash = `scrypt$${salt.toString('hex')}$${scryptSync(password, salt, 32).toString('hex')}`;
    await client.query("INSERT INTO users (username, email, password_hash, role) VALUES ($1, $2, $3, 'owner')", [username, email, hash]);
    console.log(`Owner account ${username} created.`);
  } else {
    throw new Error(`unknown command: ${command}`);
  }
} catch (e) {
  console.error(e.message);
  process.exitCode = 1;
} finally {
  await client.end();
}
