// Stand-in for the panel bundle's API server: HTTP on $GARLAREN_HOST:$GARLAREN_PORT, where
// GET /api/v1/health answers 200 when a query on the database at $DATABASE_URL succeeds.
import { createServer } from 'node:http';
import { createRequire } from 'node:module';

const require = createRequire(import.meta.url);
const { Pool } = require('pg');

const pool = new Pool({ connectionString: process.env.DATABASE_URL, max: 2 });
// A lost database connection shows in the health answer rather than ending the server
pool.on('error', () => {});
createServer(async (req, res) => {
  if (req.method !== 'GET' || req.url !== '/api/v1/health') {
    res.writeHead(404).end();
    return;
  }
  try {
    await pool.query('SELECT 1');
    res.writeHead(200, { 'content-type': 'application/json' }).end('{"status":"ok"}');
  } catch (e) {
    res.writeHead(503, { 'content-type': 'application/json' }).end(JSON.stringify({ status: 'error', error: e.message }));
  }
}).listen(Number(process.env.GARLAREN_PORT), process.env.GARLAREN_HOST);
