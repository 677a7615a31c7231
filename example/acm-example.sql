-- Example data for the README: users, merchants, their main accounts and the
-- risk-control stand-in's limits. Load with H2's RunScript (see README.md).
RUNSCRIPT FROM 'classpath:/acm.sql';

-- 用户 (main account AC_TYP 100)
INSERT INTO URMTPINF (USR_NO, MBL_NO, REAL_NM_FLG, CRED_LVL, USR_PROV, USR_CITY, USR_CITY_NM) VALUES
    ('U0001', '13800000001', '01', '1', '11', '1100', 'Beijing'),
    ('U0002', '13800000002', '00', '0', '31', '3100', 'Shanghai');
-- 商户 (main account AC_TYP 800)
INSERT INTO URMTMINF (MERC_ID, USR_NO, CRED_LVL, MERC_PROV, MERC_CITY, MERC_CITY_NM) VALUES
    ('M0001', 'U8001', '1', '44', '4401', 'Guangzhou');

INSERT INTO ACMTACIN (AC_NO, AC_TYP, AC_STS, USR_NO, USR_PROV, USR_CITY, USR_CITY_NM, LAST_HLD_NO) VALUES
    ('1000000000000001', '100', '0', 'U0001', '11', '1100', 'Beijing', '0'),
    ('1000000000000002', '100', '0', 'U0002', '31', '3100', 'Shanghai', '0'),
    ('8000000000000001', '800', '0', 'U8001', '44', '4401', 'Guangzhou', '0');

-- 风控替身：余额上限（实名 01 用户现金 50000.00，未实名 00 用户 1000.00）
INSERT INTO RRCTBLMT (AC_TYP, CAP_TYP, REAL_NM_FLG, MAX_BAL_LMT, MIN_BAL_LMT) VALUES
    ('100', '1', '01', 50000.00, NULL),
    ('100', '1', '00', 1000.00, NULL);

RUNSCRIPT FROM 'example/inner-accounts.sql';
RUNSCRIPT FROM 'example/purse-accounts.sql';
