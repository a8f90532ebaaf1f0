// Stand-in for the panel bundle's database server: PostgreSQL on 127.0.0.1:PORT, from PGlite,
// keeping its data in DIR. Usage: serve.mjs DIR PORT
import { createRequire } from 'node:module';

const require = createRequire(import.meta.url);
const { PGlite } = require('@electric-sql/pglite');
const { PGLiteSocketServer } = require('@electric-sql/pglite-socket');

const [dir, port] = process.argv.slice(2);
const db = await PGlite.create(dir);
const server = new PGLiteSocketServer({ db, host: '127.0.0.1', port: Number(port), maxConnections: 10 });
await server.start();
console.log(`database on 127.0.0.1:${port}, data in ${dir}`);
// Stopping closes the database so that its files are left whole
process.on('SIGTERM', async () => {
  await server.stop();
  await db.close();
  process.exit(0);
});
