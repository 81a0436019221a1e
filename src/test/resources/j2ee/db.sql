-- DDL of J2eeDatabaseTest on jdbc/ExistDS: a column for each type EBDataResolver binds, and stored
-- functions as Java aliases of the test's static methods.
CREATE TABLE IF NOT EXISTS J2EE_VALUES(I INT, L BIGINT, D TIMESTAMP, S VARCHAR(100), BIN VARBINARY(100), B BLOB, C CLOB, X CLOB);
CREATE ALIAS IF NOT EXISTS J2EE_UPPER FOR 'it.reply.sytel.exist.J2eeDatabaseTest.upper';
CREATE ALIAS IF NOT EXISTS J2EE_CLOB FOR 'it.reply.sytel.exist.J2eeDatabaseTest.clob';
