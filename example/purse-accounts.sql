-- Example data: purse accounts. Purse 6000000000000001 of user U0001 holds 200.00 of fund
-- type 1 (150.00 at the start of today, then a credit of 50.00 today, journal
-- 10000000000000000001, that PurseAccountDepositCancel can reverse). No job opens or credits a
-- purse, so the balance and the credit detail are given here; BAL_TAG is the balance tag of
-- 6000000000000001|1|200.00.
INSERT INTO ACMTSBBL (SUB_AC, CAP_TYP, BAL_TAG, CUR_AC_BAL, LAST_AC_BAL, OD_LMT, ORD_SEQ, UAVA_BAL,
        UPD_DT, UPD_JRN, USR_NO, USR_PROV, USR_CITY) VALUES
    ('6000000000000001', '1', 'BFC9312C4FE034A346ABFC91C31AE443', 200.00, 150.00, 0.00, 1, 0.00,
        FORMATDATETIME(CURRENT_DATE, 'yyyyMMdd'), '10000000000000000001', 'U0001', '11', '1100');

INSERT INTO ACMTSBCD (AC_DT, JRN_NO, JRN_SEQ, SUB_AC, CAP_TYP, AC_TYP, CCY, CR_AMT, TX_AMT, BAL,
        ORD_SEQ, ORD_TYP, ORD_NO, TX_CD, TX_TYP, BUS_TYP, USR_NO, USR_PROV, USR_CITY, USR_CITY_NM,
        VCH_NO, VCH_NO_TYP, RVS_TX_FLG, RVS_TX_TYP) VALUES
    (FORMATDATETIME(CURRENT_DATE, 'yyyyMMdd'), '10000000000000000001', 1, '6000000000000001', '1',
        '100', 'CNY', 50.00, 50.00, 200.00, 1, '01', 'PDP001', 'DP01', '01', '0101', 'U0001', '11',
        '1100', 'Beijing', '10000000000000000001', '0', 'N', 'N');
