CREATE DATABASE IF NOT EXISTS example DEFAULT CHARACTER SET utf8mb4;
DROP TABLE IF EXISTS example.t_user, example.t_dept;
CREATE TABLE example.t_dept (
  id BIGINT NOT NULL AUTO_INCREMENT COMMENT '部门编号',
  dept_name VARCHAR(64) NOT NULL COMMENT '部门名称',
  remark VARCHAR(255) COMMENT '备注',
  PRIMARY KEY (id)
) COMMENT '部门';
CREATE TABLE example.t_user (
  id BIGINT NOT NULL AUTO_INCREMENT COMMENT 'user id',
  user_name VARCHAR(32) NOT NULL COMMENT 'login name',
  age INT COMMENT 'age in years',
  enabled TINYINT(1) NOT NULL DEFAULT '1' COMMENT 'account enabled',
  dept_id BIGINT NOT NULL COMMENT 'department',
  PRIMARY KEY (id),
  FOREIGN KEY (dept_id) REFERENCES example.t_dept (id)
) COMMENT 'user';
