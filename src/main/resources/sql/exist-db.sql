-- Tables of the program's H2 database (jdbc/ExistDS in jndi.xml), created when it is first opened.

-- Statistics: one row per bus call (011 JDBCStatisticsWriter, StatisticsConfig.xml); SERVER_NAME is
-- the extended field of WriterParam.
CREATE TABLE IF NOT EXISTS SERVICE_INFORMATIONS (
  SYSTEM VARCHAR(64), SERVICE VARCHAR(64), TID VARCHAR(128),
  START_TIME BIGINT, STOP_TIME BIGINT, START_DATE TIMESTAMP, STOP_DATE TIMESTAMP,
  STATE INTEGER, ERROR_CODE INTEGER, PACKAGE_NAME VARCHAR(64), PROCESS_NAME VARCHAR(64),
  PROCESS_TIME BIGINT, SERVER_NAME VARCHAR(64));
