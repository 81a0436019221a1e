-- Tables of the program's H2 database (jdbc/ExistDS in jndi.xml), created when it is first opened.

-- SOAP container reply-to correlations (DataSourceReplyToStoreManager, Axis2Container.xml)
CREATE TABLE IF NOT EXISTS TAB_CORRELATION (
  CORRELATION_ID VARCHAR(255) NOT NULL,
  REPLY_TO_ADDRESS VARCHAR(1024) NOT NULL,
  SYSTEM VARCHAR(64),
  SERVICE VARCHAR(64),
  TID VARCHAR(128),
  INSERT_DATE TIMESTAMP,
  COMPLETE_DATE TIMESTAMP
);
