-- Dictionary that app.copyDatabase unzips from assets/Dicti.db.zip (entry Dicti.db); build: python3 build_dicti.py
CREATE TABLE tDBVer (dbVer INTEGER NOT NULL);
INSERT INTO tDBVer VALUES (2);
-- operator logos, copied into Data.db when it is upgraded
CREATE TABLE Logo (_id INTEGER NOT NULL PRIMARY KEY, Image BLOB NOT NULL);
INSERT INTO Logo VALUES (1, X'89504E470D0A1A0A0000000D49484452000000100000001008060000001FF3FF61000000194944415478DA63104D3DF09F12CC306AC0A801A3060C170300832E391F451AF3530000000049454E44AE426082');
-- balance query per SIM operator (MCC+MNC as a number)
CREATE TABLE OperatorUSSD (code INTEGER NOT NULL, number TEXT NOT NULL);
INSERT INTO OperatorUSSD VALUES (310260, '*100#');
INSERT INTO OperatorUSSD VALUES (25001, '*100#');
-- balance query by SMS: number to send to, text, number the answer comes from
CREATE TABLE OperatorSMS (code INTEGER NOT NULL, number TEXT NOT NULL, SMStext TEXT, answer_number TEXT);
INSERT INTO OperatorSMS VALUES (310260, '100', 'BALANCE', '100');
