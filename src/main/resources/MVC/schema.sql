-- Schema und Startdaten; jede Anweisung legt nur an, was noch fehlt.
CREATE TABLE IF NOT EXISTS USERS (USERNAME VARCHAR2(30) PRIMARY KEY, PASSWORD VARCHAR2(64), RECHTE VARCHAR2(200))
  AS SELECT * FROM (VALUES ('admin', 'admin', 'admin,user'), ('gast', 'gast', 'user'));
CREATE TABLE IF NOT EXISTS EMPLOYEES (EMPLOYEE_ID NUMBER(6) PRIMARY KEY, FIRST_NAME VARCHAR2(20),
  LAST_NAME VARCHAR2(25) NOT NULL, EMAIL VARCHAR2(40), HIRE_DATE DATE NOT NULL)
  AS SELECT * FROM (VALUES
  (100, 'Steven', 'King', 'SKING', DATE '2003-06-17'),
  (101, 'Neena', 'Kochhar', 'NKOCHHAR', DATE '2005-09-21'),
  (102, 'Lex', 'De Haan', 'LDEHAAN', DATE '2001-01-13'),
  (103, 'Alexander', 'Hunold', 'AHUNOLD', DATE '2006-01-03'),
  (104, 'Bruce', 'Ernst', 'BERNST', DATE '2007-05-21'),
  (198, 'Donald', 'OConnell', 'DOCONNEL', DATE '2007-06-21'),
  (199, 'Douglas', 'Grant', 'DGRANT', DATE '2008-01-13'),
  (200, 'Jennifer', 'Whalen', 'JWHALEN', DATE '2003-09-17'),
  (201, 'Michael', 'Hartstein', 'MHARTSTE', DATE '2004-02-17'),
  (202, 'Pat', 'Fay', 'PFAY', DATE '2005-08-17'),
  (203, 'Susan', 'Mavris', 'SMAVRIS', DATE '2002-06-07'),
  (204, 'Hermann', 'Baer', 'HBAER', DATE '2002-06-07'),
  (205, 'Shelley', 'Higgins', 'SHIGGINS', DATE '2002-06-07'),
  (206, 'William', 'Gietz', 'WGIETZ', DATE '2002-06-07'));
CREATE SEQUENCE IF NOT EXISTS EMPLOYEES_SEQ START WITH 1000;
