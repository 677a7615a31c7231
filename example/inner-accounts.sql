-- Example data: inner accounts (ACMTINIF), no balance rows: the first posting makes one.
-- 9001 credit-direction (deposit raises the balance), 9002 debit-direction (withdraw raises it),
-- 9003 credit-direction with the register on (RVS_CLS D: a deposit with RVS_CLS=Y enters
-- RVS_NO_TYP/RVS_NO in ACMTINCN, a withdraw draws it down). BAL_RED_DRT N: no red balance.
INSERT INTO ACMTINIF (AC_NO, IN_AC_TYP, IN_AC_STS, IAC_BAL_DRT, BAL_RED_DRT, RVS_CLS, RVS_TYP, UPD_BAL_FLG, AC_PROV, AC_CITY, AC_ORG) VALUES
    ('9001000000000001', '9001', '0', 'C', 'N', 'N', '1', '0', '11', '1100', '110001'),
    ('9002000000000001', '9002', '0', 'D', 'N', 'N', '1', '0', '11', '1100', '110001'),
    ('9003000000000001', '9003', '0', 'C', 'N', 'D', '1', '0', '11', '1100', '110001');
