-- Tables that the project's raw SQL reads (kd.bos.db.DB on the stand-in host's in-memory H2
-- database, created from this file on first use). Only the columns that SQL uses.

-- Which sheet (fid) holds which report item (MultiTemplateBillHelper).
CREATE TABLE t_tpo_temp_rep_relation (
    fid BIGINT NOT NULL,
    freportitemid BIGINT NOT NULL
);

-- Dimension entries and their member details of the multi-dimension business tables
-- (DimensionEntryTableEnum; read by DimensionMemberDao).
CREATE TABLE t_tctb_template_type_wd (
    fid BIGINT NOT NULL,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fseq INT,
    fdimensiontype BIGINT
);
CREATE TABLE t_tctb_tpl_type_wd_detail (
    fentryid BIGINT NOT NULL,
    fdetailid BIGINT NOT NULL PRIMARY KEY,
    fseq INT,
    fmemberid BIGINT
);
CREATE TABLE t_tpo_multi_template_wd (
    fid BIGINT NOT NULL,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fseq INT,
    fdimensiontype BIGINT
);
CREATE TABLE t_tpo_multi_tpl_wddetail (
    fentryid BIGINT NOT NULL,
    fdetailid BIGINT NOT NULL PRIMARY KEY,
    fseq INT,
    fmemberid BIGINT
);
CREATE TABLE t_tpo_sheet_wd_entry (
    fid BIGINT NOT NULL,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fseq INT,
    fdimensiontype BIGINT
);
CREATE TABLE t_tpo_sheet_wd_detail (
    fentryid BIGINT NOT NULL,
    fdetailid BIGINT NOT NULL PRIMARY KEY,
    fseq INT,
    fmemberid BIGINT
);
CREATE TABLE t_tpo_sheet_bbx_entry (
    fid BIGINT NOT NULL,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fseq INT,
    fdimensiontype BIGINT
);
CREATE TABLE t_tpo_sheet_bbx_detail (
    fentryid BIGINT NOT NULL,
    fdetailid BIGINT NOT NULL PRIMARY KEY,
    fseq INT,
    fmemberid BIGINT
);
CREATE TABLE t_tpo_sheet_hw_entry (
    fid BIGINT NOT NULL,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fseq INT,
    fdimensiontype BIGINT
);
CREATE TABLE t_tpo_sheet_hw_detail (
    fentryid BIGINT NOT NULL,
    fdetailid BIGINT NOT NULL PRIMARY KEY,
    fseq INT,
    fmemberid BIGINT
);
CREATE TABLE t_tpo_sheet_lw_entry (
    fid BIGINT NOT NULL,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fseq INT,
    fdimensiontype BIGINT
);
CREATE TABLE t_tpo_sheet_lw_detail (
    fentryid BIGINT NOT NULL,
    fdetailid BIGINT NOT NULL PRIMARY KEY,
    fseq INT,
    fmemberid BIGINT
);

-- The host's metadata tables that EntityTreePlugin lists the TAXC cloud's entities from.
CREATE TABLE t_meta_bizcloud (
    fid VARCHAR(64) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100)
);
CREATE TABLE t_meta_bizapp (
    fid VARCHAR(64) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fbizcloudid VARCHAR(64),
    fdata VARCHAR
);
CREATE TABLE t_meta_entitydesign (
    fid VARCHAR(64) NOT NULL PRIMARY KEY,
    fbizappid VARCHAR(64)
);
CREATE TABLE t_meta_entityinfo (
    fentityid VARCHAR(64) NOT NULL PRIMARY KEY,
    ftablename VARCHAR(100)
);
CREATE TABLE t_meta_entitydesign_l (
    fid VARCHAR(64) NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(200),
    fnumber VARCHAR(100)
);
CREATE TABLE t_meta_bizunitrelform (
    fformid VARCHAR(64) NOT NULL,
    fbizunitid VARCHAR(64)
);
